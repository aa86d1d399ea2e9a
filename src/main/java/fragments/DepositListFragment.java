package fragments;

import com.mayer.esale3.R;

/**
 * Lists the deposits (returnable packaging) held by the client in the "esale:CLIENT_ID" argument.
 */
public final class DepositListFragment extends ReadOnlyListFragment {

    @Override
    protected String getRowCondition() {
        // Rows are filtered by the client id passed as text, not by a document id.
        return "idklienta = ?";
    }

    @Override
    protected String getRowArg() {
        return getArguments().getString("esale:CLIENT_ID", "");
    }

    @Override
    protected int getEmptyText() {
        // The empty text and icon are the same ones the document lines list uses.
        return R.string.empty_items;
    }

    @Override
    protected int getEmptyIcon() {
        return R.drawable.ic_basket_96dp;
    }

    @Override
    protected String getTableName() {
        return "kaucje";
    }
}
