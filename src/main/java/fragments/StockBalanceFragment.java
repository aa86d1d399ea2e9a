package fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

import com.mayer.esale3.R;
import app.adapter.PriceAdapter;
import data.AppDatabase;

/**
 * Lists the price levels with the prices of the product in the "esale:ID" argument (a towary
 * rowid).
 */
public final class StockBalanceFragment extends ListFragment {

    public StockBalanceFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppDatabase database = AppDatabase.getInstance();
        // The default database is opened before the price levels and the product are read from it.
        database.openDefault(getContext());
        setEmptyText(getString(R.string.empty_items));
        // With no "esale:ID" argument the product is looked up by rowid -1.
        setListAdapter(new PriceAdapter(android.R.layout.simple_list_item_1, database.getPriceLevels(),
                database.getMerchandise(getArguments().getLong("esale:ID", -1))));
    }
}
