package fragments;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDataStore;
import android.support.v7.preference.PreferenceScreen;

import content.ProfileSettings;

import data.AppDatabase;
import data.DocumentType;

import preference.CustomPreferenceDialogFragment;
import preference.IntegerPreference;

/**
 * Next document numbers of the active database: one integer preference per document type, read
 * from and written to the nr&lt;type&gt; counters of konfig. The screen is built in code.
 */
public final class DocumentNumberingFragment extends CustomPreferenceDialogFragment
        implements Preference.OnPreferenceChangeListener {

    private AppDatabase database;
    private ProfileSettings settings;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        database = AppDatabase.getInstance();
        // The default database is opened before the data store reads any counter while the screen
        // is built.
        database.openDefault(getContext());
        settings = new ProfileSettings(getContext());

        final PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getPreferenceManager().getContext());
        final NumberingDataStore dataStore = new NumberingDataStore();
        for (DocumentType type : settings.getDocumentTypes()) {
            // KPS, KWS, DDZ and WPO number with their base type, which has its own row.
            if (type.getBaseType() != type) {
                continue;
            }

            final IntegerPreference preference = new IntegerPreference(getPreferenceManager().getContext());
            // The key is the enum name. The data store uses it as the column suffix, and
            // onPreferenceChange turns it back into the type.
            preference.setKey(type.name());
            preference.setTitle(type.getName(getResources(), true));
            preference.setDialogTitle(type.getName(getResources()));
            preference.setSummary("%d");
            // The data store must be set before the preference joins the screen, which reads the
            // value through it.
            preference.setPreferenceDataStore(dataStore);
            preference.setOnPreferenceChangeListener(this);
            screen.addPreference(preference);
        }
        setPreferenceScreen(screen);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // A number below the profile's minimum for the type is refused.
        final DocumentType type = DocumentType.valueOf(preference.getKey());
        // Returning false keeps the stored number unchanged. The cast expects IntegerPreference to
        // deliver an Integer.
        return (int) newValue >= settings.getMinNumberForType(type);
    }

    /**
     * Reads and writes the konfig counter named after the preference key (the document type).
     */
    private final class NumberingDataStore extends PreferenceDataStore {

        @Override
        public int getInt(String key, int defValue) {
            // The column name is built from the key, so key X reads nrX. defValue is never used.
            return database.queryInt("SELECT nr" + key + " FROM konfig");
        }

        @Override
        public void putInt(String key, int value) {
            // The update has no WHERE clause, so every konfig row receives the number.
            database.execute("UPDATE konfig SET nr" + key + " = ?", value);
        }

    }

}
