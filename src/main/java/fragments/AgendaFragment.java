/*
 * Lists the "plan" entries through the shared list base and lets the user complete a pending one
 * in two dialog steps. The plan rowid is stored in the arguments of each dialog. The realization
 * step passes that rowid on to the summary dialog. The summary step then writes the completion
 * through completeEntry. Both dialogs are set up in onDialogCreated by tag, so a dialog restored
 * after recreation is set up the same way as a new one.
 */
package fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;

import app.dialog.RealizationDialog;
import app.dialog.SummaryDialog;
import content.CalendarUtils;
import data.TaskRecord;

import java.util.Date;

/**
 * The agenda module: the "plan" table. A tap on a pending entry shows the task to carry out
 * (RealizationDialog), then completes the entry with the user's comments (SummaryDialog); other
 * entries show their details.
 */
public final class AgendaFragment extends BaseDocumentListFragment {

    @Override
    protected String getTableName() {
        // The base class uses this name for the saved column layout, the user filters and the
        // colour column of the list.
        return "plan";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The base shows this text when the loaded cursor has no rows.
        emptyView.setText(R.string.empty_agenda);
        return view;
    }

    private void showDetails(long id) {
        Bundle args = new Bundle(1);
        // DetailsActivity receives details kind 0 and the rowid wrapped in a nested Bundle under
        // the DATA extra.
        args.putLong("esale:ID", id);
        startActivity(new Intent().setClassName(getContext(), "activities.DetailsActivity")
                .putExtra("com.mayer.esale3.b2b.extra.DETAILS", 0)
                .putExtra("com.mayer.esale3.b2b.extra.DATA", args));
    }

    /**
     * The dialogs keep the plan entry's rowid in their arguments.
     */
    private void showDialog(DialogFragment dialog, String tag, long id) {
        // A second tap while a dialog with this tag is already attached opens nothing more.
        if (getChildFragmentManager().findFragmentByTag(tag) != null) return;
        Bundle args = new Bundle(1);
        args.putLong("esale:ID", id);
        dialog.setArguments(args);
        dialog.show(getChildFragmentManager(), tag);
    }

    @Override
    public void onRowTouch(RecyclerView parent, RecyclerView.ViewHolder holder) {
        // while selecting, a tap toggles the row
        if (selectionHelper.onHolderLongClick(holder)) return;
        // The holder's item id is the plan rowid, and it is used both in the status query and as
        // the dialog argument.
        long id = holder.getItemId();
        // only a pending entry (status -1) can be completed
        if (database.queryInt("SELECT status FROM plan WHERE rowid = ?", id) != -1) {
            showDetails(id);
            return;
        }
        showDialog(new RealizationDialog(), "dialog:realization", id);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.agenda_context_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Details work on one row only, so the item is hidden as soon as two or more rows are
        // selected.
        menu.findItem(R.id.menu_item_details).setVisible(adapter.getSelectedItemCount() == 1);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_details:
                // The action mode is finished after the details open, which ends the selection.
                showDetails(adapter.getFirstSelectedItemId());
                mode.finish();
                return true;
            default:
                // For other items the base returns false.
                return super.onActionItemClicked(mode, item);
        }
    }

    @Override
    public void onDialogCreated(DialogFragment dialog) {
        switch (dialog.getTag()) {
            case "dialog:realization": {
                RealizationDialog realizationDialog = (RealizationDialog) dialog;
                realizationDialog.setTitleRes(R.string.title_details_agenda);
                realizationDialog.setCancelOnTouchOutside(true);
                realizationDialog.setListener(this);
                // The rowid comes from the arguments set in showDialog, which stay with the
                // fragment when it is recreated.
                realizationDialog.loadTask(dialog.getArguments().getLong("esale:ID"));
                break;
            }
            case "dialog:summary": {
                SummaryDialog summaryDialog = (SummaryDialog) dialog;
                summaryDialog.setTitleRes(R.string.title_details_agenda);
                // Unlike the realization dialog, this one is not set to cancel on an outside
                // touch.
                summaryDialog.setListener(this);
                summaryDialog.loadTask(dialog.getArguments().getLong("esale:ID"));
                break;
            }
            default:
                // The filter, print and realize dialogs fall through to the base setup.
                super.onDialogCreated(dialog);
                break;
        }
    }

    @Override
    public void onButtonClick(DialogFragment dialog, int which) {
        switch (dialog.getTag()) {
            case "dialog:realization":
                // The realization dialog closes on any button, and only the positive button goes
                // on to the summary with the same rowid.
                dialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE)
                    showDialog(new SummaryDialog(), "dialog:summary", dialog.getArguments().getLong("esale:ID"));
                break;
            case "dialog:summary":
                if (which == DialogInterface.BUTTON_POSITIVE)
                    completeEntry(((SummaryDialog) dialog).getAgendaUid(), ((SummaryDialog) dialog).getComments());
                // The dialog is dismissed only after its values have been read.
                dialog.dismiss();
                break;
            default:
                super.onButtonClick(dialog, which);
                break;
        }
    }

    /**
     * Marks the plan entry finished (status 1, sent with the next exchange) now, with the comments,
     * and drops its reminder.
     */
    private void completeEntry(long id, String comments) {
        TaskRecord entry = database.getPlanEntry(id);
        // If no entry is found for the id, nothing is saved and nothing is reported.
        if (entry == null) return;
        entry.status = 1;
        entry.completionDate = new Date();
        entry.notes = comments;
        database.savePlanEntry(entry);
        // Only this one rowid is reported as changed for the plan table.
        database.notifyRowsChanged("plan", new long[] {id});
        // The calendar update receives the entry's subject, not its rowid.
        CalendarUtils.update(getContext(), database, entry.subject);
    }
}
