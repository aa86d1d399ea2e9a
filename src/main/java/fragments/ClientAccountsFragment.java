/*
 * Narrows the inherited settlements list to one client: it adds an idklienta condition when
 * filtering is on, and gives the "esale:CLIENT_ID" argument as the value, or an empty string when
 * that argument is absent.
 */
package fragments;

import java.util.ArrayList;

/**
 * The settlements of the client in the "esale:CLIENT_ID" argument.
 */
public final class ClientAccountsFragment extends SettlementsFragment {

    @Override
    protected ArrayList<String> getFilterStrings(boolean show) {
        ArrayList<String> conditions = super.getFilterStrings(show);
        if (show)
            conditions.add("idklienta = ?");
        return conditions;
    }

    @Override
    protected String[] getFilterArgs() {
        return new String[] {getArguments().getString("esale:CLIENT_ID", "")};
    }
}
