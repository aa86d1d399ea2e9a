/*
 * Shows one report row from the arguments as a card: a header with the row's name, a titled
 * section with its type and figures, and an untitled section with its start and end dates. Numbers
 * and dates use the locale from the preferences. The print menu item opens a PrintDialog tagged
 * "dialog:print"; onDialogCreated gives that dialog its title and this fragment as listener. Its
 * positive button passes the row to ReportsFragment.startPrinting with the chosen printer and copy
 * count. Dialogs with any other tag are left to the superclass in both callbacks.
 */
package fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;
import content.PreferencesStore;
import app.dialog.PrintDialog;
import data.ReportItem;
import app.util2.NumberFormatter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows a report row (ReportItem) passed in under the "esale:OBJECT" argument: its figures and
 * the date range it covers. The print action prints the documents of the row (detailed report).
 */
public final class ReportDetailsFragment extends CardFragment {
    private ReportItem item;
    private Locale locale;
    private NumberFormatter formatter;

    public ReportDetailsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The row, the locale and the formatter are set once here, before createSections and
        // createHeaderView read them; if the row is null, both builders return null.
        item = getArguments().getParcelable("esale:OBJECT");
        // One locale serves both the number formatter and the long date format in createSections.
        locale = new PreferencesStore(getContext()).getLocale();
        formatter = new NumberFormatter(locale);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.report_details_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.menu_item_print)
            return super.onOptionsItemSelected(menuItem);
        // The tag is the key that onDialogCreated and onButtonClick compare to recognise this
        // dialog as theirs.
        new PrintDialog().show(getChildFragmentManager(), "dialog:print");
        return true;
    }

    @Override
    public void onDialogCreated(DialogFragment dialog) {
        // Any dialog not tagged "dialog:print" goes to the superclass untouched.
        if (!"dialog:print".equals(dialog.getTag())) {
            super.onDialogCreated(dialog);
            return;
        }
        PrintDialog printDialog = (PrintDialog) dialog;
        printDialog.setTitleRes(R.string.title_print);
        printDialog.setCancelOnTouchOutside(true);
        printDialog.setListener(this);
    }

    @Override
    public void onButtonClick(DialogFragment dialog, int which) {
        if (!"dialog:print".equals(dialog.getTag())) {
            super.onButtonClick(dialog, which);
            return;
        }
        // Only the positive button prints; every other button just reaches the dismiss below.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            PrintDialog printDialog = (PrintDialog) dialog;
            // The job title is print_detailed_report_title filled with the row's name, the same
            // name the header shows.
            ReportsFragment.startPrinting(this, item, getString(R.string.print_detailed_report_title,
                    item.getItemName(getResources())), printDialog.getSelectedPrinter(), printDialog.getCopies());
        }
        // This runs for every button of the print dialog, so the dialog closes whether or not
        // printing started.
        dialog.dismiss();
    }

    @Override
    public void onCardItemClick(View view, CardItem cardItem, boolean mainIcon) {
    }

    @Override
    public ArrayList<CardSection> createSections() {
        if (item == null)
            return null;
        ArrayList<CardSection> sections = new ArrayList<>(2);
        // Absent figures are shown as empty values.
        CardSection values = new CardSection(clickListener);
        values.setTitle(getString(R.string.details_values));
        values.addTextItem(getString(R.string.details_type), item.getCode(getResources()));
        // Each figure is checked with its own has... method. The number is formatted with "%d" and
        // the quantity, value and total with "%.2f", so a row with a quantity but no value shows
        // the quantity and an empty value.
        values.addTextItem(getString(R.string.report_number),
                item.hasNumber() ? formatter.formatPattern("%d", item.number) : null);
        values.addTextItem(getString(R.string.common_quantity),
                item.hasQuantity() ? formatter.formatPattern("%.2f", item.quantity) : null);
        values.addTextItem(getString(R.string.report_value),
                item.hasValue() ? formatter.formatPattern("%.2f", item.value) : null);
        values.addTextItem(getString(R.string.report_total),
                item.hasTotal() ? formatter.formatPattern("%.2f", item.total) : null);
        sections.add(values);
        // A null start or end date becomes an empty entry instead of being formatted.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, locale);
        CardSection dates = new CardSection(clickListener);
        dates.addTextItem(getString(R.string.date_start), item.startDate != null ? dateFormat.format(item.startDate) : null);
        dates.addTextItem(getString(R.string.date_end), item.endDate != null ? dateFormat.format(item.endDate) : null);
        sections.add(dates);
        return sections;
    }

    @Override
    public View createHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (item == null)
            return null;
        // The header layout's text1 holds the row's name.
        View headerView = inflater.inflate(R.layout.header_entity, container, false);
        ((TextView) headerView.findViewById(R.id.text1)).setText(item.getItemName(getResources()));
        return headerView;
    }
}
