/*
 * A dialog list preference that maps display labels to string values by index. Both arrays come
 * from layout attributes or the setters. setValue persists the chosen string, and the string is
 * looked up in the values array to find its label. getSummary goes through getEntry, so an
 * override of getEntry also changes what the summary shows. A non-persistent instance carries its
 * value through instance state.
 */
package preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.mayer.esale3.R;

public class StringListPreference extends DialogPreference {

    private CharSequence[] entries;
    private CharSequence[] entryValues;

    private String value;
    /**
     * Lets the first setValue persist even null, which would otherwise count as equal to the
     * initial value.
     */
    private boolean valueSet;

    public StringListPreference(Context context) {
        this(context, null);
    }

    public StringListPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.support.v4.content.res.TypedArrayUtils.getAttr(context, R.attr.dialogPreferenceStyle,
                android.R.attr.dialogPreferenceStyle));
    }

    public StringListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public StringListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StringListPreference, defStyleAttr, defStyleRes);

        try {
            entries = a.getTextArray(0);
            entryValues = a.getTextArray(1);
        } finally {
            a.recycle();
        }
    }

    public CharSequence getSelectedEntry() {
        // Returns null when the value is not found or no labels are set. A null value can match a
        // null element of the values array.
        final int i = findIndexOfValue(value);
        return (i >= 0 && entries != null) ? entries[i]
                : null;
    }

    public CharSequence[] getEntryValues() {
        return entryValues;
    }

    public CharSequence getEntry() {
        return getSelectedEntry();
    }

    public String getValue() {
        return value;
    }

    public void setEntries(CharSequence[] entries) {
        this.entries = entries;
    }

    public void setEntryValues(CharSequence[] entryValues) {
        this.entryValues = entryValues;
    }

    public void setValue(String value) {
        // TextUtils.equals treats two nulls as equal and compares contents otherwise, so null to
        // "a" is a change but null to null is not.
        final boolean changed = !TextUtils.equals(this.value, value);
        if (changed || !valueSet) {
            this.value = value;
            valueSet = true;

            persistString(value);
            if (changed) {
                notifyChanged();
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // May be null when the attribute holds no string, and setValue then stores null.
        return a.getString(index);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state != null && state.getClass().equals(StringListSavedState.class)) {
            // Restore instance state
            StringListSavedState myState = (StringListSavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
            setValue(myState.value);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            return superState;
        }

        final StringListSavedState myState = new StringListSavedState(superState);
        myState.value = getValue();
        return myState;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the current value is the fallback if nothing has been persisted.
        setValue(restoreValue ? getPersistedString(value) : (String) defaultValue);
    }

    @Override
    public boolean callChangeListener(Object newValue) {
        // A selection equal to the current value, including null to null, is rejected before the
        // listener runs.
        return !TextUtils.equals(value, (String) newValue) && super.callChangeListener(newValue);
    }

    @Override
    public CharSequence getSummary() {
        final CharSequence summary = super.getSummary();
        if (summary == null) {
            return null;
        }

        // Calls getEntry rather than getSelectedEntry, so an override of getEntry in a subclass
        // shows up in the summary.
        final CharSequence entry = getEntry();
        return String.format(summary.toString(), (entry != null) ? entry : "");
    }

    /**
     * Searches from the last index, so duplicates resolve to the highest one. A null value is
     * compared with == against null elements, because equals cannot be called on null. For
     * example, values {"a", null} with a null value give 1.
     */
    public int findIndexOfValue(String value) {
        if (entryValues != null) {
            if (value != null) {
                for (int i = entryValues.length - 1; i >= 0; --i) {
                    if (value.equals(entryValues[i])) {
                        return i;
                    }
                }
            } else {
                for (int i = entryValues.length - 1; i >= 0; --i) {
                    if (entryValues[i] == null) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    public CharSequence[] getEntries() {
        return entries;
    }

    /**
     * Parcels the superclass state and then the string, which may be null, and the Parcel
     * constructor reads them back in the same order.
     */
    static class StringListSavedState extends Preference.BaseSavedState {

        String value;

        public static final Parcelable.Creator<StringListSavedState> CREATOR =
                new Parcelable.Creator<StringListSavedState>() {

                    @Override
                    public StringListSavedState createFromParcel(Parcel source) {
                        return new StringListSavedState(source);
                    }

                    @Override
                    public StringListSavedState[] newArray(int size) {
                        return new StringListSavedState[size];
                    }

                };

        public StringListSavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(value);
        }

        StringListSavedState(Parcel source) {
            super(source);
            value = source.readString();
        }

    }

}
