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
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the EU VIES service (http://ec.europa.eu/taxation_customs/vies/services/checkVatService):
 * a small HTTP server on 127.0.0.1 with a free port, made the JVM's proxy through {@link #selector()}.
 * A checkVat SOAP request is answered with the checkVatResponse of the day of the request: valid
 * true with the name and address of a registered number, valid false for any other number.
 */
public final class ViesServer implements Closeable {

    private static final Pattern COUNTRY = Pattern.compile("countryCode>([^<]*)<");
    private static final Pattern NUMBER = Pattern.compile("vatNumber>([^<]*)<");

    private final ServerSocket serverSocket;
    private final Map<String, String[]> traders = new ConcurrentHashMap<>();

    public ViesServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "ViesServer");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Registers a valid number, e.g. ("PL", "5260250274", "ACME SP. Z O.O.", "UL. DŁUGA 5\n00-950 WARSZAWA").
     */
    public void addTrader(String countryCode, String number, String name, String address) {
        traders.put(countryCode + number, new String[] { name, address });
    }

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

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                InputStream in = socket.getInputStream();
                int length = 0;
                String requestLine = readLine(in);
                for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                    if (header.toLowerCase().startsWith("content-length:"))
                        length = Integer.parseInt(header.substring(15).trim());
                }
                byte[] body = new byte[length];
                for (int n = 0, r; n < length && (r = in.read(body, n, length - n)) != -1; n += r) ;
                String request = new String(body, "UTF-8");
                Matcher country = COUNTRY.matcher(request);
                Matcher number = NUMBER.matcher(request);
                OutputStream out = socket.getOutputStream();
                if (!requestLine.startsWith("POST ") || !requestLine.contains("/taxation_customs/vies/services/checkVatService")
                        || !country.find() || !number.find()) {
                    send(out, 404, "Not Found", "");
                    continue;
                }
                // Any country code and number get an answer here, valid false when unregistered;
                // the real service answers a malformed request or unknown country with a SOAP
                // fault such as INVALID_INPUT, and faults with MS_UNAVAILABLE when a member
                // state's system is down.
                String[] trader = traders.get(country.group(1) + number.group(1));
                send(out, 200, "OK", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                        + "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"><env:Header/><env:Body>"
                        + "<ns2:checkVatResponse xmlns:ns2=\"urn:ec.europa.eu:taxud:vies:services:checkVat:types\">"
                        + "<ns2:countryCode>" + country.group(1) + "</ns2:countryCode>"
                        + "<ns2:vatNumber>" + number.group(1) + "</ns2:vatNumber>"
                        + "<ns2:requestDate>" + new SimpleDateFormat("yyyy-MM-ddXXX", Locale.US).format(new Date())
                        + "</ns2:requestDate>"
                        + "<ns2:valid>" + (trader != null) + "</ns2:valid>"
                        + "<ns2:name>" + (trader != null ? trader[0] : "---") + "</ns2:name>"
                        + "<ns2:address>" + (trader != null ? trader[1] : "---") + "</ns2:address>"
                        + "</ns2:checkVatResponse></env:Body></env:Envelope>");
            } catch (IOException ignored) {
                // the client went away, or the server was closed
            }
        }
    }

    private static void send(OutputStream out, int code, String reason, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r')
                sb.append((char) c);
        }
        return sb.toString();
    }
}
