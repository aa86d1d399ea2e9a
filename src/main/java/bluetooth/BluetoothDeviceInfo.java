package bluetooth;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Bluetooth device representation.
 * @see BluetoothDevice
 * @see BluetoothClass
 */
public final class BluetoothDeviceInfo implements Parcelable
{
	/** The remote device.*/
	private BluetoothDevice device;
	/** The device category.*/
	private BluetoothClass deviceClass;
	/** The device display information.*/
	private String name;
	/** The device signal strength.*/
	private int rssi = Short.MIN_VALUE;
	/**
	 * Initializes a {@code BluetoothDeviceInfo} object from a received intent.
	 * @param intent the intent sent via broadcast by the Bluetooth Discovery process
	 */
	public BluetoothDeviceInfo(Intent intent) {
		// Save the device and class
		this.device = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		// The class and name extras may be absent from the broadcast; the getters then fall back
		// to the device.
		this.deviceClass = (BluetoothClass)intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
		this.name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
		// Short.MIN_VALUE marks a missing signal strength, the same default the field holds.
		this.rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
	}
	/**
	 * Gets the device hardware address.
	 * @return the address, or {@code null} if not available
	 */
	public String getAddress() {
		return device != null ? device.getAddress() : null;
	}
	/**
	 * Gets the device category.
	 * @return the Bluetooth class
	 */
	public BluetoothClass getDeviceClass() {
		if (deviceClass == null && device != null) {
			// The class is looked up lazily from the device and cached once found.
			deviceClass = device.getBluetoothClass();
		}
		return deviceClass;
	}
	/**
	 * Gets the remote device.
	 * @return the remote device
	 */
	public BluetoothDevice getDevice() {
		return device;
	}
	/**
	 * Gets the device category.
	 * @return the major device category, or 0 if not available
	 */
	public int getMajorDeviceClass() {
		BluetoothClass bluetoothClass = getDeviceClass();
		return bluetoothClass != null ? bluetoothClass.getMajorDeviceClass() : 0;
	}
	/**
	 * Gets the device display information.
	 * @return the Bluetooth visible name.
	 */
	public String getName() {
		// An empty name is treated like a missing one.
		if (name != null && name.length() > 0) {
			return name;
		}
		if (device != null) {
			// Get the visible name
			String name = device.getName();
			// Check if the name is available
			if (name != null && name.length() > 0 && !name.equals(device.getAddress())) {
				this.name = name;
				return this.name;
			}
		}
		return null;
	}
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o instanceof BluetoothDeviceInfo) {
			BluetoothDeviceInfo bluetoothDeviceInfo = (BluetoothDeviceInfo)o;
			// Equality depends only on the device, matching hashCode; two infos with different
			// names or signal strengths for one device are equal.
			return device != null ? device.equals(bluetoothDeviceInfo.device) : bluetoothDeviceInfo.device == null;
		}
		return false;
	}

	public int getRssi() {
		return rssi;
	}

	/**
	 * Sets the device display information.
	 * @param name the Bluetooth visible name.
	 */
	public void setName(String name) {
		this.name = name;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((device == null) ? 0 : device.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// May return null when no name was given by the intent or set.
		return name;
	}@Override
	public int describeContents() {
		return 0;
	}@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of fields here must match the Parcel constructor exactly.
		dest.writeParcelable(device, flags);
		dest.writeParcelable(deviceClass, flags);
		dest.writeString(name);
		dest.writeInt(rssi);
	}public static final Creator<BluetoothDeviceInfo> CREATOR = new Creator<BluetoothDeviceInfo>() {
		@Override
		public BluetoothDeviceInfo createFromParcel(Parcel source) {
			return new BluetoothDeviceInfo(source);
		}

		@Override
		public BluetoothDeviceInfo[] newArray(int size) {
			return new BluetoothDeviceInfo[size];
		}
	};protected BluetoothDeviceInfo(Parcel in) {
		// Reads in the same order writeToParcel writes.
		this.device = in.readParcelable(BluetoothDevice.class.getClassLoader());
		this.deviceClass = in.readParcelable(BluetoothClass.class.getClassLoader());
		this.name = in.readString();
		this.rssi = in.readInt();
	}}
