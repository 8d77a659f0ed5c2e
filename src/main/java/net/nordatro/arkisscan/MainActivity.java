/*
 * Hosts one WebView that shows either a paired office app over plain http or the cloud pages over
 * https, with a native message panel laid over it for the start screen, connecting and error
 * states. load() is the single way in for navigation: it records the mode in SharedPreferences and
 * raises the connecting panel, and the WebViewClient lowers the panel once an allowed page
 * finishes, remembering /app/ addresses for the next launch. The page reaches native features
 * through the ArkisNative bridge and through file inputs. Those requests pass through shared
 * fields (fileCallback, forDelivery, toDrive, scanAsPdf, scanForPage) that the activity-result
 * callbacks read and then clear. Each captured file ends in one of three places: the page's file
 * callback, the page's arkisScanned hook as Base64 PDF, or deliver(), which sends it to Drive or
 * ShareActivity.
 */
package net.nordatro.arkisscan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * A full-screen WebView onto the office app on the PC, or the cloud Day Book.
 * The shell hands the page the phone's camera, document scanner, file picker
 * and location, and sends captured files to Drive or the PC.
 */
public class MainActivity extends AppCompatActivity {

    static final String CLOUD_URL = "https://daybook-cloud.example/";
    /**
     * Taken once from CLOUD_URL. isCloud compares against it exactly, so a subdomain of the cloud
     * host does not count as the cloud.
     */
    private static final String CLOUD_HOST = Uri.parse(CLOUD_URL).getHost();

    /** A pairing link: http://<IPv4 address>:4788<digit>/pair/<token>. */
    static final Pattern PAIR_LINK =
            Pattern.compile("^http://[0-9]{1,3}(\\.[0-9]{1,3}){3}:4788[0-9]/pair/[A-Za-z0-9_-]{20,40}$");

    /** The office app's address path: /app/ followed by one long token. Only
     *  such an address is remembered. */
    static final Pattern APP_PATH = Pattern.compile("^/app/[A-Za-z0-9_-]{30,64}$");

    /**
     * One preferences file holds both the remembered office-app address and the last mode.
     */
    static final String PREFS = "arkis";

    // Remembered so the app returns to where it was.
    static final String KEY_URL = "url";             // full office-app address
    /**
     * Read by onCreate and reload() to choose between the cloud deliveries page and the scan home.
     * load() writes it on every navigation.
     */
    private static final String KEY_MODE = "mode";   // "deliveries" | "scan"

    /**
     * Sharing targets this package first, and sendToDrive falls back to a chooser when it is
     * absent.
     */
    private static final String DRIVE_PACKAGE = "com.google.android.apps.docs";

    /**
     * Assigned first in onCreate, because load() writes to it.
     */
    private SharedPreferences prefs;
    private WebView web;
    /**
     * Must be answered exactly once; giveFiles() answers it and sets it to null, and every cancel
     * or failure path calls giveFiles(null).
     */
    private ValueCallback<Uri[]> fileCallback;   // an <input> asked for file(s)
    /**
     * Set by openCamera just before the camera launches, and read and cleared by the camera
     * result.
     */
    private Uri photoUri;                        // the pending take-a-photo target file
    /**
     * Set before takePhoto or pickFiles in the Drive and mode flows, and cleared by their results
     * or failures. While it is true, the page's file callback is bypassed.
     */
    private boolean forDelivery;                 // the result is delivered (Drive or the PC), not handed to the page
    /**
     * Chosen in chooseDestination (index 0 is Drive), forced true by startDrive, and read only by
     * deliver().
     */
    private boolean toDrive = true;              // delivery mode: Drive (true) or the PC (false)
    /**
     * Parked here while the location permission dialog is up, then answered and cleared by
     * locationPermission.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;
    private Uri videoUri;                        // the pending video-recording file
    /**
     * Written by scanDocument and read by the docScanner result when the scan is being delivered
     * rather than given to the page.
     */
    private boolean scanAsPdf;                   // delivery-scan mode: true = PDF, false = JPG card
    /**
     * Set by the bridge's scanForPage and cleared by the docScanner result or by a failed scanner
     * start, so only one scan goes to the page.
     */
    private boolean scanForPage;                     // the page asked for a scanned PDF
    private LinearLayout message;                // the full-screen message panel
    private TextView messageText, messageTitle;
    private Button retryButton;
    /**
     * Set by the error callbacks and cleared by load(). While it is true, onPageFinished leaves
     * the error panel in front even though the WebView still reports the page as finished.
     */
    private boolean failed;                      // current page failed: hold the message up

    /** Loads a scanned pairing link; anything else is refused. */
    private final ActivityResultLauncher<ScanOptions> scanner = registerForActivityResult(
            new ScanContract(), result -> {
                // The reader returns null contents when nothing was read.
                String contents = result.getContents();
                if (contents == null) return;        // the reader was backed out of
                String link = contents.trim();
                // The text is trimmed before matching, so stray whitespace around a QR payload
                // does not cause a rejection. Only the exact pairing-link shape is loaded.
                if (PAIR_LINK.matcher(link).matches()) {
                    load(link);
                } else {
                    Toast.makeText(this, R.string.not_a_code, Toast.LENGTH_LONG).show();
                }
            });

    private final ActivityResultLauncher<Intent> camera = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // The target file is kept only on RESULT_OK. It is cleared either way, so a later
                // result cannot reuse it.
                Uri photo = result.getResultCode() == Activity.RESULT_OK ? photoUri : null;
                photoUri = null;
                // In the Drive and mode flows the page's callback was already answered with null
                // before the capture started, so nothing goes to the page here.
                if (forDelivery) {
                    // The photo is delivered, not handed to the page.
                    forDelivery = false;
                    if (photo != null) deliver(Arrays.asList(photo));
                } else {
                    // A null array tells the WebView the chooser was cancelled.
                    giveFiles(photo != null ? new Uri[]{photo} : null);
                }
            });

    private final ActivityResultLauncher<Intent> picker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Both a cancel and an OK result with no Intent count as cancelled.
                Intent data = result.getResultCode() == Activity.RESULT_OK ? result.getData() : null;
                if (data == null) {                  // cancelled
                    // forDelivery is cleared here too, so a later page file request is not
                    // diverted to delivery.
                    forDelivery = false;
                    giveFiles(null);
                    return;
                }
                List<Uri> picked = new ArrayList<>();
                // A multi-select returns its items in ClipData. A single pick may come back only
                // as getData(), so that is the fallback.
                ClipData clip = data.getClipData();
                if (clip != null) {                  // several picked
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        picked.add(clip.getItemAt(i).getUri());
                    }
                } else if (data.getData() != null) {
                    picked.add(data.getData());      // just one
                }
                if (forDelivery) {
                    // The picked files are delivered, not handed to the page.
                    forDelivery = false;
                    // An empty pick delivers nothing. No page callback is waiting in this flow.
                    if (!picked.isEmpty()) deliver(picked);
                } else {
                    giveFiles(picked.isEmpty() ? null : picked.toArray(new Uri[0]));
                }
            });

    /** The result of the on-device document scanner (Google Play services).
     *  A page scan is built into one PDF and handed to the page; otherwise
     *  the scan is kept as a PDF or JPG pages and delivered. */
    private final ActivityResultLauncher<IntentSenderRequest> docScanner =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
                    result -> {
                        // The flag is copied and cleared before any return, so a cancel or null
                        // result still leaves it false for the next scan.
                        boolean toPage = scanForPage;
                        scanForPage = false;
                        if (result.getResultCode() != Activity.RESULT_OK) return;  // cancelled
                        GmsDocumentScanningResult scanned = GmsDocumentScanningResult
                                .fromActivityResultIntent(result.getData());
                        if (scanned == null) return;
                        // Page scan: the page images become one PDF for arkisScanned, and the
                        // scanner's own PDF is the fallback.
                        if (toPage) {
                            if (scanned.getPages() != null && !scanned.getPages().isEmpty()) {
                                List<Uri> pageUris = new ArrayList<>();
                                for (GmsDocumentScanningResult.Page page : scanned.getPages()) {
                                    pageUris.add(page.getImageUri());
                                }
                                // SmallPdf.build reads every page image, so it runs off the UI
                                // thread. Each outcome goes back through runOnUiThread because the
                                // follow-up touches the WebView or shows a toast.
                                new Thread(() -> {
                                    try {
                                        byte[] pdf = SmallPdf.build(getContentResolver(), pageUris);
                                        runOnUiThread(() -> givePdfBytesToPage(pdf));
                                    } catch (Exception | OutOfMemoryError e) {
                                        // Fall back to the scanner's own PDF.
                                        if (scanned.getPdf() != null) {
                                            runOnUiThread(() -> givePdfToPage(scanned.getPdf().getUri()));
                                        } else {
                                            runOnUiThread(() -> Toast.makeText(MainActivity.this,
                                                    R.string.scan_failed, Toast.LENGTH_LONG).show());
                                        }
                                    }
                                }).start();
                            } else if (scanned.getPdf() != null) {
                                givePdfToPage(scanned.getPdf().getUri());
                            }
                            return;
                        }
                        // Delivery scan: each result is copied into the cache by keep(), so only
                        // this app's FileProvider URIs are delivered.
                        List<Uri> saved = new ArrayList<>();
                        try {
                            if (scanAsPdf) {
                                // One PDF, every page.
                                if (scanned.getPdf() != null) {
                                    // The PDF result format was requested only when scanAsPdf is
                                    // true, so this is the single output in that case.
                                    saved.add(keep(scanned.getPdf().getUri(), "Scan_", ".pdf"));
                                }
                            } else {
                                // JPG card: every scanned page, in order.
                                if (scanned.getPages() != null) {
                                    for (GmsDocumentScanningResult.Page p : scanned.getPages()) {
                                        saved.add(keep(p.getImageUri(), "Card_", ".jpg"));
                                    }
                                }
                            }
                        } catch (IOException e) {
                            // Say so, rather than dropping the scan without a word.
                            Toast.makeText(this, R.string.scan_failed, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // deliver() returns at once on an empty list, for example when no PDF came
                        // back.
                        deliver(saved);
                    });

    private final ActivityResultLauncher<Intent> videoCapture = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // The video goes only to delivery, never to the page. toDrive still holds the last
                // destination pick.
                Uri video = result.getResultCode() == Activity.RESULT_OK ? videoUri : null;
                videoUri = null;
                if (video != null) deliver(Arrays.asList(video));
            });

    private final ActivityResultLauncher<String[]> locationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), grants -> {
                // Either fine or coarse location is enough to grant the page access.
                boolean granted = Boolean.TRUE.equals(grants.get(Manifest.permission.ACCESS_FINE_LOCATION))
                        || Boolean.TRUE.equals(grants.get(Manifest.permission.ACCESS_COARSE_LOCATION));
                // The third argument (retain) is false, so the WebView asks again on the next
                // request instead of remembering the answer.
                if (geoCallback != null) geoCallback.invoke(geoOrigin, granted, false);
                geoCallback = null;
                geoOrigin = null;
            });
    private final ActivityResultLauncher<String> cameraPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                // On a grant, the capture continues with the state that takePhoto's caller set.
                if (granted) openCamera();
                else {
                    // On a denial, the flow is reset and the page is answered with null, so a
                    // waiting file input does not hang.
                    forDelivery = false;
                    Toast.makeText(this, R.string.no_camera, Toast.LENGTH_LONG).show();
                    giveFiles(null);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before buildViews and setUpWeb, because the WebView callbacks and load() use
        // prefs.
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // buildViews creates the WebView that setUpWeb configures, so the order of these two calls
        // is fixed.
        setContentView(buildViews());
        setUpWeb();

        // Back sends the app to the background instead of closing it.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                moveTaskToBack(true);
            }
        });

        // A sign-in return takes priority over the remembered page.
        if (signedInWithGoogle(getIntent())) return;   // the sign-in page is already loading

        // Return to the last page.
        String pageToShow = prefs.getString(KEY_URL, null);
        // Deliveries mode takes priority over a remembered address. In scan mode the remembered
        // /app/ address is used, and with no address the start screen is shown.
        if ("deliveries".equals(prefs.getString(KEY_MODE, ""))) {
            openDeliveries();
        } else if (pageToShow != null) {
            load(pageToShow);
        } else {
            showStart();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the stored one, so getIntent() reflects the latest launch.
        setIntent(intent);
        signedInWithGoogle(intent);
    }

    /** Google sign-in returns to arkisscan://signin?<query>; a query holding
     *  an access token is handed to the cloud page. */
    private boolean signedInWithGoogle(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null || !"arkisscan".equals(data.getScheme())
                || !"signin".equals(data.getHost())) return false;
        String query = data.getEncodedQuery();
        if (query == null || !query.contains("access_token=")) return false;
        intent.setData(null);          // an intent is delivered once
        load(CLOUD_URL + "#" + query);
        return true;
    }

    /** Hand the cloud's "sign in with Google" to the phone's browser. The
     *  page redirects to arkisscan://signin?<tokens>, which
     *  signedInWithGoogle() takes back into the WebView. */
    private void googleSignIn() {
        try {
            // Opened outside the WebView as a browsable intent. A RuntimeException also covers
            // ActivityNotFoundException when no browser exists.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CLOUD_URL + "#google-from-app"))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (RuntimeException e) {
            Toast.makeText(this, "No web browser on this phone to sign in with Google.", Toast.LENGTH_LONG).show();
        }
    }

    private View buildViews() {
        // Padding and margins go through dp() so they scale with screen density.
        int pad = dp(24);
        FrameLayout layout = new FrameLayout(this);

        web = new WebView(this);
        // The WebView is added first and the message panel last. In a FrameLayout the later child
        // is drawn on top, so the panel can cover the page.
        layout.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // A full-screen message panel laid over the page.
        message = new LinearLayout(this);
        message.setOrientation(LinearLayout.VERTICAL);
        message.setGravity(Gravity.CENTER_HORIZONTAL);
        message.setPadding(pad, pad * 2, pad, pad);
        message.setBackgroundColor(ContextCompat.getColor(this, R.color.arkis_bg));

        messageTitle = new TextView(this);
        messageTitle.setTextSize(22);
        messageTitle.setTypeface(Typeface.DEFAULT_BOLD);
        messageTitle.setTextColor(ContextCompat.getColor(this, R.color.arkis_text));
        message.addView(messageTitle, wide(0));

        messageText = new TextView(this);
        messageText.setTextSize(16);
        messageText.setLineSpacing(dp(3), 1f);
        messageText.setTextColor(ContextCompat.getColor(this, R.color.arkis_dim));
        message.addView(messageText, wide(dp(14)));

        retryButton = button(R.string.retry_button);
        // Retry goes through reload(), which follows the remembered mode rather than the address
        // that failed.
        retryButton.setOnClickListener(v -> reload());
        message.addView(retryButton, wide(dp(28)));

        Button pairButton = button(R.string.scan_button);
        pairButton.setOnClickListener(v -> scan());
        message.addView(pairButton, wide(dp(12)));

        Button dayBookButton = button(R.string.daybook_button);
        dayBookButton.setOnClickListener(v -> openDayBook());
        message.addView(dayBookButton, wide(dp(12)));

        Button deliveriesButton = button(R.string.deliveries_button);
        deliveriesButton.setOnClickListener(v -> openDeliveries());
        message.addView(deliveriesButton, wide(dp(12)));

        layout.addView(message, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return layout;
    }

    private Button button(int textRes) {
        Button button = new Button(this);
        button.setText(textRes);
        button.setAllCaps(false);
        button.setTextSize(17);
        button.setTextColor(ContextCompat.getColor(this, R.color.white));
        button.setBackgroundColor(ContextCompat.getColor(this, R.color.arkis_green));
        button.setPadding(dp(16), dp(14), dp(16), dp(14));
        return button;
    }

    /**
     * Full-width, wrap-height params with a top margin in pixels. Callers pass dp() values, or 0
     * for the title.
     */
    private LinearLayout.LayoutParams wide(int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = topMargin;
        return params;
    }

    private int dp(int value) {
        // Converts dp to pixels, rounding to the nearest pixel. For example, at a density of 2.75,
        // dp(24) = round(66.0) = 66.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Used for the start, connecting, error and unpaired states. The retry button appears only
     * when retry is true.
     */
    private void showMessage(int title, int text, boolean retry) {
        messageTitle.setText(title);
        messageText.setText(text);
        retryButton.setVisibility(retry ? View.VISIBLE : View.GONE);
        message.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the WebView laid out, so it can keep loading behind the
        // panel.
        web.setVisibility(View.INVISIBLE);
    }

    private void showStart() {
        showMessage(R.string.start_title, R.string.start_text, false);
    }

    private void showPage() {
        message.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWeb() {
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Every load goes to the network, so a stale office-app page is not shown from cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(false);
        settings.setSupportMultipleWindows(false);
        // Let the cloud page ask where the phone is.
        settings.setGeolocationEnabled(true);

        // Bridge methods run on a WebView background thread, which is why each one posts its work
        // to the UI thread.
        web.addJavascriptInterface(new Bridge(), "ArkisNative");

        web.setWebViewClient(new WebViewClient() {

            // The cloud, and local http /pair/ and /app/ addresses, load here;
            // everything else is blocked or handed to the phone.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri target = request.getUrl();
                // Returning false lets the WebView load the address itself; returning true cancels
                // the navigation.
                if (isCloud(target)) return false;           // Day Book
                // Hand phone numbers, mail addresses and WhatsApp links to the
                // phone's own apps.
                String scheme = target.getScheme() == null ? "" : target.getScheme();
                // WhatsApp links count only over https on the exact host wa.me.
                boolean whatsapp = "https".equals(scheme) && "wa.me".equals(target.getHost());
                if ("tel".equals(scheme) || "mailto".equals(scheme) || whatsapp) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, target));
                    } catch (RuntimeException ignored) {
                        // Nothing on the phone knows how to call, write or chat — say nothing.
                    }
                    // true is returned even when no app took the link, so the WebView never tries
                    // to load tel: or mailto: itself.
                    return true;
                }
                String path = target.getPath() != null ? target.getPath() : "";
                // Any http host whose path starts with /pair/ or /app/ is allowed; the host is not
                // checked. Every other address, including other https sites, is cancelled and not
                // opened elsewhere.
                boolean localPair = "http".equals(target.getScheme())
                        && (path.startsWith("/pair/") || path.startsWith("/app/"));
                return !localPair;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The page is not revealed over an error panel even though this callback still
                // fires after a failed load.
                if (failed) return;        // an error page still sits in front
                Uri reached = Uri.parse(url);
                if (isCloud(reached)) {
                    showPage();            // nothing to remember
                    return;
                }
                // A local page is remembered and shown only at an /app/<token> address.
                String path = reached.getPath() == null ? "" : reached.getPath();
                // Only the encoded authority and the path are saved, so a query or fragment is
                // dropped. A /pair/ page matches neither branch, so the connecting panel stays up
                // until the page moves on to an /app/ address.
                if (APP_PATH.matcher(path).matches()) {
                    prefs.edit().putString(KEY_URL,
                            "http://" + reached.getEncodedAuthority() + path).apply();
                    showPage();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed images and scripts are ignored; only the page itself raises the error
                // panel.
                if (!request.isForMainFrame()) return;
                failed = true;
                showMessage(R.string.error_title, R.string.error_text, true);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (!request.isForMainFrame()) return;
                failed = true;
                // A 404 from a local address means the office app no longer knows this token. The
                // remembered address is dropped so the next launch shows the start screen, and no
                // retry button is offered. A 404 from the cloud, or any other status, shows the
                // retry panel.
                if (errorResponse.getStatusCode() == 404 && !isCloud(request.getUrl())) {
                    prefs.edit().remove(KEY_URL).apply();   // the local app no longer knows its token
                    showMessage(R.string.unpaired_title, R.string.unpaired_text, false);
                } else {
                    showMessage(R.string.error_title, R.string.error_text, true);
                }
            }
        });

        web.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // The origin string is parsed as a Uri, so only https on the exact cloud host
                // qualifies. Every other origin is refused without asking.
                if (origin != null && isCloud(Uri.parse(origin))) {
                    boolean granted = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED;
                    // The permission is already held, so the page is answered at once without
                    // remembering the grant.
                    if (granted) callback.invoke(origin, true, false);
                    else {
                        // The callback is stored until locationPermission's result answers it.
                        geoCallback = callback;
                        geoOrigin = origin;
                        locationPermission.launch(new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION});
                    }
                } else {
                    callback.invoke(origin, false, false);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // The WebView waits on each callback, so any earlier request is answered with null
                // before it is replaced.
                giveFiles(null);             // answer any request already waiting
                fileCallback = callback;
                // A capture request goes straight to the camera and ignores the accept types.
                // Otherwise the picker honours the multiple flag and the accept list.
                if (params.isCaptureEnabled()) takePhoto();
                else pickFiles(params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE,
                        params.getAcceptTypes());
                return true;                 // we own the answer now, whatever happens
            }
        });
    }

    /** Load an address behind the connecting message, remembering its mode. */
    private void load(String address) {
        // Clearing this lets the next onPageFinished reveal the new page.
        failed = false;
        // Return to deliveries, or the home screen with the scan buttons?
        prefs.edit().putString(KEY_MODE,
                address.startsWith(CLOUD_URL) ? "deliveries" : "scan").apply();
        showMessage(R.string.connecting_title, R.string.connecting_text, false);
        web.loadUrl(address);
    }

    /** Retry the last destination: deliveries, or the scan home. */
    private void reload() {
        // Any value other than "deliveries", including no stored value, goes to the scan home.
        if ("deliveries".equals(prefs.getString(KEY_MODE, ""))) openDeliveries();
        else openScan();
    }

    /** The scan home: the remembered office app, or the start screen. */
    private void openScan() {
        // The address was stored by onPageFinished and is removed on a local 404.
        String pageToShow = prefs.getString(KEY_URL, null);
        if (pageToShow != null) load(pageToShow);
        else showStart();
    }

    /** Reachable only from the menu. */
    private void openService() {
        // The fragment picks the cloud section; load() still records deliveries mode.
        load(CLOUD_URL + "#service");
    }

    /** The cloud delivery orders. */
    private void openDeliveries() {
        load(CLOUD_URL + "#deliveries");
    }

    /** The cloud Day Book. */
    private void openDayBook() {
        load(CLOUD_URL);
    }

    /** Read a PDF the scanner built, refusing anything over 8 MB, and hand
        the bytes to the page. */
    private void givePdfToPage(Uri pdfUri) {
        // Called on the UI thread, from the docScanner result directly or through runOnUiThread.
        try (InputStream in = getContentResolver().openInputStream(pdfUri)) {
            if (in == null) throw new IOException("unreadable");
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) > 0) {
                raw.write(buffer, 0, read);
                // 8 << 20 is 8,388,608 bytes. The check runs after each chunk of up to 16 KB, so
                // reading stops at the first chunk that passes the limit.
                if (raw.size() > (8 << 20)) {          // north of 8 MB: refuse
                    Toast.makeText(this, R.string.scan_too_large, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            givePdfBytesToPage(raw.toByteArray());
        } catch (IOException e) {
            Toast.makeText(this, R.string.scan_failed, Toast.LENGTH_LONG).show();
        }
    }

    /** Hand PDF bytes to the page's arkisScanned(name, base64) hook — the
        8 MB cap applies here too. */
    private void givePdfBytesToPage(byte[] pdfBytes) {
        // Bytes from SmallPdf arrive here without passing through givePdfToPage, so the same limit
        // is checked again.
        if (pdfBytes.length > (8 << 20)) {
            Toast.makeText(this, R.string.scan_too_large, Toast.LENGTH_LONG).show();
            return;
        }
        // The name uses local time to the second, formatted with Locale.US so the digits are
        // always ASCII.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String name = "Scan_" + stamp + ".pdf";
        // NO_WRAP keeps the Base64 on one line. JSONObject.quote turns the name and the data into
        // escaped string literals that are valid inside the JavaScript call.
        String base64 = Base64.encodeToString(pdfBytes, Base64.NO_WRAP);
        // The && guard makes the call do nothing when the page defines no arkisScanned. The result
        // callback is null because no value is needed.
        web.evaluateJavascript("window.arkisScanned&&window.arkisScanned("
                + JSONObject.quote(name) + "," + JSONObject.quote(base64) + ")", null);
    }

    /** Only the exact cloud host over https counts as the cloud. */
    private static boolean isCloud(Uri uri) {
        // A null Uri, plain http, or any other host returns false.
        return uri != null && "https".equals(uri.getScheme()) && CLOUD_HOST.equals(uri.getHost());
    }

    /** Share the files to Google Drive, or through a chooser when Drive
        isn't installed. */
    private void sendToDrive(Uri[] files) {
        Intent send = new Intent(files.length == 1
                ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        String mime = files.length == 1 ? getContentResolver().getType(files[0]) : null;
        send.setType(mime != null ? mime : "*/*");
        // The files go in the clip data too, so the read grant covers them.
        ClipData clip = ClipData.newRawUri("", files[0]);
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(files[i]));
        }
        send.setClipData(clip);
        if (files.length == 1) send.putExtra(Intent.EXTRA_STREAM, files[0]);
        else send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(files)));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The package is pinned first; the fallback below clears it so any app can take the files.
        send.setPackage(DRIVE_PACKAGE);
        // The hint is shown before the launch, whichever route ends up taking the files.
        Toast.makeText(this, R.string.drive_hint, Toast.LENGTH_LONG).show();
        try {
            startActivity(send);
        } catch (ActivityNotFoundException e) {
            send.setPackage(null);           // Drive isn't on this phone: anywhere else
            try {
                startActivity(Intent.createChooser(send, getString(R.string.drive_chooser)));
            } catch (RuntimeException ignored) {
                Toast.makeText(this, R.string.no_drive, Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Capture modes: a DOCUMENT to one PDF, a CARD to JPG pages, a PHOTO,
        a VIDEO, or a FILE picked from the phone. */
    private void chooseMode() {
        String[] modes = {getString(R.string.mode_document), getString(R.string.mode_card),
                getString(R.string.mode_photo), getString(R.string.mode_video),
                getString(R.string.mode_file)};
        // runMode receives the index of the chosen item, so the order of the modes array fixes
        // what 0 to 4 mean.
        new AlertDialog.Builder(this).setTitle(R.string.modes_title)
                .setItems(modes, (d, which) -> chooseDestination(which)).show();
    }

    /** After a mode pick: where the result goes — Drive or the PC. */
    private void chooseDestination(int mode) {
        String[] dest = {getString(R.string.dest_drive), getString(R.string.dest_pc)};
        new AlertDialog.Builder(this).setTitle(R.string.where_title)
                .setItems(dest, (d, which) -> {
                    // Index 0 is Drive and 1 is the PC; deliver() reads the choice later.
                    toDrive = (which == 0);
                    runMode(mode);
                }).show();
    }

    private void runMode(int mode) {
        // These flows never return to the page, so a page file request still waiting is answered
        // with null first.
        giveFiles(null);
        if (mode == 0 || mode == 1) {           // 0: document -> PDF, 1: card -> JPG
            // Scans need no forDelivery flag, because the docScanner result delivers whenever
            // scanForPage is false.
            scanDocument(mode == 0);
        } else if (mode == 2) {                 // photo -> camera
            forDelivery = true;
            takePhoto();
        } else if (mode == 3) {                 // video -> camera
            // Video also skips forDelivery, because videoCapture always delivers.
            recordVideo();
        } else {                                // 4: browse a file
            forDelivery = true;
            // An empty accept list means no MIME filter: any type, with several files allowed.
            pickFiles(true, new String[0]);
        }
    }

    /**
     * Launch the on-device document scanner (Google Play services), up to 20
     * pages for a PDF and 2 for a card.
     */
    private void scanDocument(boolean pdf) {
        // The docScanner result reads this to decide between one PDF and JPG pages.
        scanAsPdf = pdf;
        GmsDocumentScannerOptions.Builder b = new GmsDocumentScannerOptions.Builder()
                .setGalleryImportAllowed(true)
                .setPageLimit(pdf ? 20 : 2)
                .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL);
        // A scan for the page wants the page images and the scanner's PDF as a fallback.
        if (pdf && scanForPage) b.setResultFormats(
                GmsDocumentScannerOptions.RESULT_FORMAT_JPEG, GmsDocumentScannerOptions.RESULT_FORMAT_PDF);
        else if (pdf) b.setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_PDF);
        else b.setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG);
        // The start intent comes back asynchronously, and the scanner UI opens only on success.
        GmsDocumentScanning.getClient(b.build()).getStartScanIntent(this)
                .addOnSuccessListener(request -> docScanner
                        .launch(new IntentSenderRequest.Builder(request).build()))
                .addOnFailureListener(e -> {
                    scanForPage = false;   // no result will come to clear it
                    Toast.makeText(this, R.string.scan_failed, Toast.LENGTH_LONG).show();
                });
    }

    /** Hand video recording to the phone's own camera app (saving to a cache
        file), then deliver it. */
    private void recordVideo() {
        try {
            // The same cache folder as photos and kept scans. No pruning is done on this path.
            File dir = new File(getCacheDir(), "photos");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("no folder");
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File out = new File(dir, "VID_" + stamp + ".mp4");
            // Uses the same ".files" FileProvider authority as every other cache file in this
            // class.
            videoUri = FileProvider.getUriForFile(this, getPackageName() + ".files", out);
            Intent capture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
            // Write access lets the camera app record into the file; read access is granted
            // alongside.
            capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            videoCapture.launch(capture);
        } catch (RuntimeException e) {
            videoUri = null;
            Toast.makeText(this, R.string.no_camera, Toast.LENGTH_LONG).show();
        }
    }

    /** Copy a scanned document into the app's cache (and prune copies older
        than a day), then return a FileProvider URI to deliver. */
    private Uri keep(Uri source, String prefix, String ext) throws IOException {
        File dir = new File(getCacheDir(), "photos");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no folder");
        File[] stale = dir.listFiles();
        // The cutoff is 86,400,000 ms, one day. Pruning runs before the copy is written, so the
        // new file is never removed by it.
        long cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
        if (stale != null) for (File old : stale) if (old.lastModified() < cutoff) old.delete();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // The prefix plus a per-second stamp, with nanoTime % 1000 appended, keeps two pages
        // copied in the same second from sharing a name.
        File out = new File(dir, prefix + stamp + "_" + (System.nanoTime() % 1000) + ext);
        try (InputStream in = getContentResolver().openInputStream(source);
             OutputStream o = new FileOutputStream(out)) {
            // openInputStream can return null, which is treated as a failed copy, the same as an
            // I/O error.
            if (in == null) throw new IOException("unreadable");
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) > 0) o.write(buffer, 0, read);
        }
        return FileProvider.getUriForFile(this, getPackageName() + ".files", out);
    }

    /** Deliver captured files to the chosen destination: Drive, or the PC
        through ShareActivity. */
    private void deliver(List<Uri> uris) {
        // An empty or null list does nothing, so callers can pass results unchecked.
        if (uris == null || uris.isEmpty()) return;
        Uri[] files = uris.toArray(new Uri[0]);
        if (toDrive) {
            sendToDrive(files);
            return;
        }
        // The PC route hands the files to this app's own ShareActivity, in the same SEND shape
        // another app's share would use.
        Intent intent = new Intent(this, ShareActivity.class);
        intent.setAction(files.length == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");
        // The files go in ClipData as well as the extras, so the read grant covers every URI.
        ClipData clip = ClipData.newRawUri("", files[0]);
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(files[i]));
        }
        intent.setClipData(clip);
        if (files.length == 1) intent.putExtra(Intent.EXTRA_STREAM, files[0]);
        else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(Arrays.asList(files)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /** Decode the page's Base64 PDF into the FileProvider cache, then either
        open it in a PDF viewer (view=true) or hand it to the share sheet
        (view=false). */
    private void pdfFile(String name, String base64, boolean view) {
        try {
            // Every character outside letters, digits, dot, underscore, space and hyphen becomes
            // '_'. For example, "Order #12/A.pdf" becomes "Order _12_A.pdf", which also keeps path
            // separators out of the file name.
            String safeName = name == null ? "" : name.replaceAll("[^A-Za-z0-9._ -]", "_");
            if (safeName.isEmpty()) safeName = "Signed delivery order.pdf";
            // The check ignores case, so "x.PDF" is left alone, while "invoice" becomes
            // "invoice.pdf".
            if (!safeName.toLowerCase(Locale.US).endsWith(".pdf")) safeName += ".pdf";
            // Malformed Base64 throws IllegalArgumentException, which the RuntimeException catch
            // turns into the failure toast.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            File dir = new File(getCacheDir(), "photos");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no folder");
            // A later PDF with the same name overwrites the earlier file.
            File out = new File(dir, safeName);
            try (OutputStream o = new FileOutputStream(out)) { o.write(bytes); }
            Uri pdfUri = FileProvider.getUriForFile(this, getPackageName() + ".files", out);
            if (view) {
                Intent open = new Intent(Intent.ACTION_VIEW);
                open.setDataAndType(pdfUri, "application/pdf");
                open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(open);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, R.string.no_pdf_viewer, Toast.LENGTH_LONG).show();
                }
                return;
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("application/pdf");
            share.putExtra(Intent.EXTRA_STREAM, pdfUri);
            // The subject is the name with ".pdf" removed, for example "Order.pdf" becomes
            // "Order".
            share.putExtra(Intent.EXTRA_SUBJECT, safeName.replace(".pdf", ""));
            share.setClipData(ClipData.newRawUri("", pdfUri));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // A chooser is always shown, so the user picks the app.
            startActivity(Intent.createChooser(share, getString(R.string.share_pdf_title)));
        } catch (IOException | RuntimeException e) {   // bad base64 / storage
            Toast.makeText(this, R.string.share_pdf_failed, Toast.LENGTH_LONG).show();
        }
    }

    /** Capture or pick through the normal pipeline, but deliver to Drive on
        the way out. */
    private void startDrive(boolean capture) {
        // Any page file request still waiting is answered with null first, because these results
        // go to delivery.
        giveFiles(null);                 // answer any page request already waiting
        forDelivery = true;
        // This overrides whatever destination was chosen last in the mode dialog.
        toDrive = true;
        if (capture) takePhoto();
        else pickFiles(true, new String[]{"image/*", "application/pdf"});
    }

    /** Scan a pairing QR code. */
    private void scan() {
        ScanOptions options = new ScanOptions();
        // Only QR codes are read. Beeping is off, and the reader may rotate with the phone.
        options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
        options.setPrompt(getString(R.string.scan_prompt));
        options.setBeepEnabled(false);
        options.setOrientationLocked(false);
        scanner.launch(options);
    }

    /** Answer the page's waiting file request, once. */
    private void giveFiles(Uri[] uris) {
        // With nothing waiting, this is a no-op. That lets every cancel and failure path call it
        // without checking first.
        if (fileCallback == null) return;
        fileCallback.onReceiveValue(uris);
        fileCallback = null;
    }

    private void takePhoto() {
        // If the permission is missing, the request goes out first, and cameraPermission's result
        // either opens the camera or resets the flow.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA);
        }
    }

    private void openCamera() {
        try {
            File dir = new File(getCacheDir(), "photos");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("no folder");
            // Anything more than 24h old is pruned on each capture.
            File[] old = dir.listFiles();
            long cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
            if (old != null) for (File f : old) if (f.lastModified() < cutoff) f.delete();
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            // The name is stamped to the second, so two photos taken in the same second would use
            // the same file.
            File photo = new File(dir, "IMG_" + stamp + ".jpg");
            photoUri = FileProvider.getUriForFile(this, getPackageName() + ".files", photo);

            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // The camera app needs write access to fill the FileProvider file.
            capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            camera.launch(capture);
        } catch (RuntimeException e) {   // no camera app, or no folder
            photoUri = null;
            forDelivery = false;
            Toast.makeText(this, R.string.no_camera, Toast.LENGTH_LONG).show();
            giveFiles(null);
        }
    }

    /** Pick files through GET_CONTENT, limited to the accepted MIME types
        when any are given. */
    private void pickFiles(boolean multiple, String[] accepted) {
        try {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("*/*");
            List<String> mimeTypes = new ArrayList<>();
            if (accepted != null) for (String raw : accepted) {
                String value = raw == null ? "" : raw.trim();
                if (!value.isEmpty() && value.contains("/")) mimeTypes.add(value);
            }
            if (!mimeTypes.isEmpty()) {
                pick.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
            }
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
            picker.launch(pick);
        } catch (RuntimeException e) {   // no open handler at all: the page still hears back
            forDelivery = false;
            giveFiles(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu item calls the same method as its button or bridge call, so navigation always
        // goes through load().
        if (item.getItemId() == R.id.menu_reload) {
            reload();
            return true;
        }
        if (item.getItemId() == R.id.menu_pair) {
            scan();                          // point this phone at another desktop
            return true;
        }
        // Starts the mode dialog, which then asks where the result goes.
        if (item.getItemId() == R.id.menu_scan_modes) {
            chooseMode();
            return true;
        }
        if (item.getItemId() == R.id.menu_scan) {
            openScan();
            return true;
        }
        if (item.getItemId() == R.id.menu_daybook) {
            openDayBook();
            return true;
        }
        if (item.getItemId() == R.id.menu_service) {
            openService();
            return true;
        }
        if (item.getItemId() == R.id.menu_deliveries) {
            openDeliveries();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // A file request still waiting is answered with null, so the page does not hang after the
        // activity is gone.
        giveFiles(null);
        super.onDestroy();
    }

    /** The page's "ArkisNative" bridge; every call runs on the UI thread. */
    private class Bridge {
        /**
         * driveCamera and drivePick always deliver to Drive, because startDrive sets toDrive to
         * true.
         */
        @JavascriptInterface
        public void driveCamera() {
            runOnUiThread(() -> startDrive(true));
        }

        @JavascriptInterface
        public void drivePick() {
            runOnUiThread(() -> startDrive(false));
        }

        /**
         * sharePdf and viewPdf write the page's Base64 PDF to the cache; only the last argument of
         * pdfFile differs.
         */
        @JavascriptInterface
        public void sharePdf(String name, String base64) {
            runOnUiThread(() -> pdfFile(name, base64, false));
        }

        @JavascriptInterface
        public void viewPdf(String name, String base64) {
            runOnUiThread(() -> pdfFile(name, base64, true));
        }

        @JavascriptInterface
        public void scanModes() {
            runOnUiThread(() -> chooseMode());
        }

        /** Open the document scanner once and hand the page one scanned PDF. */
        @JavascriptInterface
        public void scanForPage() {
            // The flag is set before scanDocument, because scanDocument reads it to request both
            // JPEG pages and a PDF.
            runOnUiThread(() -> {
                scanForPage = true;
                scanDocument(true);
            });
        }

        @JavascriptInterface
        public void openDeliveries() {
            // MainActivity.this is needed because a bare openDeliveries() here would call this
            // bridge method again.
            runOnUiThread(() -> MainActivity.this.openDeliveries());
        }

        @JavascriptInterface
        public void googleSignIn() {
            // Qualified for the same reason as openDeliveries, since the bridge method has the
            // same name as the activity's.
            runOnUiThread(() -> MainActivity.this.googleSignIn());
        }

        @JavascriptInterface
        public void openScan() {
            runOnUiThread(() -> MainActivity.this.openScan());
        }
    }
}
