package net.standin;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stands in for the licence server (https://license.example/_license/... reached through a
 * CONNECT, and http://licensing.example/_license/...). It always refuses: a CONNECT gets
 * 403 Forbidden, any other request 404 Not Found, so no licence, key, company or serial is ever
 * granted or recorded.
 */
public final class RefusingLicenseServer extends LoopbackServer {

    public RefusingLicenseServer() throws IOException {
        super();
    }

    @Override
    protected void respond(String method, String target, OutputStream out) throws IOException {
        if ("CONNECT".equals(method))
            send(out, 403, "Forbidden", new byte[0]);
        else
            send(out, 404, "Not Found", new byte[0]);
    }
}
