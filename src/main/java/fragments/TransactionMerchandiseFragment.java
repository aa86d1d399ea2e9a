package fragments;

import android.support.v7.widget.RecyclerView;

import activities.TransactionActivity;

/**
 * The merchandise to add to the open document: a tap opens the line dialog of the document type
 * for a new line of the product.
 */
public final class TransactionMerchandiseFragment extends BaseDocumentListFragment {

    @Override
    protected String getTableName() {
        return "towary";
    }

    @Override
    public void onRowTouch(RecyclerView parent, RecyclerView.ViewHolder holder) {
        if (selectionHelper.getActionMode() != null)
            super.onRowTouch(parent, holder);
        else
            ((TransactionActivity) getActivity()).openLineDialog(database.getMerchandise(holder.getItemId()), null);
    }
}
