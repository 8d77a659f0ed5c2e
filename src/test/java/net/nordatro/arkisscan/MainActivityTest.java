/*
 * Runs MainActivity in Robolectric and acts as its users do: tapping start-screen buttons,
 * choosing menu items, calling the page's ArkisNative bridge, and driving the WebView's
 * WebViewClient and WebChromeClient callbacks by hand. The static helpers launch, web, bridge,
 * menu, request, client, chrome, fileInput and answerPermissions are also used by CaptureTest, so
 * they are the shared way in. Saved state lives in the "arkis" shared preferences, whose "url" and
 * "mode" keys decide where a new launch goes, so a test that writes them before launch changes
 * what loads. Other apps appear only as the intents the activity starts and the results the tests
 * return to them.
 */
package net.nordatro.arkisscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's jobs, run as their users run them: the page, the menu, the bridge, other apps. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The activity's own cloud address, so the expected URLs follow it wherever it points.
     */
    static final String CLOUD = MainActivity.CLOUD_URL;
    /**
     * Thirty characters, inside the lengths both PAIR_LINK, 20 to 40, and APP_PATH, 30 to 64,
     * accept.
     */
    static final String TOKEN = "Tk0123456789abcdefghijklmnopqrst";
    static final String APP = "http://127.0.0.1:47880/app/" + TOKEN;
    static final String PAIR = "http://127.0.0.1:47880/pair/" + TOKEN;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The store the activity reads on launch; tests write "url" and "mode" here before calling
     * launch to choose the first page.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("arkis", 0);

    @Before
    public void freshFileProvider() throws ReflectiveOperationException {
        // Runs before each test in this class.
        Screen.freshFileProvider();
    }

    static MainActivity launch() {
        // setup takes the activity through create, start and resume, so its WebView and clients
        // exist on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView web(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Assumes the activity's content view holds one ViewGroup whose first child is the
        // WebView; a change to that layout breaks every helper built on this.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    static String loaded(Activity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    /** Calls a method of the page's ArkisNative bridge, as the page's script would. */
    static void bridge(Activity activity, String method, Object... args) throws Exception {
        // Takes the object the activity registered under ArkisNative and calls the first public
        // method with this name; overloads are not told apart, and args must fit that method.
        Object bridge = shadowOf(web(activity)).getJavascriptInterface("ArkisNative");
        for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        throw new AssertionError("no bridge method " + method);
    }

    static void menu(Activity activity, int id) {
        // Goes through the same onOptionsItemSelected path a tap on the menu would use.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // Always a GET with a user gesture and no redirect or headers; only the URL and whether it
        // is the main frame change from test to test.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static WebViewClient client(Activity activity) {
        return shadowOf(web(activity)).getWebViewClient();
    }

    static WebChromeClient chrome(Activity activity) {
        return shadowOf(web(activity)).getWebChromeClient();
    }

    /** The page's file input; every answer it hears is kept. */
    static List<Uri[]> fileInput(Activity activity, boolean capture, boolean multiple, String... accept) {
        List<Uri[]> heard = new ArrayList<>();
        // Each answer the activity gives is added to heard, so its size shows how many answers
        // came and a null entry shows a cancel; createIntent returns null, so the activity builds
        // its own intent from mode, accept types and capture.
        chrome(activity).onShowFileChooser(web(activity), heard::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
            public String[] getAcceptTypes() { return accept; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        return heard;
    }

    static void answerPermissions(Activity activity, int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Robolectric shows the permission prompt as a started activity; taking it here keeps it
        // from being mistaken for the activity's next intent.
        shadowOf(activity).getNextStartedActivityForResult();   // the system's permission prompt
        int[] results = new int[asked.requestedPermissions.length];
        // Every requested permission gets the same answer, granted or denied.
        java.util.Arrays.fill(results, result);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    private String text(int res) {
        return app.getString(res);
    }

    @Test
    public void startShowsStartScreenThenReturnsToTheLastPlace() {
        String screen = Screen.text(launch());
        // The start screen's text is checked in order: title, text, then the scan, daybook and
        // deliveries buttons; retry must not be there.
        assertTrue(screen.startsWith(text(R.string.start_title) + "\n" + text(R.string.start_text) + "\n"
                + "[" + text(R.string.scan_button) + "]\n[" + text(R.string.daybook_button) + "]\n["
                + text(R.string.deliveries_button) + "]\n"));
        assertFalse(screen.contains(text(R.string.retry_button)));

        // With a saved url and mode "scan", a launch opens the saved office app; mode "deliveries"
        // opens the cloud with the #deliveries fragment.
        prefs.edit().putString("url", APP).putString("mode", "scan").apply();
        assertEquals(APP, loaded(launch()));
        prefs.edit().putString("mode", "deliveries").apply();
        assertEquals(CLOUD + "#deliveries", loaded(launch()));
    }

    @Test
    public void pairReadsTheQrCodeAndLoadsOnlyAPairingLink() {
        MainActivity activity = launch();
        Screen.find(activity, text(R.string.scan_button)).performClick();
        Intent reader = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), reader.getComponent().getClassName());
        // The QR text arrives with a leading space and trailing newline, and the loaded URL is the
        // trimmed link.
        shadowOf(activity).receiveResult(reader, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, " " + PAIR + "\n"));
        assertEquals(PAIR, loaded(activity));
        assertTrue(Screen.text(activity).startsWith(text(R.string.connecting_title)));

        menu(activity, R.id.menu_pair);
        reader = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(reader, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "https://example.com/pair/" + TOKEN));
        assertEquals(text(R.string.not_a_code), ShadowToast.getTextOfLatestToast());

        // The toast count is reset so the next assertion counts only what a cancelled reader
        // shows, which is nothing.
        ShadowToast.reset();
        menu(activity, R.id.menu_pair);
        reader = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(reader, Activity.RESULT_CANCELED, null);
        assertEquals(PAIR, loaded(activity));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void pairingLinkAndAppPathPatternsAtTheirEdges() {
        // The token may be 20 to 40 characters; https, a host name and a four-digit port are all
        // refused, and an /app/ path is not a pairing link.
        assertTrue(MainActivity.PAIR_LINK.matcher("http://10.0.0.1:47889/pair/" + "a".repeat(20)).matches());
        assertTrue(MainActivity.PAIR_LINK.matcher("http://10.0.0.1:47880/pair/" + "a".repeat(40)).matches());
        assertFalse(MainActivity.PAIR_LINK.matcher("http://10.0.0.1:47880/pair/" + "a".repeat(19)).matches());
        assertFalse(MainActivity.PAIR_LINK.matcher("http://10.0.0.1:47880/pair/" + "a".repeat(41)).matches());
        assertFalse(MainActivity.PAIR_LINK.matcher("https://10.0.0.1:47880/pair/" + TOKEN).matches());
        assertFalse(MainActivity.PAIR_LINK.matcher("http://pc.local:47880/pair/" + TOKEN).matches());
        assertFalse(MainActivity.PAIR_LINK.matcher("http://10.0.0.1:4788/pair/" + TOKEN).matches());
        assertFalse(MainActivity.PAIR_LINK.matcher("http://10.0.0.1:47880/app/" + TOKEN).matches());

        // APP_PATH takes a 30 to 64 character token and nothing after it, so a longer path such as
        // /targets does not match.
        assertTrue(MainActivity.APP_PATH.matcher("/app/" + "a".repeat(30)).matches());
        assertTrue(MainActivity.APP_PATH.matcher("/app/" + "a".repeat(64)).matches());
        assertFalse(MainActivity.APP_PATH.matcher("/app/" + "a".repeat(29)).matches());
        assertFalse(MainActivity.APP_PATH.matcher("/app/" + "a".repeat(65)).matches());
        assertFalse(MainActivity.APP_PATH.matcher("/app/" + TOKEN + "/targets").matches());
    }

    @Test
    public void finishedOfficeAppPageIsRememberedAndCloudPageOnlyShown() {
        MainActivity activity = launch();
        WebViewClient client = client(activity);
        menu(activity, R.id.menu_daybook);
        // A finished pairing page keeps the connecting screen and saves nothing; only a finished
        // office app page is saved and shows the WebView.
        client.onPageFinished(web(activity), PAIR);
        assertTrue(Screen.text(activity).startsWith(text(R.string.connecting_title)));
        assertNull(prefs.getString("url", null));

        client.onPageFinished(web(activity), APP);
        assertEquals(APP, prefs.getString("url", null));
        assertEquals(android.view.View.VISIBLE, web(activity).getVisibility());

        menu(activity, R.id.menu_daybook);
        // A cloud page is shown as well, but the saved office app address stays as it was.
        client.onPageFinished(web(activity), CLOUD);
        assertEquals(android.view.View.VISIBLE, web(activity).getVisibility());
        assertEquals(APP, prefs.getString("url", null));
    }

    @Test
    public void linkPolicyKeepsCloudAndOfficeAppInsideAndHandsPhoneLinksOut() {
        MainActivity activity = launch();
        WebViewClient client = client(activity);
        for (String inside : new String[]{CLOUD + "#service", PAIR, APP}) {
            // false lets the WebView itself load these: the cloud, the pairing link and the office
            // app.
            assertFalse(inside, client.shouldOverrideUrlLoading(web(activity), request(inside, true)));
        }
        for (String phone : new String[]{"tel:+3581234", "mailto:office@example.com", "https://wa.me/3581234"}) {
            // Phone, mail and the messaging link are handed to other apps as ACTION_VIEW with the
            // URL unchanged.
            assertTrue(client.shouldOverrideUrlLoading(web(activity), request(phone, true)));
            Intent out = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(phone, out.getDataString());
        }
        // Other web hosts, other paths on the office address and local files are refused: true,
        // and no intent is started.
        for (String blocked : new String[]{"https://example.com/", "http://daybook-cloud.example/",
                "http://127.0.0.1:47880/other", "file:///sdcard/x.pdf"}) {
            assertTrue(blocked, client.shouldOverrideUrlLoading(web(activity), request(blocked, true)));
        }
        // The phone loop took its own intents, so anything left here would have come from a
        // refused link.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loadErrorsShowRetryAndOfficeApp404Unpairs() {
        prefs.edit().putString("url", APP).apply();
        MainActivity activity = launch();
        WebViewClient client = client(activity);
        // An error for a non-main-frame request changes nothing; the connecting screen stays.
        client.onReceivedError(web(activity), request(APP, false), null);
        assertTrue(Screen.text(activity).startsWith(text(R.string.connecting_title)));

        // A main-frame error puts the error screen up, and the later onPageFinished does not take
        // it down.
        client.onReceivedError(web(activity), request(APP, true), null);
        client.onPageFinished(web(activity), APP);   // the error page still sits in front
        assertTrue(Screen.text(activity).startsWith(text(R.string.error_title) + "\n" + text(R.string.error_text)));
        // Loading about:blank first makes Retry's reload show as the last loaded URL going back to
        // APP.
        web(activity).loadUrl("about:blank");
        Screen.find(activity, text(R.string.retry_button)).performClick();
        assertEquals(APP, loaded(activity));

        // A 404 from the office app clears the saved address and shows the unpaired screen without
        // a retry button, since that pairing can no longer work.
        client.onReceivedHttpError(web(activity), request(APP, true),
                new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null));
        assertNull(prefs.getString("url", null));
        String screen = Screen.text(activity);
        assertTrue(screen.startsWith(text(R.string.unpaired_title) + "\n" + text(R.string.unpaired_text)));
        assertFalse(screen.contains(text(R.string.retry_button)));

        menu(activity, R.id.menu_deliveries);
        // A 404 from the cloud leaves the saved state and offers retry; menu_reload then loads the
        // cloud target again, #deliveries included.
        client.onReceivedHttpError(web(activity), request(CLOUD, true),
                new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null));
        assertTrue(Screen.text(activity).contains("[" + text(R.string.retry_button) + "]"));
        web(activity).loadUrl("about:blank");
        menu(activity, R.id.menu_reload);
        assertEquals(CLOUD + "#deliveries", loaded(activity));
    }

    @Test
    public void menuButtonsAndBridgeNavigate() throws Exception {
        MainActivity activity = launch();
        menu(activity, R.id.menu_daybook);
        assertEquals(CLOUD, loaded(activity));
        menu(activity, R.id.menu_deliveries);
        assertEquals(CLOUD + "#deliveries", loaded(activity));
        menu(activity, R.id.menu_service);
        assertEquals(CLOUD + "#service", loaded(activity));
        // With no saved office address, menu_scan goes back to the start screen instead of loading
        // a page.
        menu(activity, R.id.menu_scan);
        assertTrue(Screen.text(activity).startsWith(text(R.string.start_title)));

        Screen.find(activity, text(R.string.daybook_button)).performClick();
        assertEquals(CLOUD, loaded(activity));
        Screen.find(activity, text(R.string.deliveries_button)).performClick();
        assertEquals(CLOUD + "#deliveries", loaded(activity));

        // Once an address is saved, both the bridge's openScan and menu_scan load the office app.
        prefs.edit().putString("url", APP).apply();
        bridge(activity, "openScan");
        assertEquals(APP, loaded(activity));
        bridge(activity, "openDeliveries");
        assertEquals(CLOUD + "#deliveries", loaded(activity));
        menu(activity, R.id.menu_scan);
        assertEquals(APP, loaded(activity));
    }

    @Test
    public void googleSignInGoesThroughTheBrowserAndComesBack() throws Exception {
        MainActivity activity = launch();
        bridge(activity, "googleSignIn");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(CLOUD + "#google-from-app", browser.getDataString());
        // Sign-in leaves the app for a browser, BROWSABLE, at the cloud's #google-from-app
        // fragment.
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("arkisscan://signin?state=1&access_token=a.b"));
        // The redirect's query string becomes the cloud URL's fragment when it arrives as the
        // launching intent.
        assertEquals(CLOUD + "#state=1&access_token=a.b",
                loaded(Robolectric.buildActivity(MainActivity.class, back).setup().get()));

        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        web(running.get()).loadUrl("about:blank");
        // For an activity already running, a redirect with error=denied loads nothing, so
        // about:blank stays; one with a token loads the cloud with that fragment.
        running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("arkisscan://signin?error=denied")));
        assertEquals("about:blank", loaded(running.get()));
        running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("arkisscan://signin?access_token=c")));
        assertEquals(CLOUD + "#access_token=c", loaded(running.get()));
    }

    @Test
    public void googleSignInWithoutBrowserSaysSo() throws Exception {
        // With activity checks on and no browser registered, the view intent cannot start and a
        // toast says so.
        shadowOf(app).checkActivities(true);
        MainActivity activity = launch();
        bridge(activity, "googleSignIn");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("No web browser"));
    }

    @Test
    public void fileInputTakesPhotoOrPicksAndAnswersThePageOnce() {
        MainActivity activity = launch();
        List<Uri[]> heard = fileInput(activity, true, false, "image/*");
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A capture request asks for the camera; if refused, a no_camera toast shows and the page
        // is answered once with null, so its file input is not left waiting.
        answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(text(R.string.no_camera), ShadowToast.getTextOfLatestToast());
        assertEquals(1, heard.size());
        assertNull(heard.get(0));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        heard = fileInput(activity, true, false, "image/*");
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera reply has no data, so the page receives the EXTRA_OUTPUT URI that was handed
        // to the camera.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(1, heard.size());
        assertArrayEquals(new Uri[]{photo}, heard.get(0));

        heard = fileInput(activity, false, true, "image/png", ".pdf", "application/pdf");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The ".pdf" entry is not a MIME type and is left out; the two real types stay in order,
        // and multiple mode allows several files.
        assertArrayEquals(new String[]{"image/png", "application/pdf"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri a = Uri.parse("content://docs/a"), b = Uri.parse("content://docs/b");
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent chosen = new Intent();
        chosen.setClipData(clip);
        // Several picks come back as ClipData and reach the page as one array, in order.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, chosen);
        assertArrayEquals(new Uri[]{a, b}, heard.get(0));

        heard = fileInput(activity, false, false);
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // With no accept types there is no MIME filter, and single mode turns off multiple
        // selection.
        assertFalse(pick.hasExtra(Intent.EXTRA_MIME_TYPES));
        assertFalse(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(1, heard.size());
        assertNull(heard.get(0));
    }

    @Test
    public void locationGoesToTheCloudOriginOnly() {
        MainActivity activity = launch();
        List<Object[]> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(new Object[]{origin, allow});
        String cloud = "https://daybook-cloud.example";
        // The cloud origin needs the location permission first, so nothing is answered until the
        // prompt is.
        chrome(activity).onGeolocationPermissionsShowPrompt(cloud, callback);
        assertTrue(answers.isEmpty());
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new Object[]{cloud, true}, answers.get(0));

        // Any other origin, such as the office app, is refused at once, with no prompt.
        chrome(activity).onGeolocationPermissionsShowPrompt("http://127.0.0.1:47880", callback);
        assertArrayEquals(new Object[]{"http://127.0.0.1:47880", false}, answers.get(1));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Once the permission is held, the cloud origin is answered at once.
        chrome(activity).onGeolocationPermissionsShowPrompt(cloud, callback);
        assertArrayEquals(new Object[]{cloud, true}, answers.get(2));
    }

    @Test
    public void pdfsFromThePageAreViewedOrShared() throws Exception {
        MainActivity activity = launch();
        String pdf = Base64.encodeToString("%PDF-1.4 order".getBytes(), Base64.DEFAULT);
        // The name "Order 7/2?" is saved as "Order 7_2_.pdf" under the cache's photos folder, and
        // the viewer gets a content URI that reads back the same bytes.
        bridge(activity, "viewPdf", "Order 7/2?", pdf);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File saved = new File(app.getCacheDir(), "photos/Order 7_2_.pdf");
        assertEquals("%PDF-1.4 order", Files.readString(saved.toPath()));
        assertEquals("%PDF-1.4 order", new String(app.getContentResolver().openInputStream(view.getData()).readAllBytes()));

        // An empty name still shares, through a chooser, with the subject "Signed delivery order".
        bridge(activity, "sharePdf", "", pdf);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Signed delivery order", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // Text that cannot be decoded as Base64 gives a share_pdf_failed toast.
        bridge(activity, "sharePdf", "x.pdf", "not base64 ***");
        assertEquals(text(R.string.share_pdf_failed), ShadowToast.getTextOfLatestToast());

        // With activity checks on and no PDF viewer, viewPdf shows the no_pdf_viewer toast.
        shadowOf(app).checkActivities(true);
        bridge(activity, "viewPdf", "x.pdf", pdf);
        assertEquals(text(R.string.no_pdf_viewer), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backSendsTheAppToTheBackgroundAndClosingAnswersTheFileRequest() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Back moves the task to the background; the activity keeps running and is not finishing.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        List<Uri[]> heard = fileInput(activity, false, false);
        // Destroying the activity while the page's file request is open answers it once with null.
        controller.pause().stop().destroy();
        assertEquals(1, heard.size());
        assertNull(heard.get(0));
    }
}
