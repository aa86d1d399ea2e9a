/*
 * Shows the client table as a list with predefined filters and lets the user add, edit, remove,
 * print accounts for and view details of clients. Tapping a row runs startTransaction: a chain of
 * checks, then an optional info dialog, then a document type chooser, and finally
 * TransactionActivity. Left and right swipes send an email or dial the client's phone. Each dialog
 * is shown under a string tag. onDialogCreated configures it by that tag, and onButtonClick or
 * onItemClick2 route its result by the same tag, so each tag must match exactly across the show
 * call and both handlers. Swiping is switched off while the selection action mode is open and
 * switched back on when it closes.
 */
package fragments;

import activities.ClientCreatorActivity;
import activities.DetailsActivity;
import activities.TransactionActivity;

import app.adapter.StyledNameAdapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mayer.esale3.R;

import content.IntentFactory;

import data.DocumentType;
import data.SqlCondition;

import app.dialog.ListDialog;
import app.dialog.MessageDialog;
import app.dialog.PrintDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import print.PrintFragment;
import print.PrinterType;
import print.PrintingService;
import print.jobs.JobId;

import android.support.v7.view.ActionMode;

import app.util2.Analytics;
import app.util2.AppLog;
import app.util2.LicenseManager;

import widget.SwipeActionCallback;

/**
 * Implements OnSwipeListener so that the SwipeActionCallback built in onCreate reports completed
 * swipes back to onItemSwiped.
 */
public class ClientListFragment extends BaseDocumentListFragment implements SwipeActionCallback.OnSwipeListener {
    /**
     * Copied from settings.isClientCreation() in onCreate. It shows the floating button, enables
     * the add menu item and shows the remove action.
     */
    private boolean canAddOrRemove;
    /**
     * True when the client edit mode is not 0. It only controls whether the edit action is visible
     * for a single selected row; editClient checks the mode again on its own.
     */
    private boolean singleEditable;
    /**
     * Starts as the configured document types, keeps only those also listed as quick client types,
     * then drops warehouse types. When empty, a row tap opens details. With exactly one entry, the
     * chooser dialog is skipped.
     */
    private ArrayList<DocumentType> documentTypes;
    /**
     * Created in onCreate, attached to the RecyclerView in onCreateView, and toggled by the action
     * mode callbacks, so onCreate must run first.
     */
    private SwipeActionCallback swipeHelper;

    @Override protected String getTableName () { return "klienci"; }

    /**
     * The last four filters each test one bit of rola by masking it and comparing with the same
     * value. For example, "rola & 4" equal to "4" matches rola 6 (binary 110) but not rola 3
     * (binary 011).
     */
    @Override
    protected SqlCondition[] getPredefinedFilters () {
        return new SqlCondition[] {
            new SqlCondition("klienci", "liczbanalpoterm", "0",
                2, 1, R.string.filter_KLIENCI_0),
            new SqlCondition("klienci", "dlug", "0",
                2, 1, R.string.filter_KLIENCI_1),
            new SqlCondition("klienci", "dlug", "0",
                4, 1, R.string.filter_KLIENCI_2),
            new SqlCondition("klienci", "limitdlugu", "0",
                2, 1, R.string.filter_KLIENCI_3),
            new SqlCondition("klienci", "nowy", "1",
                0, 1, R.string.filter_KLIENCI_4),
            new SqlCondition("klienci", "blokada", "1",
                0, 1, R.string.filter_KLIENCI_5),
            new SqlCondition("klienci", "rola & 1", "1",
                0, 1, R.string.filter_KLIENCI_6),
            new SqlCondition("klienci", "rola & 2", "2",
                0, 1, R.string.filter_KLIENCI_7),
            new SqlCondition("klienci", "rola & 4", "4",
                0, 1, R.string.filter_KLIENCI_8),
            new SqlCondition("klienci", "rola & 8", "8",
                0, 1, R.string.filter_KLIENCI_9)
        };
    }

    @Override
    protected boolean hasFloatingButton () { return canAddOrRemove; }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        documentTypes = settings.getDocumentTypes();
        // retainAll on the ArrayList keeps the order from getDocumentTypes. That order decides
        // which type becomes entry 0 in openTransactionDialog and how the chooser lists them.
        documentTypes.retainAll(settings.getClientQuickDocumentTypes());
        canAddOrRemove = settings.isClientCreation();
        singleEditable = settings.getClientEdit() != 0;

        // 12: swiping to the left and to the right
        swipeHelper = new SwipeActionCallback(getContext(), this, 12);

        // The icons match the two swipe actions handled in onItemSwiped: dialing a phone number
        // and sending an email.
        swipeHelper.setBackgroundResources(R.color.google_green, R.color.google_yellow);
        swipeHelper.applyBackgroundResources(R.drawable.ic_phone, R.drawable.ic_email);

        // Warehouse types are removed through the iterator, because calling documentTypes.remove
        // inside a for-each loop would throw ConcurrentModificationException.
        for (Iterator<DocumentType> it = documentTypes.iterator(); it.hasNext();)
            if (it.next().isWarehouseType())
                it.remove();
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the add item that onPrepareOptionsMenu enables or disables and
        // onOptionsItemSelected handles.
        inflater.inflate(R.menu.clients_menu, menu);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view is inflated first because emptyView and recyclerView are only usable after
        // super.onCreateView has run.
        View root = super.onCreateView(inflater, container, savedInstanceState);
        emptyView.setText(R.string.empty_clients);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_people_96dp, 0, 0);

        // ItemTouchHelper drives the callback from onCreate and turns swipe gestures into
        // onItemSwiped calls.
        android.support.v7.widget.helper.ItemTouchHelper swipeHelp = new android.support.v7.widget.helper.ItemTouchHelper(swipeHelper);
        swipeHelp.attachToRecyclerView(recyclerView);
        return root;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        if (item.getItemId() == R.id.menu_item_add) {
            addClient();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu (Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // When client creation is off, the add item stays in the menu but is disabled rather than
        // hidden.
        menu.findItem(R.id.menu_item_add).setEnabled(canAddOrRemove);
    }

    @Override
    public void onItemClick2 (DialogFragment fragment, AdapterView<?> adapterView, View view, int position, long id) {
        final String tag = fragment.getTag();
        switch (tag) {
            // The chooser's arguments carry the clientId stored by openTransactionDialog. The
            // chosen type and that id open TransactionActivity with request code 1, the same code
            // the single-type path uses. Code 1 is not handled here, so its result reaches
            // super.onActivityResult.
            case "dialog:transaction":
                // Dismissing first removes the "dialog:transaction" tag from the child manager.
                // startTransaction refuses to start while that tag is present, so this dismissal
                // lets later taps open a new chooser.
                fragment.dismiss();
                DocumentType type = (DocumentType) adapterView.getItemAtPosition(position);
                Bundle args = fragment.getArguments();
                String clientId = args.getString("clientId");
                Intent intent = new Intent(getContext(), TransactionActivity.class);
                intent.putExtra("com.mayer.esale3.b2b.extra.DOCUMENT_TYPE", type)
                    .putExtra("com.mayer.esale3.b2b.extra.ENTITY_ID", clientId);
                startActivityForResult(intent, 1);
                break;
            default:
                super.onItemClick2(fragment, adapterView, view, position, id);
        }
    }

    @Override
    public boolean onCreateActionMode (ActionMode actionMode, Menu menu) {
        super.onCreateActionMode(actionMode, menu);
        MenuInflater inflater = actionMode.getMenuInflater();
        inflater.inflate(R.menu.clients_context_menu, menu);
        // Swipes are blocked during selection, so a stray swipe cannot dial or email while rows
        // are being picked. onDestroyActionMode turns them back on.
        swipeHelper.setSwipeEnabled(false);
        return true;
    }

    @Override
    public boolean onActionItemClicked (ActionMode actionMode, MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            // Edit and details act on the first selected row and close the action mode at once.
            // Remove and print leave it open; it is only finished in onButtonClick after the user
            // confirms, so cancelling keeps the selection.
            case R.id.menu_item_edit:
                editClient(adapter.getFirstSelectedItemId());
                actionMode.finish();
                return true;
            case R.id.menu_item_remove:
                confirmRemove(adapter.getSelectedItemIds());
                return true;
            case R.id.menu_item_print:
                printAccounts(adapter.getFirstSelectedItemId());
                return true;
            case R.id.menu_item_details:
                showDetails(adapter.getFirstSelectedItemId());
                actionMode.finish();
                return true;
            default:
                return super.onActionItemClicked(actionMode, item);
        }
    }

    @Override
    public boolean onPrepareActionMode (ActionMode actionMode, Menu menu) {
        super.onPrepareActionMode(actionMode, menu);
        // Visibility follows the selection count. With two rows selected, only remove can be
        // visible, and only when canAddOrRemove is true. With one row, print is shown but stays
        // disabled unless the main or PDF printer interface is configured.
        final int count = adapter.getSelectedItemCount();
        menu.findItem(R.id.menu_item_edit).setVisible(singleEditable && count == 1);
        menu.findItem(R.id.menu_item_print).setEnabled(contentManager.isInterfaceConfigured(PrinterType.MAIN) ||
            contentManager.isInterfaceConfigured(PrinterType.PDF)).setVisible(count == 1);
        menu.findItem(R.id.menu_item_remove).setVisible(canAddOrRemove && count > 0);
        menu.findItem(R.id.menu_item_details).setVisible(count == 1);
        return true;
    }

    @Override
    public void onDestroyActionMode (ActionMode actionMode) {
        super.onDestroyActionMode(actionMode);
        swipeHelper.setSwipeEnabled(true);
    }

    @Override
    public void onRowTouch (RecyclerView view, RecyclerView.ViewHolder holder) {
        // When the selection helper does not take the touch, the row is treated as a plain tap. It
        // is highlighted and then opened in details or the transaction flow, depending on whether
        // any document type remains.
        if (!selectionHelper.onHolderLongClick(holder)) {
            adapter.setSelectedId(holder.getItemId());
            if (documentTypes.isEmpty())
                showDetails(holder.getItemId());
            else startTransaction(holder.getItemId());
        }
    }

    @Override
    public boolean onRowIntercept (RecyclerView view, RecyclerView.ViewHolder holder) {
        // Returning true reports the event as handled by the selection helper, after marking the
        // row as the current selection.
        if (selectionHelper.onHolderClick(holder)) {
            adapter.setSelectedId(holder.getItemId());
            return true;
        }
        return false;
    }

    @Override
    public void onFabClick () {
        addClient();
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Request codes 101 and 102 are the ones used by addClient and editClient. A result other
        // than RESULT_OK returns silently without calling super, so only a successful save shows a
        // snackbar.
        switch (requestCode) {
            case 101:
                if (resultCode != Activity.RESULT_OK)
                    return;
                Snackbar.make(rootView, R.string.toast_client_stored, Snackbar.LENGTH_LONG).show();
                break;
            case 102:
                if (resultCode != Activity.RESULT_OK)
                    return;
                Snackbar.make(rootView, R.string.toast_client_changed, Snackbar.LENGTH_LONG).show();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onButtonClick (DialogFragment fragment, int which) {
        final String tag = fragment.getTag();
        final Bundle args;
        switch (tag) {
            // The info dialog can only be closed with its OK button, so any click continues to the
            // document type step for the client whose id startTransaction stored in the arguments.
            case "dialog:info":
                fragment.dismiss();
                args = fragment.getArguments();
                openTransactionDialog(args.getString("clientId"));
                break;
            case "dialog:remove":
                // For removal, only the positive button deletes. The ids come from the dialog's
                // arguments rather than from the adapter, so they remain available after the
                // action mode is finished just before.
                if (which != DialogInterface.BUTTON_POSITIVE)
                    fragment.dismiss();
                else {
                    fragment.dismiss();
                    ActionMode actionMode = selectionHelper.getActionMode();
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    args = fragment.getArguments();
                    removeClients(args.getLongArray("ids"));
                }
                break;
            case "dialog:printParamsAccounts":
                if (which != DialogInterface.BUTTON_POSITIVE)
                    fragment.dismiss();
                else {
                    // The row id, printer and copy count are all taken from the dialog and its
                    // arguments before it is dismissed. The action mode then closes, and the print
                    // starts with those values.
                    args = fragment.getArguments();
                    final long id = args.getLong("id");
                    PrintDialog dialog = (PrintDialog) fragment;
                    final PrinterType printer = dialog.getSelectedPrinter();
                    final int copies = dialog.getCopies();
                    fragment.dismiss();
                    ActionMode actionMode = selectionHelper.getActionMode();
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    startAccountPrint(id, printer, copies);
                }
                break;
            default:
                super.onButtonClick(fragment, which);
        }
    }

    /**
     * Each branch configures its dialog only from the arguments bundle given when it was shown,
     * plus this fragment as listener. No fields of the dialog call site are used.
     */
    @Override
    public void onDialogCreated (DialogFragment fragment) {
        final String tag = fragment.getTag();
        switch (tag) {
            case "dialog:transaction":
                Bundle args = fragment.getArguments();
                // This is the same ArrayList that openTransactionDialog stored with
                // putSerializable, read back with an unchecked cast.
                ArrayList<DocumentType> types = (ArrayList<DocumentType>)
                    args.getSerializable("types");
                StyledNameAdapter adapter = new StyledNameAdapter(
                    R.layout.listitem_single, types, true);

                ListDialog dialog = (ListDialog) fragment;
                dialog.setTitleRes(R.string.title_select_doc_type);
                dialog.setCancelOnTouchOutside(true);
                dialog.setListener(this);
                dialog.setAdapter(adapter);
                break;
            case "dialog:printParamsAccounts":
                PrintDialog printDialog = (PrintDialog) fragment;
                printDialog.setTitleRes(R.string.title_print);
                printDialog.setCancelOnTouchOutside(true);
                printDialog.setListener(this);
                break;
            case "dialog:remove":
                MessageDialog msgDialog = (MessageDialog) fragment;
                msgDialog.setTitleRes(R.string.title_question);
                msgDialog.setMessage(R.string.message_client_removal);
                // The default button for removal is "no", so the destructive choice must be picked
                // explicitly.
                msgDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
                msgDialog.setPositiveText(R.string.button_yes);
                msgDialog.setNegativeText(R.string.button_no);
                msgDialog.setCancelOnTouchOutside(true);
                msgDialog.setListener(this);
                break;
            case "dialog:info":
                args = fragment.getArguments();
                String extraInfo = args.getString("extraInfo");
                msgDialog = (MessageDialog) fragment;
                msgDialog.setTitleRes(R.string.title_info);
                msgDialog.setMessage(extraInfo);
                msgDialog.setDefaultButton(DialogInterface.BUTTON_POSITIVE);
                msgDialog.setPositiveText(R.string.button_ok);
                msgDialog.setListener(this);
                // Without cancel, the only way out of the info dialog is OK. That guarantees the
                // flow reaches the "dialog:info" branch of onButtonClick.
                msgDialog.setCancelable(false);
                break;
            default:
                super.onDialogCreated(fragment);
        }
    }

    @Override
    public void onItemSwiped (RecyclerView.ViewHolder viewHolder, int direction) {
        // Notifying the row as changed redraws it in place, so the item returns to the list after
        // the swipe instead of staying swiped out. Then the direction picks the action.
        adapter.notifyItemChanged(viewHolder.getAdapterPosition());
        // 4: swiped to the left
        if (direction == 4)
            sendEmail(viewHolder.getItemId());
        else dialPhone(viewHolder.getItemId());
    }

    /**
     * Each id is checked separately: its nowy check must pass and no row in dokumenty may
     * reference its client id. Rows that fail are skipped without a message. All ids, not just the
     * deleted ones, are then passed to notifyRowsChanged. For example, with three rows selected
     * where one has documents, the snackbar reports 2 removed. With none removed, it still shows a
     * count of 0.
     */
    private void removeClients (long... ids) {
        if (ids == null || ids.length == 0)
            return;
        int removed = 0;
        boolean removal = false;
        for (long id : ids) {
            if (!database.hasRows("SELECT nowy FROM klienci WHERE rowid = ?", id))
                continue;
            String clientId = database.queryString("SELECT id FROM klienci WHERE rowid = ?", id);
            if (database.hasRows("SELECT count(*) > 0 FROM dokumenty WHERE idklienta = ?", clientId))
                continue;
            String clientName = database.queryString("SELECT nazwa1 FROM klienci WHERE rowid = ?", id);
            if (database.deleteClient(id)) {
                removal = true;
                ++removed;
                AppLog.log("Client removed; id = " + clientId + ", name = " + clientName);
            }
        }
        if (removal) {
            database.notifyRowsChanged("klienci", ids);
        }

        Snackbar.make(rootView, getResources().getQuantityString(R.plurals.toast_clients_removed,
            removed, removed), Snackbar.LENGTH_SHORT).show();
    }

    private void editClient (long id) {
        // mode 0 forbids editing, mode 2 allows editing every client, other modes only new ones
        switch (settings.getClientEdit()) {
            case 0:
                Snackbar.make(rootView, R.string.toast_client_uneditable,
                    Snackbar.LENGTH_LONG).show();
                return;
            default:
                final boolean changeable = database.hasRows("SELECT nowy FROM " +
                    "klienci WHERE _id = ?", id);
                if (!changeable) {
                    Snackbar.make(rootView, R.string.toast_client_uneditable,
                        Snackbar.LENGTH_LONG).show();
                    return;
                }
            case 2:
                break;
        }

        // The row id under "esale:ID" and the edit title are the only things that differ from the
        // intent built in addClient.
        Bundle args = new Bundle(1);
        args.putLong("esale:ID", id);

        Intent intent = new Intent(getContext(), ClientCreatorActivity.class);
        intent.putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_NAME", ClientEditorFragment.class.getName())
            .putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_TAG", "fragment:client-editor")
            .putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_ARGS", args)
            .putExtra("com.mayer.esale3.b2b.extra.TITLE", R.string.title_edit_client);
        startActivityForResult(intent, 102);
    }

    private void addClient () {
        // Taps that arrive while the fragment is not resumed are ignored, so no activity is
        // started from a paused screen.
        if (!isResumed())
            return;
        Intent intent = new Intent(getContext(), ClientCreatorActivity.class);
        intent.putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_NAME", ClientEditorFragment.class.getName())
            .putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_TAG", "fragment:client-editor")
            .putExtra("com.mayer.esale3.b2b.extra.TITLE", R.string.title_add_client);
        startActivityForResult(intent, 101);
    }

    private void confirmRemove (long... ids) {
        if (ids == null || ids.length == 0)
            return;
        Bundle args = new Bundle(1);
        args.putLongArray("ids", ids);

        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(args);
        dialog.show(getChildFragmentManager(), "dialog:remove");
    }

    private void sendEmail (long id) {
        // Long.MIN_VALUE is treated as no row, and the call does nothing.
        if (id == Long.MIN_VALUE)
            return;
        if (!isResumed())
            return;
        String email = database.queryString("SELECT email FROM klienci WHERE _id = " + id);
        String[] emails = null;
        // When the client has no stored email, the recipient array stays null and the email app
        // opens with no address filled in.
        if (email != null)
            emails = new String[] { email };
        Intent sendEmail = IntentFactory.makeEmailIntent(emails, null, null, null, null);
        sendEmail.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // The intent is only started when canResolve reports a handler for it, so nothing happens
        // on a device without a matching app.
        if (IntentFactory.canResolve(getContext(), sendEmail))
            startActivity(sendEmail);
    }

    private void dialPhone (long id) {
        if (id == Long.MIN_VALUE)
            return;
        if (!isResumed())
            return;
        String phone = database.queryString("SELECT telefon FROM klienci WHERE _id = " + id);
        Intent dialPhone = IntentFactory.makeDialIntent(phone);
        dialPhone.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        if (IntentFactory.canResolve(getContext(), dialPhone))
            startActivity(dialPhone);
    }

    private void showDetails (long id) {
        if (id == Long.MIN_VALUE)
            return;
        if (!isResumed())
            return;
        String clientId = database.queryString("SELECT id FROM klienci WHERE rowid = ?", id);
        Bundle args = new Bundle(3);
        args.putLong("esale:ID", id);
        args.putString("esale:CLIENT_ID", clientId);
        // Details open for this client with the picker switched off, keyed by both the row id and
        // the client's own id column.
        args.putBoolean("esale:DISABLE_PICKER", true);

        Intent intent = new Intent(getContext(), DetailsActivity.class);
        intent.putExtra("com.mayer.esale3.b2b.extra.DETAILS", 4).putExtra("com.mayer.esale3.b2b.extra.DATA", args);
        startActivity(intent);
    }

    private void startTransaction (long id) {
        if (id == Long.MIN_VALUE)
            return;
        // The tag check stops a second chooser from opening while one is still on screen, for
        // example after a quick double tap.
        if (!isResumed() || getChildFragmentManager().findFragmentByTag("dialog:transaction") != null)
            return;
        if (checkRecoveryFile())
            return;
        // The query yields 1 when bit 1 of rola is set, and the same ?1 binds both places. For
        // example, rola 5 gives (5 & 1) = 1, which is 1, while rola 4 gives 0. The recipient
        // snackbar appears when hasRows reports false.
        if (!database.hasRows("SELECT (rola & ?1) = ?1 FROM klienci WHERE rowid = ?2",
            1, id)) {
            Snackbar.make(rootView, R.string.toast_client_role_recipient, Snackbar.LENGTH_LONG).show();
            return;
        }
        if (isDocumentCreationLocked())
            return;
        if (checkExchangeRequired())
            return;
        if (documentTypes.isEmpty()) {
            Snackbar.make(rootView, R.string.toast_document_unsupported, Snackbar.LENGTH_LONG)
                .show();
            return;
        }
        String extraInfo = null;
        String extraColumn = settings.getClientMessageField();
        // The column name from settings is formatted into the SQL. Locale.US keeps the %d row id
        // in ASCII digits. Any RuntimeException from the query is only printed, extraInfo stays
        // null, and the flow goes on without the info dialog.
        if (!TextUtils.isEmpty(extraColumn))
            try {
                String sql = String.format(Locale.US, "SELECT %s FROM klienci WHERE rowid = %d",
                    extraColumn, id);
                extraInfo = database.queryString(sql);
            } catch (RuntimeException re) {
                re.printStackTrace();
            }
        String clientId = database.queryString("SELECT id FROM klienci WHERE rowid = ?", id);
        // With no extra text, the flow goes straight to the document type step. Otherwise the info
        // dialog carries both values, and onButtonClick resumes from it.
        if (TextUtils.isEmpty(extraInfo))
            openTransactionDialog(clientId);
        else {
            Bundle args = new Bundle(2);
            args.putString("clientId", clientId);
            args.putString("extraInfo", extraInfo);
            MessageDialog dialog = new MessageDialog();
            dialog.setArguments(args);
            dialog.show(getChildFragmentManager(), "dialog:info");
        }
    }

    private void openTransactionDialog (String clientId) {
        // With a single allowed type, no chooser is shown and the transaction opens directly with
        // request code 1.
        if (documentTypes.size() == 1) {
            Intent intent = new Intent(getContext(), TransactionActivity.class);
            intent.putExtra("com.mayer.esale3.b2b.extra.DOCUMENT_TYPE", documentTypes.get(0))
                .putExtra("com.mayer.esale3.b2b.extra.ENTITY_ID", clientId);
            startActivityForResult(intent, 1);
        } else {
            Bundle args = new Bundle(2);
            args.putString("clientId", clientId);
            args.putSerializable("types", documentTypes);
            ListDialog dialog = new ListDialog();
            dialog.setArguments(args);
            dialog.show(getChildFragmentManager(), "dialog:transaction");
        }
    }

    /**
     * Three checks run in order before the dialog appears: a printer or PDF interface must be
     * configured, the license must carry the feature bit tested here, and rozrachunki must hold at
     * least one row for the client's id. Only the row id goes into the dialog arguments.
     */
    private void printAccounts (long id) {
        if (!contentManager.isInterfaceConfigured(PrinterType.MAIN) &&
            !contentManager.isInterfaceConfigured(PrinterType.PDF)) {
            Snackbar.make(rootView, R.string.toast_no_printer, Snackbar.LENGTH_LONG).show();
            return;
        }

        if (!LicenseManager.getInstance().hasFeatureBit(65536)) {
            Snackbar.make(rootView, R.string.toast_license_limited, Snackbar.LENGTH_LONG).show();
            return;
        }
        final String sbId = database.queryString("SELECT id FROM klienci WHERE rowid = ?", id);
        int count = database.queryInt("SELECT count(*) FROM rozrachunki WHERE idklienta = ?", sbId);
        if (count <= 0) {
            Snackbar.make(rootView, R.string.toast_no_accounts, Snackbar.LENGTH_LONG).show();
            return;
        }
        Bundle args = new Bundle(1);
        args.putLong("id", id);

        PrintDialog dialog = new PrintDialog();
        dialog.setArguments(args);
        dialog.show(getChildFragmentManager(), "dialog:printParamsAccounts");
    }

    private void startAccountPrint (long clientId, PrinterType printer, int copies) {
        JobId printable = new JobId(clientId);

        android.support.v4.app.FragmentManager manager = getChildFragmentManager();
        // The printing fragment is added only when none exists under its tag, which keeps one
        // instance. commitNow adds it immediately, so it is in place before the print service is
        // started below.
        if (manager.findFragmentByTag("fragment:printing-service") == null) {
            PrintFragment printerService = new PrintFragment();
            manager.beginTransaction().add(printerService, "fragment:printing-service").commitNow();
        }

        Bundle bundle = new Bundle(1);
        bundle.putInt("copies", copies);
        // Only the copy count is logged with the event; neither the client nor the printer is
        // included.
        Analytics.getInstance().logEvent("client_accounts_print", bundle);

        // The service receives the chosen printer type, a title string, the copy count and a JobId
        // wrapping the client's row id.
        Intent intent = new Intent("esale.intent.action.printer.PRINT", null,
            getContext(), PrintingService.class);
        intent.putExtra("esale.intent.extra.PRINTER_TYPE", printer)
            .putExtra("esale.intent.extra.JOB_TITLE", getString(R.string.print_account_list_title))
            .putExtra("esale.intent.extra.COPIES", copies)
            .putExtra("esale.intent.extra.PRINTABLE", printable);
        getContext().startService(intent);
    }
}
