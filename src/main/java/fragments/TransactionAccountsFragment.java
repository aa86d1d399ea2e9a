package fragments;

import activities.DetailsActivity;
import activities.TransactionActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.mayer.esale3.R;

import data.ChangeListener;
import data.DocumentRecord;
import data.DocumentRecord2;
import data.DocumentSession;
import data.DocumentType;
import data.NamedEntity;
import data.SalesDocument;
import data.SqlCondition;

import app.dialog.BaseAgendaDialog;
import app.dialog.DialogListener.DismissListener;
import app.dialog.NumericDialog;
import app.dialog.SpecificationDialog;

import java.util.ArrayList;

import app.util2.Analytics;

/**
 * Fragment that displays a list of accounts used to settle the transaction and
 * on which operations can be performed.
 */
public final class TransactionAccountsFragment
	extends BaseDocumentListFragment
	implements ChangeListener, DismissListener {
	
	// Variables and properties.
	private DocumentSession host;
	private SalesDocument settlementFilter;
	private int settlementLimit;
	
	/**
	 * Opens the dialog that allows the user to modify the payment method settlement
	 * list made.
	 * 
	 * @param id The identifier of the account record.
	 */
	private void openSpecificationDialog(long id) {
		// Ensure that the dialog is invoked only once.
		if (getChildFragmentManager().findFragmentByTag("dialog:specification") != null)
			return;
		// Load reference data of the document clicked.
		final DocumentRecord document = database.getReceivable(id);
		if (document == null)
			return;
		
		// Number of settlements already made, not counting this document.
		final int settlementCount = settlementFilter.hasCashPaymentWith(document.rowId)
				? (settlementFilter.cashCount() - 1) : settlementFilter.cashCount();
		
		// A limit of zero or less means settlements are unlimited.
		if (settlementLimit > 0 && (settlementCount + 1) > settlementLimit) {
			Snackbar.make(rootView, R.string.toast_max_settlements, Snackbar.LENGTH_LONG)
				.show();
			return;
		}
		
		// Show the dialog to allow editing of the value of the list elements.
		SpecificationDialog dialog = new SpecificationDialog();
		dialog.setCancelOnTouchOutside(true);
		dialog.setAccount(document);
		dialog.show(getChildFragmentManager(), "dialog:specification");
	}
	
	/**
	 * Dialog whose task is to request an amount value to distribute specifications in
	 * cash.
	 * 
	 * @param ids List of identifiers of documents to settle.
	 */
	private void showCashDistributionDialog(long[] ids) {
		// Ensure that the dialog is invoked only once.
		if (getChildFragmentManager().findFragmentByTag("dialog:cash-distribution") != null)
			return;

		if (ids == null || ids.length == 0)
			return;
		
		// Obtain a list of the payment methods that are currently used to
		// settle the document.
		ArrayList<DocumentRecord2> payments = settlementFilter.getCashPayments();
		
		// A cash document must always carry a list of payments, even an empty one.
		if (payments == null)
			throw new AssertionError("Settlements are null for cash document");
		
		double value = 0.0;
		
		// Calculate the value of the outstanding balance for the entire set of ids.
		for (long id : ids) {
			DocumentRecord2 payment = null;
			
			for (DocumentRecord2 line : payments) {
				// The payment is matched on documentTypeUid against the account row id.
				if (line.documentTypeUid == id) {
					payment = line;
					break;
				}
			}
			
			// The absolute value of the balance keeps creditor rows, which are negative, on the
			// same scale as debtors. Example: balance -250 with 50 paid adds 200.
			double amount = database.queryDouble(
					"SELECT abs(dozaplaty) FROM rozrachunki WHERE rowid = "
							+ id);

			// Subtract the amount already settled for this account.
			if (payment != null)
				amount -= payment.amount;
			
			value += amount;
		}
		
		Bundle data = new Bundle(2);
		data.putLongArray("ids", ids);
		data.putDouble("value", value);
		
		NumericDialog dialog = new NumericDialog();
		dialog.setArguments(data);
		dialog.show(getChildFragmentManager(), "dialog:cash-distribution");
	}
	
	/**
	 * Allows the activity should navigate to details fragment associated with the account record with
	 * the specified identifier.
	 * 
	 * @param id The identifier for record.
	 */
	private void openDetails(long id) {
		// Long.MIN_VALUE is the value given when no single row is checked.
		if (id == Long.MIN_VALUE)
			return;
		
		Bundle args = new Bundle(1);
		args.putLong("esale:ID", id);
		
		Intent intent = new Intent(getContext(), DetailsActivity.class);
		intent.putExtra("com.mayer.esale3.b2b.extra.DETAILS", 7)
				.putExtra("com.mayer.esale3.b2b.extra.DATA", args);
		startActivity(intent);
	}
	
	@Override
	public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
		super.onPrepareActionMode(mode, menu);
		final int count = adapter.getSelectedItemCount();
		
		MenuItem item = menu.findItem(R.id.menu_item_cash_distribute);
		item.setVisible(count > 0);
		item = menu.findItem(R.id.menu_item_details);
		item.setVisible(count == 1);
		
		return true;
	}

	@Override
	public void onCreate(Bundle state) {
		// The host is read before super.onCreate, so the superclass and the filters can already
		// use the session.
		if (!(getActivity() instanceof TransactionActivity))
			throw new IllegalStateException("This fragment must be a child of TransactionActivity");
		
		host = ((DocumentSession.SessionOwner) getActivity()).getSession();
		host.addObserver(this);
		settlementFilter = host.getDocument();
		
		super.onCreate(state);
		settlementLimit = settings.getMaxSettlements();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		View view = super.onCreateView(inflater, container, state);
		emptyView.setText(R.string.empty_accounts);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.ic_cash_multiple_96dp, 0, 0);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		host.removeObserver(this);
	}

	@Override
	public void onChanged(int event) {
		// Changes that arrive after the fragment is removed are ignored.
		if (isDetached())
			return;
		
		switch (event) {
		// Only event 4 reloads the list; other session events leave the data as it is.
		case 4: {
			reloadData();
			break;
		}
		}
	}

	@Override
	protected ArrayList<String> getFilterStrings(boolean staticFilters) {
		ArrayList<String> filters = super.getFilterStrings(staticFilters);
		
		// Only the static filters are restricted here.
		if (!staticFilters)
			return filters;
		// Restrict the accounts to the customer of the document.
		final NamedEntity seller = host.getSeller();
		
		// When the document needs a party but none is set, the filter "0" is false for every row,
		// so the list stays empty.
		if (settlementFilter.type.hasEntity() && seller == null) {
			filters.add("0"); // Return nothing.
			return filters;
		}
		
		// The code is escaped because it is joined into the SQL text.
		filters.add("idklienta = " + DatabaseUtils.sqlEscapeString(seller.code));
		
		// A KP document settles receivables, so only positive balances are shown; other types show
		// negative ones.
		if (settlementFilter.type == DocumentType.KP)
			filters.add("dozaplaty > 0"); // Return debtors.
		else
			filters.add("dozaplaty < 0"); // Return creditors.
		
		filters.add("nowy = 0");
		
		return filters;
	}

	@Override
	public boolean onRowIntercept(RecyclerView parent, RecyclerView.ViewHolder holder) {
		if (selectionHelper.onHolderClick(holder)) {
			// Long presses mark the row as activated as well as selected.
			adapter.setSelectedId(holder.getItemId());
			return true;
		}
		
		return false;
	}

	@Override
	protected SqlCondition[] getPredefinedFilters() {
		SqlCondition[] filters = new SqlCondition[] {
				new SqlCondition("rozrachunki", "dnipoterminie", "0", 2, 1, R.string.filter_ROZRACHUNKI_0),
				new SqlCondition("rozrachunki", "dozaplaty", "0", 2, 1, R.string.filter_ROZRACHUNKI_1),
				new SqlCondition("rozrachunki", "dozaplaty", "0", 0, 1, R.string.filter_ROZRACHUNKI_2),
				new SqlCondition("rozrachunki", "nowy", "0", 0, 1, R.string.filter_ROZRACHUNKI_3),
				new SqlCondition("rozrachunki", "nowy", "1", 0, 1, R.string.filter_ROZRACHUNKI_4)
		};
		
		return filters;
	}

	@Override
	public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_cash_distribute: {
			showCashDistributionDialog(adapter.getSelectedItemIds());
			return true;
		}
		case R.id.menu_item_details: {
			openDetails(adapter.getFirstSelectedItemId());
			mode.finish();
			return true;
		}
		default:
			return super.onActionItemClicked(mode, item);
		}
	}

	@Override
	public void onRowTouch(RecyclerView parent, RecyclerView.ViewHolder holder) {
		if (selectionHelper.onHolderLongClick(holder))
			return;
		adapter.setSelectedId(holder.getItemId());
		// Open the dialog with the specifications making it dropping a settlement
		// in cash.
		openSpecificationDialog(holder.getItemId());
	}

	@Override
	public void onDialogCreated(android.support.v4.app.DialogFragment dialog) {
		switch (dialog.getTag()) {
		case "dialog:specification": {
			((BaseAgendaDialog) dialog).setDismissListener(this);
			break;
		}
		case "dialog:cash-distribution": {
			final double value = dialog.getArguments()
					.getDouble("value");
			// Set the dialog for the distribution value of the cash payments.
			NumericDialog numericDialog = (NumericDialog) dialog;
			numericDialog.setTitleRes(R.string.title_cash_distribute);
			numericDialog.setDecimal(true); // Decimal values are allowed.
			numericDialog.setStep(100.0);
			// The range limits input from 0 to 100000; the value starts at the summed outstanding
			// balance.
			numericDialog.setRange(0.0, 100000.0);
			numericDialog.setValue(value);
			numericDialog.setCancelOnTouchOutside(true);
			numericDialog.setListener(this);
			break;
		}
		default:
			super.onDialogCreated(dialog);
		}
	}

	@Override
	public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
		super.onCreateActionMode(mode, menu);
		mode.getMenuInflater().inflate(R.menu.transaction_accounts_context_menu, menu);
		return true;
	}
	
	@Override
	public void onDismiss(android.support.v4.app.DialogFragment dialog) {
		switch (dialog.getTag()) {
		case "dialog:specification": {
			// Clear the filter form unless the preferences say to keep it.
			if (!contentManager.isKeepFilterMethod())
				filterEditText.setText(null);
			// Set focus on the filter form if it is expressly indicated in the
			// preferences!
			if (contentManager.isKeepInputMethod()) {
				filterEditText.requestFocus();
				filterEditText.selectAll();
				// Open the keyboard once the filter form has been laid out.
				filterEditText.post(new Runnable() {
					@Override
					public void run() {
						InputMethodManager manager = (InputMethodManager)
								getContext().getSystemService(
										android.content.Context.INPUT_METHOD_SERVICE);
						
						if (manager != null && manager.isActive(filterEditText))
							manager.showSoftInput(filterEditText, 0);
					}
				});
			}
			
			break;
		}
		}
	}

	@Override
	public void onButtonClick(android.support.v4.app.DialogFragment dialog,
			int button) {
		switch (dialog.getTag()) {
		case "dialog:cash-distribution": {
			if (button != DialogInterface.BUTTON_POSITIVE) {
				dialog.dismiss();
				return;
			}
			
			final double value = ((NumericDialog) dialog).getValue();
			final long[] ids = dialog.getArguments()
					.getLongArray("ids");
			// The ids are read from the arguments before the dialog is dismissed.
			dialog.dismiss(); // Dismiss the dialog.
			// Finish the selection mode, if any.
			android.support.v7.view.ActionMode mode = selectionHelper.getActionMode();
			
			if (mode != null)
				mode.finish();
			// Returns how many settlements were stored, which picks the plural form of the
			// message.
			int count = host.addSettlements(ids, value);
			Bundle data = new Bundle(2);
			data.putDouble("value", value);
			data.putInt("count", count);
			Analytics.getInstance().logEvent("account_cash_distribution",
					data);
			// Tell the user the procedure performed.
			Snackbar.make(rootView, getResources().
					getQuantityString(R.plurals.toast_settlements_stored, count, count),
					Snackbar.LENGTH_SHORT).show();
			break;
		}
		default: {
			super.onButtonClick(dialog, button);
			break;
		}
		}
	}

	@Override
	protected String getTableName() {
		return "rozrachunki";
	}
}
