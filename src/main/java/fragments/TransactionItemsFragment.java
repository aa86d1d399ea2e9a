/*
 * Lists the lines of the document held by the activity's DocumentSession, laid out in the
 * "pozycje" columns from the session's data store. The fragment registers as an observer in
 * onCreate and unregisters in onDestroy. Each change notice for property 23 refreshes the adapter
 * and the empty label. A tap hands the tapped DocumentLine to TransactionActivity.openLineDialog.
 */
package fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;

import activities.TransactionActivity;
import app.adapter.DataRowAdapter;
import data.ChangeListener;
import data.DocumentLine;
import data.DocumentSession;

/**
 * The lines of the open document, in the column layout of the "pozycje" table; a tap opens the
 * line in the line dialog of the document type.
 */
public final class TransactionItemsFragment extends RecyclerFragment implements ChangeListener {

    private DocumentSession host;
    private DataRowAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity must implement DocumentSession.SessionOwner; the session it returns is
        // shared with the activity.
        host = ((DocumentSession.SessionOwner) getActivity()).getSession();
        host.addObserver(this);
        // The adapter keeps the list that getItems returns, and onChanged only notifies it rather
        // than fetching a new list.
        adapter = new DataRowAdapter(host.getDataStore().getLayout("pozycje"), host.getDocument().getItems());
        adapter.setItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        emptyView.setText(R.string.empty_items);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_basket_96dp, 0, 0);
        recyclerView.setAdapter(adapter);
        // Calling onChanged(23) directly sets the empty label for the current lines as soon as the
        // view exists.
        onChanged(23);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with addObserver in onCreate and stops the session from calling into a
        // destroyed fragment.
        host.removeObserver(this);
    }

    @Override
    public void onChanged(int property) {
        // 23: the lines of the document changed
        if (property != 23 || emptyView == null)
            return;
        // Notices that arrive before the view exists are skipped by the check above, and
        // onCreateView catches up with its own onChanged(23).
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public boolean onRowIntercept(RecyclerView parent, RecyclerView.ViewHolder holder) {
        return false;
    }

    /**
     * The existing line is opened with a null product and null extras, whereas the merchandise
     * list passes a product for a new line.
     */
    @Override
    public void onRowTouch(RecyclerView parent, RecyclerView.ViewHolder holder) {
        ((TransactionActivity) getActivity()).openLineDialog(null, (DocumentLine) adapter.getItem(holder.getAdapterPosition()), null);
    }
}
