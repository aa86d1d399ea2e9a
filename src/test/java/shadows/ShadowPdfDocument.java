/*
 * Serves PdfDocument's page calls from Java lists and turns the recorded text into PDF bytes.
 * startPage appends a new TextCanvas and the PageInfo to two lists kept in step by index, so page
 * i's text lives in canvases[i]; finishPage changes nothing, and writeTo reads both lists at the
 * end. Object numbers are fixed: 1 catalog, 2 page tree, 3 font, then page i as 4+2i and its
 * content stream as 5+2i. addObject's recorded offsets feed the cross-reference table.
 */
package shadows;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the native part of android.graphics.pdf.PdfDocument, which Robolectric cannot run
 * (startPage throws "document is closed!"). Each page gets a canvas that records the text drawn
 * on it; writeTo writes a minimal real PDF (PDF 1.4, Courier, uncompressed) of that text at the
 * drawn positions. Other drawing is not recorded. Registered in robolectric.properties.
 * It lives in src/test/java because Robolectric's shadow annotations are test-scoped.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    /**
     * Indexed in step with canvases; both only grow, one entry per startPage call.
     */
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private final List<TextCanvas> canvases = new ArrayList<>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        TextCanvas canvas = new TextCanvas();
        canvases.add(canvas);
        pages.add(pageInfo);
        // Page's constructor is not public, so it is built by reflection around the recording
        // canvas, which is the canvas the page hands out for drawing.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return pages;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int count = pages.size();
        write(pdf, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        // The page tree names page objects before they are written, using the fixed numbering; two
        // pages give "4 0 R 6 0 R ".
        for (int i = 0; i < count; i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        addObject(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        addObject(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + count + " >>");
        addObject(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < count; i++) {
            PdfDocument.PageInfo info = pages.get(i);
            // Encoded as ISO-8859-1, matching toContent's '?' for characters above 255, so /Length
            // counts the bytes actually written.
            byte[] content = canvases.get(i).toContent(info.getPageHeight()).getBytes(StandardCharsets.ISO_8859_1);
            addObject(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + info.getPageWidth() + " "
                    + info.getPageHeight() + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            addObject(pdf, offsets, "<< /Length " + content.length + " >>\nstream\n"
                    + new String(content, StandardCharsets.ISO_8859_1) + "\nendstream");
        }
        // startxref must give the byte offset of the "xref" keyword, so it is taken before the
        // table is appended.
        int xref = pdf.size();
        // Entry 0 is the free-list head; each offset is padded to ten digits so every entry is 20
        // bytes, e.g. offset 9 becomes "0000000009 00000 n \n".
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format("%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        write(pdf, table.toString());
        pdf.writeTo(out);
    }

    private static void addObject(ByteArrayOutputStream pdf, List<Integer> offsets, String body) throws IOException {
        // The offset is taken before writing so it points at "N 0 obj"; N is the list size after
        // adding, so the first object is 1, matching writeTo's fixed numbers.
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String text) throws IOException {
        pdf.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Records drawText calls; characters on one line at one scale make one text run. */
    private static final class TextCanvas extends Canvas {
        private final List<float[]> positions = new ArrayList<>();
        private final List<StringBuilder> runs = new ArrayList<>();

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            float scale = paint.getTextScaleX();
            int last = runs.size() - 1;
            // Each run holds {startX, y, scale, lastX}. A call joins the last run only on the same
            // baseline and scale and strictly right of its last x. So ("A",10,50) then ("B",17,50)
            // make "AB" with lastX 17, while a call back to the left starts a new run.
            if (last >= 0) {
                float[] run = positions.get(last);
                if (run[1] == y && run[2] == scale && x > run[3]) {
                    run[3] = x;
                    runs.get(last).append(text);
                    return;
                }
            }
            positions.add(new float[] {x, y, scale, x});
            runs.add(new StringBuilder(text));
        }

        String toContent(int pageHeight) {
            StringBuilder content = new StringBuilder();
            for (int i = 0; i < runs.size(); i++) {
                float[] run = positions.get(i);
                String text = runs.get(i).toString();
                // The character advance the writer used, as Courier 10 pt (6 pt wide) plus spacing.
                float advance = text.length() > 1 ? (run[3] - run[0]) / (text.length() - 1) : 7f;
                // Tz scales width in percent and scales Tc too, so Tc is advance/scale − 6; y is
                // flipped because PDF's origin is bottom-left, e.g. height 842 and y 50 give 792.
                content.append(String.format(java.util.Locale.US, "BT /F1 10 Tf %.0f Tz %.2f Tc %.2f %.2f Td (",
                        run[2] * 100, advance / run[2] - 6, run[0], pageHeight - run[1]));
                for (char c : text.toCharArray()) {
                    // Parentheses and backslash would end or corrupt the literal string, so they
                    // are escaped.
                    if (c == '(' || c == ')' || c == '\\') {
                        content.append('\\');
                    }
                    content.append(c < 256 ? c : '?');
                }
                content.append(") Tj ET\n");
            }
            return content.toString();
        }
    }
}
