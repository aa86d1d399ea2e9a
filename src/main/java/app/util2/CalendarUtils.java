package app.util2;

import java.util.Calendar;
import java.util.Date;

/**
 * Day arithmetic on Calendar. Times of day alone (task start and end times) are kept as dates on
 * 1 January 1970, local time.
 */
public final class CalendarUtils {

    /** Sets the time to 00:00:00.000. */
    public static void setStartOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /** Sets the time to 23:59:59.999. */
    public static void setEndOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
    }

    /** The day of the calendar at 00:00; the calendar is left as it is. */
    public static Date getStartOfDay(Calendar calendar) {
        Calendar c = (Calendar) calendar.clone();
        setStartOfDay(c);
        return c.getTime();
    }

    /** The time of day of the calendar, on 1 January 1970. */
    public static Date getEpochDate(Calendar calendar) {
        Calendar c = (Calendar) calendar.clone();
        // set(year, month, day) keeps the hour, minute, second and millisecond, so only the date
        // moves.
        c.set(1970, Calendar.JANUARY, 1);
        return c.getTime();
    }

    /** 00:00 on 1 January 1970. */
    public static Date getStartOfDayTime() {
        Calendar c = Calendar.getInstance();
        c.set(1970, Calendar.JANUARY, 1);
        setStartOfDay(c);
        return c.getTime();
    }

    /** 23:59:59.999 on 1 January 1970. */
    public static Date getEndOfDayTime() {
        Calendar c = Calendar.getInstance();
        c.set(1970, Calendar.JANUARY, 1);
        setEndOfDay(c);
        return c.getTime();
    }

    /**
     * Sets the day from date and the time of day from time. A null date or time leaves that part
     * of the calendar as it was.
     */
    public static void mergeDateAndTime(Calendar calendar, Date date, Date time) {
        // A separate calendar in the default time zone reads the fields, so date and time are
        // taken in local time.
        Calendar c = Calendar.getInstance();
        if (date != null) {
            c.setTime(date);
            // Only year, month and day are set; the calendar's own time of day stays until the
            // time block below.
            calendar.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }
        if (time != null) {
            c.setTime(time);
            calendar.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, c.get(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, c.get(Calendar.MILLISECOND));
        }
    }

    /**
     * Copies the instant only; target keeps its own time zone, so its fields can read differently
     * from source.
     */
    public static void copyTimeInMillis(Calendar target, Calendar source) {
        target.setTimeInMillis(source.getTimeInMillis());
    }

    /** Whole days from the day of start to the day of end. */
    public static int daysBetween(Calendar start, Calendar end) {
        // Rounded, so a day with a daylight saving change still counts as one.
        return (int) Math.round((getStartOfDay(end).getTime() - getStartOfDay(start).getTime()) / 86400000.0);
    }

    /**
     * The first day of the calendar's week in ISO numbering (Monday 1 ... Sunday 7). Read as a
     * Calendar.DAY_OF_WEEK this is the last day of the week: SUNDAY when weeks start on Monday.
     */
    public static int getFirstDayOfWeekIso(Calendar calendar) {
        // Calendar numbers SUNDAY 1 to SATURDAY 7: MONDAY (2) gives (2 + 5) % 7 + 1 = 1, and
        // SUNDAY (1) gives 7.
        return (calendar.getFirstDayOfWeek() + 5) % 7 + 1;
    }
}
