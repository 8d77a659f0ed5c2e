// Stand-in for the on-device document scanner of Google Play services (ML Kit), which no
// registry serves: hands out a scanner client for the given options.
package com.google.mlkit.vision.documentscanner;

public final class GmsDocumentScanning {
    private GmsDocumentScanning() {}

    public static GmsDocumentScanner getClient(GmsDocumentScannerOptions options) {
        return new GmsDocumentScanner(options);
    }
}
