/*
 * Robolectric tests of ShareActivity. One office-app server process serves all of them, started
 * once per class from stubs/office/OfficeApp.java on port 47881, with its app address read from
 * its output. That server reads targets.json on every request, so a test can change what the PC
 * offers after the screen has listed the targets. Each test follows the same path: it builds a
 * share intent from FileProvider Uris, opens the screen, waits until Send is enabled or the error
 * text shows, interacts, and waits again. It then checks the toast, the status line or the files
 * stored under dir/store/<target id>.
 */
package net.nordatro.arkisscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** ShareActivity's job against the office-app stand-in, stubs/office/OfficeApp.java. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * t1 has a ref, so it is listed as "A12 · Box". t2 is current, so it is starred and
     * preselected, as the first test's expected text shows.
     */
    static final String TARGETS = "[{\"id\":\"t1\",\"ref\":\"A12\",\"name\":\"Box\"},"
            + "{\"id\":\"t2\",\"name\":\"Desk\",\"current\":true}]";
    static Path dir;
    static Process office;
    static String address;

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startOfficeApp() throws Exception {
        dir = Files.createTempDirectory("office");
        Files.writeString(dir.resolve("targets.json"), TARGETS);
        // This runs the JDK's java launcher on the source file directly. The relative path only
        // resolves when the working directory is the project root.
        office = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/office/OfficeApp.java", "47881", dir.resolve("targets.json").toString(),
                dir.resolve("store").toString()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(office.getInputStream()));
        // Output lines are read until "app address: " appears, and its 13 characters are cut off.
        // If the process ends first, readLine gives null and address stays null.
        for (String line; address == null && (line = out.readLine()) != null; ) {
            if (line.startsWith("app address: ")) address = line.substring(13);
        }
    }

    @AfterClass
    public static void stopOfficeApp() {
        office.destroy();
    }

    @Before
    public void paired() throws Exception {
        // This must run before file() calls getUriForFile.
        Screen.freshFileProvider();
        // A test may rewrite targets.json, so it is reset before every test.
        Files.writeString(dir.resolve("targets.json"), TARGETS);
        // The stored url is the full app address including the token. A test that clears or
        // changes it affects only itself.
        app.getSharedPreferences("arkis", 0).edit().putString("url", address).apply();
    }

    private Uri file(String name, String content) throws Exception {
        File folder = new File(app.getCacheDir(), "photos");
        folder.mkdirs();
        File file = new File(folder, name);
        // With null content no file is written, but getUriForFile still gives a Uri. That Uri
        // points at a file that does not exist, which is how a test makes one item fail.
        if (content != null) Files.writeString(file.toPath(), content);
        return FileProvider.getUriForFile(app, "net.nordatro.arkisscan.files", file);
    }

    private static Intent sendMultiple(Uri... uris) {
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
    }

    private ShareActivity open(Intent intent) {
        // setup() drives the activity through create, start, resume and visible.
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    /** Opens the screen and waits until the targets are listed, or error_text says they are not. */
    private ShareActivity openListed(Intent intent) throws Exception {
        ShareActivity screen = open(intent);
        Button send = (Button) Screen.find(screen, app.getString(R.string.share_send));
        // The helper waits for either outcome, so the error tests can use it as well.
        Screen.waitFor(() -> send.isEnabled() || Screen.text(screen).contains(app.getString(R.string.error_text)));
        return screen;
    }

    /** The screen's column: status, target spinner, note and Send. */
    private static ViewGroup column(ShareActivity screen) {
        ViewGroup content = screen.findViewById(android.R.id.content);
        // This walks down two levels from android.R.id.content, then callers pick children by
        // index: 1 is the spinner and 2 is the note.
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private String status(ShareActivity screen) {
        // The status is the first line because Screen.text lists views in layout order.
        return Screen.text(screen).split("\n")[0];
    }

    @Test
    public void sharedFilesReachTheChosenTargetWithTheirNamesAndTheNote() throws Exception {
        ShareActivity screen = openListed(sendMultiple(file("receipt 1.jpg", "jpeg bytes"), file("order.pdf", "pdf bytes")));
        // The empty note field gives no line. Desk carries "> " because it is the current target.
        assertEquals("2 files to send\n  A12 · Box\n> ★ Desk\n[Send]\n", Screen.text(screen).replace("Send to the PC\n", ""));

        ((Spinner) column(screen).getChildAt(1)).setSelection(0);
        ((EditText) column(screen).getChildAt(2)).setText(" for Anna ");
        Screen.find(screen, app.getString(R.string.share_send)).performClick();
        // The activity finishes once every item has been delivered.
        Screen.waitFor(screen::isFinishing);
        assertEquals("2 files sent", ShadowToast.getTextOfLatestToast());
        Path t1 = dir.resolve("store/t1");
        // The space in "receipt 1.jpg" survives the X-File-Name round trip.
        assertEquals("jpeg bytes", Files.readString(t1.resolve("receipt 1.jpg")));
        assertEquals("pdf bytes", Files.readString(t1.resolve("order.pdf")));
        assertEquals("for Anna", Files.readString(t1.resolve("order.pdf.caption.txt")));
    }

    @Test
    public void failedItemsAreCountedWithTheServersMessageAndSendWorksAgain() throws Exception {
        // t2 (Desk) is preselected. missing.jpg has no file behind its Uri.
        ShareActivity screen = openListed(sendMultiple(file("missing.jpg", null), file("note.txt", "kept")));
        // The screen has already listed t2, so Send still targets it, and the server rejects every
        // item.
        Files.writeString(dir.resolve("targets.json"), "[{\"id\":\"t1\"}]");   // Desk is gone on the PC
        Button send = (Button) Screen.find(screen, app.getString(R.string.share_send));
        send.performClick();
        Screen.waitFor(send::isEnabled);
        // The expected status is 0 of 2 sent, carrying the server's 404 body "unknown target t2"
        // as the message.
        assertEquals(app.getString(R.string.share_failed, 0, 2, "unknown target t2"), status(screen));

        // t2 is known again. note.txt now arrives but missing.jpg still fails, so the status reads
        // 1 of 2 and the screen stays open.
        Files.writeString(dir.resolve("targets.json"), TARGETS);
        send.performClick();
        Screen.waitFor(send::isEnabled);
        assertTrue(status(screen), status(screen).startsWith("Sent 1 of 2. "));
        assertFalse(screen.isFinishing());
        assertEquals("kept", Files.readString(dir.resolve("store/t2/note.txt")));

        // The third tap sends only the item that failed: note.txt is not delivered twice.
        Files.delete(dir.resolve("store/t2/note.txt"));
        // Writing the file now lets the third tap deliver it. The toast still counts both files,
        // although only one was sent on this tap.
        file("missing.jpg", "found");
        send.performClick();
        Screen.waitFor(screen::isFinishing);
        assertEquals("2 files sent", ShadowToast.getTextOfLatestToast());
        assertEquals("found", Files.readString(dir.resolve("store/t2/missing.jpg")));
        assertFalse(Files.exists(dir.resolve("store/t2/note.txt")));
    }

    @Test
    public void unreachableOrMalformedTargetsShowErrorText() throws Exception {
        // A JSON object instead of an array makes the target list malformed. The screen shows
        // error_text and Send stays disabled.
        Files.writeString(dir.resolve("targets.json"), "{\"id\":\"t1\"}");
        ShareActivity screen = openListed(sendMultiple(file("a.jpg", "a")));
        assertEquals(app.getString(R.string.error_text), status(screen));
        assertFalse(Screen.find(screen, app.getString(R.string.share_send)).isEnabled());

        // This points at a port that this class's server does not use, so the targets can't be
        // fetched.
        app.getSharedPreferences("arkis", 0).edit().putString("url", "http://127.0.0.1:47889/app/x").apply();
        assertEquals(app.getString(R.string.error_text), status(openListed(sendMultiple(file("a.jpg", "a")))));
    }

    @Test
    public void notPairedShowsOnlyShareNotPaired() throws Exception {
        // With the preferences cleared there is no url. open() is used instead of openListed()
        // because nothing is loaded, and the expected text has no Send line at all.
        app.getSharedPreferences("arkis", 0).edit().clear().apply();
        ShareActivity screen = open(sendMultiple(file("a.jpg", "a")));
        assertEquals(app.getString(R.string.share_not_paired) + "\n" + app.getString(R.string.share_title) + "\n",
                Screen.text(screen));
    }

    @Test
    public void singleMultipleAndClipDataItemsAreEachCountedOnce() throws Exception {
        Uri a = file("a.jpg", "a"), b = file("b.jpg", "b"), c = file("c.jpg", "c");
        // Each ClipData here is built from FileProvider Uris with an empty label.
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent single = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, a);
        single.setClipData(ClipData.newRawUri("", a));
        // Uri a comes both in EXTRA_STREAM and in the ClipData, yet it is counted once.
        assertEquals("1 file to send", status(open(single)));
        Intent multiple = sendMultiple(a, b);
        multiple.setClipData(clip);
        // a and b appear in both the stream list and the clip, and the count is 2.
        assertEquals("2 files to send", status(open(multiple)));
        // The clip is changed only after the second screen has read it. With no EXTRA_STREAM, the
        // next intent's three clip items are all that count.
        clip.addItem(new ClipData.Item(c));
        Intent clipOnly = new Intent(Intent.ACTION_SEND_MULTIPLE);
        clipOnly.setClipData(clip);
        assertEquals("3 files to send", status(open(clipOnly)));
        // An ACTION_SEND with no stream and no clip shows share_nothing.
        assertEquals(app.getString(R.string.share_nothing), status(open(new Intent(Intent.ACTION_SEND))));
    }
}
