/*
 * Row touch hooks for a RecyclerView: a boolean check on a row's holder and a notification when a
 * row is touched.
 */
package app.selection;

import android.support.v7.widget.RecyclerView;

public interface RowTouchCallback
{
    boolean onRowIntercept(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

    void onRowTouch(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);
}
