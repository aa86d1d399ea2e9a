/*
 * A dialog preference holding a signed int that is typed as text. The hint, maximum length, IME
 * options and min/max bounds are read from attributes at construction. configureEditText applies
 * them to an edit field and attaches a RangeWatcher built from the bounds. setValue persists the
 * number and calls notifyDependencyChange only when shouldDisableDependents flips. The summary
 * pattern is formatted with the number. A non-persistent instance saves its value in instance
 * state.
 */
package preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import app.text.RangeWatcher;

import com.mayer.esale3.R;

public class IntegerPreference extends DialogPreference {

    private CharSequence hint;
    /**
     * Is -1 when the attribute is absent, in which case no length filter is installed.
     */
    private int maxLength;
    /**
     * Is 0 when the attribute is absent, which leaves the field's own IME options untouched.
     */
    private int imeOptions;

    private int min;
    private int max;

    private RangeWatcher rangeWatcher;

    private int value;
    private boolean valueSet;

    public IntegerPreference(Context context) {
        this(context, null);
    }

    public IntegerPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.support.v4.content.res.TypedArrayUtils.getAttr(context, R.attr.editTextPreferenceStyle,
                android.R.attr.editTextPreferenceStyle));
    }

    public IntegerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public IntegerPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, R.styleable.IntegerPreference, defStyleAttr, defStyleRes);

            hint = a.getText(0);
            maxLength = a.getInt(1, -1);
            imeOptions = a.getInt(2, 0);

            // Min comes from styleable index 4 and max from index 3. Each missing bound falls back
            // to the matching end of the full int range.
            min = a.getInteger(4, Integer.MIN_VALUE);
            max = a.getInteger(3, Integer.MAX_VALUE);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }

        // Built once after the bounds are known, then added to every field this preference
        // configures.
        rangeWatcher = new RangeWatcher(min, max);
    }

    void configureEditText(EditText field) {
        if (imeOptions != 0) {
            field.setImeOptions(imeOptions);
        }

        // Uses the number keyboard with the signed flag, so a minus sign can be typed for negative
        // values.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        field.setHint(hint);
        field.addTextChangedListener(rangeWatcher);

        if (maxLength >= 0) {
            // setFilters replaces any filters already on the field with this single length filter.
            field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
    }

    public void setValue(int value) {
        final boolean changed = this.value != value;
        if (changed || !valueSet) {
            // Captures shouldDisableDependents before the change so dependents are notified only
            // when the result of shouldDisableDependents actually flips.
            final boolean wasEnabled = shouldDisableDependents();
            this.value = value;
            valueSet = true;

            persistInt(value);
            if (changed) {
                final boolean enabled = shouldDisableDependents();
                if (enabled != wasEnabled) {
                    notifyDependencyChange(enabled);
                }
                notifyChanged();
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInteger(index, 0);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state != null && state.getClass().equals(IntegerSavedState.class)) {
            // Restore instance state
            IntegerSavedState myState = (IntegerSavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
            setValue(myState.value);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent instance skips the extra copy, because onSetInitialValue reads the number
        // back from storage.
        if (isPersistent()) {
            return superState;
        }

        final IntegerSavedState myState = new IntegerSavedState(superState);
        myState.value = getValue();
        return myState;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // The (int) cast unboxes the default from onGetDefaultValue, which is 0 when the attribute
        // holds no integer.
        setValue(restoreValue ? getPersistedInt(value) : (int) defaultValue);
    }

    @Override
    public boolean callChangeListener(Object newValue) {
        // An equal number is rejected before the listener runs.
        return value != (int) newValue && super.callChangeListener(newValue);
    }

    @Override
    public CharSequence getSummary() {
        final CharSequence summary = super.getSummary();
        if (summary == null) {
            return null;
        }

        // For example, the pattern "%d items" with value 5 gives "5 items". A pattern without a
        // placeholder comes back unchanged, because String.format ignores extra arguments.
        return String.format(summary.toString(), getValue());
    }

    public int getMin() {
        return min;
    }

    public int getValue() {
        return value;
    }

    /**
     * Writes the superclass state and then one int, and the Parcel constructor reads them back in
     * the same order.
     */
    private static class IntegerSavedState extends Preference.BaseSavedState {

        int value;

        public static final Parcelable.Creator<IntegerSavedState> CREATOR =
                new Parcelable.Creator<IntegerSavedState>() {

                    @Override
                    public IntegerSavedState createFromParcel(Parcel source) {
                        return new IntegerSavedState(source);
                    }

                    @Override
                    public IntegerSavedState[] newArray(int size) {
                        return new IntegerSavedState[size];
                    }

                };

        public IntegerSavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
        }

        IntegerSavedState(Parcel source) {
            super(source);
            value = source.readInt();
        }

    }

}
