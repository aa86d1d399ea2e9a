/*
 * Prompts for either a date or a time using one Calendar, and shows a DatePicker or a TimePicker
 * depending on timeMode. The picker callbacks write into the Calendar, and getCalendar and getDate
 * re-read the pickers before returning. Setters store values in fields and push them into the
 * views only when the views exist, and onCreateView applies the stored values when it builds the
 * views. Min/max bounds and the mode survive recreation, but the Calendar is rebuilt with the
 * current time in onCreate. setDate uses that Calendar, so it must be called after onCreate.
 * Button presses go to a DialogListener as DialogInterface button constants.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.mayer.esale3.R;

import java.util.Calendar;
import java.util.Date;

/**
 * A dialog that prompts the user for the date or time.
 */
public final class DateTimeDialog extends BaseAgendaDialog implements View.OnClickListener,
        DatePicker.OnDateChangedListener,
        TimePicker.OnTimeChangedListener {
    /** The min and max selectable dates (1970 to 2100) */
    private long minDate, maxDate;
    /**
     * Holds the current selection. Date callbacks set year, month and day, and time callbacks set
     * hour and minute, so each keeps the other's fields.
     */
    private Calendar calendar;
    private boolean timeMode;
    private DialogListener listener;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private Button positiveButton, negativeButton, neutralButton;

    public
    DateTimeDialog() {}

    private void configurePickers() {
        final int padding = 0;
        datePicker.setPadding(padding, padding, padding, padding);
        // The time picker follows the device's 12/24-hour setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
    }

    // |-------------------------------------------------------------------------
    // | EVENTS
    // |-------------------------------------------------------------------------
    @Override public void onCreate(Bundle state) {
        calendar = Calendar.getInstance();
        // Defaults are assigned before the restore so that getLong can fall back to them.
        minDate = 0;
        maxDate = 4102444800000L; // 2100-01-01 UTC
        super.onCreate(state);
        if (state != null) {
            minDate = state.getLong("esale:minDate", minDate);
            maxDate = state.getLong("esale:maxDate", maxDate);
            timeMode = state.getBoolean("esale:timeMode");
        } else {
            // theme must be setted
            int resId = R.style.AppThemeOverlay_Dialog_Picker;
            // DialogFragment saves its own style and theme and restores them in super.onCreate, so
            // the style is only set on first creation.
            setStyle(0, resId);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle state) {
        View v = inflater.inflate(R.layout.dialog_date_time, container, false);
        datePicker = (DatePicker) v.findViewById(R.id.date_picker);
        timePicker = (TimePicker) v.findViewById(R.id.time_picker);
        positiveButton = (Button) v.findViewById(R.id.button1);
        negativeButton = (Button) v.findViewById(R.id.button2);
        neutralButton = (Button) v.findViewById(R.id.button3);

        configurePickers();

        // Bounds are applied before init so the initial date is checked against them.
        datePicker.setMinDate(minDate);
        datePicker.setMaxDate(maxDate);
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), this);

        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(this);

        // Applies the mode stored before the view existed, now that both pickers and the neutral
        // button are present.
        setTimeMode(timeMode);

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        neutralButton.setOnClickListener(this);

        // The "now" button is hidden when the current time lies outside the bounds. For example,
        // if maxDate is yesterday, now > maxDate and the button is GONE.
        long now = System.currentTimeMillis();
        if (now < minDate || now > maxDate) {
            neutralButton.setVisibility(View.GONE);
        }
        return v;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        listener = null;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        positiveButton.setOnClickListener(null);
        negativeButton.setOnClickListener(null);
        neutralButton.setOnClickListener(null);
        datePicker = null;
        timePicker = null;
        positiveButton = negativeButton = neutralButton = null;
    }

    @Override public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putLong("esale:minDate", minDate);
        out.putLong("esale:maxDate", maxDate);
        out.putBoolean("esale:timeMode", timeMode);
    }

    // |-------------------------------------------------------------------------
    // | CALLBACKS
    // |-------------------------------------------------------------------------
    @Override public void onClick(View view) {
        if (listener == null) return;
        switch (view.getId()) {
            case R.id.button1:
                // clear focus to commit the value being edited
                timePicker.clearFocus();
                listener.onButtonClick(this, DialogInterface.BUTTON_POSITIVE);
                break;
            case R.id.button2:
                listener.onButtonClick(this, DialogInterface.BUTTON_NEGATIVE);
                break;
            case R.id.button3:
                // In time mode only hour and minute are reset, and the date part is left as it is.
                Calendar now = Calendar.getInstance();
                if (timeMode) {
                    int hour = now.get(Calendar.HOUR_OF_DAY);
                    int minute = now.get(Calendar.MINUTE);
                    timePicker.setCurrentHour(hour);
                    timePicker.setCurrentMinute(minute);
                } else {
                    int y = now.get(Calendar.YEAR);
                    int m = now.get(Calendar.MONTH);
                    int d = now.get(Calendar.DAY_OF_MONTH);
                    // Setting an identical date may not fire onDateChanged, so the picker first
                    // moves one day away and then back. On the 15th it goes to the 16th and then
                    // the 15th. On the 31st of a 31-day month (d == maxd) it goes to the 30th and
                    // then the 31st, which stays inside the month.
                    int maxd = now.getActualMaximum(Calendar.DAY_OF_MONTH);
                    // modify date first to trigger update
                    datePicker.updateDate(y, m, d != maxd ? d + 1 : d - 1);
                    datePicker.updateDate(y, m, d);
                }
                break;
        }
    }

    @Override public void onDateChanged(DatePicker view, int year, int monthOfYear, int day) {
        // Changes only year, month and day, so the hour and minute chosen earlier are kept.
        calendar.set(year, monthOfYear, day);
    }

    @Override public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
    }

    // |-------------------------------------------------------------------------
    // | METHODS
    // |-------------------------------------------------------------------------
    public Calendar getCalendar() {
        // Re-reads the pickers in case a value changed without a callback. The returned clone lets
        // callers change their copy without touching the dialog's calendar.
        if (datePicker != null) {
            calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        }
        if (timePicker != null) {
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        }
        return (Calendar)calendar.clone();
    }

    /**
     * Returns the selected date.
     */
    public Date getDate() {
        // Same sync as getCalendar. getTime returns a new Date, so the internal calendar is not
        // exposed.
        if (datePicker != null) {
            calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        }
        if (timePicker != null) {
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        }
        return calendar.getTime();
    }

    public Date getMinDate() {
        return new Date(minDate);
    }

    /**
     * Sets the current date for the picker.
     */
    public void setDate(Date date) {
        // Sets the calendar first, so a call made before the view exists still takes effect when
        // onCreateView reads the calendar.
        calendar.setTime(date);
        if (datePicker != null) {
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
        }
        if (timePicker != null) {
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }
    }
    /**
     * Sets the maximum date that the user can choose.
     */
    public void setMaxDate(Date date) {
        // null restores the 2100 default. A max below min is raised to min: with min 1000 and a
        // requested max of 500, maxDate becomes 1000.
        maxDate = date != null ? date.getTime() : 4102444800000L;
        if (maxDate < minDate) {
            maxDate = minDate;
        }
        if (datePicker != null) {
            datePicker.setMaxDate(maxDate);
        }
    }
    /**
     * Sets the minimum date that the user can choose.
     */
    public void setMinDate(Date date) {
        // null restores 0 (the epoch). A min above max is lowered to max, so min never exceeds
        // max.
        minDate = date != null ? date.getTime() : 0L;
        if (minDate > maxDate) {
            minDate = maxDate;
        }
        if (datePicker != null) {
            datePicker.setMinDate(minDate);
        }
    }
    public void setListener(DialogListener listener) {
        this.listener = listener;
    }
    public void setTimeMode(boolean timeMode) {
        this.timeMode = timeMode;
        // Before the view exists only the flag is stored; onCreateView applies it once the pickers
        // exist.
        if (datePicker != null && timePicker != null) {
            if (timeMode) {
                datePicker.setVisibility(View.GONE);
                timePicker.setVisibility(View.VISIBLE);
                neutralButton.setText(R.string.button_now_time);
            } else {
                timePicker.setVisibility(View.GONE);
                datePicker.setVisibility(View.VISIBLE);
                neutralButton.setText(R.string.button_now_date);
            }
        }
    }
}
