/*
 * A dialog list preference whose display labels are paired by index with int values. Labels and
 * values come from layout attributes or the setters. setValue keeps the chosen int in value and
 * persists it, and the selected label is found by looking value up in the values array. The
 * summary pattern is then formatted with that label. A non-persistent instance carries its value
 * through instance state in a private saved-state class.
 */
package preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import com.mayer.esale3.R;

public class IntegerListPreference extends DialogPreference {

    /**
     * Index-aligned, so entries[i] labels entryValues[i]; either array may be null.
     */
    private CharSequence[] entries;
    private int[] entryValues;

    private int value;
    /**
     * Separates "never set" from "set to the same number", so the first setValue persists even a
     * value equal to the field's default of 0.
     */
    private boolean valueSet;

    public IntegerListPreference(Context context) {
        this(context, null);
    }

    public IntegerListPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.support.v4.content.res.TypedArrayUtils.getAttr(context, R.attr.dialogPreferenceStyle,
                android.R.attr.dialogPreferenceStyle));
    }

    public IntegerListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public IntegerListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IntegerListPreference, defStyleAttr,
                defStyleRes);

        try {
            // Labels are read directly as a text array. The values need their resource id looked
            // up, because a TypedArray cannot return an int array itself.
            entries = a.getTextArray(0);
            // Resource id 0 is the default when the attribute is missing; values are then left
            // unset so they can be given later through setEntryValues.
            final int valuesId = a.getResourceId(1, 0);
            if (valuesId != 0) {
                entryValues = a.getResources().getIntArray(valuesId);
            }
        } finally {
            a.recycle();
        }
    }

    public CharSequence getSelectedEntry() {
        // Returns null when the value is not among the values or no labels are set. For example,
        // values {10, 20} with value 20 give index 1 and entries[1].
        final int i = findIndexOfValue(value);
        return (i >= 0 && entries != null) ? entries[i]
                : null;
    }

    public int[] getEntryValues() {
        return entryValues;
    }

    public int getValue() {
        return value;
    }

    public void setEntriesResource(int resourceId) {
        setEntries(getContext().getResources().getTextArray(resourceId));
    }

    public void setEntries(CharSequence[] entries) {
        this.entries = entries;
    }

    public void setEntryValuesResource(int resourceId) {
        setEntryValues(getContext().getResources().getIntArray(resourceId));
    }

    public void setEntryValues(int[] entryValues) {
        this.entryValues = entryValues;
    }

    public void setValue(int value) {
        final boolean changed = this.value != value;
        // With value still 0 and valueSet false, setValue(0) is not a change but still stores and
        // persists 0, without calling notifyChanged.
        if (changed || !valueSet) {
            this.value = value;
            valueSet = true;

            // Persisted on every accepted call, but only a real change triggers notifyChanged.
            persistInt(value);
            if (changed) {
                notifyChanged();
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The exact class check skips state that was saved as the plain superclass type, which
        // onSaveInstanceState returns for persistent preferences.
        if (state != null && state.getClass().equals(IntegerListSavedState.class)) {
            // Restore instance state
            IntegerListSavedState myState = (IntegerListSavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
            setValue(myState.value);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // When isPersistent is true the value already lives in storage, so no extra copy is saved
        // with the instance state.
        if (isPersistent()) {
            return superState;
        }

        final IntegerListSavedState myState = new IntegerListSavedState(superState);
        myState.value = getValue();
        return myState;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the current value (0 unless set earlier) is the fallback if nothing has
        // been persisted; otherwise the default from onGetDefaultValue is unboxed.
        setValue(restoreValue ? getPersistedInt(value) : (int) defaultValue);
    }

    @Override
    public boolean callChangeListener(Object newValue) {
        // A choice equal to the current value is rejected without consulting the listener, so
        // picking the selected item again changes nothing.
        return value != (int) newValue && super.callChangeListener(newValue);
    }

    @Override
    public CharSequence getSummary() {
        final CharSequence summary = super.getSummary();
        if (summary == null) {
            return null;
        }

        final CharSequence entry = getSelectedEntry();
        // The summary works as a format pattern with the selected label as its argument. For
        // example, "Mode: %s" with label Fast gives "Mode: Fast", and a value with no label gives
        // "Mode: ".
        return String.format(summary.toString(), (entry != null) ? entry : "");
    }

    public int findIndexOfValue(int value) {
        if (entryValues != null) {
            // Scans from the end, so if a number appears twice, the later index wins.
            for (int i = entryValues.length - 1; i >= 0; --i) {
                if (value == entryValues[i]) {
                    return i;
                }
            }
        }

        return -1;
    }

    public CharSequence[] getEntries() {
        return entries;
    }

    /**
     * Parcels the superclass state followed by one int, and the Parcel constructor reads them back
     * in the same order.
     */
    private static class IntegerListSavedState extends Preference.BaseSavedState {

        int value;

        public static final Parcelable.Creator<IntegerListSavedState> CREATOR =
                new Parcelable.Creator<IntegerListSavedState>() {

                    @Override
                    public IntegerListSavedState createFromParcel(Parcel source) {
                        return new IntegerListSavedState(source);
                    }

                    @Override
                    public IntegerListSavedState[] newArray(int size) {
                        return new IntegerListSavedState[size];
                    }

                };

        public IntegerListSavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
        }

        IntegerListSavedState(Parcel source) {
            super(source);
            value = source.readInt();
        }

    }

}
