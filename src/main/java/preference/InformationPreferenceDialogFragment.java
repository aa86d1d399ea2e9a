/*
 * Builds the message-only dialog for a preference key; closing it by any button leaves every
 * stored value as it was.
 */
package preference;

import android.os.Bundle;
import android.support.v7.preference.PreferenceDialogFragmentCompat;

/**
 * Message-only dialog of InformationPreference; it stores nothing.
 */
public class InformationPreferenceDialogFragment extends PreferenceDialogFragmentCompat {

    /**
     * The key in the arguments lets the base class find the preference whose title and message the
     * dialog shows.
     */
    public static InformationPreferenceDialogFragment newInstance(String key) {
        final Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);

        final InformationPreferenceDialogFragment f = new InformationPreferenceDialogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
    }

}
