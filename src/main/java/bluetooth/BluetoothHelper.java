package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import app.util2.ReflectionUtils;

/**
 * Provides helper methods for Bluetooth usage.
 */
public final class BluetoothHelper
{
	/** The UUID for the SPP profile, to be used for sockets.*/
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

	/**
	 * Cancels an active attempt to bond to the device.
	 * Calls {@code BluetoothDevice.cancelBondProcess} with reflection, which is a hidden method.
	 * @see BluetoothDevice#BOND_BONDING
	 */
	public static boolean cancelBond(BluetoothDevice device) {
		// Anything but a true result, including a failed reflective call, counts as failure.
		return Boolean.TRUE.equals(ReflectionUtils.invokeNoArgs(device, "cancelBondProcess"));
	}

	/**
	 * Creates a socket without authentication and encryption on the given RFCOMM port.
	 * Calls {@code BluetoothDevice.createInsecureRfcommSocket} with reflection, which is a hidden method.
	 * @param device the Bluetooth device
	 * @param port the RFCOMM port number
	 */
	public static BluetoothSocket createInsecureSocket(BluetoothDevice device, int port) {
		// Returns whatever the reflective call yields; the cast fails if the result is not a
		// socket.
		return (BluetoothSocket)ReflectionUtils.invokeMethod(device, "createInsecureRfcommSocket", new Class[] {int.class}, port);
	}
	/**
	 * Creates a socket with authentication and encryption on the given RFCOMM port.
	 * Calls {@code BluetoothDevice.createRfcommSocket} with reflection, which is a hidden method.
	 * @param device the Bluetooth device
	 * @param port the RFCOMM port number
	 */
	public static BluetoothSocket createSocket(BluetoothDevice device, int port) {
		return (BluetoothSocket)ReflectionUtils.invokeMethod(device, "createRfcommSocket", new Class[] {int.class}, port);
	}
	/**
	 * Creates a socket.
	 * @param device the Bluetooth device
	 * @param port the port number; if not positive, the service ID is used instead
	 * @param secure whether to create a secure connection with authentication and encryption
	 * @param uuid the service ID
	 */
	public static BluetoothSocket createSocketForDevice(BluetoothDevice device, int port, boolean secure, UUID uuid) throws IOException
	{
		// A positive port connects to that RFCOMM channel directly and skips the service lookup by
		// UUID.
		if (secure) {
			// Check if the port is specified
			if (port > 0) {
				return BluetoothHelper.createSocket(device, port);
			} else {
				// Create the secure socket
				return device.createRfcommSocketToServiceRecord(uuid);
			}
		} else {
			// Check if the port is specified
			if (port > 0) {
				return BluetoothHelper.createInsecureSocket(device, port);
			} else {
				// Create the insecure socket
				return device.createInsecureRfcommSocketToServiceRecord(uuid);
			}
		}
	}
	/**
	 * Removes the pairing for the remote device.
	 * @param device the Bluetooth device
	 * @see BluetoothDevice#BOND_NONE
	 * @see BluetoothDevice#BOND_BONDING
	 * @see BluetoothDevice#BOND_BONDED
	 */
	public static boolean unpair(BluetoothDevice device) {
		int bondState = device.getBondState();
		
		// An already unbonded device counts as success.
		switch (bondState) {
		case BluetoothDevice.BOND_NONE:
			// ignore
			return true;
		case BluetoothDevice.BOND_BONDING:
			return cancelBond(device);
		case BluetoothDevice.BOND_BONDED:
			// removeBond is a hidden method reached through reflection; a non-true result counts
			// as failure.
			return Boolean.TRUE.equals(ReflectionUtils.invokeNoArgs(device, "removeBond"));
		}
		// Unknown bond states are treated as success.
		return true;
	}
}
