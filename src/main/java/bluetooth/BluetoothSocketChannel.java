package bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.nio.channels.AlreadyConnectedException;
import java.nio.channels.ClosedChannelException;

import io.AbstractChannel;

/**
 * Creates a readable/writable channel from a {@link BluetoothSocket}.
 * @see BluetoothSocket
 */
public final class BluetoothSocketChannel extends AbstractChannel
{
	/** The socket object.*/
	private BluetoothSocket socket;

	/** The socket whose connect is in progress, so that closing the channel can abort it.*/
	private volatile BluetoothSocket connectingSocket;


	/**
	 * Creates a new {@code BluetoothSocketChannel} and connects it with the specified socket.
	 * @param socket the socket to connect; if null, the channel is left unconnected
	 * @throws IOException failed to connect or to get the streams
	 */
	public static BluetoothSocketChannel open(BluetoothSocket socket) throws IOException {
		// A null socket yields an open but unconnected channel that can be connected later through
		// connect.
		BluetoothSocketChannel channel = new BluetoothSocketChannel();
		
		if (socket != null) {
			channel.connect(socket);
		}
		return channel;
	}

	/**
	 * Identifies whether the channel is connected or not.
	 */
	@Override
	public boolean isConnected() {
		// Connection state is tracked only by the socket field, which is set after socket.connect
		// succeeds and cleared on close.
		return socket != null;
	}

	/**
	 * Connects the socket and takes over its streams.
	 * Blocks the thread until the socket is connected or an I/O error occurs.
	 * @param socket the socket object.
	 * @throws IOException the channel is closed, already connected, or the connection failed
	 */
	public void connect(BluetoothSocket socket) throws IOException {
		if (socket == null) {
			throw new IllegalArgumentException("Socket is null");
		}
		// The checks run in this order, so a closed channel reports ClosedChannelException even if
		// it was connected.
		if (!isOpen()) {
			throw new ClosedChannelException();
		}
		if (isConnected()) {
			throw new AlreadyConnectedException();
		}
		boolean success = false;

		try {
			begin();
			connectingSocket = socket;
			// Open the connection to the selected device
			socket.connect();
			// The socket is stored only after connect returns, so a failed connect leaves the
			// channel unconnected and connect may be retried.
			this.socket = socket;
			// Get the BluetoothSocket input and output streams
			this.inputStream = socket.getInputStream();
			this.outputStream = socket.getOutputStream();
			// Set the success flag
			success = true;
		} finally {
			// success tells end whether the blocking operation completed; on an exception it is
			// still false.
			connectingSocket = null;
			if (!isOpen()) {
				success = false;
				this.socket = null;
				try {
					socket.close();
				} catch (IOException e) {
					// ignore
				}
			}
			end(success);
		}
	}

	/**
	 * Closes the socket channel.
	 */
	@Override
	protected void implCloseChannel() {
		super.implCloseChannel();
		
		BluetoothSocket pending = connectingSocket;
		if (pending != null) {
			try {
				pending.close();
			} catch (IOException e) {
				// ignore
			}
		}
		if (socket != null) {
			try {
				// Close errors are ignored, and the finally block clears the field so the channel
				// always reads as unconnected afterwards.
				socket.close();
			} catch (IOException e) {
				// ignore
			}finally {
				socket = null;
			}
		}
	}
}
