/*
 * Shows the PDF printer settings from an XML resource, stored in the shared "preferences" file,
 * with an options menu enabled for the screen.
 */
package fragments;

import android.content.Context;
import android.os.Bundle;

import com.mayer.esale3.R;

import preference.CustomPreferenceDialogFragment;
import preference.StringListPreference;

import connection.ConnectionType;

public final class PdfPrinterPreferencesFragment extends CustomPreferenceDialogFragment {
    /**
     * The cast made when this field is looked up requires the pdf:interface entry to be a
     * StringListPreference in the XML.
     */
    private StringListPreference interfacePreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setup options menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The same "preferences" file and mode as the other printer screens use.
        setSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
        // inflate preferences
        setPreferencesFromResource(R.xml.preferences_printer_pdf, rootKey);
        // parse selected interface
        interfacePreference = (StringListPreference) findPreference("pdf:interface");
        ConnectionType.parse(interfacePreference.getValue(), ConnectionType.NONE);
    }
}
