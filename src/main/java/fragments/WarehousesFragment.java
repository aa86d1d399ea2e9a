/*
 * Lists the magazyny table and sets its own empty text once the base view is built. A plain tap
 * opens a details screen for the tapped row, with the row id passed in a nested bundle.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;
import activities.DetailsActivity;

/**
 * The warehouses module: the "magazyny" table; a tap outside selection opens the warehouse's
 * details.
 */
public final class WarehousesFragment extends BaseDocumentListFragment {

    @Override
    protected String getTableName() {
        return "magazyny";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view must exist before its empty view can take the text.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        emptyView.setText(R.string.empty_warehouses);
        return view;
    }

    @Override
    public void onRowTouch(RecyclerView parent, RecyclerView.ViewHolder holder) {
        // Details open only when the selection helper does not take the tap.
        if (!selectionHelper.onHolderLongClick(holder))
            showDetails(holder.getItemId());
    }

    private void showDetails(long id) {
        // A tap arriving while the fragment is not resumed starts nothing.
        if (!isResumed())
            return;
        Bundle args = new Bundle(1);
        args.putLong("esale:ID", id);

        Intent intent = new Intent(getContext(), DetailsActivity.class);
        // The id travels in a nested bundle under esale:ID, the argument WarehouseDetailsFragment
        // reads.
        intent.putExtra("com.mayer.esale3.b2b.extra.DETAILS", 5).putExtra("com.mayer.esale3.b2b.extra.DATA", args);
        startActivity(intent);
    }
}
