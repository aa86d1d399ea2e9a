/*
 * Shows the barcode scanner preferences, built from an XML resource, on a named shared preferences
 * file.
 */
package fragments;

import android.content.Context;
import android.os.Bundle;

import com.mayer.esale3.R;

import preference.CustomPreferenceDialogFragment;

/**
 * Barcode scanner settings: the barcode:* keys that PreferencesStore.getBarcodeSettings reads.
 */
public final class BarcodePreferencesFragment extends CustomPreferenceDialogFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Preferences go to the file named "preferences" instead of the default file, opened in
        // multi-process mode.
        setSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
        setPreferencesFromResource(R.xml.preferences_barcode, rootKey);
    }

}
