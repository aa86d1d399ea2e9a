/*
 * Lists the "zadania" table through BaseDocumentListFragment. A tap outside selection opens
 * DetailsActivity with type 1 and the task's row id. In the selection action mode, the menu offers
 * details for a single selected task, and edit when isEditable also allows it; both end the mode.
 * The floating button, present when the settings allow task creation, opens TaskCreatorActivity
 * without arguments, while edit opens it with the task id and an edit title.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;

/**
 * The tasks module: the "zadania" table. A tap shows the task's details; the profile decides
 * whether tasks may be added (the floating button) and which of them may be edited, both in
 * TaskCreatorActivity.
 */
public final class TasksFragment extends BaseDocumentListFragment {

    @Override
    protected String getTableName() {
        return "zadania";
    }

    @Override
    protected boolean hasFloatingButton() {
        // This is read from the profile settings, so the button follows whether task creation is
        // allowed.
        return settings.isTaskCreation();
    }

    @Override
    public void onFabClick() {
        startActivity(new Intent().setClassName(getContext(), "activities.TaskCreatorActivity"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        emptyView.setText(R.string.empty_tasks);
        return view;
    }

    private void showDetails(long id) {
        Bundle args = new Bundle(1);
        args.putLong("esale:ID", id);
        // Details type 1 with the row id under "esale:ID" is what DetailsActivity receives for a
        // task.
        startActivity(new Intent().setClassName(getContext(), "activities.DetailsActivity")
                .putExtra("com.mayer.esale3.b2b.extra.DETAILS", 1)
                .putExtra("com.mayer.esale3.b2b.extra.DATA", args));
    }

    private void editTask(long id) {
        Bundle args = new Bundle(1);
        args.putLong("esale:ID", id);
        // The id goes in FRAGMENT_ARGS and the title as a string resource id; onFabClick sends
        // neither.
        startActivity(new Intent().setClassName(getContext(), "activities.TaskCreatorActivity")
                .putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_ARGS", args)
                .putExtra("com.mayer.esale3.b2b.extra.TITLE", R.string.title_edit_task));
    }

    /**
     * The profile's task edit mode: 0 forbids editing, 2 allows every task, other modes only the
     * tasks added on the device (nowe).
     */
    private boolean isEditable(long id) {
        switch (settings.getTaskEdit()) {
            case 0:
                return false;
            case 2:
                return true;
            default:
                // Any non-zero nowe value allows editing. For example, in mode 1 a task with nowe
                // 1 is editable and one with nowe 0 is not.
                return database.queryInt("SELECT nowe FROM zadania WHERE rowid = ?", id) != 0;
        }
    }

    @Override
    public void onRowTouch(RecyclerView parent, RecyclerView.ViewHolder holder) {
        // while selecting, a tap toggles the row
        if (!selectionHelper.onHolderLongClick(holder))
            showDetails(holder.getItemId());
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.tasks_context_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Edit and details both need exactly one selected row, so with two rows selected both are
        // hidden. Edit may also need a database query in modes other than 0 and 2.
        boolean single = adapter.getSelectedItemCount() == 1;
        menu.findItem(R.id.menu_item_edit).setVisible(single && isEditable(adapter.getFirstSelectedItemId()));
        menu.findItem(R.id.menu_item_details).setVisible(single);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_edit:
                editTask(adapter.getFirstSelectedItemId());
                // The mode ends after the activity is started, which clears the selection.
                mode.finish();
                return true;
            case R.id.menu_item_details:
                showDetails(adapter.getFirstSelectedItemId());
                mode.finish();
                return true;
            default:
                return super.onActionItemClicked(mode, item);
        }
    }
}
