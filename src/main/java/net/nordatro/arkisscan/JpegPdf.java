/*
 * Builds a PDF 1.4 file in memory in which each given JPEG fills one page, placed raw as a
 * DCTDecode image so no image decoding is needed. write emits the objects in a fixed numbering:
 * catalog 1, page tree 2, then three objects per page. It records each object's byte offset as it
 * goes, then builds the cross-reference table from those offsets. The caller passes jpegs and
 * sizes as parallel lists, where sizes.get(i) is {width, height} of jpegs.get(i).
 */
package net.nordatro.arkisscan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Minimal PDF writer: each JPEG becomes a page that fits it to an A4 sheet.
 * JPEG = /DCTDecode streams placed raw, so no image codec is needed. */
final class JpegPdf {

    private JpegPdf() {}

    /**
     * Page i always owns objects 3+3i (page), 4+3i (image) and 5+3i (content), so page 0 uses
     * 3,4,5 and page 1 uses 6,7,8. Every offset must be taken before its object is written, and
     * objects must be written in number order, because the xref entries are listed sequentially
     * from object 1. With an empty list the file still has a catalog and a page tree with /Count
     * 0.
     */
    static byte[] write(List<byte[]> jpegs, List<int[]> sizes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();   // byte offset of each object
        int n = jpegs.size();

        writeStr(out, "%PDF-1.4\n");

        int obj = 1;
        // 1: catalog   2: page tree   3..: page + image + content per page
        offsets.add(out.size()); writeStr(out, obj + " 0 obj\n"
                + "<< /Type /Catalog /Pages 2 0 R >>\nendobj\n"); obj++;

        StringBuilder kids = new StringBuilder();
        // Kids are derived from the same 3+3i formula used for the page objects below, so the two
        // must change together.
        for (int i = 0; i < n; i++) kids.append((3 + i * 3)).append(" 0 R ");
        offsets.add(out.size()); writeStr(out, obj + " 0 obj\n"
                + "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>\nendobj\n"); obj++;

        for (int i = 0; i < n; i++) {
            int w = sizes.get(i)[0];
            int h = sizes.get(i)[1];
            int pw = 595, ph = 842;                    // A4 portrait
            if (w > h) { pw = 842; ph = 595; }         // landscape
            // The scale fits the image inside the sheet while keeping its aspect ratio. For a
            // 1700x1200 image the sheet turns landscape (842x595) and scale = min(0.4953, 0.4958)
            // = 0.4953, giving 842x594.35 drawn at offset (0, 0.32).
            float scale = Math.min(pw / (float) w, ph / (float) h);
            float dw = w * scale, dh = h * scale;
            float ox = (pw - dw) / 2f, oy = (ph - dh) / 2f;

            int pageObj = 3 + i * 3, imgObj = pageObj + 1, contObj = pageObj + 2;
            offsets.add(out.size());
            writeStr(out, pageObj + " 0 obj\n"
                    + "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + fmt(pw) + " " + fmt(ph) + "]"
                    + " /Resources << /XObject << /Im0 " + imgObj + " 0 R >> >>"
                    + " /Contents " + contObj + " 0 R >>\nendobj\n");
            byte[] jpg = jpegs.get(i);
            offsets.add(out.size());
            writeStr(out, imgObj + " 0 obj\n"
                    + "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode"
                    + " /Length " + jpg.length + " >>\nstream\n");
            // The JPEG bytes are copied unchanged; /Length above must equal jpg.length exactly.
            out.write(jpg);
            writeStr(out, "\nendstream\nendobj\n");
            // The cm matrix stretches the unit image square to dw by dh and moves it to the
            // centering offset.
            String content = "q " + fmt(dw) + " 0 0 " + fmt(dh) + " " + fmt(ox) + " " + fmt(oy)
                    + " cm /Im0 Do Q";
            offsets.add(out.size());
            // content.length() works as a byte length only because the content is pure ASCII.
            writeStr(out, contObj + " 0 obj\n<< /Length " + content.length() + " >>\nstream\n"
                    + content + "\nendstream\nendobj\n");
        }

        int xref = out.size();
        StringBuilder x = new StringBuilder();
        // Entry count is all recorded objects plus the free object 0, i.e. 3+3n. Each entry is
        // exactly 20 bytes, as the format requires.
        x.append("xref\n0 ").append(offsets.size() + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) {
            x.append(String.format(Locale.US, "%010d 00000 n \n", off));
        }
        x.append("trailer\n<< /Size ").append(offsets.size() + 1)
                .append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        writeStr(out, x.toString());
        return out.toByteArray();
    }

    private static String fmt(float f) {
        // Locale.US forces a dot as decimal separator; a comma locale would corrupt the PDF
        // numbers.
        return String.format(Locale.US, "%.2f", f);
    }

    private static void writeStr(ByteArrayOutputStream out, String s) throws IOException {
        // ISO-8859-1 maps each char to one byte, keeping out.size() offsets in step with the
        // strings written.
        out.write(s.getBytes(StandardCharsets.ISO_8859_1));
    }
}
