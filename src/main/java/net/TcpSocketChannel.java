/*
 * Wraps a blocking java.net.Socket as an io.AbstractChannel and exposes its streams through the
 * inherited inputStream and outputStream fields once connect succeeds. A connect in progress can
 * be cut short from another thread: the socket being connected is published in a volatile field,
 * and implCloseChannel closes it as well as any socket that is already connected.
 */
package net;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.AlreadyConnectedException;
import java.nio.channels.ClosedChannelException;

import io.AbstractChannel;

public final class TcpSocketChannel extends AbstractChannel {

    private Socket socket;

    /** The socket whose connect is in progress, so that closing the channel can abort it. */
    private volatile Socket connecting;

    public static TcpSocketChannel open(SocketAddress remoteAddress) throws IOException {
        TcpSocketChannel socketChannel = new TcpSocketChannel();
        // With a null address the channel is returned open but unconnected, and connect must be
        // called before it is used.
        if (remoteAddress != null) {
            socketChannel.connect(remoteAddress);
        }
        return socketChannel;
    }

    @Override
    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    public void connect(SocketAddress remoteAddress) throws IOException {
        if (remoteAddress == null) {
            throw new IllegalArgumentException("Socket is null");
        }
        if (!isOpen()) {
            throw new ClosedChannelException();
        }
        if (isConnected()) {
            throw new AlreadyConnectedException();
        }
        boolean done = false;
        try {
            begin();
            Socket socket = new Socket();
            // 30-second read timeout for the streams; the 60-second limit below applies only to
            // setting up the connection.
            socket.setSoTimeout(30000);
            // Published before the blocking connect so that a concurrent close can abort it by
            // closing this socket.
            connecting = socket;
            socket.connect(remoteAddress, 60000);
            // Stored only after connect returns, so isConnected stays false while the attempt is
            // running and after it fails.
            this.socket = socket;
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            done = true;
        } finally {
            // Cleared on success and on failure, so a later close does not touch a finished
            // attempt; done tells end whether the connect completed.
            connecting = null;
            end(done);
        }
    }

    @Override
    protected void implCloseChannel() {
        super.implCloseChannel();
        // Read once into a local variable because connect may clear the field at the same time.
        Socket pending = connecting;
        if (pending != null) {
            try {
                pending.close();
            } catch (IOException ignore) {
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignore) {
            } finally {
                // Nulling the socket makes isConnected return false after close.
                socket = null;
            }
        }
    }

}
