/*
 * Shows a text field for an integer or a string preference and writes the typed text back.
 * onBindDialogView fills the field with the preference's current value and lets the preference
 * apply its field settings through configureEditText. onDialogClosed reads the same field on a
 * positive close and stores the result. Binding must therefore run before closing. Any preference
 * that is not an IntegerPreference is cast to StringPreference, so the fragment must only be
 * created for these two kinds.
 */
package preference;

import android.os.Bundle;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.View;
import android.widget.EditText;

import app.util2.TextConverter;

/**
 * Text field dialog of StringPreference (and BinaryPreference) and IntegerPreference; the
 * preference sets the field up and the value is stored on a confirmed close.
 */
public class EditTextPreferenceDialogFragment extends PreferenceDialogFragmentCompat {

    private EditText editText;

    /**
     * Stores the key under ARG_KEY, which the base class uses to look up the preference that
     * getPreference returns.
     */
    public static EditTextPreferenceDialogFragment newInstance(String key) {
        final Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);

        final EditTextPreferenceDialogFragment f = new EditTextPreferenceDialogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Kept in a field because onDialogClosed reads the typed text from this same view after
        // binding.
        editText = (EditText) view.findViewById(android.R.id.edit);
        final DialogPreference preference = getPreference();
        if (preference instanceof IntegerPreference) {
            ((IntegerPreference) preference).configureEditText(editText);
            editText.setText(String.valueOf(((IntegerPreference) preference).getValue()));
        } else {
            ((StringPreference) preference).configureEditText(editText);
            editText.setText(((StringPreference) preference).getValue());
        }
        // Puts the cursor after the prefilled text, so with "42" shown typing continues at the end
        // instead of in front of it.
        editText.setSelection(editText.length());
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // A cancel or negative button leaves the preference untouched, whatever was typed.
        if (!positiveResult) {
            return;
        }

        final DialogPreference preference = getPreference();
        if (preference instanceof IntegerPreference) {
            // An empty or unparsable field stores the minimum.
            final IntegerPreference integerPreference = (IntegerPreference) preference;
            final int value = TextConverter.parseIntOr(editText.getText(), integerPreference.getMin());
            // The change listener can veto; setValue runs only when it returns true.
            if (integerPreference.callChangeListener(value)) {
                integerPreference.setValue(value);
            }
        } else {
            final StringPreference stringPreference = (StringPreference) preference;
            final String value = editText.getText().toString();
            // StringPreference's callChangeListener also returns false for text equal to the
            // current value, so an unchanged string is neither reported nor stored again.
            if (stringPreference.callChangeListener(value)) {
                stringPreference.setValue(value);
            }
        }
    }

}
