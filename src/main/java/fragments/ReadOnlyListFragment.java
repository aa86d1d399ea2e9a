package fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A read-only list of one table's rows that belong to the object in the arguments: rows ignore
 * touches and the user filter is off.
 */
public abstract class ReadOnlyListFragment extends BaseDocumentListFragment {

    /** The SQL condition that keeps the rows of the object in the arguments; its "?" takes getRowArg(). */
    protected abstract String getRowCondition();

    /** The value of the row condition's "?". */
    protected abstract String getRowArg();

    /**
     * String resource id of the empty-list text.
     */
    protected abstract int getEmptyText();

    /**
     * Drawable resource id shown above the empty-list text.
     */
    protected abstract int getEmptyIcon();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, parent, savedInstanceState);
        emptyView.setText(getEmptyText());
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, getEmptyIcon(), 0, 0);
        return view;
    }

    @Override
    protected ArrayList<String> getFilterStrings(boolean show) {
        ArrayList<String> conditions = super.getFilterStrings(show);
        // The row condition, which ties the list to the object, is added only when show is true.
        if (show) conditions.add(getRowCondition());
        return conditions;
    }

    @Override
    protected String[] getFilterArgs() {
        // Exactly one argument, for the single "?" of the row condition. This replaces the base
        // class's arguments instead of extending them.
        return new String[] {getRowArg()};
    }

    @Override
    public void onRowTouch(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    }

    @Override
    public boolean onRowIntercept(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return false;
    }

    @Override
    protected boolean isFilterEnabled() {
        // Rows are fixed by the object, so the user filter is off.
        return false;
    }
}
