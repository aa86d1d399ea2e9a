package fragments;

import android.database.DatabaseUtils;

import java.util.ArrayList;

/**
 * The settlements of the client in the "esale:CLIENT_ID" argument.
 */
public final class ClientAccountsFragment extends SettlementsFragment {

    @Override
    protected ArrayList<String> getFilterStrings(boolean show) {
        ArrayList<String> conditions = super.getFilterStrings(show);
        if (show)
            conditions.add("idklienta = " + DatabaseUtils.sqlEscapeString(getArguments().getString("esale:CLIENT_ID", "")));
        return conditions;
    }
}
