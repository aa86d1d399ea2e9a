/*
 * Supplies the read-only list base class with the historia_obroty table, a row filter on idklienta
 * taken from the fragment arguments, and the empty-list text and icon.
 */
package fragments;

import com.mayer.esale3.R;

/**
 * Lists the turnover history of the client in the "esale:CLIENT_ID" argument.
 */
public final class TurnoverHistoryFragment extends ReadOnlyListFragment {

    @Override
    protected String getRowCondition() {
        return "idklienta = ?";
    }

    @Override
    protected String getRowArg() {
        // A missing client id argument yields an empty string, never null.
        return getArguments().getString("esale:CLIENT_ID", "");
    }

    @Override
    protected int getEmptyText() {
        return R.string.empty_history;
    }

    @Override
    protected int getEmptyIcon() {
        return R.drawable.ic_history_96dp;
    }

    @Override
    protected String getTableName() {
        return "historia_obroty";
    }
}
