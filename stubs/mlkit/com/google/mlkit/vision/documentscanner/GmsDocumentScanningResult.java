// Stand-in for the on-device document scanner of Google Play services (ML Kit), which no
// registry serves: reads the pages and the PDF that the scanner's answer carries.
package com.google.mlkit.vision.documentscanner;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class GmsDocumentScanningResult {
    /** An ArrayList of the page images' Uris. */
    public static final String EXTRA_PAGES = "pages";
    /** The Uri of the PDF of all pages. */
    public static final String EXTRA_PDF = "pdf";

    private final List<Page> pages;
    private final Pdf pdf;

    private GmsDocumentScanningResult(List<Page> pages, Pdf pdf) {
        this.pages = pages;
        this.pdf = pdf;
    }

    /** Null for an intent that carries neither pages nor a PDF. */
    public static GmsDocumentScanningResult fromActivityResultIntent(Intent data) {
        if (data == null) return null;
        ArrayList<Uri> images = data.getParcelableArrayListExtra(EXTRA_PAGES);
        Uri pdf = data.getParcelableExtra(EXTRA_PDF);
        if (images == null && pdf == null) return null;
        List<Page> pages = null;
        if (images != null) {
            pages = new ArrayList<>();
            for (Uri image : images) pages.add(new Page(image));
        }
        return new GmsDocumentScanningResult(pages, pdf == null ? null : new Pdf(pdf));
    }

    public List<Page> getPages() {
        return pages;
    }

    public Pdf getPdf() {
        return pdf;
    }

    public static final class Page {
        private final Uri imageUri;

        Page(Uri imageUri) {
            this.imageUri = imageUri;
        }

        public Uri getImageUri() {
            return imageUri;
        }
    }

    public static final class Pdf {
        private final Uri uri;

        Pdf(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
