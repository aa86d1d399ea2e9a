package preference;

import android.support.v4.app.DialogFragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Base of the preference screens: picks the preferences file and shows the dialogs of the
 * project's own dialog preferences.
 */
public abstract class CustomPreferenceDialogFragment extends PreferenceFragmentCompat {

    /**
     * The same tag the library's fragment uses, so the guard below also sees dialogs the
     * superclass opened.
     */
    private static final String DIALOG_FRAGMENT_TAG = "android.support.v7.preference.PreferenceFragment.DIALOG";

    /**
     * Selects the shared preferences file the screen reads and writes; call it before the
     * preferences are inflated.
     */
    public void setSharedPreferences(String name, int mode) {
        final PreferenceManager manager = getPreferenceManager();
        manager.setSharedPreferencesName(name);
        manager.setSharedPreferencesMode(mode);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Only one preference dialog at a time.
        if (getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) {
            return;
        }

        final DialogFragment f;
        // instanceof lets subclasses share their parent's dialog; any type not listed falls
        // through to the superclass.
        if (preference instanceof StringSetPreference) {
            f = StringSetPreferenceDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof StringPreference || preference instanceof IntegerPreference) {
            f = EditTextPreferenceDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof StringListPreference || preference instanceof IntegerListPreference) {
            f = ListPreferenceDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof InformationPreference) {
            f = InformationPreferenceDialogFragment.newInstance(preference.getKey());
        } else {
            super.onDisplayPreferenceDialog(preference);
            return;
        }

        // The dialog finds its preference by key through this target fragment, so it must be set
        // before show.
        f.setTargetFragment(this, 0);
        f.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
    }

}
