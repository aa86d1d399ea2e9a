/*
 * Drives a fiscal printer over the base printer's output stream with tab-separated text commands.
 * Each request goes out as a frame: byte 0x02, the encoded command, '#' plus four hex digits of a
 * table-driven 16-bit checksum over the command bytes, then 0x03. The reply is read up to the next
 * 0x03 and matched by command name. A sale runs as printJob, which reads VAT rates into status and
 * sets currentJob, then printItem or printTransaction per line, then finishJob or cancelPrint,
 * both of which clear currentJob. Most methods report success only when readStatus yields 0.
 */
package print.printer;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.text.StringUtils;

import data.AppDatabase;
import data.ClientRecord;
import data.GradeScale;
import data.SalesDocument;
import data.DocumentLine;
import data.DocumentType;

import encoding.Charsets;

import lombok.SneakyThrows;

import app.util2.DateFormats;
import app.util2.TextConverter;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.Checksum;

final class FiscalPrinterDriver extends BasePrinter {

    /** Table-driven 16-bit checksum used to sign the command frames. */
    private static final class Crc16Checksum implements Checksum {
        /**
         * crcHigh and crcLow hold the two bytes of the running value, each within 0..255;
         * lastIndex records the table index used for the last byte.
         */
        private int crcLow = 0x0000;
        private int crcHigh = 0x0000;
        private int lastIndex = 0x00;

        /**
         * Both tables are indexed only with values 0..255, because the input byte and crcHigh are
         * each masked to 8 bits before the XOR.
         */
        private short[] highTable = new short[] { 0x00, 0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70, 0x81, 0x91, 0xA1, 0xB1, 0xC1, 0xD1, 0xE1, 0xF1, 0x12, 0x02, 0x32, 0x22, 0x52, 0x42, 0x72, 0x62, 0x93, 0x83, 0xB3, 0xA3, 0xD3, 0xC3, 0xF3, 0xE3, 0x24, 0x34, 0x04, 0x14, 0x64, 0x74, 0x44, 0x54, 0xA5, 0xB5, 0x85, 0x95,
                                                  0xE5, 0xF5, 0xC5, 0xD5, 0x36, 0x26, 0x16, 0x06, 0x76, 0x66, 0x56, 0x46, 0xB7, 0xA7, 0x97, 0x87, 0xF7, 0xE7, 0xD7, 0xC7, 0x48, 0x58, 0x68, 0x78, 0x08, 0x18, 0x28, 0x38, 0xC9, 0xD9, 0xE9, 0xF9, 0x89, 0x99, 0xA9, 0xB9, 0x5A, 0x4A, 0x7A, 0x6A, 0x1A, 0x0A, 0x3A, 0x2A,
                                                  0xDB, 0xCB, 0xFB, 0xEB, 0x9B, 0x8B, 0xBB, 0xAB, 0x6C, 0x7C, 0x4C, 0x5C, 0x2C, 0x3C, 0x0C, 0x1C, 0xED, 0xFD, 0xCD, 0xDD, 0xAD, 0xBD, 0x8D, 0x9D, 0x7E, 0x6E, 0x5E, 0x4E, 0x3E, 0x2E, 0x1E, 0x0E, 0xFF, 0xEF, 0xDF, 0xCF, 0xBF, 0xAF, 0x9F, 0x8F, 0x91, 0x81, 0xB1, 0xA1,
                                                  0xD1, 0xC1, 0xF1, 0xE1, 0x10, 0x00, 0x30, 0x20, 0x50, 0x40, 0x70, 0x60, 0x83, 0x93, 0xA3, 0xB3, 0xC3, 0xD3, 0xE3, 0xF3, 0x02, 0x12, 0x22, 0x32, 0x42, 0x52, 0x62, 0x72, 0xB5, 0xA5, 0x95, 0x85, 0xF5, 0xE5, 0xD5, 0xC5, 0x34, 0x24, 0x14, 0x04, 0x74, 0x64, 0x54,
                                                  0x44, 0xA7, 0xB7, 0x87, 0x97, 0xE7, 0xF7, 0xC7, 0xD7, 0x26, 0x36, 0x06, 0x16, 0x66, 0x76, 0x46, 0x56, 0xD9, 0xC9, 0xF9, 0xE9, 0x99, 0x89, 0xB9, 0xA9, 0x58, 0x48, 0x78, 0x68, 0x18, 0x08, 0x38, 0x28, 0xCB, 0xDB, 0xEB, 0xFB, 0x8B, 0x9B, 0xAB, 0xBB, 0x4A, 0x5A,
                                                  0x6A, 0x7A, 0x0A, 0x1A, 0x2A, 0x3A, 0xFD, 0xED, 0xDD, 0xCD, 0xBD, 0xAD, 0x9D, 0x8D, 0x7C, 0x6C, 0x5C, 0x4C, 0x3C, 0x2C, 0x1C, 0x0C, 0xEF, 0xFF, 0xCF, 0xDF, 0xAF, 0xBF, 0x8F, 0x9F, 0x6E, 0x7E, 0x4E, 0x5E, 0x2E, 0x3E, 0x0E, 0x1E };

        private short[] lowTable= new short[] { 0x00, 0x21, 0x42, 0x63, 0x84, 0xA5, 0xC6, 0xE7, 0x08, 0x29, 0x4A, 0x6B, 0x8C, 0xAD, 0xCE, 0xEF, 0x31, 0x10, 0x73, 0x52, 0xB5, 0x94, 0xF7, 0xD6, 0x39, 0x18, 0x7B, 0x5A, 0xBD, 0x9C, 0xFF, 0xDE, 0x62, 0x43, 0x20, 0x01, 0xE6, 0xC7, 0xA4, 0x85, 0x6A, 0x4B, 0x28, 0x09, 0xEE,
                                                0xCF, 0xAC, 0x8D, 0x53, 0x72, 0x11, 0x30, 0xD7, 0xF6, 0x95, 0xB4, 0x5B, 0x7A, 0x19, 0x38, 0xDF, 0xFE, 0x9D, 0xBC, 0xC4, 0xE5, 0x86, 0xA7, 0x40, 0x61, 0x02, 0x23, 0xCC, 0xED, 0x8E, 0xAF, 0x48, 0x69, 0x0A, 0x2B, 0xF5, 0xD4, 0xB7, 0x96, 0x71, 0x50, 0x33,
                                                0x12, 0xFD, 0xDC, 0xBF, 0x9E, 0x79, 0x58, 0x3B, 0x1A, 0xA6, 0x87, 0xE4, 0xC5, 0x22, 0x03, 0x60, 0x41, 0xAE, 0x8F, 0xEC, 0xCD, 0x2A, 0x0B, 0x68, 0x49, 0x97, 0xB6, 0xD5, 0xF4, 0x13, 0x32, 0x51, 0x70, 0x9F, 0xBE, 0xDD, 0xFC, 0x1B, 0x3A, 0x59, 0x78, 0x88,
                                                0xA9, 0xCA, 0xEB, 0x0C, 0x2D, 0x4E, 0x6F, 0x80, 0xA1, 0xC2, 0xE3, 0x04, 0x25, 0x46, 0x67, 0xB9, 0x98, 0xFB, 0xDA, 0x3D, 0x1C, 0x7F, 0x5E, 0xB1, 0x90, 0xF3, 0xD2, 0x35, 0x14, 0x77, 0x56, 0xEA, 0xCB, 0xA8, 0x89, 0x6E, 0x4F, 0x2C, 0x0D, 0xE2, 0xC3, 0xA0,
                                                0x81, 0x66, 0x47, 0x24, 0x05, 0xDB, 0xFA, 0x99, 0xB8, 0x5F, 0x7E, 0x1D, 0x3C, 0xD3, 0xF2, 0x91, 0xB0, 0x57, 0x76, 0x15, 0x34, 0x4C, 0x6D, 0x0E, 0x2F, 0xC8, 0xE9, 0x8A, 0xAB, 0x44, 0x65, 0x06, 0x27, 0xC0, 0xE1, 0x82, 0xA3, 0x7D, 0x5C, 0x3F, 0x1E, 0xF9,
                                                0xD8, 0xBB, 0x9A, 0x75, 0x54, 0x37, 0x16, 0xF1, 0xD0, 0xB3, 0x92, 0x2E, 0x0F, 0x6C, 0x4D, 0xAA, 0x8B, 0xE8, 0xC9, 0x26, 0x07, 0x64, 0x45, 0xA2, 0x83, 0xE0, 0xC1, 0x1F, 0x3E, 0x5D, 0x7C, 0x9B, 0xBA, 0xD9, 0xF8, 0x17, 0x36, 0x55, 0x74, 0x93, 0xB2,
                                                0xD1, 0xF0 };

        public Crc16Checksum() {
            reset();
        }

        @Override
        public long getValue() {
            // Joins the high and low bytes into one 16-bit value, e.g. crcHigh 0x1A and crcLow
            // 0x2B give 0x1A2B.
            return ((crcHigh << 8) | crcLow) & 0xFFFF;
        }

        @Override
        public void reset() {
            // Zeroing all state lets one instance be reused for every frame, as frameChecksum
            // does.
            crcHigh = 0x00;
            crcLow = 0x00;
            lastIndex = 0x00;
        }

        @Override
        public void update(int b) {
            // One step: index = input byte XOR current high byte; the new high byte is old low XOR
            // highTable[index] and the new low byte is lowTable[index]. Only the low 8 bits of b
            // count.
            int xorIndex = (b & 0xFF) ^ crcHigh;
            lastIndex = xorIndex & 0xFF;

            crcHigh = (crcLow ^ highTable[lastIndex]) & 0xFF;
            crcLow = lowTable[lastIndex];
        }

        @Override
        public void update(byte[] data, int off, int len) {
            // Same step as update(int), applied to data[off] through data[off + len - 1] in order;
            // the 0xFF mask turns signed bytes such as -1 into 255 before the XOR.
            for (int i = off, n = off + len; i < n; ++i) {
                int xorIndex = (0xFF & data[i]) ^ crcHigh;
                lastIndex = xorIndex & 0xFF;

                crcHigh = (crcLow ^ highTable[lastIndex]) & 0xFF;
                crcLow = lowTable[lastIndex];
            }
        }
    }

    /**
     * One instance is shared by every frame this driver builds; frameChecksum resets it each time,
     * so frames must be checksummed one at a time.
     */
    private Crc16Checksum checksum = new Crc16Checksum();

    protected FiscalPrinterDriver(Context context, PrinterConfig printerConfig) {
        super(context, printerConfig);
    }

    /**
     * Returns the integer between the first '?' and the next tab in the reply. It is -1 when no
     * matching reply arrives or that text is not a number, and 0 when the reply has no such span.
     */
    private int readStatus(String requestCommand) {
        int returnValue = 0;
        String replyString = readReply(requestCommand);
        if (replyString == null)
            return -1;

        int begin1 = replyString.indexOf(0x3F /* ? */);
        int end1 = replyString.indexOf(0x09, begin1);
        if (begin1 != -1 && end1 != -1) {
            returnValue = TextConverter.parseIntOr(replyString.substring(begin1 + 1, end1), -1);
        }

        return returnValue;
    }

    /** Returns the checksum of the frame as "#XXXX" in hex. */
    private byte[] frameChecksum(byte[] buffer) {
        // Only the command payload is summed; the 0x02 and 0x03 bytes written around it are
        // excluded. A value of 0x1A2B is sent as the text #1A2B encoded with Charsets.charset.
        checksum.reset();
        checksum.update(buffer, 0, buffer.length);

        return formatter.formatPattern("#%04X", checksum.getValue()).getBytes(Charsets.charset);
    }

    /**
     * Sends sprn and returns the number in the reply's second tab field after its two-character
     * tag, or -1 when no reply matches; a non-numeric field throws NumberFormatException.
     */
    private int readSerialNumber() throws IOException {
        String command = "sprn\t";
        byte[] buffer = encodeCommand(command);

        // Same frame layout as every request: start byte, payload, checksum text, end byte, then a
        // flush so the device has the whole frame before readReply starts reading.
        outputStream.write(0x02);
        outputStream.write(buffer);
        outputStream.write(frameChecksum(buffer));
        outputStream.write(0x03);
        outputStream.flush();

        String reply = readReply("sprn");
        if (reply == null)
            return -1;

        String[] split = reply.split("\t", -1);
        String serialNoStr = split[1].substring(2);
        return Integer.parseInt(serialNoStr);
    }

    /**
     * Prefixes the text with one two-character code per set bit, always in the order 2, 4, 8,
     * 0x10, 0x20; bit 1 and higher bits add nothing. E.g. flags 6 gives "&i&u" + text, and flags 0
     * or 1 leave the text as it is.
     */
    private String addFormatFlags(String text, int flags) {
        if (flags == 0)
            return text;

        StringBuilder stringBuilder = new StringBuilder(text.length() + 20);
        if ((flags & 2) == 2)
            stringBuilder.append("&i");
        if ((flags & 4) == 4)
            stringBuilder.append("&u");
        if ((flags & 8) == 8)
            stringBuilder.append("&w");
        if ((flags & 0x10) == 16)
            stringBuilder.append("&h");
        if ((flags & 0x20) == 32)
            stringBuilder.append("&c");

        stringBuilder.append(text);
        return stringBuilder.toString();
    }

    /**
     * Two decimal places, so 12.5 becomes 1250 cents.
     */
    private int toCentsInt(double value) {
        return toScaledInt(value, 2);
    }

    /**
     * Works on the decimal string of the value rather than by multiplying, so digits beyond
     * requiredPrecision are cut off, not rounded. With precision 2: 12.345 gives "12.34", then
     * 1234; 3.0 gives "30", then 300; 12.5 gives "125", then 1250. The result must fit in an int.
     */
    private int toScaledInt(double value, int requiredPrecision) {
        if (requiredPrecision < 0)
            throw new IllegalArgumentException("RequiredPrecision should be greater then or equal to zero");

        String valueString = Double.toString(value);
        int periodIndex = valueString.indexOf('.');

        int currentPrecision = 0;
        if (periodIndex != -1) {
            currentPrecision = valueString.length() - periodIndex - 1;
        }

        // periodIndex is not -1 here, since currentPrecision can only exceed a non-negative
        // requiredPrecision when a period was found.
        if (currentPrecision > requiredPrecision) {
            valueString = valueString.substring(0, periodIndex + requiredPrecision + 1);
            currentPrecision = requiredPrecision;
        }

        if (periodIndex != -1)
            valueString = valueString.replace(".", "");

        // Pads with zeros so the digit string equals the value times 10 to the power
        // requiredPrecision.
        while (currentPrecision < requiredPrecision) {
            valueString += "0";
            ++currentPrecision;
        }

        return Integer.parseInt(valueString);
    }

    /** Reads until 0x03 or the end of the stream and returns the reply frame of the given command, or null. */
    @SneakyThrows
    private String readReply(String requestCommand) {
        // Only one frame is read, because reading stops at the first 0x03; if that frame belongs
        // to another command, the result is null. Each byte becomes one char, and @SneakyThrows
        // lets the checked exceptions pass without a throws clause.
        StringBuilder bufferStr = new StringBuilder(120);
        int bufferRead = 0;
        do {
            bufferRead = readByte();
            if (bufferRead == -1) {
                break;
            }

            // Interruption is checked after every byte; bytesTransferred counts the buffered bytes
            // plus the byte just read, which is not appended.
            if (Thread.currentThread().isInterrupted()) {
                InterruptedIOException exception = new InterruptedIOException();
                exception.bytesTransferred = bufferStr.length() + 1;
                throw exception;
            }

            bufferStr.append((char) bufferRead);
        } while (bufferRead != 0x03);

        // The match needs the start byte, the exact command name and a tab, so "tr" never matches
        // a "trline" reply; the returned text keeps both framing bytes.
        int begin1 = bufferStr.indexOf(((char) 0x02) + requestCommand + "\t", 0);
        int end1 = bufferStr.indexOf(((char) 0x03) + "", begin1);

        if (begin1 != -1 && end1 != -1) {
            return bufferStr.substring(begin1, end1 + 1);
        }

        return null;
    }

    /**
     * Returns the device's VAT rates as a seven-entry GradeScale, or null when no matching reply
     * arrives. Tab fields 1 to 7 are read, each without its two-character tag, so the reply must
     * hold at least eight fields or the loop throws.
     */
    protected GradeScale readVatRates() throws IOException {
        String command = "vatget\t";
        byte[] buffer = encodeCommand(command);

        outputStream.write(0x02);
        outputStream.write(buffer);
        outputStream.write(frameChecksum(buffer));
        outputStream.write(0x03);
        outputStream.flush();

        String reply = readReply("vatget");
        if (reply == null)
            return null;

        // Decimal commas become periods so Double.parseDouble accepts values such as "23,00".
        reply = reply.replace(',', '.');

        String[] split = reply.split("\t", -1);
        double[] vats = new double[7];

        for (int i = 1; i < 8; ++i) {
            double tmpVal = Double.parseDouble(split[i].substring(2));
            // 101.00 is stored as negative infinity and 100.00 as -1; any other value is kept as
            // parsed.
            if (tmpVal == 101.00)
                tmpVal = Double.NEGATIVE_INFINITY;
            else if (tmpVal == 100.00)
                tmpVal = -1.00;

            vats[i - 1] = tmpVal;
        }

        return new GradeScale(vats);
    }

    @Override
    public boolean printAmount(double amount) throws IOException {
        // Sends the absolute amount in cents, with wp 1 for a positive amount and 0 for zero or
        // negative; e.g. -12.5 goes out as kw1250 and wp0.
        String command = "cash\tkw%d\twp%d\t";
        byte[] buffer = encodeCommand(command, toCentsInt(Math.abs(amount)), amount > 0.00d ? 1 : 0);

        outputStream.write(0x02);
        outputStream.write(buffer);
        outputStream.write(frameChecksum(buffer));
        outputStream.write(0x03);
        outputStream.flush();

        int statusCode = readStatus("cash");
        return statusCode == 0;
    }

    @Override
    public boolean printTransaction(DocumentLine item) throws IOException {
        // Field na gets the item id passed through sanitizeText with length 12, while de gets the
        // text chosen by deviceName below with length 34.
        String command = "trpack\tna%s\tne%d\tpr%d\til%.3f\twa%d\tde%s\t";
        String description = null;

        // deviceName picks the text: "skrot" gives itemCode and "nazwa" gives itemName, ignoring
        // case; anything else, including null, gives itemId.
        if ("skrot".equalsIgnoreCase(deviceName))
            description = item.itemCode;
        else if ("nazwa".equalsIgnoreCase(deviceName))
            description = item.itemName;
        else
            description = item.itemId;

        // Reads currentJob, so printJob must have set it first; ne is 0 only for WO documents.
        // Price and gross value go as truncated cents.
        byte[] buffer = encodeCommand(command, sanitizeText(item.itemId, 12),
                                      currentJob.type == DocumentType.WO ? 0 : 1, toCentsInt(item.price),
                                      item.quantity, toCentsInt(item.getGrossValue()),
                                      sanitizeText(description, 34));

        outputStream.write(0x02);
        outputStream.write(buffer);
        outputStream.write(frameChecksum(buffer));
        outputStream.write(0x03);
        outputStream.flush();

        int statusCode = readStatus("trpack");
        return statusCode == 0;
    }

    @Override
    public boolean printMessage(String message, int flags) throws IOException {
        String command = null;
        byte[] buffer = null;

        // A null or empty message sends formcmd instead of a text line; the reply name read below
        // follows the same test.
        if (message == null || message.length() <= 0) {
            command = "formcmd\tfn%d\tcm%d\t";
            buffer = encodeCommand(command, 200, 0);
        }
        else {
            command = "formformattedline\ts1%s\tfn%d\t";

            String text = sanitizeText(message, 40);
            // '&' starts a formatting code, so a literal one is doubled
            text = text.replace("&", "&&");
            // Flags are added after the doubling, so their own '&' codes stay single; in the other
            // order "&i" would become "&&i".
            text = addFormatFlags(text, flags);

            buffer = encodeCommand(command, text, 200);
        }

        outputStream.write(0x02);
        outputStream.write(buffer);
        outputStream.write(frameChecksum(buffer));
        outputStream.write(0x03);
        outputStream.flush();

        int returnCode = readStatus(message == null || message.length() <= 0 ? "formcmd" : "formformattedline");
        return returnCode == 0;
    }

    @Override
    public boolean printItem(DocumentLine item) throws IOException {
        // vt is the position of item.vatRate in status, the rates read by printJob, so printJob
        // must run first for the current document.
        String command = "trline\tna%s\tvt%d\tpr%d\twa%d\til%.3f\top%s\t";
        String description = null;

        // Same deviceName choice as printTransaction, but sent as na with length 40;
        // item.description goes in op with length 34.
        if ("skrot".equalsIgnoreCase(deviceName))
            description = item.itemCode;
        else if ("nazwa".equalsIgnoreCase(deviceName))
            description = item.itemName;
        else
            description = item.itemId;

        byte[] buffer = encodeCommand(command, sanitizeText(description, 40),
                                      status.indexOfOrThrow(item.vatRate),
                                      toCentsInt(item.price), toCentsInt(item.getGrossValue()),
                                      item.quantity, sanitizeText(item.description, 34));

        outputStream.write(0x02);
        outputStream.write(buffer);
        outputStream.write(frameChecksum(buffer));
        outputStream.write(0x03);
        outputStream.flush();

        int returnCode = readStatus("trline");
        return returnCode == 0;
    }

    @Override
    public boolean printDailyReport() throws IOException {
        // Sends formstart with the fixed values 200 and 84 and an empty al field; returns true
        // only when readStatus yields 0.
        final String command = "formstart\tfn%d\tfh%d\tal%s\t";
        byte[] buffer = encodeCommand(command, 200, 84, "");

        outputStream.write(0x02);
        outputStream.write(buffer);
        outputStream.write(frameChecksum(buffer));
        outputStream.write(0x03);
        outputStream.flush();

        int returnCode = readStatus("formstart");
        return returnCode == 0;
    }

    @Override
    public boolean printJob(SalesDocument document, int numRealizacji) throws IOException {
        // The first switch accepts PR, FK, WO and PO and rereads the VAT rates into status for
        // printItem, returning false if they cannot be read. Any other type throws before
        // currentJob changes.
        if (document == null)
            throw new IllegalArgumentException("Document is null");

        switch (document.type) {
            case PR:
            case FK:
            case WO:
            case PO:
                status = readVatRates();
                if (status == null)
                    return false;

                break;

            default:
                throw new IllegalArgumentException("Transaction not supported for document type: " + document.type);
        }

        // currentJob is set before the start frame is sent, so it stays set even if the device
        // rejects the start; printTransaction and finishJob read it.
        this.currentJob = document;
        String command = null;
        byte[] buffer = null;

        switch (document.type) {
            case PR:
                command = "trinit\tbm%d\t";
                buffer = encodeCommand(command, 0);
                break;

            case FK:
                command = "trfvinit\tnb%s\tni%s\tna%s\tpd%s\tpt%s\tsc%s\tss%s\tcc%d\tps%d\t";

                // Builds the buyer block: client text plus note, then postal code, city and
                // street, each split with splitByLength at 40 and joined by newlines into one na
                // field.
                ClientRecord client = AppDatabase.getInstance().getClient(document.clientId);
                String clientInfo1 = StringUtils.concat(client.text, client.note);
                clientInfo1 = cleanText(clientInfo1);

                String[] clientSplit1 = StringUtils.splitByLength(clientInfo1, 40);
                List<String> clientSplit2 = new ArrayList<String>();
                clientSplit2.addAll(Arrays.asList(clientSplit1));

                String street = StringUtils.concat(client.address.postalCode, " ", client.address.city, " ",
                                                    client.address.formatStreet());
                street = cleanText(street);
                clientSplit2.addAll(Arrays.asList(StringUtils.splitByLength(street, 40)));

                String[] cArr = new String[clientSplit2.size()];
                clientSplit2.toArray(cArr);
                String address = StringUtils.join(cArr, "\n");

                // Math.max(Math.min(numRealizacji - 1, 9), 0) keeps cc within 0..9: numRealizacji
                // 1 gives 0, 4 gives 3, 15 gives 9, and 0 or below gives 0.
                buffer = encodeCommand(command, sanitizeText(currentJob.documentId.trim(), 40),
                                       sanitizeText(StringUtils.concat("NIP: ", client.nip), 20),
                                       address,
                                       DateFormats.formatDate(currentJob.getDueDate(), "yyyy-MM-dd"),
                                       currentJob.paymentType.getName(resources),
                                       "", "",
                                       Math.max(Math.min(numRealizacji - 1, 9), 0), 1);
                break;

            case WO:
            case PO:
            case WPO:
                // WO, PO and WPO all open with trpackinit, which carries no fields.
                command = "trpackinit\t";
                buffer = encodeCommand(command);
                break;

            default:
                return false;
        }

        outputStream.write(0x02);
        outputStream.write(buffer);
        outputStream.write(frameChecksum(buffer));
        outputStream.write(0x03);
        outputStream.flush();

        // The reply name is the command text before its first tab, e.g. "trfvinit" for the FK
        // command.
        boolean ret = readStatus(command.substring(0, command.indexOf('\t'))) == 0;
        if (ret) {
            switch (document.type) {
                case FK:
                    // Runs only after a successful FK start. The comment, passed through
                    // sanitizeText with 240 and split into 40-character lines, is sent as one
                    // trfvcomment; an empty comment is skipped and the result stays true.
                    String comment = sanitizeText(document.comment, 240);
                    if (TextUtils.isEmpty(comment))
                        break;

                    comment = StringUtils.join(StringUtils.splitByLength(comment, 40), "\n");
                    String commentCommandStr = "trfvcomment\tnc%s\t";
                    byte[] commentCommand = encodeCommand(commentCommandStr, comment);

                    outputStream.write(0x02);
                    outputStream.write(commentCommand);
                    outputStream.write(frameChecksum(commentCommand));
                    outputStream.write(0x03);
                    outputStream.flush();

                    ret = readStatus("trfvcomment") == 0;
                    break;
            }
        }

        return ret;
    }

    @Override
    public boolean cancelPrint() throws IOException {
        String command = "trcancel\t";
        byte[] buffer = encodeCommand(command);

        outputStream.write(0x02);
        outputStream.write(buffer);
        outputStream.write(frameChecksum(buffer));
        outputStream.write(0x03);
        outputStream.flush();

        // currentJob is cleared before the reply is read, so it ends up null even when the device
        // reports an error or no reply arrives.
        currentJob = null;
        int returnCode = readStatus("trcancel");
        return returnCode == 0;
    }

    @Override
    public boolean resetDevice() throws IOException {
        // Sends formend with the same value 200 that printMessage and printDailyReport send in
        // their fn field.
        String command = "formend\tfn%d\t";
        byte[] buffer = encodeCommand(command, 200);

        outputStream.write(0x02);
        outputStream.write(buffer);
        outputStream.write(frameChecksum(buffer));
        outputStream.write(0x03);
        outputStream.flush();

        int returnCode = readStatus("formend");
        return returnCode == 0;
    }

    @Override
    public boolean finishJob() throws IOException {
        // Returns false without sending anything when no job is open. It continues only when
        // readSerialNumber returns 0; -1 for no reply or any other number ends here with
        // currentJob still set.
        if (currentJob == null)
            return false;

        int serialNo = readSerialNumber();
        if (serialNo != 0)
            return false;

        String command = null;
        byte[] buffer = null;

        // The closing field depends on the type: to for FK and PR, op for WO, om for PO, each
        // carrying cashAmount in cents, e.g. 50.0 sends 5000. Other types return false with
        // currentJob still set.
        switch (currentJob.type) {
            case FK:
            case PR:
                command = "trend\tto%d\t";
                buffer = encodeCommand(command, toCentsInt(currentJob.cashAmount));
                break;

            case WO:
                command = "trend\top%d\t";
                buffer = encodeCommand(command, toCentsInt(currentJob.cashAmount));
                break;

            case PO:
                command = "trend\tom%d\t";
                buffer = encodeCommand(command, toCentsInt(currentJob.cashAmount));
                break;

            default:
                return false;
        }

        outputStream.write(0x02);
        outputStream.write(buffer);
        outputStream.write(frameChecksum(buffer));
        outputStream.write(0x03);
        outputStream.flush();

        // Cleared before the reply is read, as in cancelPrint.
        currentJob = null;
        int returnCode = readStatus("trend");
        return returnCode == 0;
    }

    @Override
    public Date getDateTime() throws IOException {
        final String requestCommand = "rtcget\t";
        String responseCommand = "rtcget";

        byte[] requestBuffer = encodeCommand(requestCommand);

        outputStream.write(0x02);
        outputStream.write(requestBuffer);
        outputStream.write(frameChecksum(requestBuffer));
        outputStream.write(0x03);
        outputStream.flush();

        String replyString = readReply(responseCommand);
        if (replyString == null)
            return null;

        // The reply must split into exactly three tab pieces; the second, without its
        // two-character tag, is parsed strictly as yyyy-MM-dd;HH:mm.
        String[] splits = replyString.split("\t", -1);
        if (splits.length != 3)
            return null;

        String dateStr = splits[1].substring(2);

        ParsePosition parsePosition = new ParsePosition(0);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd;HH:mm", Locale.US);
        simpleDateFormat.setLenient(false);

        Date dateTime = simpleDateFormat.parse(dateStr, parsePosition);
        // On failure parse returns null and leaves the index at 0, so a positive index marks a
        // parsed date.
        return parsePosition.getIndex() > 0 ? dateTime : null;
    }

    @Override
    public boolean isReady() throws IOException {
        // No frame is sent while disconnected. The device counts as ready only when the value
        // after the two-character tag in the second field is exactly 1; a non-numeric value throws
        // NumberFormatException.
        if (!isConnected())
            return false;

        String command = "strns\t";
        byte[] buffer = encodeCommand(command);

        outputStream.write(0x02);
        outputStream.write(buffer);
        outputStream.write(frameChecksum(buffer));
        outputStream.write(0x03);
        outputStream.flush();

        String requestCommmand = "strns";
        String replyString = readReply(requestCommmand);
        if (replyString == null)
            return false;

        String[] splits = replyString.split("\t", -1);
        int status = Integer.parseInt(splits[1].substring(2));
        return status == 1;
    }

    @Override
    public boolean printDateReport(Date d1, Date d2) throws IOException {
        String requestCommand;
        String responseCommand;
        byte[] buffer;

        // A single day that is today in the default time zone uses dailyrep. Any other pair,
        // including a past single day, uses periodicrepbydates with su 0. d1 must not be null.
        if (d1.equals(d2) && DateUtils.isToday(d1.getTime())) {
            requestCommand = "dailyrep\tda%s\t";
            responseCommand = "dailyrep";
            buffer = encodeCommand(requestCommand, DateFormats.formatDate(d1, "yyyy-MM-dd"));
        }
        else {
            requestCommand = "periodicrepbydates\tfd%s\ttd%s\tsu%d\t";
            responseCommand = "periodicrepbydates";
            buffer = encodeCommand(requestCommand, DateFormats.formatDate(d1, "yyyy-MM-dd"),
                                   DateFormats.formatDate(d2, "yyyy-MM-dd"), 0);
        }

        outputStream.write(0x02);
        outputStream.write(buffer);
        outputStream.write(frameChecksum(buffer));
        outputStream.write(0x03);
        outputStream.flush();

        int status = readStatus(responseCommand);
        return status == 0;
    }
}
