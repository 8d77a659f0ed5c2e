package net.nordatro.arkisscan;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Builds a compact PDF from scanned photos: each page is downscaled,
 * re-encoded as a JPEG and embedded as a /DCTDecode image. */
final class SmallPdf {
    private static final int MAX_SIDE = 1700;   // ~205 dpi across an A4 sheet
    private static final int QUALITY = 70;

    private SmallPdf() {}

    /** Loads each page, shrinks it, and hands the JPEGs to JpegPdf. */
    static byte[] build(ContentResolver cr, List<Uri> uris) throws IOException {
        List<byte[]> jpegs = new ArrayList<>();
        List<int[]> sizes = new ArrayList<>();
        for (Uri uri : uris) {
            Bitmap bmp = load(cr, uri);
            // Items that cannot be decoded are skipped. Only a list where every item is skipped
            // fails below.
            if (bmp == null) continue;
            ByteArrayOutputStream jpg = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, QUALITY, jpg);
            jpegs.add(jpg.toByteArray());
            sizes.add(new int[]{bmp.getWidth(), bmp.getHeight()});
            // Frees pixel memory before the next page is decoded.
            bmp.recycle();
        }
        if (jpegs.isEmpty()) throw new IOException("no pages");
        return JpegPdf.write(jpegs, sizes);
    }

    /** Decodes a photo subsampled by powers of two, then scales it so its
     * longer side is at most MAX_SIDE. */
    private static Bitmap load(ContentResolver cr, Uri uri) throws IOException {
        BitmapFactory.Options probe = new BitmapFactory.Options();
        probe.inJustDecodeBounds = true;
        try (InputStream in = cr.openInputStream(uri)) {
            // This bounds-only pass allocates no pixels and just fills outWidth/outHeight. It
            // consumes the stream, so a second one is opened for the real decode.
            BitmapFactory.decodeStream(in, null, probe);
        }
        int side = Math.max(probe.outWidth, probe.outHeight);
        // Zero or negative means the data could not be read as an image.
        if (side <= 0) return null;
        // Largest power of two that keeps the decoded longer side at or above MAX_SIDE. Example:
        // 4000 px → sample 2 (2000 px), then scaled to 1700. Sources up to 3399 px keep sample 1.
        int sample = 1;
        while (side / (sample * 2) >= MAX_SIDE) sample *= 2;

        BitmapFactory.Options real = new BitmapFactory.Options();
        real.inSampleSize = sample;
        Bitmap bmp;
        try (InputStream in = cr.openInputStream(uri)) {
            bmp = BitmapFactory.decodeStream(in, null, real);
        }
        if (bmp == null) return null;
        int big = Math.max(bmp.getWidth(), bmp.getHeight());
        if (big > MAX_SIDE) {
            float f = MAX_SIDE / (float) big;
            Bitmap scaled = Bitmap.createScaledBitmap(bmp,
                    Math.round(bmp.getWidth() * f), Math.round(bmp.getHeight() * f), true);
            // createScaledBitmap can return the same object, and recycling it then would destroy
            // the result.
            if (scaled != bmp) bmp.recycle();
            bmp = scaled;
        }
        return bmp;
    }

}
