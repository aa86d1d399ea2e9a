/*
 * Runs an HTTP server on a free loopback port whose single daemon thread, started by the
 * constructor, handles one request per connection until close shuts the server socket. Each
 * request is read as a request line, headers with lower-cased names and a body of Content-Length
 * bytes. The request method is not checked: only the Basic credentials and the Action header
 * matter. The target's decoded path, stripped of leading slashes, names a file or folder under the
 * root folder, and the named action is carried out on that file or folder.
 */
package net.standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Stands in for the HTTP exchange storage (exchange server type 0, net.solsalio.OkHttpStorage): a
 * small HTTP server on 127.0.0.1 with a free port that keeps the files in a folder. Every request is
 * a POST to "/&lt;remote path as one percent-encoded segment&gt;" whose "Action" header says what to
 * do, with Basic authorization:
 * <ul>
 * <li>HEAD: 200 with Content-Length and Last-Modified of the file (the root "/" only checks the
 * credentials), 404 when missing;</li>
 * <li>GET of a file: 200 with the file; GET of a folder (path ends with "/", optional query
 * "filter=&lt;glob&gt;"): lines "name\tF|D\tsize\tyyyy-MM-dd HH:mm:ss" in UTF-8, with the charset
 * in Content-Encoding unless {@link #listingCharset} is null;</li>
 * <li>PUT of a folder (path ends with "/"): creates it; PUT of a file: stores the body;</li>
 * <li>DELETE: removes the file, 404 when missing.</li>
 * </ul>
 * Wrong credentials get 401, an unknown action 420. One request per connection.
 */
public final class StorageServer implements Closeable {

    private final File root;
    private final String authorization;
    private final ServerSocket serverSocket;
    /** The charset that folder listings name in Content-Encoding; null sends no such header. */
    public volatile String listingCharset = "UTF-8";

    /**
     * @param root the folder that holds the stored files
     */
    public StorageServer(File root, String user, String password) throws IOException {
        this.root = root;
        this.authorization = "Basic " + java.util.Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "StorageServer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                final InputStream in = socket.getInputStream();
                final String requestLine = readLine(in);
                if (requestLine.isEmpty())
                    continue;
                final Map<String, String> headers = new HashMap<>();
                for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                    final int colon = header.indexOf(':');
                    if (colon > 0)
                        headers.put(header.substring(0, colon).trim().toLowerCase(Locale.US), header.substring(colon + 1).trim());
                }
                final long length = headers.containsKey("content-length") ? Long.parseLong(headers.get("content-length")) : 0;
                final ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (long i = 0; i < length; ++i) {
                    final int b = in.read();
                    if (b == -1)
                        break;
                    body.write(b);
                }
                respond(requestLine.split(" ")[1], headers, body.toByteArray(), socket.getOutputStream());
            } catch (IOException | RuntimeException ignored) {
                // the client went away, or the server was closed
            }
        }
    }

    private void respond(String target, Map<String, String> headers, byte[] body, OutputStream out) throws IOException {
        if (!authorization.equals(headers.get("authorization"))) {
            send(out, 401, "Unauthorized", null, new byte[0]);
            return;
        }
        final URI uri;
        try {
            uri = new URI(target);
        } catch (URISyntaxException e) {
            send(out, 404, "Not Found", null, new byte[0]);
            return;
        }
        // "/%2Fesale%2Fdemo%2Ftoppc%2F" decodes to "//esale/demo/toppc/"
        String path = uri.getPath() == null ? "" : uri.getPath();
        while (path.startsWith("/"))
            path = path.substring(1);
        final boolean folder = path.isEmpty() || path.endsWith("/");
        final File file = path.isEmpty() ? root : new File(root, path);
        final String action = String.valueOf(headers.get("action"));

        switch (action) {
            case "HEAD":
                if (!file.exists()) {
                    send(out, 404, "Not Found", null, new byte[0]);
                } else if (file.isDirectory()) {
                    send(out, 200, "OK", lastModified(file), new byte[0]);
                } else {
                    send(out, 200, "OK", lastModified(file), read(file));
                }
                break;
            case "GET":
                if (!file.exists()) {
                    send(out, 404, "Not Found", null, new byte[0]);
                } else if (folder || file.isDirectory()) {
                    send(out, 200, "OK", listingCharset != null ? "Content-Encoding: " + listingCharset + "\r\n" : null,
                            list(file, filter(uri.getQuery())));
                } else {
                    send(out, 200, "OK", lastModified(file), read(file));
                }
                break;
            case "PUT":
                if (folder) {
                    send(out, (file.isDirectory() || file.mkdirs()) ? 200 : 403, "OK", null, new byte[0]);
                } else if (!file.getParentFile().isDirectory()) {
                    send(out, 404, "Not Found", null, new byte[0]);
                } else {
                    try (FileOutputStream stream = new FileOutputStream(file)) {
                        stream.write(body);
                    }
                    send(out, 200, "OK", null, new byte[0]);
                }
                break;
            case "DELETE":
                send(out, (file.isFile() && file.delete()) ? 200 : 404, "OK", null, new byte[0]);
                break;
            default:
                send(out, 420, "Failure", null, new byte[0]);
        }
    }

    private static String filter(String query) {
        if (query == null || !query.startsWith("filter="))
            return null;
        return query.substring(7);
    }

    private static byte[] list(File folder, String glob) throws IOException {
        // a glob such as "*.ppc.zlw"; "*.*" keeps only names with a dot
        Pattern pattern = null;
        if (glob != null) {
            final StringBuilder regex = new StringBuilder();
            for (char c : glob.toCharArray()) {
                if (c == '*') regex.append(".*");
                else if (c == '?') regex.append('.');
                else regex.append(Pattern.quote(String.valueOf(c)));
            }
            pattern = Pattern.compile(regex.toString());
        }
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        final StringBuilder sb = new StringBuilder();
        final File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (pattern != null && !pattern.matcher(file.getName()).matches())
                    continue;
                sb.append(file.getName()).append('\t')
                        .append(file.isDirectory() ? 'D' : 'F').append('\t')
                        .append(file.isDirectory() ? 0 : file.length()).append('\t')
                        .append(format.format(new Date(file.lastModified()))).append("\r\n");
            }
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String lastModified(File file) {
        final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return "Last-Modified: " + format.format(new Date(file.lastModified())) + "\r\n";
    }

    private static byte[] read(File file) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(file)) {
            final byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer))
                bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static void send(OutputStream out, int code, String reason, String headers, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Length: " + body.length + "\r\n"
                + (headers != null ? headers : "") + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        final StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r')
                sb.append((char) c);
        }
        return sb.toString();
    }
}
