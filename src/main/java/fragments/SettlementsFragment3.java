/*
 * Supplies ReadOnlyListFragment with the "rozliczenia" rows whose "uiddokumentu" equals the
 * "esale:ID" argument, plus the text and icon shown when there are none.
 */
package fragments;

import com.mayer.esale3.R;

/**
 * Lists the settlements of one cash document.
 */
public final class SettlementsFragment3 extends ReadOnlyListFragment {

    @Override
    protected String getRowCondition() {
        return "uiddokumentu = ?";
    }

    @Override
    protected String getRowArg() {
        // The long id becomes the text bound to the "?"; a missing argument makes getLong return
        // 0.
        return String.valueOf(getArguments().getLong("esale:ID"));
    }

    @Override
    protected int getEmptyText() {
        return R.string.empty_accounts;
    }

    @Override
    protected int getEmptyIcon() {
        return R.drawable.ic_cash_multiple_96dp;
    }

    @Override
    protected String getTableName() {
        return "rozliczenia";
    }
}
