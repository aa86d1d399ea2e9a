/*
 * Implements a TransferClient over plain HTTP through OkHttp's HttpURLConnection adapter. Every
 * request goes out as a POST, and the intended operation (HEAD, GET, PUT, DELETE) travels in an
 * "Action" header. connect builds an auth token from the inherited user and password and probes
 * the server root. Each later operation opens one request through openConnection, turns a non-200
 * status into the inherited errorCode through setErrorFromStatus, and tears the request down in a
 * finally block. Directory listings arrive as tab-separated text lines that become ListedEntry
 * objects or plain names. The connection field holds the one in-flight request, and errorCode and
 * exception report the last failure to callers.
 */
package net.solsalio;

import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.util2.DateFormats;
import app.util2.TextConverter;
import net.NetUtils;
import net.NetworkUtils;
import okhttp3.OkHttpClient;
import okhttp3.internal.huc.OkHttpURLConnection;

final class OkHttpStorage extends TransferClient {

    /**
     * The request currently in flight. Each operation assigns it and disconnectConnection clears
     * it, so one instance tracks only one request at a time.
     */
    private OkHttpURLConnection connection;
    /**
     * Shared client whose connection pool is emptied by disconnect().
     */
    private OkHttpClient client;
    /**
     * Authority string ("host:port") computed once in the constructor, so it reflects host and
     * port as they were when the constructor ran.
     */
    private String host2;
    /**
     * Sent as the Authorization header whenever non-null. connect sets it, a failed probe or
     * disconnect clears it, and login() only reports whether it is set.
     */
    private String authToken;
    /**
     * The value isConnected() returns. connect sets it even when the probe answered 401.
     */
    private boolean loggedIn;

    /**
     * Builds a client with a 60 s connect timeout, a 30 s read timeout and no response cache.
     * host2 is derived after super(owner), so it uses whatever host and port the superclass holds
     * at that point.
     */
    public OkHttpStorage(ExchangeClient owner) {
        super(owner);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        client = builder.connectTimeout(60000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .cache(null)
                .build();
        host2 = buildHostAddress();
    }

    /**
     * Maps an HTTP status to the inherited errorCode, e.g. 401 becomes NOT_LOGGED_IN, which
     * connect treats as reachable, and a 500 falls to UNKNOWN. The caller returns the failure
     * value itself.
     */
    private void setErrorFromStatus(int status) {
        switch (status) {
        case 401:
            errorCode = ErrorCode.NOT_LOGGED_IN;
            break;
        case 403:
            errorCode = ErrorCode.ACCESS_DENIED;
            break;
        case 404:
            errorCode = ErrorCode.INVALID_PATH;
            break;
        case 420:
            errorCode = ErrorCode.COMMAND_FAILURE;
            break;
        default:
            errorCode = ErrorCode.UNKNOWN;
            break;
        }
    }

    /**
     * Returns the URL authority: host "::1" with port 8080 gives "[::1]:8080", and host
     * "example.org" with port 80 gives "example.org:80". Other hosts pass through Uri.encode,
     * which escapes characters outside the unreserved set. A null host yields null.
     */
    private String buildHostAddress() {
        if (host == null) {
            return null;
        }

        // The extra 16 chars leave room for brackets, the colon and the port digits.
        StringBuilder builder = new StringBuilder(host.length() + 16);

        // IPv6 literals must be enclosed in brackets in the authority part
        if (NetUtils.isIpv6Address(host)) {
            builder.append('[');
            builder.append(host);
            builder.append(']');
        } else {
            builder.append(Uri.encode(host));
        }
        builder.append(':');
        builder.append(port);

        return builder.toString();
    }

    private OkHttpURLConnection openConnection(String action, String remotePath,
            HashMap<String, String> params) throws MalformedURLException, ProtocolException {
        Uri.Builder uri = new Uri.Builder()
                .scheme("http")
                .encodedAuthority(host2);
        if (remotePath != null) {
            // appendPath encodes remotePath as one segment, so any '/' inside it is
            // percent-encoded rather than splitting the path.
            uri.appendPath(remotePath);
        }
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Query parameters follow HashMap iteration order.
                uri.appendQueryParameter(e.getKey(), e.getValue());
            }
        }

        URL url = new URL(uri.toString());
        OkHttpURLConnection conn = new OkHttpURLConnection(url, client);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Action", action);
        if (authToken != null) {
            conn.setRequestProperty("Authorization", authToken);
        }
        // These two headers ask any cache between client and server not to store the exchange.
        conn.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
        conn.setRequestProperty("Pragma", "no-cache");

        return conn;
    }

    /**
     * Probes the server root with the HEAD action and reports whether the server is reachable. A
     * 200 or a 420 counts as success, and any other status goes through setErrorFromStatus.
     */
    private boolean checkConnection() {
        errorCode = ErrorCode.NONE;

        try {
            connection = openConnection("HEAD", null, null);

            int status = connection.getResponseCode();
            // getResponseCode yields -1 when the reply is not valid HTTP.
            if (status == -1) {
                errorCode = ErrorCode.INVALID_RESPONSE;
                return false;
            } else if (status != HttpURLConnection.HTTP_OK
                    && status != 420) {
                // 420 is also accepted as a reachable server
                setErrorFromStatus(status);
                return false;
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            errorCode = ErrorCode.HOST_UNKNOWN;
            exception = e;
            return false;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            errorCode = ErrorCode.RESPONSE_FAILURE;
            exception = e;
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ErrorCode.HOST_UNREACHABLE;
            exception = e;
            return false;
        } finally {
            disconnectConnection();
        }

        return true;
    }

    /**
     * Closes and forgets the current request. It returns at once when there is none, so the
     * finally blocks can call it unconditionally.
     */
    private void disconnectConnection() {
        if (connection == null) {
            return;
        }
        connection.disconnect();
        connection = null;
    }

    /**
     * Sets up the token, probes the server, and decides the connected state. If the server answers
     * 401 to a probe sent with the token, the host is still reachable: connect returns true with
     * loggedIn set, but authToken stays null and errorCode stays NOT_LOGGED_IN. Later requests
     * then go without Authorization, and login() returns false. Any other probe failure, such as
     * HOST_UNREACHABLE, returns false with loggedIn false.
     */
    @Override
    public boolean connect() {
        synchronized (this) {
            cancelled = false;
        }
        loggedIn = false;
        // The token must exist before checkConnection, because openConnection adds it to the
        // probe.
        authToken = NetworkUtils.basicAuth(user, password);

        if (!checkConnection()) {
            authToken = null;
            if (errorCode != ErrorCode.NOT_LOGGED_IN) {
                return false;
            }
        }

        loggedIn = true;
        return true;
    }

    /**
     * Sends the PUT action with no body to the path with a trailing '/' ("docs" becomes "docs/").
     * upload uses the same PUT action, and the trailing slash is what differs between the two
     * requests. Only a 200 counts as success.
     */
    @Override
    public boolean createDirectory(String remotePath) {
        errorCode = ErrorCode.NONE;
        exception = null;

        if (TextUtils.isEmpty(remotePath)) {
            errorCode = ErrorCode.INVALID_PATH;
            return false;
        }
        if (!remotePath.endsWith("/")) {
            remotePath += "/";
        }

        try {
            connection = openConnection("PUT", remotePath, null);

            int status = connection.getResponseCode();
            if (status == -1) {
                errorCode = ErrorCode.INVALID_RESPONSE;
                return false;
            } else if (status != HttpURLConnection.HTTP_OK) {
                setErrorFromStatus(status);
                return false;
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            errorCode = ErrorCode.RESPONSE_FAILURE;
            exception = e;
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ErrorCode.COMMAND_FAILURE;
            exception = e;
            return false;
        } finally {
            disconnectConnection();
        }

        return true;
    }


    /**
     * Does nothing unless connect succeeded. Otherwise it drops the request reference, closes the
     * idle pooled sockets through evictAll, and forgets the token so the next connect starts
     * fresh.
     */
    @Override
    public void disconnect() {
        if (!isConnected()) {
            return;
        }
        connection = null;
        client.connectionPool().evictAll();
        authToken = null;
        loggedIn = false;
    }


    /**
     * Streams a remote file to localPath through the GET action. It returns true only when the
     * whole body was written. The local file is refused when it exists and overwrite is false, and
     * missing parent directories are created first.
     */
    @Override
    public boolean download(String remotePath, String localPath,
            ProgressListener listener, boolean overwrite) {
        errorCode = ErrorCode.NONE;
        exception = null;

        if (TextUtils.isEmpty(remotePath) || TextUtils.isEmpty(localPath)) {
            errorCode = ErrorCode.INVALID_PATH;
            return false;
        }
        File localFile = new File(localPath);
        if (!overwrite && localFile.exists()) {
            errorCode = ErrorCode.FILE_OVERWRITE;
            return false;
        }
        File dir = localFile.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }

        InputStream in = null;
        OutputStream out = null;
        boolean completed = false;

        try {
            // Any return inside this try still runs the finally block, which closes both streams
            // and the connection.
            connection = openConnection("GET", remotePath, null);
            connection.setDoInput(true);

            int status = connection.getResponseCode();
            if (status == -1) {
                errorCode = ErrorCode.INVALID_RESPONSE;
                return false;
            } else if (status != HttpURLConnection.HTTP_OK) {
                setErrorFromStatus(status);
                return false;
            }

            long transferred = 0;
            // getContentLength gives -1 when the length is unknown, so the space check below is
            // skipped and progress stays 0.
            final long fileSize = connection.getContentLength();
            if (dir != null && fileSize > dir.getUsableSpace()) {
                errorCode = ErrorCode.NOT_ENOUGH_SPACE;
                return false;
            }
            in = connection.getInputStream();
            out = new FileOutputStream(localFile);

            byte[] buffer = new byte[8192];
            int audit = in.read(buffer);
            while (audit != -1) {
                // Cancellation is checked before each 8 KB chunk is written, so at most one buffer
                // is read after a cancel request.
                if (isCancelled()) {
                    errorCode = ErrorCode.TRANSFER_ABORTED;
                    return false;
                }
                out.write(buffer, 0, audit);
                transferred += audit;

                if (listener != null) {
                    // Progress is a percentage of the reported length, e.g. 8192 of 20000 bytes
                    // gives 100*8192/20000 = 40.
                    listener.onProgress(fileSize > 0 ? (int) (100 * transferred / fileSize) : 0);
                }

                audit = in.read(buffer);
            }

            // With an unknown length, reaching end of stream counts as complete. Otherwise the
            // byte count must match the reported length exactly.
            if (fileSize < 0 || fileSize == transferred) {
                completed = true;
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            errorCode = ErrorCode.RESPONSE_FAILURE;
            exception = e;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ErrorCode.DATA_DOWNLOAD;
            exception = e;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {}
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {}
            }
            disconnectConnection();
        }

        return completed;
    }

    /**
     * The encoding has no effect on this transport.
     */
    @Override
    public void setEncoding(String encoding) {}

    /**
     * No options are recognised, so every call reports failure.
     */
    @Override
    public boolean setOption(String option, Object value) {
        return false;
    }

    /**
     * Reads the Last-Modified time of remotePath through the HEAD action. It returns -1 for an
     * empty path or an invalid reply, and 0 for an error status. After a caught I/O error it also
     * returns 0, with errorCode set. A 200 without the header also yields 0, so callers must check
     * errorCode to tell a failure from a missing time.
     */
    @Override
    public long getLastModified(String remotePath) {
        errorCode = ErrorCode.NONE;
        exception = null;

        if (TextUtils.isEmpty(remotePath)) {
            errorCode = ErrorCode.INVALID_PATH;
            return -1;
        }

        long remoteFileTime = 0;
        try {
            connection = openConnection("HEAD", remotePath, null);

            int status = connection.getResponseCode();
            if (status == -1) {
                errorCode = ErrorCode.INVALID_RESPONSE;
                return -1;
            } else if (status != HttpURLConnection.HTTP_OK) {
                setErrorFromStatus(status);
                return 0;
            }
            remoteFileTime = connection.getLastModified();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            errorCode = ErrorCode.RESPONSE_FAILURE;
            exception = e;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ErrorCode.COMMAND_FAILURE;
            exception = e;
        } finally {
            disconnectConnection();
        }

        return remoteFileTime;
    }

    /**
     * Reads the Content-Length of remotePath through the HEAD action. Every failure path returns
     * -1, and a 200 without the header also gives -1.
     */
    @Override
    public long getFileSize(String remotePath) {
        errorCode = ErrorCode.NONE;
        exception = null;

        if (TextUtils.isEmpty(remotePath)) {
            errorCode = ErrorCode.INVALID_PATH;
            return -1;
        }

        long fileSize = -1;
        try {
            connection = openConnection("HEAD", remotePath, null);

            int status = connection.getResponseCode();
            if (status == -1) {
                errorCode = ErrorCode.INVALID_RESPONSE;
                return -1;
            } else if (status != HttpURLConnection.HTTP_OK) {
                setErrorFromStatus(status);
                return -1;
            }
            fileSize = connection.getContentLength();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            errorCode = ErrorCode.RESPONSE_FAILURE;
            exception = e;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ErrorCode.COMMAND_FAILURE;
            exception = e;
        } finally {
            disconnectConnection();
        }

        return fileSize;
    }

    @Override
    public long getRemoteSize(String remotePath) {
        return 0;   // unsupported
    }

    /**
     * Reflects the loggedIn flag that connect set, which can be true even when the server refused
     * the credentials.
     */
    @Override
    public boolean isConnected() {
        return loggedIn;
    }


    /**
     * Lists remotePath (made slash-terminated) through the GET action, passing a non-null filter
     * as the "filter" query parameter. It returns null for an empty path or an error status. After
     * an I/O error mid-read it returns the entries read so far, with errorCode set.
     */
    @Override
    public ArrayList<RemoteFile> listFiles(String remotePath, String filter) {
        errorCode = ErrorCode.NONE;
        exception = null;

        if (TextUtils.isEmpty(remotePath)) {
            errorCode = ErrorCode.INVALID_PATH;
            return null;
        }
        if (!remotePath.endsWith("/")) {
            remotePath += "/";
        }

        ArrayList<RemoteFile> files = null;
        BufferedReader reader = null;

        try {
            HashMap<String, String> params =
                    filter != null ? new HashMap<String, String>(1) : null;
            if (params != null) params.put("filter", filter);
            connection = openConnection("GET", remotePath, params);
            connection.setDoInput(true);

            int status = connection.getResponseCode();
            if (status == -1) {
                errorCode = ErrorCode.INVALID_RESPONSE;
                return null;
            } else if (status != HttpURLConnection.HTTP_OK) {
                setErrorFromStatus(status);
                return null;
            }

            files = new ArrayList<RemoteFile>(12);
            // The Content-Encoding header value is used as the charset name, with UTF-8 when that
            // header is absent.
            reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), connection.getContentEncoding() != null
                            ? connection.getContentEncoding() : "UTF-8"));
            String line;

            // Each line: name, type, size and modification time, separated by tabs
            while ((line = reader.readLine()) != null) {
                if (line.length() == 0) {
                    continue;
                }
                // The -1 limit keeps trailing empty fields, so "a\tF\t\t" still yields four
                // tokens. Every non-empty line needs at least four fields, since tokens[1] here
                // and tokens[2] and tokens[3] in ListedEntry are read without bounds checks.
                String[] tokens = line.split("\t", -1);
                // With the filter "*.*", rows whose type field is D are dropped on the client
                // side. Other filters keep them.
                if ("D".equalsIgnoreCase(tokens[1]) && "*.*".equals(filter)) {
                    continue;
                }

                String fileName = tokens[0];
                // Only the last path segment is kept, e.g. "sub/a.txt" becomes "a.txt". "." and
                // ".." are skipped after that stripping.
                int slash = fileName.lastIndexOf('/');
                if (slash != -1) {
                    fileName = fileName.substring(slash + 1);
                }

                if (".".equals(fileName) || "..".equals(fileName)) {
                    continue;
                }

                // The entry joins the slash-terminated listing path with the short name.
                ListedEntry rf = new ListedEntry(tokens, remotePath, fileName);
                files.add(rf);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            errorCode = ErrorCode.RESPONSE_FAILURE;
            exception = e;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ErrorCode.COMMAND_FAILURE;
            exception = e;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {}
            }
            disconnectConnection();
        }

        return files;
    }

    /**
     * Like listFiles, but it always sends the filter "*.*", always drops D rows and returns bare
     * names only. The same null and partial-list rules apply.
     */
    @Override
    public ArrayList<String> listNames(String remotePath) {
        errorCode = ErrorCode.NONE;
        exception = null;

        if (TextUtils.isEmpty(remotePath)) {
            errorCode = ErrorCode.INVALID_PATH;
            return null;
        }
        if (!remotePath.endsWith("/")) {
            remotePath += "/";
        }

        ArrayList<String> files = null;
        BufferedReader reader = null;

        try {
            HashMap<String, String> params = new HashMap<String, String>(1);
            params.put("filter", "*.*");
            connection = openConnection("GET", remotePath, params);
            connection.setDoInput(true);

            int status = connection.getResponseCode();
            if (status == -1) {
                errorCode = ErrorCode.INVALID_RESPONSE;
                return null;
            } else if (status != HttpURLConnection.HTTP_OK) {
                setErrorFromStatus(status);
                return null;
            }

            files = new ArrayList<String>(12);
            reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), connection.getContentEncoding() != null
                            ? connection.getContentEncoding() : "UTF-8"));
            String line;

            while ((line = reader.readLine()) != null) {
                if (line.length() == 0) {
                    continue;
                }
                String[] tokens = line.split("\t", -1);
                if ("D".equalsIgnoreCase(tokens[1])) {
                    continue;
                }

                String fileName = tokens[0];
                int slash = fileName.lastIndexOf('/');
                if (slash != -1) {
                    fileName = fileName.substring(slash + 1);
                }

                if (".".equals(fileName) || "..".equals(fileName)) {
                    continue;
                }

                files.add(fileName);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            errorCode = ErrorCode.RESPONSE_FAILURE;
            exception = e;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ErrorCode.COMMAND_FAILURE;
            exception = e;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {}
            }
            disconnectConnection();
        }

        return files;
    }

    /**
     * Does not contact the server. It is true only while connect has left a token in place.
     */
    @Override
    public boolean login() {
        return authToken != null;
    }

    @Override
    public void logout() {}

    /**
     * Sends the DELETE action for remotePath, and only a 200 counts as success.
     */
    @Override
    public boolean deleteFile(String remotePath) {
        errorCode = ErrorCode.NONE;
        exception = null;

        if (TextUtils.isEmpty(remotePath)) {
            errorCode = ErrorCode.INVALID_PATH;
            return false;
        }

        try {
            connection = openConnection("DELETE", remotePath, null);

            int status = connection.getResponseCode();
            if (status == -1) {
                errorCode = ErrorCode.INVALID_RESPONSE;
                return false;
            } else if (status != HttpURLConnection.HTTP_OK) {
                setErrorFromStatus(status);
                return false;
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            errorCode = ErrorCode.RESPONSE_FAILURE;
            exception = e;
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ErrorCode.COMMAND_FAILURE;
            exception = e;
            return false;
        } finally {
            disconnectConnection();
        }

        return true;
    }

    /**
     * Streams localPath to remotePath through the PUT action. It refuses a missing local file.
     * When overwrite is false it first checks remote existence through exists().
     */
    @Override
    public boolean upload(String localPath, String remotePath,
            ProgressListener listener, boolean overwrite) {
        errorCode = ErrorCode.NONE;
        exception = null;

        if (TextUtils.isEmpty(localPath) || TextUtils.isEmpty(remotePath)) {
            errorCode = ErrorCode.INVALID_PATH;
            return false;
        }
        File localFile = new File(localPath);
        if (!localFile.exists()) {
            errorCode = ErrorCode.INVALID_PATH;
            return false;
        }
        if (!overwrite && exists(remotePath)) {
            errorCode = ErrorCode.FILE_OVERWRITE;
            return false;
        }

        InputStream in = null;
        OutputStream out = null;
        boolean completed = false;

        try {
            final long fileSize = localFile.length();
            connection = openConnection("PUT", remotePath, null);
            connection.setDoOutput(true);
            // Fixed-length streaming sends the local length as Content-Length and writes the body
            // straight to the socket instead of buffering it all.
            connection.setFixedLengthStreamingMode(fileSize);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            in = new FileInputStream(localFile);
            out = connection.getOutputStream();

            long transferred = 0;
            byte[] buffer = new byte[8192];
            int audit = in.read(buffer);

            // For an empty file the first read returns -1, so the loop and its division by
            // fileSize never run.
            while (audit != -1) {
                if (isCancelled()) {
                    errorCode = ErrorCode.TRANSFER_ABORTED;
                    return false;
                }
                out.write(buffer, 0, audit);
                transferred += audit;

                if (listener != null) {
                    listener.onProgress((int) (100 * transferred / fileSize));
                }

                audit = in.read(buffer);
            }
            out.flush();

            // The status is read only after the whole body is written and flushed. Success needs a
            // 200 and a byte count equal to the length measured before the upload.
            int status = connection.getResponseCode();
            if (status == -1) {
                errorCode = ErrorCode.INVALID_RESPONSE;
                return false;
            } else if (status != HttpURLConnection.HTTP_OK) {
                setErrorFromStatus(status);
                return false;
            }

            if (fileSize == transferred) {
                completed = true;
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            errorCode = ErrorCode.RESPONSE_FAILURE;
            exception = e;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ErrorCode.DATA_UPLOAD;
            exception = e;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {}
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {}
            }
            disconnectConnection();
        }

        return completed;
    }

    /**
     * One parsed listing line. tokens[1] gives the type, where D marks a directory, F a regular
     * file, and any other letter leaves both flags false. tokens[2] gives the size, falling back
     * to -1 when it doesn't parse. tokens[3] gives the time, in the pattern yyyy-MM-dd HH:mm:ss.
     */
    private static final class ListedEntry implements RemoteFile {

        private File file;
        private Date lastModified;
        private boolean directory;
        private boolean regularFile;
        private long size = -1;

        public ListedEntry(String[] tokens, String path, String fileName) {
            if (tokens == null) {
                throw new IllegalArgumentException("Tokens is null");
            }
            if (path == null) {
                throw new IllegalArgumentException("Parent is null");
            }
            if (fileName == null) {
                throw new IllegalArgumentException("Name is null");
            }

            // File joins the parts, e.g. "docs/" and "a.txt" give "docs/a.txt".
            file = new File(path, fileName);
            directory = "D".equalsIgnoreCase(tokens[1]);
            regularFile = "F".equalsIgnoreCase(tokens[1]);
            size = TextConverter.parseLongOr(tokens[2], -1);
            lastModified = DateFormats.parseDate(tokens[3], "yyyy-MM-dd HH:mm:ss");
        }

        @Override
        public String getPath() {
            return file.getPath();
        }

        /**
         * Returns milliseconds since the epoch, or 0 when the time field could not be parsed into
         * a Date.
         */
        @Override
        public long getLastModified() {
            return lastModified != null
                    ? lastModified.getTime() : 0;
        }

        @Override
        public String getName() {
            return file.getName();
        }

        /**
         * Returns the size field as parsed, which is -1 when it was not a number.
         */
        @Override
        public long length() {
            return size;
        }

    }

}
