/*
 * Builds a single-choice list for an integer or a string list preference, with the current value's
 * row checked. A tap records its row in clickedIndex, reports a positive button to the base class
 * and dismisses the dialog. The dismiss leads the base class to onDialogClosed with a positive
 * result, which stores the entry value at that row. Any preference that is not an
 * IntegerListPreference is cast to StringListPreference.
 */
package preference;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;

/**
 * Single-choice dialog of StringListPreference (and BluetoothDevicePreference) and
 * IntegerListPreference; a tap on an entry stores its value and closes the dialog.
 */
public class ListPreferenceDialogFragment extends PreferenceDialogFragmentCompat {

    /**
     * Stays -1 until a row is tapped, and onDialogClosed stores nothing while it is negative.
     */
    private int clickedIndex = -1;

    public static ListPreferenceDialogFragment newInstance(String key) {
        final Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);

        final ListPreferenceDialogFragment f = new ListPreferenceDialogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        final DialogPreference preference = getPreference();
        final CharSequence[] entries;
        final int checkedIndex;
        if (preference instanceof IntegerListPreference) {
            final IntegerListPreference listPreference = (IntegerListPreference) preference;
            entries = listPreference.getEntries();
            // The checked row is the index of the current value among the entry values.
            checkedIndex = listPreference.findIndexOfValue(listPreference.getValue());
        } else {
            final StringListPreference listPreference = (StringListPreference) preference;
            entries = listPreference.getEntries();
            checkedIndex = listPreference.findIndexOfValue(listPreference.getValue());
        }

        builder.setSingleChoiceItems(entries, checkedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clickedIndex = which;
                // Marks the close as positive in the base class before the dismiss, so
                // onDialogClosed gets true; a bare dismiss would count as negative and the tap
                // would be dropped.
                ListPreferenceDialogFragment.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });
        // The list itself confirms the choice.
        builder.setPositiveButton(null, null);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (!positiveResult || clickedIndex < 0) {
            return;
        }

        final DialogPreference preference = getPreference();
        if (preference instanceof IntegerListPreference) {
            final IntegerListPreference listPreference = (IntegerListPreference) preference;
            // Entry values run parallel to entries, so the tapped row also indexes its value; a
            // tap on row 2 stores getEntryValues()[2].
            final int value = listPreference.getEntryValues()[clickedIndex];
            // The listener can veto; the value is set only when it agrees.
            if (listPreference.callChangeListener(value)) {
                listPreference.setValue(value);
            }
        } else {
            final StringListPreference listPreference = (StringListPreference) preference;
            final String value = listPreference.getEntryValues()[clickedIndex].toString();
            if (listPreference.callChangeListener(value)) {
                listPreference.setValue(value);
            }
        }
    }

}
