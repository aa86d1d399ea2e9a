package net.standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the stand-ins for the app's servers (the app names placeholder hosts such as
 * license.example and updates.example): a small HTTP server on 127.0.0.1 with a free port that is
 * made the JVM's proxy (see {@link #selector()}), so each request line carries the address the app
 * asked for, e.g. "GET http://updates.example/... HTTP/1.1" or "CONNECT license.example:443
 * HTTP/1.1". One request per connection.
 */
public abstract class LoopbackServer implements Closeable {

    private final ServerSocket serverSocket;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    protected LoopbackServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Answers one request.
     *
     * @param method e.g. GET, HEAD, POST, CONNECT
     * @param target the request target: an absolute URL, or host:port for CONNECT
     */
    protected abstract void respond(String method, String target, OutputStream out) throws IOException;

    /**
     * @return a proxy selector that sends every request of the JVM to this server
     */
    public ProxySelector selector() {
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, serverSocket.getLocalSocketAddress());
        return new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException error) {
            }
        };
    }

    /**
     * @return the request lines received so far, in order
     */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    protected static void send(OutputStream out, int code, String reason, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
        out.write(body);
        out.flush();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                final InputStream in = socket.getInputStream();
                final String requestLine = readLine(in);
                if (requestLine.isEmpty())
                    continue;
                // Only a Content-Length body is skipped here. A chunked request body, which an
                // HTTP/1.1 server must accept, is left unread.
                long length = 0;
                for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                    if (header.toLowerCase().startsWith("content-length:"))
                        length = Long.parseLong(header.substring(15).trim());
                }
                // the request body (a posted form or log line) is read and dropped
                for (long i = 0; i < length && in.read() != -1; ++i) ;
                requests.add(requestLine);

                final String[] parts = requestLine.split(" ");
                // Unlike a real proxy, this never tunnels a CONNECT: the answer from respond ends
                // the connection.
                respond(parts[0], parts[1], socket.getOutputStream());
            } catch (IOException ignored) {
                // the client went away, or the server was closed
            }
        }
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
