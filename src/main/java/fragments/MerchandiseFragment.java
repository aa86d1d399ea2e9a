/*
 * Lists the towary table through the inherited document list, using a table schema that adds each
 * item's photo URL, and opens a product's details on tap.
 */
package fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;
import activities.DetailsActivity;

import content.TableCursorLoader;
import data.Product;

/**
 * The merchandise module: the "towary" table, with the photo of each item; a tap outside
 * selection opens the item's details.
 */
public final class MerchandiseFragment extends BaseDocumentListFragment {

    @Override
    protected String getTableName() {
        return "towary";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        emptyView.setText(R.string.empty_merchandise);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_basket_96dp, 0, 0);
        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The cast relies on the base loader being a TableCursorLoader, and the photo schema is
        // set on it before it is returned.
        TableCursorLoader loader = (TableCursorLoader) super.onCreateLoader(id, args);
        loader.setTableSchema(new Product.PhotoUrlProvider(getContext()));
        return loader;
    }

    @Override
    public void onRowTouch(RecyclerView parent, RecyclerView.ViewHolder holder) {
        // A tap that the selection helper consumes, or one that arrives while the fragment is not
        // resumed, opens nothing.
        if (selectionHelper.onHolderLongClick(holder) || !isResumed())
            return;
        Bundle args = new Bundle(1);
        // The item id travels in a bundle under "esale:ID", the key MerchandiseDetailsFragment
        // reads, and the bundle goes in the DATA extra beside DETAILS 6.
        args.putLong("esale:ID", holder.getItemId());

        Intent intent = new Intent(getContext(), DetailsActivity.class);
        intent.putExtra("com.mayer.esale3.b2b.extra.DETAILS", 6).putExtra("com.mayer.esale3.b2b.extra.DATA", args);
        startActivity(intent);
    }
}
