/*
 * Drives MainActivity's capture features under Robolectric by calling the page's ArkisNative
 * bridge or menu, picking entries in its list dialogs, and answering each started scanner, camera,
 * recorder or picker intent with files written to the app's files directory. The static helpers
 * launch, bridge and web come from MainActivityTest, so both classes share one way to reach the
 * activity and its WebView. answerScanner must run after the call that starts the scanner, because
 * it idles the main looper and then takes the next started-for-result intent. The last two tests
 * call JpegPdf and SmallPdf directly and read their PDFs as ISO-8859-1 text to find page boxes,
 * image sizes and cross-reference offsets.
 */
package net.nordatro.arkisscan;

import static net.nordatro.arkisscan.MainActivityTest.bridge;
import static net.nordatro.arkisscan.MainActivityTest.launch;
import static net.nordatro.arkisscan.MainActivityTest.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Capture modes, Drive delivery and scan-for-the-page, through the scanner stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * Package name that a delivery to Drive must carry, compared with Intent.getPackage in the
     * Drive checks.
     */
    static final String DRIVE = "com.google.android.apps.docs";
    /** A scan for the page asks for the page images and the scanner's PDF. */
    static final int[] FOR_PAGE = {GmsDocumentScannerOptions.RESULT_FORMAT_JPEG, GmsDocumentScannerOptions.RESULT_FORMAT_PDF};

    /**
     * Every helper reads and writes through this application, so files, cache and granted
     * permissions are shared by the activity under test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws ReflectiveOperationException {
        Screen.freshFileProvider();
        // Granted up front so the photo and video modes start the camera at once, without a
        // permission request to answer first.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Writes the bytes as a file in the files directory and returns it; a name reused within one
     * test overwrites the earlier file.
     */
    private File write(String name, byte[] bytes) throws IOException {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(bytes); }
        return file;
    }

    /** A real JPEG file of this size, as the scanner writes its pages. */
    private Uri jpeg(String name, int width, int height) throws IOException {
        // The solid colour only gives the JPEG real pixel data; what the tests check is the width
        // and height that the PDF builders read back.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 40, 40));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Uri.fromFile(write(name, out.toByteArray()));
    }

    /**
     * Clicks entry which of the newest dialog; called twice in a row, the first click picks the
     * mode and the second picks the destination in the dialog it opens.
     */
    private static void pick(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, which, which);
    }

    /** Waits for the scanner to be started, checks its options, and answers with pages and a PDF. */
    private static Intent answerScanner(Activity activity, int pageLimit, int[] formats, List<Uri> pages, Uri pdf) {
        // Idling first lets posted work run, so the scanner has been started before the next
        // started-for-result intent is taken.
        shadowOf(Looper.getMainLooper()).idle();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GmsDocumentScanner.ACTION_SCAN, scan.getAction());
        // A missing extra reads as 0, so a request without a page limit fails against any nonzero
        // expectation.
        assertEquals(pageLimit, scan.getIntExtra(GmsDocumentScanner.EXTRA_PAGE_LIMIT, 0));
        assertArrayEquals(formats, scan.getIntArrayExtra(GmsDocumentScanner.EXTRA_RESULT_FORMATS));
        Intent result = new Intent();
        // A null pages list or null pdf leaves that extra out of the reply, which is how the tests
        // act out a scanner that sends only one of the two.
        if (pages != null) result.putParcelableArrayListExtra(GmsDocumentScanningResult.EXTRA_PAGES, new ArrayList<>(pages));
        if (pdf != null) result.putExtra(GmsDocumentScanningResult.EXTRA_PDF, pdf);
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);
        return scan;
    }

    /** The files of the share that the app started, read back through their URIs. */
    private List<String> delivered(Intent share) throws IOException {
        // ACTION_SEND carries one stream URI and anything else is read as ACTION_SEND_MULTIPLE
        // with a list of them.
        List<Uri> uris = share.getAction().equals(Intent.ACTION_SEND)
                ? List.of((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM))
                : share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<String> contents = new ArrayList<>();
        for (Uri uri : uris) {
            // ISO-8859-1 maps each byte to one char, so the text compares with the written bytes
            // exactly, binary content included.
            contents.add(new String(app.getContentResolver().openInputStream(uri).readAllBytes(), StandardCharsets.ISO_8859_1));
        }
        return contents;
    }

    @Test
    public void captureModesDeliverToDriveOrThePc() throws Exception {
        MainActivity activity = launch();
        String scannedPdf = "%PDF-1.4 scanned";
        // The first scan is opened from the menu and the later ones from the bridge's scanModes,
        // so both entry points lead to the same two dialogs.
        MainActivityTest.menu(activity, R.id.menu_scan_modes);
        pick(0);   // Document
        pick(1);   // the PC
        // Document mode asks for PDF only with a limit of 20 pages; the scanner's PDF goes to
        // ShareActivity, the destination for the PC.
        answerScanner(activity, 20, new int[]{GmsDocumentScannerOptions.RESULT_FORMAT_PDF}, null,
                Uri.fromFile(write("scan.pdf", scannedPdf.getBytes())));
        Intent toPc = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), toPc.getComponent().getClassName());
        assertEquals(List.of(scannedPdf), delivered(toPc));

        // A cache file aged 25 hours, 25 × 60 × 60 × 1000 ms back; the assertion after the card
        // delivery shows it was removed during that run.
        File old = new File(app.getCacheDir(), "photos/Scan_old.pdf");
        Files.write(old.toPath(), new byte[1]);
        old.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        bridge(activity, "scanModes");
        pick(1);   // Card
        pick(0);   // Drive
        // Card mode asks for JPEG only with a limit of 2 pages, and both page files reach Drive in
        // one ACTION_SEND_MULTIPLE, front before back.
        answerScanner(activity, 2, new int[]{GmsDocumentScannerOptions.RESULT_FORMAT_JPEG},
                List.of(Uri.fromFile(write("p1.jpg", "front".getBytes())), Uri.fromFile(write("p2.jpg", "back".getBytes()))), null);
        Intent toDrive = shadowOf(activity).getNextStartedActivity();
        assertEquals(DRIVE, toDrive.getPackage());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, toDrive.getAction());
        assertEquals(List.of("front", "back"), delivered(toDrive));
        assertFalse(old.exists());

        bridge(activity, "scanModes");
        pick(2);   // Photo
        pick(1);   // the PC
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes to the EXTRA_OUTPUT URI it was given, so the reply carries no data and
        // the delivered stream must be that very URI.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(photo, shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));

        bridge(activity, "scanModes");
        pick(3);   // Video
        pick(0);   // Drive
        Intent recorder = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.getAction());
        Uri video = recorder.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(activity).receiveResult(recorder, Activity.RESULT_OK, null);
        toDrive = shadowOf(activity).getNextStartedActivity();
        assertEquals(DRIVE, toDrive.getPackage());
        assertEquals(video, toDrive.getParcelableExtra(Intent.EXTRA_STREAM));

        bridge(activity, "scanModes");
        pick(4);   // File
        pick(1);   // the PC
        // File mode hands over whatever URI comes back in the picker reply's data.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri chosen = Uri.fromFile(write("notes.txt", "notes".getBytes()));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen));
        assertEquals(List.of("notes"), delivered(shadowOf(activity).getNextStartedActivity()));
    }

    /** Lets only this action's app be found on the phone. */
    private void installed(String action) {
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "other.app";
        other.activityInfo.name = "other.app.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), other);
    }

    @Test
    public void withoutDriveAChooserElseNoDrive() throws Exception {
        // With activity checks on, starting an intent that nothing resolves fails, so only the
        // actions registered through installed can be launched.
        shadowOf(app).checkActivities(true);
        installed(MediaStore.ACTION_IMAGE_CAPTURE);
        MainActivity activity = launch();
        bridge(activity, "driveCamera");
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // Only the camera resolves, so after the photo neither Drive nor a chooser can start and
        // the no_drive toast is what remains.
        assertEquals(app.getString(R.string.no_drive), ShadowToast.getTextOfLatestToast());

        // Once a chooser resolves, the photo goes out through ACTION_CHOOSER and the inner share
        // names no package, so any app may take it.
        installed(Intent.ACTION_CHOOSER);
        bridge(activity, "driveCamera");
        camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(null, share.getPackage());
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void driveCameraAndDrivePickDeliverToDrive() throws Exception {
        MainActivity activity = launch();
        bridge(activity, "driveCamera");
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Intent toDrive = shadowOf(activity).getNextStartedActivity();
        assertEquals(DRIVE, toDrive.getPackage());
        assertEquals(photo, toDrive.getParcelableExtra(Intent.EXTRA_STREAM));

        bridge(activity, "drivePick");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The Drive picker is limited to images and PDFs; the reply gives its files as ClipData
        // items, and both are delivered in the order picked.
        assertArrayEquals(new String[]{"image/*", "application/pdf"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(write("a.pdf", "a".getBytes())));
        clip.addItem(new ClipData.Item(Uri.fromFile(write("b.jpg", "b".getBytes()))));
        Intent chosen = new Intent();
        chosen.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, chosen);
        toDrive = shadowOf(activity).getNextStartedActivity();
        assertEquals(DRIVE, toDrive.getPackage());
        assertEquals(List.of("a", "b"), delivered(toDrive));
    }

    /** What the page's window.arkisScanned heard: {name, PDF text}. */
    private static String[] scannedForPage(Activity activity) throws Exception {
        // Polls until the page has been sent script, since the PDF is built off the main thread
        // and handed over later.
        Screen.waitFor(() -> shadowOf(web(activity)).getLastEvaluatedJavascript() != null);
        String js = shadowOf(web(activity)).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.arkisScanned&&window.arkisScanned("));
        // Drops the text up to the first parenthesis and the closing one, and brackets the rest so
        // the argument list parses as a JSON array; the second argument is the PDF in Base64.
        JSONArray args = new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.length() - 1) + "]");
        return new String[]{args.getString(0),
                new String(Base64.decode(args.getString(1), Base64.DEFAULT), StandardCharsets.ISO_8859_1)};
    }

    @Test
    public void scanForPageHandsThePageOneCompactPdf() throws Exception {
        MainActivity activity = launch();
        bridge(activity, "scanForPage");
        // 1200×1700 fits an upright A4 page, 595×842 points, and keeps its size; 3600×2400 goes on
        // a landscape page and is scaled so its long side is 1700, giving 2400 × 1700 / 3600 =
        // 1133.
        answerScanner(activity, 20, FOR_PAGE,
                List.of(jpeg("p1.jpg", 1200, 1700), jpeg("p2.jpg", 3600, 2400)),
                Uri.fromFile(write("scan.pdf", "%PDF-1.4 scanner's own".getBytes())));
        String[] heard = scannedForPage(activity);
        // Only the shape of the name is checked, Scan_ then eight digits, underscore and six
        // digits, because it changes with the clock.
        assertTrue(heard[0], heard[0].matches("Scan_\\d{8}_\\d{6}\\.pdf"));
        String pdf = heard[1];
        assertTrue(pdf.startsWith("%PDF-1.4") && pdf.contains("/Count 2"));
        assertTrue(pdf.contains("/MediaBox [0 0 595.00 842.00]") && pdf.contains("/Width 1200 /Height 1700"));
        assertTrue(pdf.contains("/MediaBox [0 0 842.00 595.00]") && pdf.contains("/Width 1700 /Height 1133"));
    }

    @Test
    public void scanForPageFallsBackToTheScannersPdfAndRefusesOver8Mb() throws Exception {
        MainActivity activity = launch();
        bridge(activity, "scanForPage");
        answerScanner(activity, 20, FOR_PAGE,
                List.of(Uri.fromFile(write("bad.jpg", "not an image".getBytes()))),
                Uri.fromFile(write("scan.pdf", "%PDF-1.4 scanner's own".getBytes())));
        // The single page is not a readable image, so the scanner's own PDF is what the page
        // receives.
        assertEquals("%PDF-1.4 scanner's own", scannedForPage(activity)[1]);

        // A marker script: if the oversized scan reached the page, the last evaluated script would
        // no longer be "nothing".
        web(activity).evaluateJavascript("nothing", null);
        bridge(activity, "scanForPage");
        answerScanner(activity, 20, FOR_PAGE,
                null, Uri.fromFile(write("big.pdf", new byte[(8 << 20) + 1])));
        assertEquals(app.getString(R.string.scan_too_large), ShadowToast.getTextOfLatestToast());
        assertEquals("nothing", shadowOf(web(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void jpegPdfFitsEachPageToA4InItsOrientationWithTrueOffsets() throws IOException {
        // Each int pair is width and height; the byte arrays are never decoded, only embedded.
        byte[] pdf = JpegPdf.write(Arrays.asList("JPEG-A".getBytes(), "JPEG-B".getBytes()),
                Arrays.asList(new int[]{1700, 1200}, new int[]{1200, 1700}));
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("3 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 842.00 595.00]"));
        // Scale 842 / 1700 turns 1700×1200 into 842.00 × 594.35, and the leftover (595 − 594.35) /
        // 2 = 0.32 centres it vertically.
        assertTrue(text.contains("q 842.00 0 0 594.35 0.00 0.32 cm /Im0 Do Q"));
        assertTrue(text.contains("6 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595.00 842.00]"));
        // The upright page mirrors this: 1200 wide becomes 594.35 and the offset 0.32 moves to x.
        assertTrue(text.contains("q 594.35 0 0 842.00 0.32 0.00 cm /Im0 Do Q"));
        // The page objects are 3 and 6, so each page takes three object numbers after the catalog
        // and page tree, eight objects in all.
        assertTrue(text.contains("/Kids [3 0 R 6 0 R ] /Count 2"));

        // Reads the number after startxref at the very end of the file, the byte offset where the
        // cross-reference table begins.
        int xref = Integer.parseInt(text.replaceAll("(?s).*startxref\n(\\d+)\n%%EOF\n$", "$1"));
        assertTrue(text.startsWith("xref\n0 9\n0000000000 65535 f \n", xref));
        Matcher entry = Pattern.compile("(\\d{10}) 00000 n ").matcher(text.substring(xref));
        // Each in-use entry's ten-digit offset must land exactly on the "N 0 obj" line of object
        // N, for objects 1 to 8 in order.
        for (int obj = 1; obj <= 8; obj++) {
            assertTrue(entry.find());
            assertTrue("object " + obj, text.startsWith(obj + " 0 obj\n", Integer.parseInt(entry.group(1))));
        }
        assertTrue(text.contains("trailer\n<< /Size 9 /Root 1 0 R >>"));
    }

    @Test
    public void smallPdfDownscalesSkipsUnreadablePagesAndFailsWhenNoneIsRead() throws Exception {
        Uri bad = Uri.fromFile(write("bad.jpg", "not an image".getBytes()));
        // The unreadable first page is skipped, so two pages remain; 4000×3000 is scaled to a long
        // side of 1700, giving 3000 × 1700 / 4000 = 1275, and 600×800 is below that and kept.
        String text = new String(SmallPdf.build(app.getContentResolver(),
                List.of(bad, jpeg("big.jpg", 4000, 3000), jpeg("small.jpg", 600, 800))), StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("/Count 2"));
        assertTrue(text.contains("/Width 1700 /Height 1275"));
        assertTrue(text.contains("/Width 600 /Height 800"));
        try {
            // With every page unreadable no PDF is written; an IOException with the message "no
            // pages" is thrown instead.
            SmallPdf.build(app.getContentResolver(), List.of(bad));
            fail("a PDF of no pages");
        } catch (IOException expected) {
            assertEquals("no pages", expected.getMessage());
        }
    }
}
