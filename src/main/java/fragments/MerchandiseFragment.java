package fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;

import content.TableCursorLoader;
import data.Product;

/**
 * The merchandise module: the "towary" table, with the photo of each item.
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
        TableCursorLoader loader = (TableCursorLoader) super.onCreateLoader(id, args);
        loader.setTableSchema(new Product.PhotoUrlProvider(getContext()));
        return loader;
    }
}
