/*
 * Shows the document history list limited to one client, and also to a separate payer when one is
 * given, and lets the user pick a document from it. The create-document action in the selection
 * mode opens a yes/no dialog that carries the first selected row id. A yes ends the action mode
 * and hands that id back to the calling activity as an OK result before finishing it. Client,
 * payer and the hide flag come from the fragment arguments and are read before the superclass's
 * onCreate runs.
 */
package fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.mayer.esale3.R;

import app.dialog.MessageDialog;

import java.util.ArrayList;

public final class DocumentPickerFragment extends HistoryFragment {
    private String clientId;

    private String payerId;

    /**
     * When true, the pick action is hidden in the selection mode, so no row id can be returned.
     */
    private boolean disablePicker;

    @Override
    public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
        // The superclass prepares the menu first, and its return value is passed on unchanged.
        boolean result = super.onPrepareActionMode(mode, menu);
        // hide pick button if disabled
        if (disablePicker) {
            MenuItem actionItem = menu.findItem(R.id.menu_item_create_document);
            actionItem.setVisible(false);
        }
        // return value from superclass
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // arguments bundle
        Bundle arguments = getArguments();
        // Without arguments, both ids stay null and the picker stays enabled.
        if (arguments != null) {
            // client IDs
            clientId = arguments.getString("esale:CLIENT_ID");
            payerId = arguments.getString("esale:PAYER_ID");
            disablePicker = arguments.getBoolean("esale:DISABLE_PICKER");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected ArrayList<String> getFilterStrings(boolean client) {
        // With client false, the base clauses are returned unchanged; otherwise exactly one client
        // clause is added. Example: clientId A and payerId B give idklienta IN ('A', 'B'), while a
        // null payer or a payer equal to A gives idklienta = 'A'. sqlEscapeString adds the single
        // quotes and doubles any quote inside the value.
        ArrayList<String> filter = super.getFilterStrings(client);
        // return no client selection
        if (!client) {
            return filter;
        }
        // add client filter string
        if (payerId != null && !payerId.equals(clientId)) {
            filter.add(String.format("idklienta IN (%s, %s)", DatabaseUtils.sqlEscapeString(clientId), DatabaseUtils.sqlEscapeString(payerId)));
        }
        else {
            filter.add("idklienta = " + DatabaseUtils.sqlEscapeString(clientId));
        }
        // return filter clauses array
        return filter;
    }

    @Override
    protected boolean hasFloatingButton() {
        return false;
    }

    @Override
    public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_create_document:
                // show document history select dialog
                showHistoryDialog(adapter.getFirstSelectedItemId());
                return true;

            default:
                return super.onActionItemClicked(mode, item);
        }
    }

    @Override
    protected boolean isFilterEnabled() {
        // documents filter is disabled
        return false;
    }

    @Override
    public void onDialogCreated(android.support.v4.app.DialogFragment dialog) {
        final String fragment = dialog.getTag();
        switch (fragment) {
            // document history select dialog
            case DIALOG_HISTORY_SELECT:
                MessageDialog messageDialog = (MessageDialog) dialog;
                messageDialog.setTitleRes(R.string.title_question);
                messageDialog.setMessage(R.string.message_document_history);
                messageDialog.setDefaultButton(Dialog.BUTTON_NEGATIVE);
                messageDialog.setPositiveText(R.string.button_yes);
                messageDialog.setNegativeText(R.string.button_no);
                messageDialog.setCancelOnTouchOutside(true);
                messageDialog.setListener(this);
                break;

            default:
                super.onDialogCreated(dialog);
        }
    }

    @Override
    public void onButtonClick(android.support.v4.app.DialogFragment dialog, int which) {
        final String fragment = dialog.getTag();
        switch (fragment) {
            // document history select dialog
            case DIALOG_HISTORY_SELECT:
                // Any answer other than yes, including the negative button, only closes the dialog
                // and keeps the selection.
                if (which != Dialog.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    break;
                }
                // extract row id
                long rowId = dialog.getArguments().getLong("id");
                // discard dialog
                dialog.dismiss();
                // finish action mode
                android.support.v7.view.ActionMode actionMode = selectionHelper.getActionMode();
                // The action mode is ended before the activity finishes; it may already be gone,
                // hence the null check.
                if (actionMode != null) actionMode.finish();
                // return result val
                returnRowId(rowId);
                break;

            default:
                super.onButtonClick(dialog, which);
        }
    }

    private void returnRowId(long rowId) {
        // inflate intent and finish activity
        Intent intent = new Intent();
        // The calling activity reads the chosen id from this extra.
        intent.putExtra("com.mayer.esale3.b2b.extra.ROWID", rowId);
        // finish activity
        Activity activity = getActivity();
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    private void showHistoryDialog(long rowId) {
        // show document history select dialog
        if (isResumed()) {
            if (getChildFragmentManager().findFragmentByTag(DIALOG_HISTORY_SELECT) == null) {
                Bundle arguments = new Bundle(1);
                arguments.putLong("id", rowId);
                // create dialog instance and perform transaction
                MessageDialog messageDialog = new MessageDialog();
                messageDialog.setArguments(arguments);
                messageDialog.show(getChildFragmentManager(), DIALOG_HISTORY_SELECT);
            }
        }
    }

    // dialog tag names
    private static final String DIALOG_HISTORY_SELECT = "dialog:history";
}
