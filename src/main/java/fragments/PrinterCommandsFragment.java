package fragments;

import android.content.Context;
import android.os.Bundle;

import com.mayer.esale3.R;

import preference.CustomPreferenceDialogFragment;

/**
 * The user-defined printer commands: one hex string per print.PrinterCommand, used when the
 * printer model is USER_DEFINED.
 */
public final class PrinterCommandsFragment extends CustomPreferenceDialogFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Same file as the other printer settings, which PreferencesStore reads.
        setSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
        // rootKey, when set, limits the screen to that subtree of the resource.
        setPreferencesFromResource(R.xml.preferences_printer_commands, rootKey);
    }
}
