package data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * A period between two dates.
 */
public final class DateRange implements Parcelable, Serializable, Cloneable {

	/** Earliest date */
	public static final Date EARLIEST = new Date(0);

	/** Latest date */
	public static final Date LATEST = new Date(Long.MAX_VALUE);

	/** All time period */
	public static final DateRange ALL_TIME = new DateRange(0, Long.MAX_VALUE);

	/** Start date milliseconds */
	private final long startMillis;

	/** End date milliseconds */
	private final long endMillis;


	/**
	 * Creates a new date range instance using the current date and time as the starting point.
	 */
	public DateRange() {
		// Start and end are equal, so the range has zero duration.
		this.startMillis = new Date().getTime();
		this.endMillis = startMillis;
	}

	/**
	 * Returns the duration of this range in milliseconds.
	 */
	public long getDurationMillis() {
		// ALL_TIME yields Long.MAX_VALUE here; subtracting a negative start could overflow.
		return this.endMillis - this.startMillis;
	}

	/**
	 * Returns the end date.
	 */
	public Date getEndDate() {
		return new Date(this.endMillis);
	}

	/**
	 * Returns the start date.
	 */
	public Date getStartDate() {
		return new Date(this.startMillis);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof DateRange) {
			DateRange range = (DateRange) o;
			return startMillis == range.startMillis && endMillis == range.endMillis;
		}
		return false;
	}

	@Override
	public int hashCode() {
		int result = 1;
		// Standard folding of a long into an int, the same as Long.hashCode(), keeping equal
		// ranges equal in hash.
		result = 31 * result + (int) (startMillis ^ (startMillis >>> 32));
		result = 31 * result + (int) (endMillis ^ (endMillis >>> 32));
		return result;
	}

	@Override
	public String toString() {
		return DateUtils.formatDateRange(null, startMillis, endMillis,
				DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
	}


	// Parcelable interface

	public static final Creator<DateRange> CREATOR = new Creator<DateRange>() {
		@Override
		public DateRange createFromParcel(Parcel source) {
			return new DateRange(source);
		}

		@Override
		public DateRange[] newArray(int size) {
			return new DateRange[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.startMillis);
		dest.writeLong(this.endMillis);
	}

	/**
	 * Creates a new instance using the given start and end date.
	 * @param startMillis the period start in milliseconds since Unix Epoch (January 1, 1970 UTC)
	 * @param endMillis the period end in milliseconds since Unix Epoch
	 */
	public DateRange(long startMillis, long endMillis) {
		// Equal values are allowed and make an empty, zero-length range.
		if (startMillis > endMillis) {
			throw new IllegalArgumentException("Start date is after end date");
		}
		this.startMillis = startMillis;
		this.endMillis = endMillis;
	}

	/**
	 * Creates a new instance using the given start and end date.
	 * @param startDate the start date or {@code null} for open interval
	 * @param endDate the end date or {@code null} for open interval
	 */
	public DateRange(Date startDate, Date endDate) {
		// A null start becomes the epoch and a null end becomes Long.MAX_VALUE, so dates before
		// 1970 cannot be left open-ended.
		this(startDate != null ? startDate.getTime() : 0,
				endDate != null ? endDate.getTime() : Long.MAX_VALUE);
	}

	public DateRange(Calendar startDate, Calendar endDate) {
		this(startDate != null ? startDate.getTimeInMillis() : 0,
				endDate != null ? endDate.getTimeInMillis() : Long.MAX_VALUE);
	}


	/**
	 * Skips the start-before-end check and trusts the parcelled values written by writeToParcel().
	 */
	protected DateRange(Parcel in) {
		this.startMillis = in.readLong();
		this.endMillis = in.readLong();
	}
}
