/*
 * Holds a row id with a key and a value string, built from a database row or carried across an
 * Android Parcel.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**Id, klucz i wartość*/
public final class NamedValue implements Parcelable
{
	public long id;
	public String key;
	public String value;
	//=============================================================================[NamedValue]
	public NamedValue(Cursor cursor)
	{
		// Reads fixed positions: 0 is the id, 1 the key and 2 the value, so the query must select
		// them in that order.
		id = cursor.getLong(0);
		key = cursor.getString(1);
		value = cursor.getString(2);
	}
	//=============================================================================[NamedValue]
	protected NamedValue(Parcel parcel)
	{
		// The read order (one long, then two strings) must match writeToParcel exactly.
		id = parcel.readLong();
		key = parcel.readString();
		value = parcel.readString();
	}
	//=============================================================================[NamedValue]
	//inherited	
	//=============================================================================[NamedValue]
	@Override
	public int describeContents() { return 0; }
	//=============================================================================[NamedValue]
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(id);
		dest.writeString(key);
		dest.writeString(value);		
	}
	//=============================================================================[NamedValue]
	/**Tworzenie i obsługa obiektów NamedValue z zewnętrznych źródeł (Parcel)*/
	public static final Creator<NamedValue> CREATOR = new Creator<NamedValue>()
	{
		@Override
		public NamedValue createFromParcel(Parcel source)
		{
			// Android uses CREATOR to rebuild NamedValue objects, for example when ItemGroup reads
			// its list with createTypedArrayList.
			return new NamedValue(source);
		}
		//=========================================================================================[]
		@Override
		public NamedValue[] newArray(int size)
		{
			return new NamedValue[size];
		}
	};
}
