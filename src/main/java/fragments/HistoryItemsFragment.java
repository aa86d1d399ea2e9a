/*
 * Lists the items of one document-history entry from the "historia_pozycje" table, using the
 * shared list machinery of BaseDocumentListFragment. The entry is chosen by the ID in the
 * arguments, loaded once and turned into equality filters, with the user filter switched off and
 * row touches ignored.
 */
package fragments;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;

import data.PlaceRecord;

import java.util.ArrayList;

public final class HistoryItemsFragment extends BaseDocumentListFragment {

    /**
     * Cached after the first successful lookup; while the lookup returns null it is retried on the
     * next filter request.
     */
    private PlaceRecord document;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, parent, savedInstanceState);
        emptyView.setText(R.string.empty_items);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_basket_96dp, 0, 0);
        return view;
    }

    // Restricts the rows to the history entry passed in the arguments; "0" matches nothing
    @Override
    protected ArrayList<String> getFilterStrings(boolean show) {
        // When show is false the base conditions come back unchanged and no history entry is
        // loaded.
        ArrayList<String> conditions = super.getFilterStrings(show);
        if (!show) return conditions;

        // An absent argument bundle or missing "esale:ID" key leaves document null, which leads to
        // the "0" condition below.
        if (document == null) {
            Bundle args = getArguments();
            if (args != null && args.containsKey("esale:ID")) {
                long documentId = args.getLong("esale:ID");
                document = database.getDocumentHistory(documentId);
            }
        }

        // Every value is quoted with DatabaseUtils.sqlEscapeString, which wraps it in single
        // quotes and doubles any quote inside it, before it is joined into the condition text.
        if (document != null) {
            conditions.add("data = " +
                    DatabaseUtils.sqlEscapeString(document.email));
            // A null value would not match with "=" in SQL, so null fields are matched with IS
            // NULL instead.
            if (document.name != null) {
                conditions.add("iddokumentu = " +
                        DatabaseUtils.sqlEscapeString(document.name));
            } else {
                conditions.add("iddokumentu IS NULL");
            }
            if (document.address != null) {
                conditions.add("typdokumentu = " +
                        DatabaseUtils.sqlEscapeString(document.address));
            } else {
                conditions.add("typdokumentu IS NULL");
            }

            conditions.add("idklienta = " +
                    DatabaseUtils.sqlEscapeString(document.phone));
        } else {
            conditions.add("0");
        }

        return conditions;
    }

    /**
     * Left empty so that touching a row does nothing.
     */
    @Override
    public void onRowTouch(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    }

    /**
     * Returning false never claims the touch, so the rows are not acted on here.
     */
    @Override
    public boolean onRowIntercept(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return false;
    }

    @Override
    protected String getTableName() {
        return "historia_pozycje";
    }

    /**
     * Turns off filtering, so only the conditions built in getFilterStrings narrow the rows.
     */
    @Override
    protected boolean isFilterEnabled() {
        return false;
    }
}
