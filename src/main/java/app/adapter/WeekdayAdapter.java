/*
 * Offers the seven weekdays to a spinner, ordered from the first day of the week for the default
 * locale. Items and ids are the Calendar day constants. The item view and the drop-down view may
 * use different layouts, each inflated by its own lazily created inflater, and both are filled by
 * one shared binding routine.
 */
package app.adapter;

import android.widget.BaseAdapter;

public final class WeekdayAdapter extends BaseAdapter {

    private android.view.LayoutInflater inflater;
    private android.view.LayoutInflater dropDownInflater;
    private int itemResource;
    private int dropDownResource;
    private int[] weekDays;

    public WeekdayAdapter(int resId) {
        this.dropDownResource = this.itemResource = resId;
        this.weekDays = new int[7];
        // The first day comes from the default locale, so for a Monday-first locale the array is
        // MONDAY through SATURDAY followed by SUNDAY, which is 2, 3, 4, 5, 6, 7, 1.
        this.weekDays[0] = java.util.Calendar.getInstance().getFirstDayOfWeek();

        for (int i = 1; i < weekDays.length; i++) {
            // After SATURDAY the order wraps to SUNDAY, because the Calendar day constants run
            // from SUNDAY (1) to SATURDAY (7).
            this.weekDays[i] = (weekDays[i - 1] != java.util.Calendar.SATURDAY) ? weekDays[i - 1] + 1 : java.util.Calendar.SUNDAY;
        }
    }

    /**
     * A recycled view is reused as-is. A layout whose root is not a TextView is inflated but gets
     * no day name.
     */
    private android.view.View bindView(android.view.LayoutInflater inflater, android.view.View view, android.view.ViewGroup parent, int resource, int position) {
        if (view == null) {
            view = inflater.inflate(resource, parent, false);
        }

        final int weekDay = weekDays[position];

        if (view instanceof android.widget.TextView) {
            final android.widget.TextView textView = (android.widget.TextView) view;

            textView.setText(app.util2.DateFormats.getDayName(textView.getResources(), weekDay));
        }

        return view;
    }

    @Override
    public Integer getItem(int position) {
        return weekDays[position];
    }

    public void setDropDownResource(int resId) {
        this.dropDownResource = resId;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getCount() {
        return weekDays.length;
    }

    @Override
    public android.view.View getDropDownView(int position, android.view.View convertView, android.view.ViewGroup parent) {
        if (dropDownInflater == null) {
            dropDownInflater = android.view.LayoutInflater.from(parent.getContext());
        }

        return bindView(dropDownInflater, convertView, parent, dropDownResource, position);
    }

    @Override
    public long getItemId(int position) {
        // The Calendar constant also serves as the id, which is stable because each day appears
        // exactly once.
        return weekDays[position];
    }

    @Override
    public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
        if (inflater == null) {
            inflater = android.view.LayoutInflater.from(parent.getContext());
        }

        return bindView(inflater, convertView, parent, itemResource, position);
    }
}
