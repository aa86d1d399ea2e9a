package fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Picks a client for a role: the clients whose role has every bit of the "esale:ROLE_MASK"
 * argument (1 client, 4 payer, 8 buyer). A tap gives the client's row id back as extra ROWID;
 * with "esale:ALLOW_CREATE" a new client may be added and is given back the same way.
 */
public final class PartnerPickerFragment extends ClientListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // -1 when no current choice is passed.
        super.onCreate(savedInstanceState);
        // the current choice is highlighted
        adapter.setSelectedId(getArguments().getLong("esale:ID", -1L));
    }

    @Override
    protected ArrayList<String> getFilterStrings(boolean withFixedRestrictions) {
        // A row passes when every bit of the mask is set in "rola". Mask 12 keeps roles 12, 13 and
        // 15 and drops 4 and 8. A mask of 0 (argument absent) keeps every client.
        ArrayList<String> filters = super.getFilterStrings(withFixedRestrictions);
        int mask = getArguments().getInt("esale:ROLE_MASK", 0);
        filters.add("(rola & " + mask + ") = " + mask);
        return filters;
    }

    @Override
    protected boolean hasFloatingButton() {
        return getArguments().getBoolean("esale:ALLOW_CREATE", false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // the new client is the choice
        if (requestCode == 101 && resultCode == Activity.RESULT_OK)
            pick(data.getLongExtra("com.mayer.esale3.b2b.extra.ROWID", -1L));
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRowTouch(RecyclerView parent, RecyclerView.ViewHolder holder) {
        // While a selection action mode is open, taps go to the base selection handling instead of
        // picking.
        if (selectionHelper.getActionMode() != null)
            super.onRowTouch(parent, holder);
        else
            pick(holder.getItemId());
    }

    private void pick(long id) {
        // The result is set before finish so that the caller receives it.
        getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("com.mayer.esale3.b2b.extra.ROWID", id));
        getActivity().finish();
    }
}
