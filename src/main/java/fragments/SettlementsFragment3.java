package fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;

import java.util.ArrayList;

/**
 * Lists the settlements of one cash document, read-only: rows ignore touches and the user filter is off.
 */
public final class SettlementsFragment3 extends BaseDocumentListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, parent, savedInstanceState);
        emptyView.setText(R.string.empty_accounts);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_cash_multiple_96dp, 0, 0);
        return view;
    }

    // Restricts the rows to the document passed in the "esale:ID" argument
    @Override
    protected ArrayList<String> getFilterStrings(boolean show) {
        ArrayList<String> conditions = super.getFilterStrings(show);
        if (show) conditions.add("uiddokumentu = " + getArguments().getLong("esale:ID"));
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
        return "rozliczenia";
    }

    @Override
    protected boolean isFilterEnabled() {
        return false;
    }
}
