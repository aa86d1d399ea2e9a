/*
 * Lists the magazyny table with the current choice preselected. Outside an action mode, a tap
 * returns the tapped row's id to the calling activity and finishes it.
 */
package fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

/**
 * Picks a warehouse: a tap gives its row id back as extra ROWID. "esale:ID" is the current choice.
 */
public final class WarehouseSelectFragment extends BaseDocumentListFragment {

    @Override
    protected String getTableName() {
        return "magazyny";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 when no current choice was passed in.
        adapter.setSelectedId(getArguments().getLong("esale:ID", -1L));
    }

    @Override
    public void onRowTouch(RecyclerView parent, RecyclerView.ViewHolder holder) {
        // While an action mode is active, taps go to the base class's selection handling instead
        // of picking a warehouse.
        if (selectionHelper.getActionMode() != null) {
            super.onRowTouch(parent, holder);
            return;
        }
        getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("com.mayer.esale3.b2b.extra.ROWID", holder.getItemId()));
        getActivity().finish();
    }
}
