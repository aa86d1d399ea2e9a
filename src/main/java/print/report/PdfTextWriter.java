/*
 * Renders a character stream as fixed-pitch text on A4-sized PDF pages, drawing each printable
 * character separately and treating codes below line feed as formatting switches. The typeface,
 * horizontal scale, x position, line count and current page and canvas all persist between calls,
 * so formatting and position carry over from one write to the next. All write methods end in
 * writeCharRange. save finishes the open page and writes and closes the document, so it belongs
 * after all writing; release then only drops references.
 */
package print.report;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * PDF text emulation adapter for text-based documents. Currently supports: BOLD, alternate pitch (scaling) and
 * linefeeds.
 */
final class PdfTextWriter {
    /**
     * Horizontal advance per character, always set together with textScale: 7 at scale 1.0, 4.25
     * at 0.6 and 14.1 at 2.0.
     */
    private float charWidth = 7.0f;
    private float textScale = 1.0f;

    /**
     * Zero-based row on the current page; the baseline is lineCount * 10 + 20, so row 0 sits at y
     * 20 and row 81 at y 830.
     */
    int lineCount;

    private Typeface typeface = Typeface.MONOSPACE;

    Paint paint;
    PdfDocument document;
    Canvas canvas;
    PdfDocument.PageInfo pageInfo;
    PdfDocument.Page page;
    /**
     * Left edge where the next character is drawn; every new line and new page resets it to the
     * 15-point margin.
     */
    float xPosition;

    public PdfTextWriter() {
        document = new PdfDocument();
        // 595 x 842 points, page number 1; this single PageInfo is reused for every later page.
        PdfDocument.PageInfo.Builder builder = new PdfDocument.PageInfo.Builder(595, 842, 1);
        pageInfo = builder.create();
        page = document.startPage(pageInfo);
        canvas = page.getCanvas();

        paint = new Paint();
        paint.setTextSize(10.0f);
        paint.setTextScaleX(textScale);
        paint.setColor(Color.BLACK);
        paint.setTypeface(typeface);

        lineCount = 0;
        xPosition = 15;
    }

    /**
     * Nulls the references without closing the document, so any write or save after this throws
     * NullPointerException.
     */
    public void release() {
        paint = null;
        canvas = null;
        page = null;
        pageInfo = null;
        document = null;
    }

    /**
     * The output stream is closed in the finally block even when finishing or writing the document
     * throws.
     */
    public void save(File file) throws IOException {
        FileOutputStream outputStream = new FileOutputStream(file);

        try {
            document.finishPage(page);
            document.writeTo(outputStream);
            document.close();
        }
        finally {
            outputStream.close();
        }
    }

    public void writeText(String str) {
        writeCharRange(str.toCharArray(), 0, str.length());
    }

    public void writeTextRange(String str, int offset, int count) {
        writeCharRange(str.toCharArray(), offset, count);
    }

    public void writeChars(char[] data) {
        writeCharRange(data, 0, data.length);
    }

    /**
     * Only the first min(count, length - offset) characters are read, starting from index offset.
     */
    public void writeCharRange(char[] data, int offset, int count) {
        // Clips the range to the array: with length 10, offset 8 and count 5, size is min(5, 2) =
        // 2; if offset is past the end, size is negative and nothing is read.
        int size = Math.min(count, data.length - offset);

        for (int i = 0; i < size; i++) {
            char ch = data[offset + i];

            int position;

            // Codes below '\n' only change formatting and draw nothing; codes with no case here
            // (0x00, 0x02, 0x03) are dropped silently.
            if (ch < '\n') {
                switch (ch) {
                    // Reset restores both the scale and the typeface, unlike the end codes below,
                    // which each restore only one of them.
                    case 0x01: // reset format
                        textScale = 1.0f;
                        charWidth = 7.0f;
                        typeface = Typeface.MONOSPACE;
                        paint.setTextScaleX(textScale);
                        paint.setTypeface(typeface);
                        break;

                    // The bold face is not monospaced, but the columns stay aligned because each
                    // character is placed at xPosition and advanced by charWidth, not by its glyph
                    // width.
                    case 0x04: // start bold
                        typeface = Typeface.DEFAULT_BOLD;
                        paint.setTypeface(typeface);
                        break;

                    case 0x05: // end bold
                        typeface = Typeface.MONOSPACE;
                        paint.setTypeface(typeface);
                        break;

                    case 0x06: // start condensed
                        textScale = 0.6f;
                        charWidth = 4.25f;
                        paint.setTextScaleX(textScale);
                        break;

                    // Ending condensed and ending expanded both return to the normal pitch, so
                    // they are not nested: 0x06 followed by 0x08 and then 0x09 gives normal pitch,
                    // not condensed.
                    case 0x07: // end condensed
                        textScale = 1.0f;
                        charWidth = 7.0f;
                        paint.setTextScaleX(textScale);
                        break;

                    case 0x08: // start expanded
                        textScale = 2.0f;
                        charWidth = 14.1f;
                        paint.setTextScaleX(textScale);
                        break;

                    case 0x09: // end expanded
                        textScale = 1.0f;
                        charWidth = 7.0f;
                        paint.setTextScaleX(textScale);
                        break;
                }
            }
            else {
                switch (ch) {
                    // The 82nd line feed on a page takes lineCount from 81 to 82 and starts a new
                    // page, so each page holds rows 0 to 81.
                    case 0x0A: // line feed
                        xPosition = 15.0f;
                        lineCount++;

                        if (lineCount > 81) {
                            document.finishPage(page);

                            page = document.startPage(pageInfo);
                            canvas = page.getCanvas();

                            xPosition = 15.0f;
                            lineCount = 0;
                        }
                        break;

                    // Line feed already returns x to the margin, so a CR LF pair acts as one new
                    // line.
                    case 0x0D: // carriage return
                        // ignored
                        break;

                    // Form feed starts a new page even if the current page has nothing drawn on
                    // it.
                    case 0x0C: // form feed
                        document.finishPage(page);

                        page = document.startPage(pageInfo);
                        canvas = page.getCanvas();

                        xPosition = 15.0f;
                        lineCount = 0;
                        break;

                    default:
                        // There is no wrapping: xPosition keeps growing past the page width until
                        // a line feed. Example: on row 3 the baseline is 50, and a normal-pitch
                        // character at x 15 moves the next one to x 22.
                        position = lineCount * 10 + 20;
                        canvas.drawText("" + (char) ch, xPosition, position, paint);
                        xPosition += charWidth;
                        break;
                }
            }
        }
    }
}
