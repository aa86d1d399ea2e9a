/*
 * Pairs a fixed start/end date range with a list of ReportItem entries and carries both across an
 * Android Parcel. The range is set once at construction. Callers fill the list through getItems,
 * which returns the live list itself, not a copy.
 */
package data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

import print.Printable;

/**Lista wartości pogrupowanych według przedziału dat operacji*/
public final class DateRangeList implements Parcelable, Printable
{
	private DateRange range;
	private ArrayList<ReportItem> items;
	//=============================================================================[DateRangeList]
	public DateRangeList(Date startDate, Date endDate)
	{
		// Both dates are wrapped in a DateRange, and getStartDate and getEndDate read them back
		// from it.
		range = new DateRange(startDate, endDate);
		items = new ArrayList<>(10);
	}
	//=============================================================================[DateRangeList]
	protected DateRangeList(Parcel in)
	{
		// Reads the range first and then the typed list, the same order writeToParcel uses.
		// Swapping either side breaks the round trip.
		range = in.readParcelable(DateRange.class.getClassLoader());
		items = in.createTypedArrayList(ReportItem.CREATOR);
	}
	//=============================================================================[DateRangeList]
	//methods
	//=============================================================================[DateRangeList]
	public Date getStartDate() { return range.getStartDate(); }
	//=============================================================================[DateRangeList]
	public ArrayList<ReportItem> getItems() { return items; }
	//=============================================================================[DateRangeList]
	public Date getEndDate() { return range.getEndDate(); }
	//=============================================================================[DateRangeList]
	//inherited
	//=============================================================================[DateRangeList]
	@Override public int describeContents() { return 0; }
	//=============================================================================[DateRangeList]
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeParcelable(range, flags);
		dest.writeTypedList(items);
	}
	//=============================================================================[DateRangeList]
	/**Tworzenie i obsługa obiektów DateRangeList z zewnętrznych źródeł (Parcel)*/
	public static final Creator<DateRangeList> CREATOR = new Creator<DateRangeList>()
	{
		@Override
		public DateRangeList createFromParcel(Parcel source)
		{
			// Rebuilds through the Parcel constructor, so the items come back as a new ArrayList
			// created with ReportItem.CREATOR.
			return new DateRangeList(source);
		}

		@Override
		public DateRangeList[] newArray(int size)
		{
			return new DateRangeList[size];
		}
	};
}
