/*
 * Lists settlement rows from the rozrachunki table and lets the user start a cash document that
 * settles one of them. When a touch is not taken by the selection helper, showTransactionDialog
 * runs a chain of checks and, if all pass, asks for confirmation in a tagged dialog. onButtonClick
 * then starts TransactionActivity with the document type, client id and row id. In selection mode
 * a details action opens the single selected row in DetailsActivity. allowedTypes, filled in
 * onCreate, limits which cash documents may be created.
 */
package fragments;

import activities.DetailsActivity;
import activities.TransactionActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.dialog.MessageDialog;

import android.support.v7.view.ActionMode;

import com.mayer.esale3.R;

import data.DocumentType;
import data.SqlCondition;

import java.util.ArrayList;
import java.util.Arrays;

import app.util2.LicenseManager;

public class SettlementsFragment extends BaseDocumentListFragment {
	
	/**
	 * Document types from settings narrowed to KP, KPS, KW and KWS; it is empty when none of these
	 * are enabled.
	 */
	private ArrayList<DocumentType> allowedTypes;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		allowedTypes = settings.getDocumentTypes();
		allowedTypes.retainAll(Arrays.asList(DocumentType.KP, DocumentType.KPS, DocumentType.KW, DocumentType.KWS));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		emptyView.setText(R.string.empty_accounts);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_cash_multiple_96dp, 0, 0);
		return rootView;
	}
	
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		super.onPrepareActionMode(mode, menu);
		int selectedCount = adapter.getSelectedItemCount();
		// Details need exactly one row, so the action shows only with a single selection.
		menu.findItem(R.id.menu_item_details).setVisible(selectedCount == 1);
		return true;
	}
	
	@Override
	public boolean onRowIntercept(RecyclerView parent, RecyclerView.ViewHolder row) {
		// When the selection helper handles the click, the row also becomes the adapter's selected
		// id and the event is consumed.
		if (selectionHelper.onHolderClick(row)) {
			adapter.setSelectedId(row.getItemId());
			return true;
		}
		return false;
	}
	
	@Override
	protected String getTableName() {
		return "rozrachunki";
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		super.onCreateActionMode(mode, menu);
		mode.getMenuInflater().inflate(R.menu.accounts_context_menu, menu);
		return true;
	}
	
	@Override
	protected SqlCondition[] getPredefinedFilters() {
		// Five fixed filters on the dnipoterminie, dozaplaty and nowy columns, each labelled by
		// its string resource.
		return new SqlCondition[] {
				new SqlCondition("rozrachunki", "dnipoterminie", "0", 2, 1, R.string.filter_ROZRACHUNKI_0),
				new SqlCondition("rozrachunki", "dozaplaty", "0", 2, 1, R.string.filter_ROZRACHUNKI_1),
				new SqlCondition("rozrachunki", "dozaplaty", "0", 0, 1, R.string.filter_ROZRACHUNKI_2),
				new SqlCondition("rozrachunki", "nowy", "0", 0, 1, R.string.filter_ROZRACHUNKI_3),
				new SqlCondition("rozrachunki", "nowy", "1", 0, 1, R.string.filter_ROZRACHUNKI_4)
		};
	}
	
	@Override
	public void onRowTouch(RecyclerView parent, RecyclerView.ViewHolder row) {
		if (selectionHelper.onHolderLongClick(row)) {
			return;
		}
		
		// The touched row is highlighted before the settlement checks run.
		adapter.setSelectedId(row.getItemId());
		showTransactionDialog(row.getItemId());
	}
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_details:
				openDetails(adapter.getFirstSelectedItemId());
				mode.finish();
				return true;
		}
		
		return super.onActionItemClicked(mode, item);
	}
	
	private void showTransactionDialog(long id) {
		// Long.MIN_VALUE means no valid row id.
		if (id == Long.MIN_VALUE) {
			return;
		}
		
		// An open transaction dialog blocks a second one from repeated taps.
		if (getChildFragmentManager().findFragmentByTag("dialog:transaction") != null) {
			return;
		}
		
		// The inherited checks run in order and stop at the first that reports a block.
		if (checkRecoveryFile()) {
			return;
		}
		if (isDocumentCreationLocked()) {
			return;
		}
		if (checkExchangeRequired()) {
			return;
		}
		// With no cash types enabled, nothing is offered; only license type 66 gets a message.
		if (allowedTypes.isEmpty()) {
			if (LicenseManager.getInstance().getLicenseType() == 66) {
				Snackbar.make(rootView, R.string.toast_document_unsupported, 0).show();
			}
			return;
		}
		
		// When hasRows reports a result for this row's nowy column, the settlement is refused.
		if (database.hasRows("SELECT nowy FROM rozrachunki WHERE rowid = ?", id)) {
			Snackbar.make(rootView, R.string.toast_settlement_not_settable, 0).show();
			return;
		}
		
		// The sign of the amount due picks the document: positive gives KP, negative gives KW, and
		// exactly zero means nothing is left to settle. For example, 120.50 leads to KP and -40 to
		// KW.
		double toPay = database.queryDouble("SELECT dozaplaty FROM rozrachunki WHERE rowid = ?", id);
		DocumentType type = null;
		if (toPay > 0L) {
			type = DocumentType.KP;
		} else if (toPay < 0L) {
			type = DocumentType.KW;
		}
		
		if (type == null) {
			Snackbar.make(rootView, R.string.toast_settlement_exists, 0).show();
			return;
		} else if (!allowedTypes.contains(type)) {
			Snackbar.make(rootView, R.string.toast_document_unsupported, 0).show();
			return;
		}
		
		String idKlienta = database.queryString("SELECT idklienta FROM rozrachunki WHERE rowid = ?", id);
		
		// Type, client id and row id travel in the dialog arguments so they are still there when
		// the user confirms.
		Bundle args = new Bundle(3);
		args.putSerializable("type", type);
		args.putString("clientId", idKlienta);
		args.putLong("id", id);
		
		MessageDialog addDialog = new MessageDialog();
		addDialog.setArguments(args);
		addDialog.show(getChildFragmentManager(), "dialog:transaction");
	}
	
	private void openDetails(long id) {
		if (id == Long.MIN_VALUE) {
			return;
		}
		
		Bundle arguments = new Bundle(1);
		arguments.putLong("esale:ID", id);
		
		Intent intent = new Intent(getContext(), DetailsActivity.class);
		// The row id is wrapped in a bundle under esale:ID and handed to DetailsActivity with
		// details code 7.
		intent.putExtra("com.mayer.esale3.b2b.extra.DETAILS", 7)
				.putExtra("com.mayer.esale3.b2b.extra.DATA", arguments);
		startActivity(intent);
	}
	
	@Override
	public void onDialogCreated(DialogFragment dialog) {
		switch (dialog.getTag()) {
			case "dialog:transaction": {
				MessageDialog messageDialog = (MessageDialog) dialog;
				messageDialog.setTitleRes(R.string.title_question);
				messageDialog.setMessage(R.string.message_account_settle);
				messageDialog.setDefaultButton(DialogInterface.BUTTON_POSITIVE);
				messageDialog.setPositiveText(R.string.button_yes);
				messageDialog.setNegativeText(R.string.button_no);
				messageDialog.setCancelOnTouchOutside(true);
				messageDialog.setListener(this);
				break;
			}
			// Tags not handled here are passed to the base class.
			default: {
				super.onDialogCreated(dialog);
				break;
			}
		}
	}
	
	@Override
	public void onButtonClick(DialogFragment dialog, int which) {
		switch (dialog.getTag()) {
			case "dialog:transaction": {
				if (which != DialogInterface.BUTTON_POSITIVE) {
					dialog.dismiss();
					break;
				}
				
				dialog.dismiss();
				Bundle arguments = dialog.getArguments();
				DocumentType type = (DocumentType) arguments.getSerializable("type");
				String idKlienta = arguments.getString("clientId");
				long id = arguments.getLong("id");
				
				Intent intent2 = new Intent(getContext(), TransactionActivity.class);
				intent2.putExtra("com.mayer.esale3.b2b.extra.DOCUMENT_TYPE", type)
						.putExtra("com.mayer.esale3.b2b.extra.ENTITY_ID", idKlienta)
						.putExtra("com.mayer.esale3.b2b.extra.ACCOUNT_ID", id);
				// Started for a result with request code 1.
				startActivityForResult(intent2, 1);
				break;
			}
			default: {
				super.onButtonClick(dialog, which);
				break;
			}
		}
	}
	
}
