package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import app.sqlite.StatementBinder;
import app.util2.CalendarUtils;
import app.util2.DateFormats;

import java.util.Calendar;
import java.util.Date;

/**
 * An entry in the scheduler.
 */
public final class ScheduleEntry implements Parcelable {

	/** Scheduler id ({@code id} database field) */
	public long scheduleId;

	/** Client's id ({@code idklienta} database field) */
	public String clientId;

	/** Client's name ({@code nazwa} database field) */
	public String name;

	/** Alternative description (visit description) ({@code opis} database field) */
	public String description;

	/** Category ({@code kategoria} database field) */
	public String category;

	/** Location ({@code lokalizacja} database field) */
	public String location;

	/** Additional text value (cursor column 6) */
	public String startDateText;

	/** Activity start date ({@code datarozpoczecia} database field) */
	public Date startDate;

	/** Activity start time ({@code godzinarozpoczecia} database field) */
	public Date startTime;

	/** Activity end date ({@code datazakonczenia} database field) */
	public Date endDate;

	/** Activity end time ({@code godzinazakonczenia} database field) */
	public Date endTime;

	/** Activity code ({@code czynnosc} database field) */
	public int activityType;

	/** Activity parameters ({@code parametry} database field) */
	public String parameters;

	/** Activity priority ({@code priorytet} database field) */
	public int priority;

	/** Activity cycle ({@code cykl} database field) */
	public int cycle;

	/** Activity frequency ({@code czestotliwosc} database field) */
	public int frequency;

	/** Month number ({@code numermiesiaca} database field) */
	public int monthNumber;

	/** Day number ({@code numerdnia} database field) */
	public int dayNumber;

	/** Day of the week frequency ({@code czestotliwoscdniatygodnia} database field) */
	public int weekdayFrequency;

	/** Bit mask of week days ({@code dnitygodnia} database field) */
	public int weekdays;

	/** Reminder, -1 if not set ({@code przypomienie} database field) */
	public int reminder;

	/** New visit? ({@code nowe} database field) */
	public boolean isNew;


	/**
	 * Creates a new empty scheduler entry.
	 */
	public ScheduleEntry() {
		this.reminder = -1;
		this.isNew = true;
	}

	/**
	 * Returns the 1-based index of the first day set in {@link #weekdays}, or 0 if none is set.
	 */
	private int firstWeekdayIndex() {
		// Bit 0 maps to index 1, matching Calendar.DAY_OF_WEEK where 1 is Sunday; e.g. weekdays
		// 0b100 gives 3 (Tuesday).
		for (int i = 0; i < 7; i++) {
			if ((this.weekdays & (1 << i)) != 0) {
				return i + 1;
			}
		}
		return 0;
	}

	public void bindValues(StatementBinder b) {
		// Twenty-one values bound, one per placeholder; the id column is not bound, so the order
		// starts at idklienta.
		b.reset()
			.bindNext(this.clientId)
			.bindNext(this.name)
			.bindNext(this.description)
			.bindNext(this.category)
			.bindNext(this.location)
			.bindNext(this.startDateText)
			.bindNext(DateFormats.formatDate(this.startDate, "yyyy-MM-dd"))
			.bindNext(DateFormats.formatDate(this.startTime, "HH:mm:ss"))
			.bindNext(DateFormats.formatDate(this.endDate, "yyyy-MM-dd"))
			.bindNext(DateFormats.formatDate(this.endTime, "HH:mm:ss"))
			.bindNext(this.activityType)
			.bindNext(this.parameters)
			.bindNext(this.priority)
			.bindNext(this.cycle)
			.bindNext(this.frequency)
			.bindNext(this.monthNumber)
			.bindNext(this.dayNumber)
			.bindNext(this.weekdayFrequency)
			.bindNext(this.weekdays)
			.bindNext(this.reminder)
			.bindNext(this.isNew);
	}

	/**
	 * Calculates the next scheduled visit's date.
	 * @param lastDate the previous visit date (optional, can be {@code null})
	 * @param firstDate the reference date used when neither {@code lastDate} nor the start date is set
	 * @return the next date or {@code null} if the entry has no cycle or frequency
	 */
	public Date nextOccurrence(Date lastDate, Date firstDate) {
		// A zero cycle or non-positive frequency means no recurrence, and the method returns null.
		if (this.cycle != 0 && this.frequency > 0) {
			Calendar cal = Calendar.getInstance();
			if (lastDate != null) {
				cal.setTime(lastDate);
				switch (this.cycle) {
					case 1: // Daily
						cal.add(Calendar.DATE, this.frequency);
						break;
					case 2: // Weekly
						// Weekly stepping walks one day at a time; on reaching the week's first
						// day it jumps over (frequency - 1) skipped weeks, e.g. frequency 2 jumps
						// 8 days.
						int firstDayOfWeek = CalendarUtils.getFirstDayOfWeekIso(cal);
						int day = cal.get(Calendar.DAY_OF_WEEK);
						do {
							if (day != firstDayOfWeek) {
								cal.add(Calendar.DAY_OF_MONTH, 1);
							} else {
								cal.add(Calendar.DAY_OF_MONTH, (this.frequency - 1) * 7 + 1);
							}
							day = cal.get(Calendar.DAY_OF_WEEK);
						} while ((this.weekdays & (1 << (day - 1))) == 0);
						break;
					case 3: // Monthly
						if (this.dayNumber > 0) {
							// First day of next month +frequency mo
							cal.set(Calendar.DATE, 1);
							cal.add(Calendar.MONTH, this.frequency);
							// The day is clamped to the month length, e.g. dayNumber 31 in a
							// 30-day month lands on the 30th.
							cal.set(Calendar.DATE, Math.min(this.dayNumber, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
						} else {
							// First day of next month +frequency mo
							cal.set(Calendar.DATE, 1);
							cal.add(Calendar.MONTH, this.frequency);
							// Find first day of the week according to frequency (1-4 or last (5))
							cal.set(Calendar.DAY_OF_WEEK, this.firstWeekdayIndex());
							// A weekdayFrequency of 5 or more means the last such weekday in the
							// month, expressed as -1.
							cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, this.weekdayFrequency < 5 ? this.weekdayFrequency : -1);
						}
						break;
					case 4: // Yearly
						// First day of +frequency years, month
						cal.set(Calendar.DATE, 1);
						// monthNumber is 1-based while Calendar.MONTH is 0-based.
						cal.set(Calendar.MONTH, this.monthNumber - 1);
						cal.add(Calendar.YEAR, this.frequency);
						if (this.dayNumber > 0) {
							cal.set(Calendar.DATE, Math.min(this.dayNumber, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
						} else {
							cal.set(Calendar.DAY_OF_WEEK, this.firstWeekdayIndex());
							cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, this.weekdayFrequency < 5 ? this.weekdayFrequency : -1);
						}
						break;
				}
			} else {
				if (this.startDate != null) {
					cal.setTime(this.startDate);
				} else {
					// With no start date the series is anchored to 1 February of an even year
					// derived from firstDate, e.g. 2023 becomes 2022.
					cal.setTime(firstDate);
					int year = cal.get(Calendar.YEAR);
					cal.set(Calendar.YEAR, (year % 2 != 0 ? year - 1 : year));
					cal.set(Calendar.MONTH, Calendar.FEBRUARY);
					cal.set(Calendar.DATE, 1);
				}
				switch (this.cycle) {
					case 1: // Daily
						break;
					case 2: // Weekly
						int firstDayOfWeek = CalendarUtils.getFirstDayOfWeekIso(cal);
						int day = cal.get(Calendar.DAY_OF_WEEK);
						// Unlike the later-visit loop, this one may return the start day itself if
						// its weekday bit is set.
						while ((this.weekdays & (1 << (day - 1))) == 0) {
							if (day != firstDayOfWeek) {
								cal.add(Calendar.DAY_OF_MONTH, 1);
							} else {
								cal.add(Calendar.DAY_OF_MONTH, (this.frequency - 1) * 7 + 1);
							}
							day = cal.get(Calendar.DAY_OF_WEEK);
						}
						break;
					case 3: // Monthly
						if (this.dayNumber > 0) {
							// Move to the next month if the day has already passed
							if (cal.get(Calendar.DATE) > this.dayNumber) {
								cal.set(Calendar.DATE, 1);
								cal.add(Calendar.MONTH, 1);
							}
							cal.set(Calendar.DATE, Math.min(this.dayNumber, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
						} else {
							// The start is kept so a weekday position earlier in the same month
							// can be detected and pushed to the next month.
							Calendar calStart = (Calendar) cal.clone();
							// Find first day of the week according to frequency (1-4 or last (5))
							int dayOfWeek = this.firstWeekdayIndex();
							cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
							cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, this.weekdayFrequency < 5 ? this.weekdayFrequency : -1);
							if (cal.before(calStart)) {
								// Increment month if less than start date
								cal.set(Calendar.DATE, 1);
								cal.add(Calendar.MONTH, 1);
								cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
								cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, this.weekdayFrequency < 5 ? this.weekdayFrequency : -1);
							}
						}
						break;
					case 4: // Yearly
						// The candidate date in the start year is compared with the start; if it
						// is earlier, the same rule is applied one year later.
						Calendar calStart = (Calendar) cal.clone();
						cal.set(Calendar.MONTH, this.monthNumber - 1);
						if (this.dayNumber > 0) {
							cal.set(Calendar.DATE, Math.min(this.dayNumber, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
						} else {
							cal.set(Calendar.DAY_OF_WEEK, this.firstWeekdayIndex());
							cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, this.weekdayFrequency < 5 ? this.weekdayFrequency : -1);
						}
						if (cal.before(calStart)) {
							// Increment year if less than start date
							cal.set(Calendar.DATE, 1);
							cal.add(Calendar.YEAR, 1);
							if (this.dayNumber > 0) {
								cal.set(Calendar.DATE, Math.min(this.dayNumber, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
							} else {
								cal.set(Calendar.DAY_OF_WEEK, this.firstWeekdayIndex());
								cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, this.weekdayFrequency < 5 ? this.weekdayFrequency : -1);
							}
						}
						break;
				}
			}
			// The time of day is cleared so results compare as whole dates.
			CalendarUtils.setStartOfDay(cal);
			return cal.getTime();
		}
		return null;
	}

	/**
	 * Returns a comma-separated list of table column names used by this {@code ScheduleEntry}.
	 * @return the comma-separated list of column names
	 */
	public static String getColumnNames() {
		return
				"id, idklienta, " +
				"nazwa, opis, kategoria, lokalizacja, " +
				"datarozpoczecia, godzinarozpoczecia, " +
				"datazakonczenia, godzinazakonczenia, " +
				"czynnosc, parametry," +
				" priorytet, cykl, czestotliwosc, numermiesiaca, numerdnia, czestotliwoscdniatygodnia, dnitygodnia," +
				" przypomienie, nowe";
	}

	/**
	 * Returns a comma-separated list of placeholder characters.
	 * @return comma-separated placeholders.
	 */
	public static String getPlaceholders() {
		return "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
	}

	/**
	 * Returns a comma-separated list of column assignments.
	 * @return the list of assignments
	 */
	public static String getUpdateClause() {
		return
				"id = ?, idklienta = ?, " +
				"nazwa = ?, opis = ?, kategoria = ?, lokalizacja = ?, " +
				"datarozpoczecia = ?, godzinarozpoczecia = ?, " +
				"datazakonczenia = ?, godzinazakonczenia = ?, " +
				"czynnosc = ?, parametry = ?," +
				" priorytet = ?, cykl = ?, czestotliwosc = ?, numermiesiaca = ?, numerdnia = ?, czestotliwoscdniatygodnia = ?, dnitygodnia = ?," +
				" przypomienie = ?, nowe = ?";
	}

	@Override
	public String toString() {
		return this.description;
	}

	// Parcelable interface

	public static final Creator<ScheduleEntry> CREATOR = new Creator<ScheduleEntry>() {

		public ScheduleEntry createFromParcel(Parcel source) {
			return new ScheduleEntry(source);
		}

		public ScheduleEntry[] newArray(int size) {
			return new ScheduleEntry[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	/**
	 * Field order must match the Parcel constructor; isNew is written as 1 or 0 since Parcel has
	 * no boolean writer here.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.scheduleId);
		dest.writeString(this.clientId);
		dest.writeString(this.name);
		dest.writeString(this.description);
		dest.writeString(this.category);
		dest.writeString(this.location);
		dest.writeString(this.startDateText);
		dest.writeSerializable(this.startDate);
		dest.writeSerializable(this.startTime);
		dest.writeSerializable(this.endDate);
		dest.writeSerializable(this.endTime);
		dest.writeInt(this.activityType);
		dest.writeString(this.parameters);
		dest.writeInt(this.priority);
		dest.writeInt(this.cycle);
		dest.writeInt(this.frequency);
		dest.writeInt(this.monthNumber);
		dest.writeInt(this.dayNumber);
		dest.writeInt(this.weekdayFrequency);
		dest.writeInt(this.weekdays);
		dest.writeInt(this.reminder);
		dest.writeInt(this.isNew ? 1 : 0);
	}

	/**
	 * Creates a new scheduler entry instance by fetching values from the given cursor.
	 * Expects 22 columns at positions 0 (id), 1 (idklienta),
	 * 2 (nazwa), 3 (opis), 4 (kategoria) 5 (lokalizacja),
	 * 6 (additional text), 7 (datarozpoczecia), 8 (godzinarozpoczecia),
	 * 9 (datazakonczenia), 10 (godzinazakonczenia),
	 * 11 (czynnosc), 12 (parametry), 13 (priorytet), 14 (cykl),
	 * 15 (czestotliwosc), 16 (numermiesiaca), 17 (numerdnia),
	 * 18 (czestotliwoscdniatygodnia), 19 (dnitygodnia),
	 * 20 (przypomienie), 21 (nowe).
	 * @param cursor the cursor with column data
	 */
	public ScheduleEntry(Cursor cursor) {
		// Column 0 is read, yet the insert binding skips the id, so scheduleId is only filled from
		// queries.
		this.scheduleId = cursor.getLong(0);
		this.clientId = cursor.getString(1);
		this.name = cursor.getString(2);
		this.description = cursor.getString(3);
		this.category = cursor.getString(4);
		this.location = cursor.getString(5);
		this.startDateText = cursor.getString(6);
		this.startDate = cursor.isNull(7) ? null : DateFormats.parseDate(cursor.getString(7), "yyyy-MM-dd");
		this.startTime = cursor.isNull(8) ? null : DateFormats.parseDate(cursor.getString(8), "HH:mm:ss");
		this.endDate = cursor.isNull(9) ? null : DateFormats.parseDate(cursor.getString(9), "yyyy-MM-dd");
		this.endTime = cursor.isNull(10) ? null : DateFormats.parseDate(cursor.getString(10), "HH:mm:ss");
		this.activityType = cursor.getInt(11);
		this.parameters = cursor.getString(12);
		this.priority = cursor.getInt(13);
		this.cycle = cursor.getInt(14);
		this.frequency = cursor.isNull(15) ? 0 : cursor.getInt(15);
		this.monthNumber = cursor.isNull(16) ? 0 : cursor.getInt(16);
		this.dayNumber = cursor.isNull(17) ? 0 : cursor.getInt(17);
		this.weekdayFrequency = cursor.isNull(18) ? 0 : cursor.getInt(18);
		this.weekdays = cursor.isNull(19) ? 0 : cursor.getInt(19);
		// A null reminder becomes -1, the same "not set" value the empty constructor uses.
		this.reminder = cursor.isNull(20) ? -1 : cursor.getInt(20);
		// Any non-zero integer is taken as true, matching the 1/0 written to parcels.
		this.isNew = cursor.getInt(21) != 0;
	}

	protected ScheduleEntry(Parcel source) {
		this.scheduleId = source.readLong();
		this.clientId = source.readString();
		this.name = source.readString();
		this.description = source.readString();
		this.category = source.readString();
		this.location = source.readString();
		this.startDateText = source.readString();
		this.startDate = (Date) source.readSerializable();
		this.startTime = (Date) source.readSerializable();
		this.endDate = (Date) source.readSerializable();
		this.endTime = (Date) source.readSerializable();
		this.activityType = source.readInt();
		this.parameters = source.readString();
		this.priority = source.readInt();
		this.cycle = source.readInt();
		this.frequency = source.readInt();
		this.monthNumber = source.readInt();
		this.dayNumber = source.readInt();
		this.weekdayFrequency = source.readInt();
		this.weekdays = source.readInt();
		this.reminder = source.readInt();
		this.isNew = source.readInt() != 0;
	}
}
