package fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mayer.esale3.R;

import app.adapter.CursorListAdapter;
import app.adapter.FilterLabelAdapter;
import app.dialog.DialogListener;
import app.dialog.DocumentRealizationDialog;
import app.dialog.FilterDialog;
import app.dialog.ListDialog;
import app.dialog.PrintDialog;
import app.io.FileNames;
import app.selection.MultiSelectCallback;
import content.PreferencesStore;
import content.ProfileSettings;
import content.TableCursorLoader;
import data.AppDatabase;
import data.SalesDocument;
import data.SqlCondition;
import data.TableQuery;

import print.PrintFragment;
import print.PrinterType;
import print.PrintingService;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Base of the table list screens: the rows of the "<table>_list" view in the table's saved column
 * layout, narrowed by the quick filter box, by one predefined or user filter and by the fixed
 * conditions of the subclass. A long press starts the multi-select action mode. The guards
 * checkRecoveryFile, isDocumentCreationLocked and checkExchangeRequired tell the user why a new
 * document cannot be started and return true then.
 */
public abstract class BaseDocumentListFragment extends RecyclerFragment implements ActionMode.Callback,
        LoaderManager.LoaderCallbacks<Cursor>, DialogListener, TextWatcher, PrintFragment.PrintListener {

    protected AppDatabase database;
    protected ProfileSettings settings;
    protected PreferencesStore contentManager;
    protected CursorListAdapter adapter;
    protected MultiSelectCallback selectionHelper;
    protected EditText filterEditText;

    // column layout of the table
    private TableQuery layout;
    // the filter in force, one of the predefined or user filters, or null
    private SqlCondition searchTerms;
    // the user's own filters of the table
    private ArrayList<SqlCondition> userFilters;
    // the documents of the print jobs started here, in order: the rowid of a fiscal print, 0 else
    private final ArrayDeque<Long> printJobs = new ArrayDeque<>();

    protected abstract String getTableName();

    /**
     * The fixed filters offered for the table; each carries its label as a string resource.
     */
    protected SqlCondition[] getPredefinedFilters() {
        // Null means the table has no predefined filters. getFilters then offers only the user's.
        return null;
    }

    /**
     * The fixed conditions of the list; subclasses add theirs to the list the base returns.
     */
    protected ArrayList<String> getFilterStrings(boolean withFixedRestrictions) {
        // The base adds no condition and ignores withFixedRestrictions.
        return new ArrayList<>();
    }

    /**
     * The values of the "?" in the fixed conditions, in their order.
     */
    protected String[] getFilterArgs() {
        // Null means the fixed conditions have no "?".
        return null;
    }

    protected boolean isFilterEnabled() {
        return true;
    }

    protected boolean hasFloatingButton() {
        return false;
    }

    public void onFabClick() {
    }

    @Override
    protected boolean shouldShowFab() {
        return hasFloatingButton();
    }

    @Override
    public void onClick(View v) {
        if (v == fab) onFabClick();
    }

    /**
     * Loads the list again, for changes the database observer does not report.
     */
    public void reloadData() {
        // Restarting runs onCreateLoader again, so the current filter text and filter are read
        // afresh.
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Asks for the printer and copies, then prints each document (see onButtonClick).
     */
    protected void showPrintDialog(long[] ids, boolean secondaryPrinter) {
        // Nothing to print shows no dialog.
        if (ids == null || ids.length == 0) return;
        // One document the fiscal printer cannot print turns the secondary printer off for the
        // whole batch.
        for (long id : ids) secondaryPrinter &= PrinterType.FISCAL.isPrintableSupported(database.getDocument(id));
        Bundle args = new Bundle(1);
        args.putLongArray("ids", ids);
        PrintDialog dialog = new PrintDialog();
        dialog.setArguments(args);
        dialog.setSecondaryPrinter(secondaryPrinter);
        dialog.show(getChildFragmentManager(), "dialog:print");
    }

    /**
     * Asks for the type and price level of the document that realizes the order (see onButtonClick).
     */
    protected void realizeDocument(long id) {
        DocumentRealizationDialog dialog = new DocumentRealizationDialog();
        dialog.loadDocument(id);
        dialog.show(getChildFragmentManager(), "dialog:realize");
    }

    /**
     * A document left unsaved in the recovery file of the open database blocks new documents
     * until it is finished.
     */
    protected boolean checkRecoveryFile() {
        // The name follows the database file: for "sales.db" it is "recovery/sales.bin" under the
        // app's files directory.
        File recoveryFile = new File(getContext().getFilesDir(), "recovery/" + FileNames.replaceExtension(database.getFileName(), ".bin"));
        if (!recoveryFile.exists()) return false;
        Snackbar.make(rootView, R.string.toast_document_unrecovered, Snackbar.LENGTH_LONG).show();
        return true;
    }

    /**
     * Bit 1 of admin.lock_type is written by a B2B receive that found no client for the device's
     * tax number; it stays until a receive succeeds.
     */
    protected boolean isDocumentCreationLocked() {
        // Only the lowest bit counts. A lock_type of 3 locks, while 2 does not.
        if ((database.queryInt("SELECT wartosc FROM admin WHERE klucz = ?", "lock_type") & 1) == 0) return false;
        Snackbar.make(rootView, R.string.exchange_error_b2b_tin, Snackbar.LENGTH_LONG).show();
        return true;
    }

    /**
     * The profile's limits ask for an exchange first: more unsent documents than max-send-documents
     * (0 = no limit), an unsent document older than max-send-days, or no receive within
     * max-receive-days (-1 = no limit).
     */
    protected boolean checkExchangeRequired() {
        int maxDocuments = settings.getMaxSendDocuments();
        int maxSendDays = settings.getMaxSendDays();
        // Mask 5 tests the bits of value 1 and 4, and a row with neither counts as unsent. With a
        // limit of 10, the tenth unsent document blocks. With max-send-days 3 the modifier is "-3
        // days", so a document created before the local date three days back blocks. Any negative
        // value skips that check.
        if ((maxDocuments > 0 && database.queryInt("SELECT count(*) FROM dokumenty WHERE (flagi & ?) = 0", 5) >= maxDocuments)
                || (maxSendDays >= 0 && database.hasRows("SELECT count(*) > 0 FROM dokumenty WHERE (flagi & ?) = 0 AND date(utworzony) < date('now', 'localtime', ?)", 5, -maxSendDays + " days"))) {
            Snackbar.make(rootView, R.string.toast_document_unsent, Snackbar.LENGTH_LONG).show();
            return true;
        }
        int maxReceiveDays = settings.getMaxReceiveDays();
        // The last receive must fall on or after the local date maxReceiveDays back; 0 means
        // today. A missing last_received row also asks for an exchange.
        if (maxReceiveDays >= 0 && !database.hasRows("SELECT count(*) > 0 FROM admin WHERE klucz = ? AND date(wartosc, 'localtime') >= date('now', 'localtime', ?)", "last_received", -maxReceiveDays + " days")) {
            Snackbar.make(rootView, R.string.toast_exchange_required, Snackbar.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = AppDatabase.getInstance();
        database.openDefault(getContext());
        settings = new ProfileSettings(getContext());
        contentManager = new PreferencesStore(getContext());
        layout = contentManager.getLayout(getTableName());
        userFilters = contentManager.getFilters(getTableName());
        // Only the filter in force survives recreation. Layout and user filters are read from the
        // store again.
        if (savedInstanceState != null) searchTerms = savedInstanceState.getParcelable("esale:filter");
        adapter = new CursorListAdapter(null, layout.columns, layout.displayMode);
        adapter.setChoiceMode(2);
        adapter.setItemClickListener(this);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = super.onCreateView(inflater, container, savedInstanceState);
        // the quick filter box above the list
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_list, container, false);
        // Height 0 with weight 1 lets the list fill the space below the filter box.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        rootView = root;
        filterEditText = root.findViewById(R.id.filter);
        filterEditText.setVisibility(isFilterEnabled() ? View.VISIBLE : View.GONE);
        filterEditText.addTextChangedListener(this);
        recyclerView.setAdapter(adapter);
        selectionHelper = new MultiSelectCallback(this, recyclerView);
        // The progress stays visible until the first load finishes.
        progressView.setVisibility(View.VISIBLE);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses the loader that survived a recreation instead of querying again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        selectionHelper.restoreSelectionMode(savedInstanceState);
        selectionHelper.restoreSelectedPositions(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("esale:filter", searchTerms);
        // selectionHelper is null when the view was never created.
        if (selectionHelper != null) selectionHelper.saveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        filterEditText.removeTextChangedListener(this);
        // onCreateLoader then passes no filter text.
        filterEditText = null;
        // a list that leaves the screen ends its selection
        ActionMode actionMode = selectionHelper.getActionMode();
        // Only when the fragment itself goes, not when just its view is torn down.
        if (actionMode != null && isRemoving()) actionMode.finish();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (isFilterEnabled()) inflater.inflate(R.menu.list_filter_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem clearItem = menu.findItem(R.id.menu_item_filter_clear);
        // The item is missing when the filter menu was not inflated (filtering disabled). It shows
        // only while a filter is in force.
        if (clearItem != null) clearItem.setVisible(searchTerms != null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_filter:
                // At most one filter dialog and one add dialog at a time.
                if (getChildFragmentManager().findFragmentByTag("dialog:filter") == null)
                    new ListDialog().show(getChildFragmentManager(), "dialog:filter");
                return true;
            case R.id.menu_item_filter_add:
                if (getChildFragmentManager().findFragmentByTag("dialog:filter-add") == null)
                    new FilterDialog().show(getChildFragmentManager(), "dialog:filter-add");
                return true;
            case R.id.menu_item_filter_clear:
                setSearchTerms(null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Predefined filters first, then the user's own.
     */
    private ArrayList<SqlCondition> getFilters() {
        ArrayList<SqlCondition> filters = new ArrayList<>();
        SqlCondition[] predefined = getPredefinedFilters();
        if (predefined != null) filters.addAll(Arrays.asList(predefined));
        // Predefined filters come first, so the positions in the filter dialog follow this order.
        filters.addAll(userFilters);
        return filters;
    }

    private void setSearchTerms(SqlCondition terms) {
        searchTerms = terms;
        // The options menu is rebuilt so the clear item follows the new filter.
        getActivity().invalidateOptionsMenu();
        reloadData();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        TableCursorLoader loader = new TableCursorLoader(getContext());
        loader.setColumnMapping(layout);
        loader.setExtraSelections(getFilterStrings(true));
        loader.setSelectionArgs(getFilterArgs());
        loader.setFilterText(filterEditText != null ? filterEditText.getText() : null);
        loader.setSearchTerms(searchTerms);
        loader.setColorColumn(settings.getColorColumn(getTableName()));
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // the loader closes the cursor it replaces
        adapter.swapCursor(data);
        if (emptyView != null)
            emptyView.setVisibility((data != null && data.getCount() > 0) ? View.INVISIBLE : View.VISIBLE);
        if (progressView != null)
            progressView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit of the box queries again.
        reloadData();
    }

    /**
     * A long press starts the selection.
     */
    @Override
    public boolean onRowIntercept(RecyclerView parent, RecyclerView.ViewHolder holder) {
        return selectionHelper.onHolderClick(holder);
    }

    /**
     * While selecting, a tap toggles the row.
     */
    @Override
    public void onRowTouch(RecyclerView parent, RecyclerView.ViewHolder holder) {
        selectionHelper.onHolderLongClick(holder);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public void onItemClick2(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id) {
        switch (dialog.getTag()) {
            case "dialog:filter":
                dialog.dismiss();
                setSearchTerms((SqlCondition) parent.getItemAtPosition(position));
                break;
        }
    }

    /**
     * The dialogs are set up here by tag, also when they are restored.
     */
    @Override
    public void onDialogCreated(DialogFragment dialog) {
        switch (dialog.getTag()) {
            case "dialog:filter": {
                ArrayList<SqlCondition> filters = getFilters();
                ListDialog listDialog = (ListDialog) dialog;
                listDialog.setTitleRes(R.string.title_filter);
                listDialog.setCancelOnTouchOutside(true);
                listDialog.setListener(this);
                listDialog.setAdapter(new FilterLabelAdapter(R.layout.listitem_single, filters));
                listDialog.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                // indexOf is -1 when the filter in force is not in the list, for instance when
                // there is none.
                listDialog.setSelectedPos(filters.indexOf(searchTerms));
                break;
            }
            case "dialog:print": {
                PrintDialog printDialog = (PrintDialog) dialog;
                printDialog.setTitleRes(R.string.title_print);
                printDialog.setCancelOnTouchOutside(true);
                printDialog.setListener(this);
                break;
            }
            case "dialog:realize": {
                DocumentRealizationDialog realizationDialog = (DocumentRealizationDialog) dialog;
                realizationDialog.setTitleRes(R.string.title_document_realization);
                realizationDialog.setCancelOnTouchOutside(true);
                realizationDialog.setListener(this);
                break;
            }
            case "dialog:filter-add": {
                FilterDialog filterDialog = (FilterDialog) dialog;
                filterDialog.setTitleRes(R.string.title_filter_add);
                filterDialog.setTableName(getTableName());
                filterDialog.setListener(this);
                break;
            }
        }
    }

    @Override
    public void onButtonClick(DialogFragment dialog, int which) {
        switch (dialog.getTag()) {
            case "dialog:filter-add":
                // the new filter is kept with the user's filters of the table and put in force
                if (which == android.content.DialogInterface.BUTTON_POSITIVE) {
                    SqlCondition filter = ((FilterDialog) dialog).readSettings();
                    userFilters.add(filter);
                    // The filter is stored before it is applied, so it is offered again after a
                    // restart.
                    contentManager.setFilters(userFilters);
                    setSearchTerms(filter);
                }
                dialog.dismiss();
                break;
            case "dialog:print":
                if (which == android.content.DialogInterface.BUTTON_POSITIVE) {
                    PrintDialog printDialog = (PrintDialog) dialog;
                    // The ids come from the dialog's arguments, so they survive a recreation of
                    // the dialog.
                    startPrinting(dialog.getArguments().getLongArray("ids"), printDialog.getSelectedPrinter(), printDialog.getCopies());
                    ActionMode actionMode = selectionHelper.getActionMode();
                    if (actionMode != null) actionMode.finish();
                }
                dialog.dismiss();
                break;
            case "dialog:realize":
                if (which == android.content.DialogInterface.BUTTON_POSITIVE) {
                    // the editor builds the new document from the order (DocumentSession.realize)
                    DocumentRealizationDialog realizationDialog = (DocumentRealizationDialog) dialog;
                    Intent intent = new Intent().setClassName(getContext(), "activities.TransactionActivity");
                    intent.putExtra("com.mayer.esale3.b2b.extra.DOCUMENT_TYPE", realizationDialog.getSelectedRealizationType())
                            .putExtra("com.mayer.esale3.b2b.extra.REALIZATION_ID", realizationDialog.getDocumentId())
                            .putExtra("com.mayer.esale3.b2b.extra.PRICE_NUMBER", realizationDialog.getSelectedPriceValue())
                            .putExtra("com.mayer.esale3.b2b.extra.REMOVE_RESERVATION", realizationDialog.isRemovalChecked());
                    ActionMode actionMode = selectionHelper.getActionMode();
                    if (actionMode != null) actionMode.finish();
                    startActivityForResult(intent, 1);
                }
                dialog.dismiss();
                break;
        }
    }

    private void startPrinting(long[] ids, PrinterType printer, int copies) {
        // the jobs of a print that failed or was cancelled never end done
        Intent last = PrintingService.getStickyIntent();
        if (last == null || last.getIntExtra("esale.intent.extra.STATE", 0) >= 5) printJobs.clear();
        for (long id : ids) {
            SalesDocument document = database.getDocument(id);
            // the printout needs the lines or the cash payments, which the header row does not hold
            if (document.type.isValueType()) database.loadPositions(document);
            if (document.type.isCashType()) database.loadCashPayments(document);
            ReportsFragment.startPrinting(this, document, document.type + " " + document.documentId, printer, copies);
            // One entry per document, in the order the jobs start. onPrintDone takes them from the
            // front in that order, and 0 marks a job that marks nothing.
            printJobs.add(printer == PrinterType.FISCAL ? id : 0L);
        }
    }

    @Override
    public void onAttachFragment(Fragment child) {
        // This also covers print fragments restored after recreation, so their completion still
        // reaches onPrintDone.
        if (child instanceof PrintFragment) ((PrintFragment) child).setListener(this);
    }

    /**
     * A job started here is done: a fiscal print marks its document fiscalized (flag bit 2).
     */
    @Override
    public void onPrintDone() {
        // With the queue empty, poll gives null and nothing is marked.
        Long id = printJobs.poll();
        // OR keeps the other flags: flagi 1 becomes 3.
        if (id != null && id != 0) database.execute("UPDATE dokumenty SET flagi = flagi | ? WHERE rowid = ?", 2, id);
    }
}
