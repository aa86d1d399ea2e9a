/*
 * Converts Parcelable objects to raw bytes through Parcel and rebuilds them from bytes, passing
 * null input through as null at each step.
 */
package app.util2;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelUtils {

	public static byte[] marshall(Parcelable obj) {
		if (obj == null) {
			return null;
		}
		Parcel parcel = Parcel.obtain();
		obj.writeToParcel(parcel, 0);
		byte[] buffer = parcel.marshall();
		parcel.recycle();
		return buffer;
	}

	/**
	 * The caller owns the returned Parcel.
	 */
	public static Parcel unmarshall(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(bytes, 0, bytes.length);
		// Unmarshalling leaves the read position at the end of the data, so it is rewound before
		// any reads.
		parcel.setDataPosition(0);
		return parcel;
	}

	public static <T> T fromBytes(byte[] bytes, Parcelable.Creator<T> c) {
		Parcel parcel = ParcelUtils.unmarshall(bytes);
		return parcel == null ? null : c.createFromParcel(parcel);
	}

}
