/*
 * Runs the app under Robolectric and prints what its screens show, rather than asserting. Without
 * -Doffice it prints MainActivity and stops. With it, pairing is done by writing the "arkis" url
 * preference, as in ShareActivityTest. Two files are then written to cache/photos and shared
 * through FileProvider Uris. The test waits for the target list, clicks Send, waits for the screen
 * to finish and prints the latest toast.
 */
package net.nordatro.arkisscan;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: runs the app in Robolectric, its host, as Android would, and prints what
 * its screens show. With -Doffice=<the app address that stubs/office/OfficeApp.java prints>, the
 * phone is paired with that office app, and ShareActivity sends it two shared files.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== MainActivity shows:\n" + Screen.text(main));

        String office = System.getProperty("office");
        // Without the property the test ends here and passes.
        if (office == null) return;
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("arkis", 0).edit().putString("url", office).apply();
        File dir = new File(app.getCacheDir(), "photos");
        dir.mkdirs();
        ArrayList<Uri> files = new ArrayList<>();
        for (String name : new String[]{"receipt.jpg", "order.pdf"}) {
            File file = new File(dir, name);
            // Each file's content names the file, so what the office app stores can be matched to
            // the file that was sent.
            Files.writeString(file.toPath(), "the content of " + name);
            files.add(FileProvider.getUriForFile(app, "net.nordatro.arkisscan.files", file));
        }
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        Button send = (Button) Screen.find(screen, app.getString(R.string.share_send));
        // This waits for either a listed target or the error text, as openListed does.
        Screen.waitFor(() -> send.isEnabled() || Screen.text(screen).contains(app.getString(R.string.error_text)));
        System.out.println("== ShareActivity shows:\n" + Screen.text(screen));
        // On an error the screen is printed but nothing is sent.
        if (!send.isEnabled()) return;
        send.performClick();
        // If any item fails, the screen never finishes, and waitFor throws AssertionError after 20
        // seconds.
        Screen.waitFor(screen::isFinishing);
        System.out.println("== then toasts: " + ShadowToast.getTextOfLatestToast());
    }
}
