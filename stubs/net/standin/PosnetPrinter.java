package net.standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for a POSNET fiscal printer on the network (the fiscal settings' NETWORK interface):
 * a TCP server on 127.0.0.1 with a free port that takes one connection, reads its STX command
 * #CRC ETX frames, checks each CRC (CRC-16/XMODEM) and answers STX name TAB fields ETX as the
 * device does (its clock, the VAT table, a zero serial status). It keeps the commands it got.
 * Not an HTTP server, so it does not extend LoopbackServer.
 */
public final class PosnetPrinter extends Thread implements Closeable {

    private final ServerSocket serverSocket;
    private final String clock;
    private final List<String> commands = new ArrayList<>();
    private AssertionError error;

    /**
     * @param clock what rtcget answers, e.g. "2026-12-14;10:30"
     */
    public PosnetPrinter(String clock) throws IOException {
        super("PosnetPrinter");
        serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        this.clock = clock;
        setDaemon(true);
        start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * @return the commands (name TAB fields) of the connection, once it closed; throws what the
     * stand-in found wrong in a frame
     */
    public List<String> await() throws InterruptedException {
        join(10000);
        if (error != null) throw error;
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    @Override
    public void run() {
        try (Socket socket = serverSocket.accept()) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                if (b != 0x03) {
                    frame.write(b);
                    continue;
                }
                byte[] bytes = frame.toByteArray();
                frame.reset();
                int hash = bytes.length - 5;
                if (bytes[0] != 0x02 || hash < 1 || bytes[hash] != '#')
                    throw new AssertionError("not a frame: " + new String(bytes, StandardCharsets.ISO_8859_1));
                String crc = new String(bytes, hash + 1, 4, StandardCharsets.US_ASCII);
                if (Integer.parseInt(crc, 16) != crc16(bytes, 1, hash))
                    throw new AssertionError("CRC " + crc + " does not check");
                String command = new String(bytes, 1, hash - 1, StandardCharsets.UTF_8);
                // the command text ends with its last field's tab, with nothing after it
                if (!command.endsWith("\t"))
                    throw new AssertionError("stray bytes in " + command);
                synchronized (commands) {
                    commands.add(command);
                }
                String name = command.substring(0, command.indexOf('\t'));
                String fields = "";
                switch (name) {
                    case "rtcget": fields = "da" + clock + "\t"; break;
                    case "vatget": fields = "va23,00\tvb8,00\tvc5,00\tvd0,00\tve100,00\tvf101,00\tvg101,00\t"; break;
                    case "sprn": fields = "XX0\t"; break;
                }
                out.write(("\u0002" + name + "\t" + fields + "\u0003").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (AssertionError e) {
            error = e;
        } catch (IOException ignored) {
            // the client went away, or the server was closed
        }
    }

    /** CRC-16/XMODEM (polynomial 0x1021, initial 0), bit by bit. */
    private static int crc16(byte[] data, int from, int to) {
        int crc = 0;
        for (int i = from; i < to; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }
}
