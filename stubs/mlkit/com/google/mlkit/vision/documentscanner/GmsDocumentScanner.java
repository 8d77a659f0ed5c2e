// Stand-in for the on-device document scanner of Google Play services (ML Kit), which no
// registry serves. Its start intent names no app on the phone; it carries the options it was built
// with, and whoever answers it (a user, or a test) hands back GmsDocumentScanningResult's extras.
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GmsDocumentScanner {
    public static final String ACTION_SCAN = "com.google.mlkit.vision.documentscanner.SCAN";
    public static final String EXTRA_PAGE_LIMIT = "pageLimit";
    public static final String EXTRA_RESULT_FORMATS = "resultFormats";
    public static final String EXTRA_SCANNER_MODE = "scannerMode";
    public static final String EXTRA_GALLERY_IMPORT = "galleryImport";

    private final GmsDocumentScannerOptions options;

    GmsDocumentScanner(GmsDocumentScannerOptions options) {
        this.options = options;
    }

    public Task<IntentSender> getStartScanIntent(Activity activity) {
        Intent scan = new Intent(ACTION_SCAN)
                .putExtra(EXTRA_PAGE_LIMIT, options.pageLimit)
                .putExtra(EXTRA_RESULT_FORMATS, options.resultFormats)
                .putExtra(EXTRA_SCANNER_MODE, options.scannerMode)
                .putExtra(EXTRA_GALLERY_IMPORT, options.galleryImportAllowed);
        // Tasks.forResult gives a task that has already succeeded here, while ML Kit's own task
        // can fail, for example when Google Play services lacks the scanner module.
        return Tasks.forResult(PendingIntent.getActivity(activity, 0, scan,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
    }
}
