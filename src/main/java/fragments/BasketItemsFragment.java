/*
 * Lists the pozycje rows whose uiddokumentu equals the document id passed in the "esale:ID"
 * argument; this class gives only the table, row filter and empty state, and the inherited list
 * fragment does the rest.
 */
package fragments;

import com.mayer.esale3.R;

/**
 * Lists the lines of one document.
 */
public final class BasketItemsFragment extends ReadOnlyListFragment {

    @Override
    protected String getRowCondition() {
        return "uiddokumentu = ?";
    }

    @Override
    protected String getRowArg() {
        return String.valueOf(getArguments().getLong("esale:ID"));
    }

    @Override
    protected int getEmptyText() {
        return R.string.empty_items;
    }

    @Override
    protected int getEmptyIcon() {
        return R.drawable.ic_basket_96dp;
    }

    @Override
    protected String getTableName() {
        return "pozycje";
    }
}
