// Stand-in for the on-device document scanner of Google Play services (ML Kit), which no
// registry serves: the options the app builds, carried unchanged in the scanner's start intent.
package com.google.mlkit.vision.documentscanner;

/**
 * Each builder setter stores its value and returns the builder for chaining; build copies the four
 * fields, keeping full mode and JPEG output when they are unset.
 */
public final class GmsDocumentScannerOptions {
    public static final int SCANNER_MODE_FULL = 1;
    public static final int RESULT_FORMAT_JPEG = 101;
    public static final int RESULT_FORMAT_PDF = 102;

    final boolean galleryImportAllowed;
    final int pageLimit;
    final int scannerMode;
    final int[] resultFormats;

    private GmsDocumentScannerOptions(Builder b) {
        galleryImportAllowed = b.galleryImportAllowed;
        pageLimit = b.pageLimit;
        scannerMode = b.scannerMode;
        resultFormats = b.resultFormats;
    }

    public static final class Builder {
        private boolean galleryImportAllowed;
        private int pageLimit;
        private int scannerMode = SCANNER_MODE_FULL;
        private int[] resultFormats = {RESULT_FORMAT_JPEG};

        public Builder setGalleryImportAllowed(boolean allowed) {
            galleryImportAllowed = allowed;
            return this;
        }

        public Builder setPageLimit(int limit) {
            pageLimit = limit;
            return this;
        }

        public Builder setScannerMode(int mode) {
            scannerMode = mode;
            return this;
        }

        public Builder setResultFormats(int format, int... more) {
            resultFormats = new int[more.length + 1];
            resultFormats[0] = format;
            System.arraycopy(more, 0, resultFormats, 1, more.length);
            return this;
        }

        public GmsDocumentScannerOptions build() {
            return new GmsDocumentScannerOptions(this);
        }
    }
}
