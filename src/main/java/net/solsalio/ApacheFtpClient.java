/*
 * Adapts the commons-net FTPClient to the TransferClient operations. The constructor configures
 * the client, and a session then runs connect, login, transfers or listings, then logout and
 * disconnect. Each operation first clears the shared errorCode and exception fields and then
 * records its outcome there. FTP reply codes become ErrorCode values through mapReplyCodeToError.
 * Downloads and uploads copy the data in 8 KiB chunks, check the cancel flag before each write and
 * compare sizes with a SIZE query once the transfer completes.
 */
package net.solsalio;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileEntryParser;
import org.apache.commons.net.ftp.FTPReply;
import app.util2.TextConverter;

/**
 * Adapter from TransferClient onto the FTPClient. Each public operation first resets errorCode
 * and exception, then leaves the outcome in those fields.
 */
final class ApacheFtpClient extends TransferClient {
    /**
     * Read from the preferences once, in the constructor; connect applies it to each new
     * connection.
     */
    private boolean passiveMode;
    private FTPClient client;

    /**
     * Listing parser factory that still returns a parser when the server reports a system type it
     * does not know.
     */
    private static final class LenientParserFactory extends org.apache.commons.net.ftp.parser.DefaultFTPFileEntryParserFactory {
        public LenientParserFactory() {
        }

        @Override
        public FTPFileEntryParser createFileEntryParser(String systemHeader) {
            // super.createFileEntryParser throws
            // org.apache.commons.net.ftp.parser.ParserInitializationException for a system type
            // it does not know. Catching it here keeps a listing from failing on servers that
            // report an unusual type.
            try {
                return super.createFileEntryParser(systemHeader);
            } catch (org.apache.commons.net.ftp.parser.ParserInitializationException e) {
                // fall back to a fixed parser when the system type is not recognized
                return createUnixFTPEntryParser();
            }
        }
    }

    /**
     * Wraps an FTPFile listing entry. The path is built from the listed folder plus the entry
     * name, so it is only as correct as the folder passed to listFiles.
     */
    private static final class RemoteFileEntry implements RemoteFile {
        /**
         * The local path the entry reports: the listed folder joined with the entry name.
         */
        private File file;
        private FTPFile entry;

        /**
         * Both arguments are required; a null argument throws IllegalArgumentException before any
         * field is set. For example, entry "a.txt" in "/pub" gives the path "/pub/a.txt".
         */
        public RemoteFileEntry(FTPFile entry, String path) {
            if (entry == null) {
                throw new IllegalArgumentException("File is null");
            }

            if (path == null) {
                throw new IllegalArgumentException("Parent is null");
            }

            this.entry = entry;
            this.file = new File(path, entry.getName());
        }

        @Override public String getPath() {
            return file.getPath();
        }

        /**
         * An entry whose listing had no readable timestamp reports 0 instead of throwing.
         */
        @Override public long getLastModified() {
            Calendar calendar = entry.getTimestamp();
            return null != calendar ? calendar.getTimeInMillis() : 0;
        }

        @Override public String getName() {
            return entry.getName();
        }

        @Override public long length() {
            return entry.getSize();
        }
    }

    /**
     * The connect timeout is 60000 ms, twice the shared TIMEOUT that is used for data reads.
     * Remote verification is turned off, so a data connection may come from a host other than the
     * control host. Listings go through the lenient parser factory.
     */
    public ApacheFtpClient(ExchangeClient prefs) {
        super(prefs);
        this.passiveMode = prefs.passive;

        this.client = new FTPClient();
        this.client.setProxy(Proxy.NO_PROXY);
        this.client.setDataTimeout(TransferClient.TIMEOUT);
        this.client.setConnectTimeout(60000);
        this.client.setAutodetectUTF8(true);
        this.client.setRemoteVerificationEnabled(false);
        this.client.setParserFactory(new LenientParserFactory());
    }

    /**
     * Sets errorCode only; it never touches exception. Codes 451 and 425 both map to
     * DATA_CONN_FAILURE. Any code not listed, including 0 when no reply was read, gives UNKNOWN.
     */
    private void mapReplyCodeToError(int code) {
        switch (code) {
            case 421: // Service not available, closing control connection
                errorCode = ErrorCode.SERVICE_UNAVAILABLE;
                break;

            case 425: // Can't open data connection.
                errorCode = ErrorCode.DATA_CONN_FAILURE;
                break;

            case 426: // Connection closed; transfer aborted.
                errorCode = ErrorCode.TRANSFER_ABORTED;
                break;

            case 450: // Requested file action not taken.
            case 550: // Requested action not taken.
                errorCode = ErrorCode.ACCESS_DENIED;
                break;

            case 451: // Requested action aborted: local error in processing.
                errorCode = ErrorCode.DATA_CONN_FAILURE;
                break;

            case 452: // Requested action not taken. Insufficient storage space in system.
            case 552: // Requested file action aborted. Exceeded storage allocation.
                errorCode = ErrorCode.NOT_ENOUGH_SPACE;
                break;

            case 530: // Not logged in.
                errorCode = ErrorCode.NOT_LOGGED_IN;
                break;

            case 532: // Need account for storing files.
                errorCode = ErrorCode.NEED_ACCOUNT;
                break;

            case 501: // Syntax error in parameters or arguments.
            case 551: // Requested action aborted. Page type unknown.
            case 553: // Requested action not taken. File name not allowed.
                errorCode = ErrorCode.INVALID_PARAMETER;
                break;

            case 500: // Syntax error, command unrecognized.
            case 502: // Command not implemented.
            case 504: // Command not implemented for that parameter.
                errorCode = ErrorCode.INVALID_COMMAND;
                break;

            case 503: // Bad sequence of commands.
                errorCode = ErrorCode.INVALID_COMMAND_SEQ;
                break;

            default:
                errorCode = ErrorCode.UNKNOWN;
        }
    }

    /**
     * An existing connection returns true at once and leaves the previous error fields as they
     * are.
     */
    @Override public boolean connect() {
        if (isConnected()) {
            return true;
        }

        // reset error status
        errorCode = ErrorCode.NONE;
        exception = null;

        try {
            // connect reads the server greeting. A greeting that is not a 2xx reply counts as a
            // failed connection, even though the socket is open.
            client.connect(host, port);

            int replyCode = client.getReplyCode();
            if (!FTPReply.isPositiveCompletion(replyCode)) {
                mapReplyCodeToError(replyCode);
                // Closes the socket so that isConnected turns false and a later connect can start
                // over.
                disconnect();
                return false;
            }

            // Socket options are set here, after connect, because they apply to the open control
            // socket. The passive or active choice then governs the data connections of later
            // transfers and listings.
            client.setTcpNoDelay(true);
            client.setSoTimeout(TransferClient.TIMEOUT);

            if (passiveMode) {
                client.enterLocalPassiveMode();
            } else {
                client.enterLocalActiveMode();
            }

            return true;
        } catch (IOException e) {
            // A name lookup failure is reported apart from every other I/O failure, so callers can
            // tell a wrong host name from a host that does not answer.
            if (e instanceof UnknownHostException) {
                errorCode = ErrorCode.HOST_UNKNOWN;
            } else {
                errorCode = ErrorCode.HOST_UNREACHABLE;
            }
            e.printStackTrace();
            disconnect();
            return false;
        }
    }

    @Override public boolean createDirectory(String folder) {
        // reset error status
        errorCode = ErrorCode.NONE;
        exception = null;

        if (TextUtils.isEmpty(folder)) {
            errorCode = ErrorCode.INVALID_PATH;
            return false;
        }

        // Drops one trailing slash only, so "a/b/" becomes "a/b" and "a/b//" becomes "a/b/".
        if (folder.endsWith("/"))
            folder = folder.substring(0, folder.length() - 1);

        try {
            if (!client.makeDirectory(folder)) {
                int replyCode = client.getReplyCode();
                mapReplyCodeToError(replyCode);
                return false;
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ErrorCode.COMMAND_FAILURE;
            exception = e;
            return false;
        }
    }

    /**
     * Does nothing when there is no connection. It does not clear the error fields, so an error
     * that connect recorded just before calling it stays unless the close itself fails.
     */
    @Override public void disconnect() {
        if (!isConnected())
            return;

        try {
            client.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ErrorCode.COMMAND_FAILURE;
            exception = e;
        }
    }

    @Override public boolean download(String fileRemote, String fileLocal, ProgressListener listener, boolean overwrite) {
        // reset error status
        errorCode = ErrorCode.NONE;
        exception = null;

        if (TextUtils.isEmpty(fileLocal) || TextUtils.isEmpty(fileRemote)) {
            errorCode = ErrorCode.INVALID_PATH;
            return false;
        }

        // The SIZE query runs first. If the remote file cannot be sized, the download stops with
        // the error set by getFileSize, and no local file or folder is created.
        long fileSize = getFileSize(fileRemote);
        if (-1 == fileSize)
            return false;

        File file = new File(fileLocal);
        File parentDir = file.getParentFile();
        // Missing parent folders are created first, so the free-space check that follows can query
        // a folder that exists.
        if (null != parentDir && !parentDir.exists())
            parentDir.mkdirs();

        // Compares the remote size with the free space of the target folder before anything is
        // written.
        if (null != parentDir && fileSize > parentDir.getUsableSpace()) {
            errorCode = ErrorCode.NOT_ENOUGH_SPACE;
            return false;
        }

        // Refusing here, before the data connection opens, leaves an existing local file
        // untouched.
        if (!overwrite && file.exists()) {
            errorCode = ErrorCode.FILE_OVERWRITE;
            return false;
        }

        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            // A null stream means the server refused to open the transfer; no local file has been
            // created at that point.
            inStream = client.retrieveFileStream(fileRemote);
            if (inStream == null) {
                errorCode = ErrorCode.DATA_CONN_FAILURE;
                return false;
            }

            outStream = new FileOutputStream(file);
            byte [] buffer = new byte[8 * 1024];
            long total = 0;
            // read returns -1 at end of stream, which ends the loop. The cancel flag is checked
            // before each chunk is written.
            for (int len = inStream.read(buffer); -1 != len; len = inStream.read(buffer)) {
                if (isCancelled()) {
                    // Aborts on the server side and completes the pending command before
                    // returning. The finally block still closes both streams, so the partial file
                    // is left on disk.
                    client.abort();
                    try {
                        inStream.close();
                        client.completePendingCommand();
                    } catch (IOException e) {}
                    errorCode = ErrorCode.TRANSFER_ABORTED;
                    return false;
                }

                outStream.write(buffer, 0, len);
                total += len;

                if (null != listener) {
                    // Percentage of the remote size received so far, e.g. 4096 of 16384 bytes
                    // gives 25.
                    int progress = (int) (total * 100L / fileSize);
                    listener.onProgress(progress);
                }
            }
            outStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ErrorCode.DATA_DOWNLOAD;
            exception = e;
        } finally {
            try {
            if (null != outStream) outStream.close();
            } catch (IOException e) {}
            try {
            if (null != inStream) inStream.close();
            } catch (IOException e) {}
        }

        try {
            // Reads the server's final reply to the transfer. A negative reply deletes the local
            // file.
            if (!client.completePendingCommand()) {
                file.delete();
                errorCode = ErrorCode.COMMAND_FAILURE;
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A local length that differs from the SIZE result, for example after a dropped
        // connection, is reported as FILE_CORRUPTED and the file is kept.
        if (file.length() != fileSize) {
            errorCode = ErrorCode.FILE_CORRUPTED;
            return false;
        }

        return true;
    }

    @Override public long getFileSize(String fileRemote) {
        // reset error status
        errorCode = ErrorCode.NONE;
        exception = null;

        if (TextUtils.isEmpty(fileRemote)) {
            errorCode = ErrorCode.INVALID_PATH;
            return -1;
        }

        int replyCode = 0;
        try {
            // Sends SIZE as a raw command. On an I/O failure replyCode stays 0, which fails the
            // 213 check below.
            replyCode = client.sendCommand("SIZE " + fileRemote);
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ErrorCode.COMMAND_FAILURE;
            exception = e;
        }

        // 213 is the only reply accepted as a file status; any other code returns -1.
        if (replyCode != 213) {
            mapReplyCodeToError(replyCode);
            return -1;
        }

        String reply = client.getReplyString().trim();
        // substring(4) drops the three-digit code and its space, so "213 1024" gives 1024. Text
        // that does not parse as a number also gives -1.
        long fileSize = TextConverter.parseLongOr(
                reply.substring(4),
                -1);

        return fileSize;
    }

    /**
     * Returns 0 for any failure, and so does a reply that parseModificationTime cannot read. 0
     * cannot be told apart from a real time of 0.
     */
    @Override public long getLastModified(String fileRemote) {
        // reset error status
        errorCode = ErrorCode.NONE;
        exception = null;

        if (TextUtils.isEmpty(fileRemote)) {
            errorCode = ErrorCode.INVALID_PATH;
            return 0;
        }

        try {
            // MDTM; null when the reply is not a positive one
            String time = client.getModificationTime(fileRemote);
            if (null == time) {
                mapReplyCodeToError(client.getReplyCode());
                return 0;
            }

            return parseModificationTime(time);
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ErrorCode.COMMAND_FAILURE;
            exception = e;
            return 0;
        }
    }

    @Override public long getRemoteSize(String fileRemote) {
        return 0;   // unsupported
    }

    @Override public boolean isConnected() {
        // The null check lets this be called from disconnect and logout without depending on the
        // constructor's state.
        return null != client && client.isConnected();
    }

    @Override public ArrayList<RemoteFile> listFiles(String folder, String filter) {
        // reset error status
        errorCode = ErrorCode.NONE;
        exception = null;

        if (TextUtils.isEmpty(folder)) {
            errorCode = ErrorCode.INVALID_PATH;
            return null;
        }

        String path = (null != filter) ? folder + filter : folder;

        FTPFile[] files = null;
        try {
            files = client.listFiles(path);
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ErrorCode.COMMAND_FAILURE;
            exception = e;
        }

        if (null == files)
            return null;

        // Sized for every listed entry, including the ones the loop below skips.
        ArrayList<RemoteFile> entries = new ArrayList<RemoteFile>(files.length);
        for (FTPFile file : files) {
            // When the filter is "*.*", only entries where isFile() is true are kept.
            if ("*.*".equals(filter) && !file.isFile())
                continue;

            String name = file.getName();
            // Some servers list full paths, so only the part after the last '/' is used for the
            // "." and ".." check.
            int index = name.lastIndexOf('/');
            if (-1 != index)
                name = name.substring(index + 1);

            // skip the virtual elements
            if (".".equals(name) || "..".equals(name))
                continue;

            // The entry is built with the folder, not with the filtered path, so its path does not
            // include the filter text.
            entries.add(new RemoteFileEntry(file, folder));
        }

        return entries;
    }

    @Override public ArrayList<String> listNames(String folder) {
        // reset error status
        errorCode = ErrorCode.NONE;
        exception = null;

        if (TextUtils.isEmpty(folder)) {
            errorCode = ErrorCode.INVALID_PATH;
            return null;
        }

        String[] files = null;
        try {
            files = client.listNames(folder);
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ErrorCode.COMMAND_FAILURE;
            exception = e;
        }

        if (null == files)
            return null;

        ArrayList<String> names = new ArrayList<String>(files.length);
        for (String name : files) {

            // Only the part after the last '/' is kept and returned, e.g. "dir/a.txt" becomes
            // "a.txt".
            int index = name.lastIndexOf('/');
            if (-1 != index)
                name = name.substring(index + 1);

            // skip the virtual elements
            if (".".equals(name) || "..".equals(name))
                continue;

            names.add(name);
        }

        return names;
    }

    @Override public boolean login() {
        // reset error status
        errorCode = ErrorCode.NONE;
        exception = null;

        try {
            // A missing user or password falls back to an anonymous login. The user name is also
            // passed as the account argument.
            String user = (null != this.user) ? this.user : "anonymous";
            String pass = (null != this.password) ? this.password : "anonymous@anonymous.net";

            // After a successful login the transfer mode is set with setFileType(2). If either step
            // fails, the reply code is read and the session is logged out.
            if (!client.login(user, pass, user) || !client.setFileType(2)) {
                int replyCode = client.getReplyCode();
                mapReplyCodeToError(replyCode);
                logout();
                return false;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ErrorCode.COMMAND_FAILURE;
            exception = e;
            return false;
        }
    }

    /**
     * Does nothing when not connected; an I/O error during QUIT is recorded, not thrown.
     */
    @Override public void logout() {
        if (!isConnected())
            return;

        try {
            client.logout();
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ErrorCode.COMMAND_FAILURE;
            exception = e;
        }
    }

    @Override public boolean deleteFile(String fileRemote) {
        // reset error status
        errorCode = ErrorCode.NONE;
        exception = null;

        if (TextUtils.isEmpty(fileRemote)) {
            errorCode = ErrorCode.INVALID_PATH;
            return false;
        }

        try {
            // A false result means a negative reply; the reply code is then mapped to the error.
            if (!client.deleteFile(fileRemote)) {
                int replyCode = client.getReplyCode();
                mapReplyCodeToError(replyCode);
                return false;
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ErrorCode.COMMAND_FAILURE;
            exception = e;
            return false;
        }
    }

    /**
     * Sets the character encoding used for commands and replies on the control connection.
     */
    @Override public void setEncoding(String encoding) {
        client.setControlEncoding(encoding);
    }

    @Override public boolean setOption(String key, Object value) {
        // reset error status
        errorCode = ErrorCode.NONE;
        exception = null;

        int replyCode = 0;
        try {
            // A null value sends only the option name; otherwise the name and value are separated
            // by a space, e.g. "OPTS UTF8 ON".
            if (null == value)
                replyCode = client.sendCommand("OPTS " + key);
            else
                replyCode = client.sendCommand(String.format("OPTS %s %s", key, value));
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ErrorCode.COMMAND_FAILURE;
            exception = e;
        }

        // Only reply 200 counts as success. An I/O failure leaves replyCode at 0 and returns
        // false.
        return (replyCode != 200) ? false : true;
    }

    @Override public boolean upload(String fileLocal, String fileRemote, ProgressListener listener, boolean overwrite) {
        // reset error status
        errorCode = ErrorCode.NONE;
        exception = null;

        if (TextUtils.isEmpty(fileLocal) || TextUtils.isEmpty(fileRemote)) {
            errorCode = ErrorCode.INVALID_PATH;
            return false;
        }

        File file = new File(fileLocal);
        // A missing local file is reported as INVALID_PATH, the same code used for empty
        // arguments.
        if (!file.exists()) {
            errorCode = ErrorCode.INVALID_PATH;
            return false;
        }

        // exists() runs a SIZE query, which itself resets the error fields. A remote file that
        // cannot be sized is treated as absent.
        if (!overwrite && exists(fileRemote)) {
            errorCode = ErrorCode.FILE_OVERWRITE;
            return false;
        }

        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            // Opens the STOR data stream. Null means the server did not accept the transfer.
            outStream = client.storeFileStream(fileRemote);
            if (outStream == null) {
                errorCode = ErrorCode.DATA_CONN_FAILURE;
                return false;
            }

            inStream = new FileInputStream(file);
            byte [] buffer = new byte[8 * 1024];
            long total = 0;
            for (int len = inStream.read(buffer); -1 != len; len = inStream.read(buffer)) {
                if (isCancelled()) {
                    client.abort();
                    try {
                        outStream.close();
                        client.completePendingCommand();
                    } catch (IOException e) {}
                    errorCode = ErrorCode.TRANSFER_ABORTED;
                    return false;
                }

                outStream.write(buffer, 0, len);
                total += len;

                if (null != listener) {
                    // The local file length is read again for every chunk. For example, 8192 bytes
                    // sent of 32768 gives 25.
                    int progress = (int) (total * 100L / file.length());
                    listener.onProgress( progress);
                }
            }
            outStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ErrorCode.DATA_UPLOAD;
            exception = e;
        } finally {
            try {
            if (null != inStream) inStream.close();
            } catch (IOException e) {}
            try {
            if (null != outStream) outStream.close();
            } catch (IOException e) {}
        }

        try {
            // The final reply must be positive before the size check is attempted.
            if (!client.completePendingCommand()) {
                errorCode = ErrorCode.COMMAND_FAILURE;
                return false;
            }

            long fileSize = this.getFileSize(fileRemote);
            // A SIZE failure (-1) skips the check, so an upload to a server without SIZE support
            // still succeeds. A size mismatch deletes the remote copy.
            if (-1 != fileSize && file.length() != fileSize) {
                client.deleteFile(fileRemote);
                errorCode = ErrorCode.FILE_CORRUPTED;
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
