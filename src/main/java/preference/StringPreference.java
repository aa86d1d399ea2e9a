/*
 * Holds a String that is persisted through persistString and shown inside the summary. Every
 * constructor ends in the four-argument one, which reads the hint, max length, input type and IME
 * options from the XML attributes. configureEditText hands these to the dialog's field, so the
 * setters take effect only at the next bind. setValue, onSetInitialValue and the saved-state pair
 * keep value and its persisted copy in step, and callChangeListener refuses an unchanged value.
 */
package preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.support.v7.preference.DialogPreference;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import com.mayer.esale3.R;

/**
 * Dialog preference that edits a String through a text field; hint, input type, max length and IME
 * options go to the field.
 */
public class StringPreference extends DialogPreference {

    private CharSequence hint;
    private int inputType;
    private int maxLength;
    private int imeOptions;

    private String value;
    private boolean valueSet;

    public StringPreference(Context context) {
        this(context, null);
    }

    public StringPreference(Context context, AttributeSet attrs) {
        // Uses the app's editTextPreferenceStyle attribute when the theme defines it, otherwise
        // the platform's.
        this(context, attrs, android.support.v4.content.res.TypedArrayUtils.getAttr(context, R.attr.editTextPreferenceStyle,
                android.R.attr.editTextPreferenceStyle));
    }

    public StringPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public StringPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Starts as null so the finally block recycles the array only when it was obtained.
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, R.styleable.StringPreference, defStyleAttr, defStyleRes);

            hint = a.getText(R.styleable.StringPreference_android_hint);
            // -1 means no length limit.
            maxLength = a.getInt(R.styleable.StringPreference_android_maxLength, -1);
            // Plain text is the default input type when the XML gives none.
            inputType = a.getInt(R.styleable.StringPreference_android_inputType, InputType.TYPE_CLASS_TEXT);
            imeOptions = a.getInt(R.styleable.StringPreference_android_imeOptions, 0);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    void configureEditText(EditText field) {
        // A value of 0 leaves the field's own IME options as they are.
        if (imeOptions != 0) {
            field.setImeOptions(imeOptions);
        }

        field.setInputType(inputType);
        field.setHint(hint);

        // Zero is a real limit that blocks all typing; only a negative value, such as the -1
        // default, skips the filter. The new array replaces any filters the field had.
        if (maxLength >= 0) {
            field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setValue(String value) {
        // TextUtils.equals treats two nulls as equal, so null to null is no change.
        final boolean changed = !TextUtils.equals(this.value, value);
        // The first call persists even an unchanged value, so the initial value always reaches
        // storage; listeners are notified only on a real change.
        if (changed || !valueSet) {
            this.value = value;
            valueSet = true;

            persistString(value);
            if (changed) {
                notifyChanged();
            }
        }
    }

    public String getValue() {
        return value;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a state of exactly StringListPreference's saved-state class carries a value; any
        // other state goes to the base class unchanged.
        if (state != null && state.getClass().equals(StringListPreference.StringListSavedState.class)) {
            StringListPreference.StringListSavedState myState = (StringListPreference.StringListSavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
            setValue(myState.value);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference gets its value back from storage, so only the base state is
        // saved; a non-persistent one keeps its value in the saved state.
        if (isPersistent()) {
            return superState;
        }

        final StringListPreference.StringListSavedState myState = new StringListPreference.StringListSavedState(superState);
        myState.value = getValue();
        return myState;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // On restore the current value is the fallback for a missing persisted string; otherwise
        // the XML default is used.
        setValue(restoreValue ? getPersistedString(value) : (String) defaultValue);
    }

    @Override
    public boolean callChangeListener(Object newValue) {
        // An unchanged value is refused before the listener runs, so typing "abc" over "abc"
        // stores nothing.
        return !TextUtils.equals(value, (String) newValue) && super.callChangeListener(newValue);
    }

    @Override
    public CharSequence getSummary() {
        final CharSequence summary = super.getSummary();
        // With a summary of "Name: %s" and the value "Bob" the result is "Name: Bob"; a null value
        // fills in an empty string.
        if (summary == null) {
            return null;
        }

        // The summary is a format string that receives the value, as in IntegerPreference.
        return String.format(summary.toString(), (value != null) ? value : "");
    }
}
