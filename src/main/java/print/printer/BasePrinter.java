/*
 * Abstract base for fiscal printer drivers. Subclasses implement the print, report and status
 * commands, and this class owns the connection, text encoding and timed byte reads they share. A
 * caller creates a driver and calls connect2 to open a TCP socket or a Bluetooth serial socket
 * from the PrinterConfig. It then invokes command methods, which write to outputStream and read
 * replies through readByte. encodeCommand turns a formatted pattern into bytes in the configured
 * charset, and sanitizeText shortens strings to field limits first. disconnect closes and clears
 * both streams and whichever socket is open, so isConnected is false until connect2 succeeds
 * again.
 */
package print.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.res.Resources;

import bluetooth.BluetoothHelper;
import bluetooth.BluetoothStateReceiver;

import content.ProfileSettings;

import data.DocumentLine;
import data.GradeScale;
import data.SalesDocument;

import encoding.Charsets;

import app.util2.NumberFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Calls should come from one thread at a time, because the encoder, matcher and read executor are
 * shared fields used without locking, and the streams stay null until connect2 succeeds.
 */
public abstract class BasePrinter {
    protected InputStream inputStream;
    protected OutputStream outputStream;
    protected PrinterConfig settings;
    protected Resources resources;
    /**
     * Filled by subclasses when a job starts and used to map an item's VAT rate to the device's
     * rate letter.
     */
    protected GradeScale status;
    /**
     * Read once from ProfileSettings.getFiscalField; subclasses use it to choose which item field
     * is printed as the line name.
     */
    protected String deviceName;
    protected NumberFormatter formatter;
    /**
     * Document being printed; a subclass sets it when a job starts and clears it when the job is
     * finished or cancelled.
     */
    protected SalesDocument currentJob;
    /**
     * One worker thread runs ReadTask so readByte can stop waiting after a timeout; reads
     * therefore run one at a time.
     */
    private ExecutorService executor;
    private Socket socket;
    private BluetoothSocket bluetoothSocket;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothStateReceiver permissionChecker;
    private CharsetEncoder encoder;
    /**
     * Reused by sanitizeText through reset, so it is built once here with an empty input.
     */
    private Matcher matcher;

    protected BasePrinter(Context context, PrinterConfig config) {
        this.settings = config;
        resources = context.getResources();
        formatter = new NumberFormatter();
        deviceName = new ProfileSettings(context).getFiscalField();
        executor = Executors.newSingleThreadExecutor();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        permissionChecker = new BluetoothStateReceiver(context,
                bluetoothAdapter);
        matcher = Pattern.compile("").matcher("");
        // A null charset in the config falls back to Charsets.DEFAULT.
        encoder = Charsets.forName(config.charset != null ? config.charset : Charsets.DEFAULT.name())
                .newEncoder();
        // With IGNORE, malformed or unmappable characters are dropped silently instead of
        // throwing, so an encoded field can come out shorter than the text sanitizeText produced.
        encoder.onMalformedInput(CodingErrorAction.IGNORE);
        encoder.onUnmappableCharacter(CodingErrorAction.IGNORE);
    }

    public abstract boolean printAmount(double amount) throws IOException;

    public abstract boolean printTransaction(DocumentLine transaction) throws IOException;

    public abstract boolean printMessage(String text, int flags) throws IOException;

    /**
     * Same as printMessage with no style flags.
     */
    public boolean printText(String text) throws IOException {
        return printMessage(text, 0);}

    public abstract boolean printItem(DocumentLine item) throws IOException;

    public abstract boolean printDailyReport() throws IOException;

    public abstract boolean printJob(SalesDocument job, int flags) throws IOException;

    public abstract boolean cancelPrint() throws IOException;

    public abstract boolean resetDevice() throws IOException;

    public abstract boolean finishJob() throws IOException;

    public abstract Date getDateTime() throws IOException;

    public abstract boolean isReady() throws IOException;

    public abstract boolean printDateReport(Date startDate, Date endDate)
            throws IOException;

    /**
     * Any previous link is dropped first, so a second call reconnects and does not leave the old
     * socket open. A null or unsupported connection type, including the default NONE, returns
     * false, while a failed connect throws IOException.
     */
    public final boolean connect2() throws IOException, InterruptedException {
        disconnect();
        if (settings.connectionType == null) {
            return false;
        }
        switch (settings.connectionType) {
            case NETWORK:
                InetSocketAddress address = new InetSocketAddress(
                        settings.networkAddress, settings.port);
                socket = new Socket();
                // Disabling Nagle's algorithm sends each small command frame at once instead of
                // holding it back for batching.
                socket.setTcpNoDelay(true);
                // Waits up to 60 seconds for the TCP connection; a timeout surfaces as an
                // IOException.
                socket.connect(address, 60000);
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                return socket.isConnected();
            case BLUETOOTH:
                // If the BluetoothStateReceiver reports failure from setEnabled(true), no socket
                // is opened and false is returned.
                if (!permissionChecker.setEnabled(true)) {
                    return false;
                } else {
                    // Android advises cancelling discovery before connecting, because a running
                    // scan slows RFCOMM connections.
                    bluetoothAdapter.cancelDiscovery();
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(settings.address);
                    bluetoothSocket = BluetoothHelper.createSocketForDevice(device,
                            settings.channel, settings.secure,
                            BluetoothHelper.SPP_UUID);
                    bluetoothSocket.connect();
                    inputStream = bluetoothSocket.getInputStream();
                    outputStream = bluetoothSocket.getOutputStream();
                    // No further check is needed, because BluetoothSocket.connect throws on
                    // failure.
                    return true;
                }
            default:
                return false;
        }
    }

    /**
     * Each resource is closed separately and close errors are ignored, so one failing close does
     * not leave the others open. Nulling each field in finally is what makes isConnected report
     * false afterwards.
     */
    public final void disconnect() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            } finally {
                inputStream = null;
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ignored) {
            } finally {
                outputStream = null;
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            } finally {
                socket = null;
            }
        }
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (IOException ignored) {
            } finally {
                bluetoothSocket = null;
            }
        }
    }

    /**
     * Formats the pattern with NumberFormatter and then encodes the text. The encoder's backing
     * array can be larger than its content, so only the bytes up to limit are copied. For example,
     * a 10-byte result held in a 12-byte array returns 10 bytes.
     */
    protected final byte[] encodeCommand(String pattern, Object... args)
            throws CharacterCodingException {
        String text = formatter.formatPattern(pattern, args);
        ByteBuffer bytes = encoder.encode(CharBuffer.wrap(text));
        return Arrays.copyOf(bytes.array(), bytes.limit());
    }

    /**
     * Only checks that both streams are set, not that the peer is still reachable.
     */
    public final boolean isConnected() {
        return outputStream != null && inputStream != null;
    }

    /**
     * Same filtering as sanitizeText, with no length limit.
     */
    protected final String cleanText(CharSequence text) {
        return sanitizeText(text, -1);
    }

    // Removes the matched characters and cuts the result to maxLength; -1 means no limit.
    protected final String sanitizeText(CharSequence text, int maxLength) {
        // A null text or a limit of 0 gives an empty string, so callers can pass optional values
        // such as a missing client's fields.
        if (text == null || maxLength == 0)
            return "";
        String result = matcher.reset(text).replaceAll("");
        // Shortening happens after filtering, so the limit counts the characters that remain; a
        // 45-character result with maxLength 40 keeps its first 40.
        if (maxLength > -1 && result.length() > maxLength)
            result = result.substring(0, maxLength);
        return result;
    }

    // Reads one byte, waiting at most 30 seconds; returns -1 on timeout or failure.
    protected final int readByte() throws IOException {
        if (!isConnected())
            throw new IOException("Not connected");
        // Bytes that are already buffered are returned directly without using the executor.
        if (inputStream.available() > 0)
            return inputStream.read();
        Future<Integer> future = null;
        // Otherwise the wait runs on the worker thread, so the caller can give up after 30
        // seconds.
        ReadTask task = new ReadTask(inputStream);
        try {
            future = executor.submit(task);
            return future.get(30000, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the worker, so ReadTask's polling loop ends with
            // InterruptedIOException and frees the single executor thread for the next read.
            future.cancel(true);
        } catch (ExecutionException e) {
            // An IOException raised on the worker is rethrown to the caller unchanged; any other
            // failure is logged and reported as -1.
            Throwable cause = e.getCause();
            if (cause instanceof IOException)
                throw (IOException) cause;
            cause.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Runs on the executor thread and polls available() instead of blocking in read, so an
     * interrupt of either thread can end the wait.
     */
    private static final class ReadTask implements Callable<Integer> {
        private InputStream input;
        private Thread threadToInterrupt;
        private byte[] buffer;
        private int offset;
        private int length;

        public ReadTask(InputStream input) {
            if (input == null)
                throw new IllegalArgumentException("Input is null");
            this.input = input;
            // Records the thread that builds the task, which is the readByte caller, so
            // interrupting that caller also stops the worker's loop.
            this.threadToInterrupt = Thread.currentThread();
        }

        @Override
        public Integer call() throws IOException {
            Thread t = Thread.currentThread();
            while (input.available() == 0) {
                if (t.isInterrupted() || threadToInterrupt.isInterrupted())
                    throw new InterruptedIOException();
            }
            return buffer != null ? input.read(buffer, offset, length) :
                    input.read();
        }
    }
}
