/*
 * Base for the transfer clients. It keeps host, credentials and port from the preferences, the
 * error code and exception of the last operation, and a cancel flag that transfers read while they
 * run. Subclasses implement the protocol operations. This class builds exists, the overwrite
 * helpers and the error accessors on top of them.
 */
package net.solsalio;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

abstract class TransferClient {

    /**
     * Each failing operation leaves one of these in errorCode; NONE means the last operation
     * recorded no error.
     */
    protected static enum ErrorCode {
        // connection errors
        NONE,
        HOST_UNKNOWN,
        HOST_UNREACHABLE,
        DATA_CONN_FAILURE,

        // command errors
        INVALID_COMMAND_SEQ,
        INVALID_PARAMETER,
        INVALID_RESPONSE,
        INVALID_COMMAND,
        INVALID_PATH,
        FILE_OVERWRITE,

        COMMAND_FAILURE,
        RESPONSE_FAILURE,
        DATA_UPLOAD,
        DATA_DOWNLOAD,

        // transfer errors
        NOT_ENOUGH_SPACE,
        NOT_LOGGED_IN,
        NEED_ACCOUNT,
        SERVICE_UNAVAILABLE,
        TRANSFER_ABORTED,
        ACCESS_DENIED,
        FILE_CORRUPTED,

        // general error
        UNKNOWN,
    }
    /**
     * Milliseconds; used by subclasses for data and socket read timeouts.
     */
    protected static final int TIMEOUT = 30000; // 30-second timeout for operations

    // network state
    protected String host;
    protected String user;
    protected String password;
    protected int port;

    // operation info
    protected ErrorCode errorCode;
    protected Exception exception;
    protected boolean cancelled;

    /**
     * Ports 0 through 65535 are accepted; anything outside that range throws. A null or empty
     * address becomes "localhost".
     */
    public TransferClient(ExchangeClient prefs) {
        if (null == prefs)
            throw new IllegalArgumentException("Prefs is null");
        if (prefs.port < 0 || prefs.port > 0xffff)
            throw new IllegalArgumentException("Port must be between 0 and " + 0xffff);

        this.host = ((null != prefs.address) && (prefs.address.length() != 0)) ? prefs.address : "localhost";
        this.user = prefs.user;
        this.password = prefs.password;
        this.port = prefs.port;
    }

    /**
     * Synchronized together with isCancelled, so a transfer loop on another thread sees the flag
     * once it is set.
     */
    public void cancel() {
        synchronized(this) {
            this.cancelled = true;
        }
    }

    // establish connection to the host using the specified port number.
    public abstract boolean connect();

    public abstract boolean createDirectory(String folder);

    // disconnect from the remote host.
    public abstract void disconnect();

    public boolean downloadOverwrite(String fileRemote, String fileLocal) {
        return this.download(fileRemote, fileLocal, null, true);
    }

    public abstract boolean download(String fileRemote, String fileLocal, ProgressListener listener, boolean overwrite);

    /**
     * True whenever the size query returns 0 or more; it has the same side effects on the error
     * fields as getFileSize.
     */
    public boolean exists(String fileRemote) {
        return getFileSize(fileRemote) > -1;
    }

    /**
     * Uses the enum constant's name, e.g. "ERR_ACCESS_DENIED", or "ERR_null" if no operation has
     * set a code yet.
     */
    public String getLastError() {
        return "ERR_" + errorCode;
    }

    public abstract long getFileSize(String fileRemote);

    public abstract long getRemoteSize(String fileRemote);

    // modification time of a remote file in milliseconds, 0 when it cannot be read.
    public abstract long getLastModified(String fileRemote);

    public Exception getLastException() {
        return this.exception;
    }

    /**
     * Reads the time of an FTP MDTM reply, "yyyyMMddHHmmss" in UTC; a ".SSS" fraction after it is
     * ignored. Text that cannot be read gives 0.
     */
    protected static long parseModificationTime(String text) {
        // Uses a fixed locale and UTC, so the result does not depend on the device's settings.
        // parse(String) reads only as far as the pattern needs, so a trailing fraction is ignored.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text.trim()).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public abstract boolean isConnected();

    public boolean isCancelled() {
        synchronized(this) {
            return this.cancelled;
        }
    }

    // list folder entries.
    public abstract ArrayList<RemoteFile> listFiles(String folder, String filter);

    public abstract ArrayList<String> listNames(String folder);

    public abstract boolean login();

    // logout from the host.
    public abstract void logout();

    public abstract boolean deleteFile(String fileRemote);

    public abstract void setEncoding(String encoding);

    public abstract boolean setOption(String key, Object value);

    /**
     * Same as upload with no progress listener and overwrite on.
     */
    public boolean uploadOverwrite(String fileLocal, String fileRemote) {
        return this.upload(fileLocal, fileRemote, null, true);
    }

    public abstract boolean upload(String fileLocal, String fileRemote, ProgressListener listener, boolean overwrite);
}
