package net.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the update server (http://updates.example). GET /software/getUpdate/&lt;package&gt;
 * answers the update list
 * {@code <update><package name="..." version="..." beta="...">./path</package>...</update>};
 * a GET of a listed path answers that package file with its exact Content-Length; anything else
 * gets 404 Not Found.
 */
public final class UpdateServer extends LoopbackServer {

    private final StringBuffer packages = new StringBuffer();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public UpdateServer() throws IOException {
        super();
    }

    /**
     * Lists a package and serves its file.
     *
     * @param path the file's path on the server, e.g. "/software/esale3.apk" (listed as "./software/esale3.apk")
     */
    public void addPackage(String name, String version, boolean beta, String path, byte[] data) {
        packages.append("<package name=\"").append(name)
                .append("\" version=\"").append(version)
                .append("\" beta=\"").append(beta)
                .append("\">.").append(path).append("</package>");
        files.put(path, data);
    }

    @Override
    protected void respond(String method, String target, OutputStream out) throws IOException {
        // through a proxy the target is absolute: http://updates.example/path
        final String path = target.startsWith("http://")
                ? target.substring(target.indexOf('/', 7) < 0 ? target.length() : target.indexOf('/', 7))
                : target;

        if ("GET".equals(method) && path.startsWith("/software/getUpdate/")) {
            final String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><update>" + packages + "</update>";
            send(out, 200, "OK", xml.getBytes("UTF-8"));
        } else if ("GET".equals(method) && files.containsKey(path)) {
            send(out, 200, "OK", files.get(path));
        } else {
            send(out, 404, "Not Found", new byte[0]);
        }
    }
}
