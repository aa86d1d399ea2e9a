package fragments;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;

import java.util.ArrayList;

/**
 * Lists the deposits (returnable packaging) held by the client in the "esale:CLIENT_ID" argument, read-only.
 */
public final class DepositListFragment extends BaseDocumentListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, parent, savedInstanceState);
        emptyView.setText(R.string.empty_items);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_basket_96dp, 0, 0);
        return view;
    }

    @Override
    protected ArrayList<String> getFilterStrings(boolean show) {
        ArrayList<String> conditions = super.getFilterStrings(show);
        if (show)
            conditions.add("idklienta = " + DatabaseUtils.sqlEscapeString(getArguments().getString("esale:CLIENT_ID", "")));
        return conditions;
    }

    @Override
    public void onRowTouch(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    }

    @Override
    public boolean onRowIntercept(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return false;
    }

    @Override
    protected String getTableName() {
        return "kaucje";
    }

    @Override
    protected boolean isFilterEnabled() {
        return false;
    }
}
