/*
 * Drives a fiscal printer over a framed byte protocol. Each command is encoded text sent between
 * two-byte start and end markers, with an XOR checksum of the payload written before the end
 * marker. After each frame, readStatusCode polls the device with single control bytes until it
 * reports ready, then fetches a result byte that each method masks to decide success. A job starts
 * with printJob, which loads the rate table into status and sets currentJob, continues with
 * numbered printItem lines, and ends with finishJob or cancelPrint, both of which clear
 * currentJob. readStatus and getDateTime read a text reply through readResponseLine and parse its
 * fields.
 */
package print.printer;

import android.content.Context;
import android.os.SystemClock;
import android.text.format.DateUtils;

import app.text.StringUtils;
import app.util2.DateFormats;

import data.AppDatabase;
import data.ClientRecord;
import data.DocumentLine;
import data.DocumentType;
import data.GradeScale;
import data.SalesDocument;
import data.VatNumber;

import encoding.Charsets;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.Checksum;

/**
 * Every command writes straight to outputStream, so connect2 must have succeeded before any method
 * here is called.
 */
final class NovitusPrinter extends BasePrinter {
    /**
     * Two-byte marker that opens every command frame.
     */
    private static final byte[] startFrame = {0x001B, 0x0050};
    /**
     * Closing marker; readResponseLine also ends a reply when it reads these two bytes in a row.
     */
    private static final byte[] endFrame = {0x001B, 0x005C};
    /**
     * Line number for printItem; it is incremented before use, so the first item of a job is 1.
     * printJob and finishJob reset it.
     */
    private int commandCounter;
    /**
     * Shared checksum instance; checksumString resets it before each use.
     */
    private XorChecksum crc = new XorChecksum();

    @Override
    public boolean printAmount(double amount) throws IOException {
        // The sign picks the command letter and only the magnitude is sent: -12.5 goes out as 'd'
        // with 12.5, and zero also takes the 'd' branch.
        byte[] brutto = encodeCommand("", amount > 0 ? 'i' : 'd',
                Math.abs(amount));
        outputStream.write(startFrame);
        outputStream.write(brutto);
        outputStream.write(checksumString(brutto));
        outputStream.write(endFrame);
        outputStream.flush();
        // Success needs bit 2 (value 4) of the result byte. readStatusCode returns 0 after a
        // timeout, and that counts as failure here and in every other method.
        return (readStatusCode() & 4) == 4;
    }

    @Override
    public boolean printTransaction(DocumentLine item) throws IOException {
        byte[] data;
        // Reads currentJob.type, so printJob must have started a job first or this throws
        // NullPointerException.
        if (currentJob.type == DocumentType.WO) {
            data = encodeCommand("", item.grossPrice,
                    item.itemId, item.quantity);
        } else {
            data = encodeCommand("", item.grossPrice, item.itemId,
                    item.quantity);
        }
        outputStream.write(startFrame);
        outputStream.write(data);
        outputStream.write(checksumString(data));
        outputStream.write(endFrame);
        outputStream.flush();
        // Masking with 7 and comparing with 6 requires bits 1 and 2 set and bit 0 clear; a result
        // of 0x0E passes and 0x07 fails.
        return (readStatusCode() & 7) == 6;
    }

    @Override
    public boolean printMessage(String text, int style) throws IOException {
        byte[] data;
        // Non-empty text is cut to 40 characters and sent with 0x0001 and bit 3 of style as a 0/1
        // flag, so style 9 sends 1 and style 4 sends 0. Null or empty text sends 0x00FF instead.
        if (text != null && text.length() > 0) {
            data = encodeCommand("", 200, 0x0001,
                    (style & 8) == 8 ? 1 : 0, sanitizeText(text, 40));
        } else {
            data = encodeCommand("", 200, 0x00FF,
                    0);
        }
        outputStream.write(startFrame);
        outputStream.write(data);
        outputStream.write(checksumString(data));
        outputStream.write(endFrame);
        outputStream.flush();
        return (readStatusCode() & 4) == 4;
    }

    @Override
    public boolean printItem(DocumentLine item) throws IOException {
        String name;
        // If deviceName matches neither comparison, itemId is printed as the name.
        if ("".equalsIgnoreCase(deviceName)) {
            name = item.itemCode;
        } else if ("".equalsIgnoreCase(deviceName)) {
            name = item.itemName;
        } else {
            name = item.itemId;
        }
        // Each line takes the next commandCounter value. The name, unit and description are cut to
        // 40, 6 and 160 characters. status must already hold the rate table from printJob, because
        // letterFor turns the item's VAT rate into a rate letter.
        byte[] data = encodeCommand("", ++commandCounter, 0x1,
                sanitizeText(name, 40), item.quantity,
                sanitizeText(item.unit, 6),
                status.letterFor(item.vatRate), item.grossPrice,
                item.getGrossValue(), sanitizeText(
                        item.description, 160));
        outputStream.write(startFrame);
        outputStream.write(data);
        outputStream.write(checksumString(data));
        outputStream.write(endFrame);
        outputStream.flush();
        return (readStatusCode() & 7) == 6;
    }

    @Override
    public boolean printDailyReport() throws IOException {
        byte[] data = encodeCommand("", 200, 0);
        outputStream.write(startFrame);
        outputStream.write(data);
        outputStream.write(checksumString(data));
        outputStream.write(endFrame);
        outputStream.flush();
        return (readStatusCode() & 4) == 4;
    }

    @Override
    public boolean printJob(SalesDocument job, int paperWidth)
            throws IOException {
        // Only FK, PR, WO and PO start a job; any other type throws IllegalArgumentException
        // carrying the type name.
        if (job == null) {
            throw new IllegalArgumentException("");
        }
        byte[] data;
        AppDatabase db;
        ClientRecord client;
        switch (job.type) {
            case FK:
            case PR:
            case WO:
            case PO:
                // The rate table is read before any job state changes, so a device with no
                // parsable reply leaves currentJob as it was and returns false.
                status = readStatus();
                if (status == null) {
                    return false;
                }
                currentJob = job;
                commandCounter = 0;
                db = AppDatabase.getInstance();
                // A document without clientId gets a null client, which FK rejects and the other
                // types accept.
                client = job.clientId == null ?
                        null : db.getClient(job.clientId);
                switch (job.type) {
                    case FK:
                        // The IllegalStateException comes after currentJob has already been
                        // replaced with this job.
                        if (client == null) {
                            throw new IllegalStateException("");
                        }
                        // Two is subtracted from paperWidth and the result is clamped to 0 through
                        // 9; 40 gives 9, 5 gives 3 and 1 gives 0. The document id is cut to 15
                        // characters, the normalized NIP to 13 and the combined client text and
                        // note to 255.
                        data = encodeCommand("", 1, 0, 0, 0,
                                Math.max(Math.min(paperWidth - 2,
                                        9), 0), 1,
                                sanitizeText(job.documentId, 15),
                                sanitizeText(client.tag, 40),
                                sanitizeText(client.address.formatStreet(),
                                        40),
                                sanitizeText(StringUtils.concat(
                                        client.address.city,
                                        " ",
                                        client.address.postalCode),
                                        40),
                                sanitizeText(
                                        VatNumber.normalize(client.nip),
                                        13),
                                DateFormats.formatDate(job.getDueDate(),
                                        ""),
                                currentJob.paymentType.getName(resources),
                                "", "", currentJob.number + "",
                                sanitizeText((client.text.trim()
                                                + client.note.trim())
                                                .trim(),
                                        255));
                        break;
                    case PO:
                    case PR:
                    case WO:
                    case WPO:

                        // With no client, sanitizeText turns each null value into an empty string,
                        // so the three optional lines are sent blank.
                        data = encodeCommand("",
                                0, 3,
                                sanitizeText(
                                        (client != null
                                                ? client.text : null),
                                        40),
                                sanitizeText(
                                        (client != null
                                                ? client.address.formatStreet()
                                                : null),
                                        40),
                                sanitizeText(
                                        (client != null
                                                ? StringUtils.concat(
                                                        client.address.city,
                                                        " ",
                                                        client.address.postalCode)
                                                : null),
                                        40));
                        break;
                    default:
                        return false;
                }
                outputStream.write(startFrame);
                outputStream.write(data);
                outputStream.write(checksumString(data));
                outputStream.write(endFrame);
                outputStream.flush();
                return (readStatusCode() & 7) == 6;
            default:
                throw new IllegalArgumentException("" + job.type);
        }
    }

    @Override
    public boolean cancelPrint() throws IOException {
        // The 0x18 byte is sent outside any frame. currentJob is cleared before the reply is
        // checked, so local state resets even if the device reports failure; commandCounter stays
        // as it is until the next printJob.
        outputStream.write(0x18);
        outputStream.flush();
        outputStream.write(new byte[]{});
        outputStream.flush();
        currentJob = null;
        // Needs bit 2 set and bit 1 clear and ignores bit 0, so a result of 5 passes and 6 fails.
        return (readStatusCode() & 6) == 4;
    }

    @Override
    public boolean resetDevice() throws IOException {
        byte[] data = encodeCommand("", 200, 0, 0);
        outputStream.write(startFrame);
        outputStream.write(data);
        outputStream.write(checksumString(data));
        outputStream.write(endFrame);
        outputStream.flush();
        return (readStatusCode() & 4) == 4;
    }

    @Override
    public boolean finishJob() throws IOException {
        // With no open job, nothing is sent and false is returned.
        if (currentJob == null) {
            return false;
        }
        byte[] data;
        // Each job type closes with its own argument list carrying currentJob.brutto; FK and PR
        // also send cashAmount.
        switch (currentJob.type) {
            case PO:
                data = encodeCommand("", 0, 0, 0, 0, 1, 0D,
                        0D, 0D, 0D, currentJob.brutto);
                break;
            case FK:
            case PR:
                data = encodeCommand("", 0, "",
                        currentJob.cashAmount, currentJob.brutto, 0D);
                break;
            case WO:
                data = encodeCommand("", 0, 1, 0, 0, 0, 0D,
                        currentJob.brutto, 0D, 0D, 0D);
                break;
            default:
                return false;
        }
        outputStream.write(startFrame);
        outputStream.write(data);
        outputStream.write(checksumString(data));
        outputStream.write(endFrame);
        outputStream.flush();
        // Job state is cleared before the reply is read, so a failed close still ends the job
        // locally.
        currentJob = null;
        commandCounter = 0;
        // Needs bits 0 and 2 set and bit 1 clear; a result of 0x0D passes.
        return (readStatusCode() & 7) == 5;
    }

    @Override
    public Date getDateTime() throws IOException {
        Calendar calendar;
        String response;
        String[] parts;
        outputStream.write(new byte[]{});
        outputStream.flush();
        response = readResponseLine();
        if (response == null) {
            return null;
        }
        // Drops the first 5 and the last 2 characters of the reply. A reply shorter than 7
        // characters throws StringIndexOutOfBoundsException.
        response = response.substring(5, response.length() - 2);
        parts = response.split("", -1);
        if (parts.length < 5) {
            return null;
        }
        // The year field has 2000 added. The month is shifted to Calendar's 0-based range, so
        // field 3 becomes 2 (March). Seconds are set to 0, and a non-numeric field throws
        // NumberFormatException.
        int year = Integer.parseInt(parts[0]) + 2000;
        int month = Integer.parseInt(parts[1]) - 1;
        int day = Integer.parseInt(parts[2]);
        int hour = Integer.parseInt(parts[3]);
        int minute = Integer.parseInt(parts[4]);
        calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, minute, 0);
        return calendar.getTime();
    }

    @Override
    public boolean isReady() throws IOException {
        // When not connected, it returns false without touching the streams; otherwise bit 1
        // (value 2) of the result byte must be set.
        return isConnected() && (readStatusCode() & 2) == 2;
    }

    @Override
    public boolean printDateReport(Date start, Date end)
            throws IOException {
        byte[] data;
        Calendar startDate = Calendar.getInstance();
        startDate.setTime(start);
        // A single-day request for today uses the three-field form, and any other range sends
        // start and end plus a trailing 1. equals compares to the millisecond, so two different
        // times on the same day take the range branch. Years are sent minus 2000 and months
        // 1-based.
        if (start.equals(end) && DateUtils.isToday(start.getTime())) {
            data = encodeCommand("",
                    startDate.get(Calendar.YEAR) - 2000,
                    startDate.get(Calendar.MONTH) + 1,
                    startDate.get(Calendar.DATE));
        } else {
            Calendar endDate = Calendar.getInstance();
            endDate.setTime(end);
            data = encodeCommand("",
                    startDate.get(Calendar.YEAR) - 2000,
                    startDate.get(Calendar.MONTH) + 1,
                    startDate.get(Calendar.DATE),
                    endDate.get(Calendar.YEAR) - 2000,
                    endDate.get(Calendar.MONTH) + 1,
                    endDate.get(Calendar.DATE), 1);
        }
        outputStream.write(startFrame);
        outputStream.write(data);
        outputStream.write(checksumString(data));
        outputStream.write(endFrame);
        outputStream.flush();
        return (readStatusCode() & 4) == 4;
    }

    protected GradeScale readStatus() throws IOException {
        double[] rates;
        int firstIndex;
        int lastIndex;
        String[] parts;
        int count;
        outputStream.write(new byte[]{});
        outputStream.flush();
        String response = readResponseLine();
        if (response == null) {
            return null;
        }
        // The rate fields lie between the first and last '/'. With no reply or fewer than two
        // slashes, the method returns null.
        firstIndex = response.indexOf('/');
        lastIndex = response.lastIndexOf('/');
        if (firstIndex == -1 || lastIndex == -1 || firstIndex == lastIndex) {
            return null;
        }
        parts = response.substring(firstIndex + 1,
                lastIndex).split("", -1);
        // Only the first (parts.length - 2) / 2 fields are read as rates: 10 fields give 4 rates,
        // and fewer than 4 fields give none, so null is returned.
        count = (parts.length - 2) / 2;
        if (count < 1) {
            return null;
        }
        rates = new double[count];
        for (int i = 0; i < count; i++) {
            double rate = Double.parseDouble(parts[i]);
            // These exact values are replaced before GradeScale receives them: 99.99 and 101
            // become NEGATIVE_INFINITY, and 98.99 and 100 become -1.
            if (rate == 99.99 || rate == 101) {
                rate = Double.NEGATIVE_INFINITY;
            } else if (rate == 98.99 || rate == 100) {
                rate = -1;
            }
            rates[i] = rate;
        }
        return new GradeScale(rates);
    }

    /**
     * XORs every payload byte into a seed of 0xFF and formats the single-byte result as text in
     * the protocol charset. Payload bytes 0x01 and 0x02 give 0xFF ^ 0x01 ^ 0x02 = 0xFC.
     */
    private byte[] checksumString(byte[] text) {
        crc.reset();
        crc.update(text, 0, text.length);
        return formatter.formatPattern("",
                crc.getValue()).getBytes(Charsets.PROTOCOL);
    }

    /**
     * Sends the one-byte poll 0x10 and returns the device's one-byte answer, or -1 if none arrives
     * within readByte's 30 seconds.
     */
    private int readAck() throws IOException {
        outputStream.write(0x0010);
        outputStream.flush();
        return readByte();
    }

    // Polls the status until its low bits report 4, then requests the result byte.
    private int readStatusCode() throws IOException {
        while (true) {
            int b = readAck();
            // A timeout yields 0, and every caller's mask treats 0 as failure.
            if (b == -1) {
                return 0;
            }
            // The result is requested with byte 5 only when the low three bits equal 4, and a
            // timeout on that second read starts the polling again. Any other status waits 300 ms
            // and polls again, with no limit on attempts.
            if ((b & 0x0007) == 4) {
                outputStream.write(5);
                outputStream.flush();
                b = readByte();
                if (b != -1) {
                    return b;
                }
            } else {
                SystemClock.sleep(300);
            }
        }
    }

    /**
     * Collects bytes until readByte times out or the closing marker pair arrives. Each byte
     * becomes one char with no charset decoding, and the text between the two located markers is
     * returned.
     */
    private String readResponseLine() throws IOException {
        int byteRead;
        int lastRead;
        StringBuilder sb;
        Thread currentThread;
        int startIndex;
        int endIndex;
        sb = new StringBuilder(300);
        currentThread = Thread.currentThread();
        lastRead = -1;
        while (true) {
            byteRead = readByte();
            if (byteRead == -1) {
                break;
            } else if (currentThread.isInterrupted()) {
                InterruptedIOException ex;
                ex = new InterruptedIOException();
                ex.bytesTransferred = sb.length() + 1;
                throw ex;
            }
            sb.append((char) byteRead);
            if (lastRead == 0x001B && byteRead == 0x005C) {
                break;
            } else {
                lastRead = byteRead;
            }
        }
        startIndex = sb.indexOf("", 0);
        endIndex = sb.indexOf("", startIndex);
        // Returns null when either marker is missing from the collected bytes.
        if (startIndex == -1 || endIndex == -1) {
            return null;
        } else {
            return sb.substring(startIndex, endIndex + 1);
        }
    }

    /**
     * Built by PrinterFactory in the same package; all setup happens in BasePrinter.
     */
    protected NovitusPrinter(Context context, PrinterConfig config) {
        super(context, config);
    }

    /**
     * Single-byte checksum: the XOR of all input bytes, seeded with 0xFF and masked to 8 bits
     * after each step.
     */
    private static final class XorChecksum implements Checksum {
        private int sum;

        public XorChecksum() {
            sum = 0xFF;
        }

        @Override
        public void update(int toCheck) {
            sum ^= toCheck & 0xFF;
            sum &= 0xFF;
        }

        @Override
        public void update(byte[] buffer, int offset, int length) {
            for (int i = offset, count = offset + length; i < count; i++) {
                // A negative byte is sign-extended, but the mask clears the high bits, so the
                // result matches update(int).
                sum ^= buffer[i];
                sum &= 0xFF;
            }
        }

        @Override
        public long getValue() {
            return sum & 0xFF;
        }

        @Override
        public void reset() {
            // Restores the 0xFF seed, not zero.
            sum = 0xFF;
        }
    }
}
