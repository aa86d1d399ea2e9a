/*
 * Runs the reports screen. It opens the default AppDatabase, asks it for the summary between
 * dateFrom and dateTo, and shows that DateRangeList through a ReportAdapter, with an empty label
 * when there are no rows. Both dates start at the same instant, are kept in the saved state, and
 * are changed through date dialogs opened from the menu. Each accepted date reloads the summary,
 * and the reload refreshes the menu titles that show the dates. A row tap opens DetailsActivity
 * with type 10 and the tapped ReportItem, and the print dialog sends the whole summary to
 * startPrinting, which ReportDetailsFragment uses as well.
 */
package fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mayer.esale3.R;

import activities.DetailsActivity;
import app.adapter.ReportAdapter;
import app.dialog.DateTimeDialog;
import app.dialog.DialogListener;
import app.dialog.PrintDialog;
import data.AppDatabase;
import data.DateRangeList;
import print.PrintFragment;
import print.PrinterType;
import print.PrintingService;

import java.text.DateFormat;
import java.util.Date;

/**
 * The reports module: the sales summary of the "repozytorium" documents between two days (today
 * at first), one ReportItem per row; a tap opens the row's details (type 10), the menu picks the
 * days and prints the summary.
 */
public final class ReportsFragment extends RecyclerFragment implements DialogListener {
    private AppDatabase database;
    private ReportAdapter adapter;
    /**
     * The summary loaded last; the print button prints this object, so the printout matches the
     * rows on screen.
     */
    private DateRangeList report;
    /**
     * Both bounds go to database.getSummary exactly as they are; nothing here checks that dateFrom
     * comes before dateTo.
     */
    private Date dateFrom;
    private Date dateTo;

    /**
     * Hands a printable (a document, DateRangeList or ReportItem) to PrintingService, with the
     * headless PrintFragment showing the progress.
     */
    static void startPrinting(Fragment fragment, Parcelable printable, String title, PrinterType printer, int copies) {
        // The progress fragment is added only if the caller has none under this tag, so repeated
        // prints share one. commitNow attaches it at once, before the service is started.
        FragmentManager manager = fragment.getChildFragmentManager();
        if (manager.findFragmentByTag("fragment:printing-service") == null)
            manager.beginTransaction().add(new PrintFragment(), "fragment:printing-service").commitNow();
        // This is an explicit intent to PrintingService with the print action; the printer, title,
        // copy count and printable travel as extras.
        Intent intent = new Intent("esale.intent.action.printer.PRINT", null, fragment.getContext(), PrintingService.class);
        intent.putExtra("esale.intent.extra.PRINTER_TYPE", printer)
                .putExtra("esale.intent.extra.JOB_TITLE", title)
                .putExtra("esale.intent.extra.COPIES", copies)
                .putExtra("esale.intent.extra.PRINTABLE", printable);
        // The printing itself runs in the service, so this call returns without waiting for the
        // job.
        fragment.getContext().startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        database = AppDatabase.getInstance();
        // The shared database is opened before loadReport runs its first query.
        database.openDefault(getContext());
        // one instant for both ends, so today's report goes to the fiscal printer as the daily one
        Date today = new Date();
        // Restored dates take the place of today's, so a recreated fragment keeps the range the
        // user chose.
        dateFrom = savedInstanceState != null ? (Date) savedInstanceState.getSerializable("esale:from") : today;
        dateTo = savedInstanceState != null ? (Date) savedInstanceState.getSerializable("esale:to") : today;
        // The adapter starts with no report; loadReport fills it once onCreateView has made the
        // empty view it toggles.
        adapter = new ReportAdapter(null);
        adapter.setItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        emptyView.setText(R.string.empty_reports);
        recyclerView.setAdapter(adapter);
        // This must follow super.onCreateView, because loadReport touches emptyView; each new view
        // queries the range again.
        loadReport();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("esale:from", dateFrom);
        outState.putSerializable("esale:to", dateTo);
    }

    private void loadReport() {
        // The order matters: query, hand the result to the adapter, toggle the empty label, then
        // invalidate the menu so that onPrepareOptionsMenu writes the new dates into the titles.
        // The menu step is skipped when no activity is attached.
        report = database.getSummary(dateFrom, dateTo);
        adapter.setReport(report);
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.reports_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The SHORT date style here uses the default locale, not the preferences locale that
        // ReportDetailsFragment uses.
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
        menu.findItem(R.id.menu_item_date_start).setTitle(getString(R.string.report_date_from, format.format(dateFrom)));
        menu.findItem(R.id.menu_item_date_end).setTitle(getString(R.string.report_date_to, format.format(dateTo)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_date_start:
                new DateTimeDialog().show(getChildFragmentManager(), "dialog:date-from");
                return true;
            case R.id.menu_item_date_end:
                new DateTimeDialog().show(getChildFragmentManager(), "dialog:date-to");
                return true;
            case R.id.menu_item_print:
                PrintDialog dialog = new PrintDialog();
                // Only the summary print turns on the secondary printer option; the print from
                // ReportDetailsFragment does not.
                dialog.setSecondaryPrinter(true);
                dialog.show(getChildFragmentManager(), "dialog:print");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRowTouch(RecyclerView parent, RecyclerView.ViewHolder holder) {
        // Taps that arrive while the fragment is not resumed are dropped, so no activity is
        // started from it then.
        if (!isResumed()) return;
        Bundle args = new Bundle(1);
        // The tapped ReportItem goes under "esale:OBJECT", the key ReportDetailsFragment reads its
        // row from.
        args.putParcelable("esale:OBJECT", adapter.getItem(holder.getAdapterPosition()));

        Intent intent = new Intent(getContext(), DetailsActivity.class);
        // Details type 10 together with the bundle under DATA tells DetailsActivity what to show.
        intent.putExtra("com.mayer.esale3.b2b.extra.DETAILS", 10)
                .putExtra("com.mayer.esale3.b2b.extra.DATA", args);
        startActivity(intent);
    }

    @Override
    public boolean onRowIntercept(RecyclerView parent, RecyclerView.ViewHolder holder) {
        return false;
    }

    @Override
    public void onItemClick2(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onDialogCreated(DialogFragment dialog) {
        // Only the three tags set in onOptionsItemSelected are handled; unlike
        // ReportDetailsFragment, other tags are not passed to the superclass.
        switch (dialog.getTag()) {
            case "dialog:date-from":
            case "dialog:date-to":
                DateTimeDialog dateDialog = (DateTimeDialog) dialog;
                dateDialog.setTitleRes(R.string.title_select_date);
                // Each date dialog opens on the bound it edits: "dialog:date-from" gets dateFrom
                // and "dialog:date-to" gets dateTo.
                dateDialog.setDate("dialog:date-from".equals(dialog.getTag()) ? dateFrom : dateTo);
                dateDialog.setCancelOnTouchOutside(true);
                dateDialog.setListener(this);
                break;
            case "dialog:print":
                PrintDialog printDialog = (PrintDialog) dialog;
                printDialog.setTitleRes(R.string.title_print);
                printDialog.setCancelOnTouchOutside(true);
                printDialog.setListener(this);
                break;
        }
    }

    @Override
    public void onButtonClick(DialogFragment dialog, int which) {
        // A positive date choice replaces one bound and keeps the other. For example, a new start
        // date leaves dateTo as it was and queries the summary again.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            switch (dialog.getTag()) {
                case "dialog:date-from":
                    dateFrom = ((DateTimeDialog) dialog).getDate();
                    loadReport();
                    break;
                case "dialog:date-to":
                    dateTo = ((DateTimeDialog) dialog).getDate();
                    loadReport();
                    break;
                case "dialog:print":
                    PrintDialog printDialog = (PrintDialog) dialog;
                    // The printout is the report loaded last, titled print_report_title.
                    startPrinting(this, report, getString(R.string.print_report_title),
                            printDialog.getSelectedPrinter(), printDialog.getCopies());
                    break;
            }
        }
        // Every button closes the dialog, whether or not it changed a date or started a print.
        dialog.dismiss();
    }
}
