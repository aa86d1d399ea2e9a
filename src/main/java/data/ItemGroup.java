/*
 * Holds a list of NamedValue entries with a timestamp, can split them into one group per key, and
 * can be carried across an Android Parcel. Long.MIN_VALUE in stamp marks a stamp that was never
 * set, and hasItems treats such a group as empty even when it holds entries.
 */
package data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

/**Grupa zbiorcza*/
public final class ItemGroup implements Parcelable
{
	/**Lista wartości (id, nazwa)*/ public ArrayList<NamedValue> items;
	/**Znacznik czasu*/ public long stamp;
	//=============================================================================[ItemGroup]
	public ItemGroup()
	{
		items = new ArrayList<>(6);
		stamp = Long.MIN_VALUE;
	}
	//=============================================================================[ItemGroup]
	protected ItemGroup(Parcel parcel)
	{
		items = parcel.createTypedArrayList(NamedValue.CREATOR);
		stamp = parcel.readLong();
	}
	//=============================================================================[ItemGroup]
	//methods
	//=============================================================================[ItemGroup]
	public HashMap<String, ItemGroup> groupByName()
	{
		// Each distinct key, including null, gets a new ItemGroup that copies this group's stamp
		// and receives its entries in their original order. For example, keys A, B, A give A with
		// two entries and B with one. The map's iteration order is not defined.
		HashMap<String, ItemGroup> map = new HashMap<>(6);
		for (NamedValue item: items)
		{
			String name = item.key;
			ItemGroup group = map.get(name);
			if (group == null)
			{
				group = new ItemGroup();
				group.stamp = stamp;
				map.put(name, group);
			}
			group.items.add(item);
		}
		return map;
	}
	//=============================================================================[ItemGroup]
	public int itemCount()
	{
		// A null list counts as zero entries.
		return items != null ? items.size() : 0;
	}
	//=============================================================================[ItemGroup]
	public ArrayList<String> firstFiveNames()
	{
		// Collects the value of each entry, not its key, and stops after the first five.
		ArrayList<String> names = new ArrayList<>(5);
		for (NamedValue subItem: items)
		{
			if (names.size() < 5)
				names.add(subItem.value);
			else
				break;
		}
		return names;
	}
	//=============================================================================[ItemGroup]
	public boolean hasItems()
	{
		return stamp != Long.MIN_VALUE && items != null && !items.isEmpty();
	}
	//=============================================================================[ItemGroup]
	//inherited
	//=============================================================================[ItemGroup]
	@Override public int describeContents() { return 0; }
	//=============================================================================[ItemGroup]
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The list is written before the stamp, the order the Parcel constructor reads them in.
		dest.writeTypedList(items);
		dest.writeLong(stamp);
	}
	//=============================================================================[ItemGroup]
	/**Tworzenie i obsługa obiektów ItemGroup z zewnętrznych źródeł (Parcel)*/
	public static final Creator<ItemGroup> CREATOR = new Creator<ItemGroup>()
	{
		@Override
		public ItemGroup createFromParcel(Parcel source)
		{
			return new ItemGroup(source);
		}
		//=========================================================================================[]
		@Override
		public ItemGroup[] newArray(int size)
		{
			return new ItemGroup[size];
		}
	};
}
