/*
 * Shows the sales documents stored in the "dokumenty" table as a list and lets the user create,
 * edit, delete, print, realize and suspend them. Tapping a row leads to editDocument, a swipe
 * leads to showRemoveDialog, and the floating button or menu leads to addDocument. Each
 * confirmation or picker is a child dialog with a tag, is set up in onDialogCreated, and sends its
 * result back through onButtonClick or onItemClick2, which choose the next step by that tag. The
 * lists of document types that decide what each action allows are read from settings once, in
 * onCreate.
 */
package fragments;

import activities.DetailsActivity;
import activities.TransactionActivity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mayer.esale3.R;

import app.adapter.StyledNameAdapter;
import app.dialog.ListDialog;
import app.dialog.MessageDialog;
import app.io.FileNames;
import data.DocumentType;
import data.SalesDocument;
import data.SqlCondition;
import net.solsalio.ExchangeClient;
import print.PrinterType;
import app.util2.AppLog;
import app.util2.PhotoPicker;
import widget.SwipeActionCallback;

import java.util.ArrayList;

public final class DocumentsFragment2 extends BaseDocumentListFragment implements SwipeActionCallback.OnSwipeListener {

	/**
	 * Set from outside the fragment. When true, every options-menu creation starts the add flow,
	 * and a returning activity result presses back if the secondary container is missing.
	 */
	public boolean isTwoPane = false;

	/**
	 * Types offered by addDocument. With exactly one entry, the type picker is skipped.
	 */
	private ArrayList<DocumentType> creatableTypes;

	/**
	 * Consulted by editDocument and setSuspended.
	 */
	private ArrayList<DocumentType> editableTypes;
	/**
	 * Consulted by removeDocuments and setSuspended.
	 */
	private ArrayList<DocumentType> removableTypes;
	/**
	 * A nonzero value makes the realize action appear for a single selection.
	 */
	private int defaultFilter;

	private SwipeActionCallback swipeActions;

	@Override
	protected String getTableName() {
		return "dokumenty";
	}

	@Override
	protected boolean hasFloatingButton() {
		return true;
	}

	@Override
	protected SqlCondition[] getPredefinedFilters() {
		// Two predefined filters that split the list on the odbrutta column, value "0" versus "1".
		return new SqlCondition[]{
			new SqlCondition(getTableName(), "odbrutta", "0", 0, 1, R.string.filter_DOKUMENTY_1),
			new SqlCondition(getTableName(), "odbrutta", "1", 0, 1, R.string.filter_DOKUMENTY_2)
		};
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.documents_menu, menu);

		// addDocument returns early when the fragment is not resumed or a create dialog already
		// exists, so rebuilding the menu does not stack pickers.
		if (isTwoPane) {

			if (getActivity().findViewById(R.id.content_secondary) != null) {

				NavigationView nv = (NavigationView) getActivity().findViewById(R.id.navigation);
				nv.setCheckedItem(R.id.menu_item_modules_documents);
			}
			addDocument();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View retval = super.onCreateView(inflater, container, savedInstanceState);
		emptyView.setText(R.string.empty_documents);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_description_96dp, 0, 0);

		// Swipes reach onItemSwiped through this helper.
		new android.support.v7.widget.helper.ItemTouchHelper(swipeActions).attachToRecyclerView(recyclerView);

		return retval;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		creatableTypes = settings.getDocumentTypes();
		editableTypes = settings.getEditableTypes();
		removableTypes = settings.getRemovableTypes();
		defaultFilter = settings.getOrderRealization();

		// The swipe callback is built here, and onCreateView attaches it to the list. This means
		// onCreate must run before onCreateView, or onCreateView would pass a null callback.
		swipeActions = new SwipeActionCallback(getContext(), this, 4);
		swipeActions.setBackgroundResources(0, R.color.google_red);
		swipeActions.applyBackgroundResources(0, R.drawable.ic_delete);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (isTwoPane) {

			// Runs for any request code, including 1, which both paths into TransactionActivity
			// use.
			View content = getActivity().findViewById(R.id.content_secondary);
			if (content == null) {
				getActivity().onBackPressed();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.menu_item_add:
				addDocument();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onRowIntercept(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

		// While the selection helper consumes the click, the row is only marked selected and true
		// reports it handled, so no edit starts.
		if (selectionHelper.onHolderClick(viewHolder)) {
			adapter.setSelectedId(viewHolder.getItemId());
			return true;
		}
		return false;
	}

	@Override
	public void onRowTouch(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

		// When the selection helper takes the event, the row is neither selected nor opened.
		if (selectionHelper.onHolderLongClick(viewHolder))
			return;

		adapter.setSelectedId(viewHolder.getItemId());
		editDocument(viewHolder.getItemId());
	}

	@Override
	public boolean onPrepareActionMode(android.support.v7.view.ActionMode actionMode, Menu menu) {
		super.onPrepareActionMode(actionMode, menu);

		int selected = adapter.getSelectedItemCount();

		// Remove is shown for one or more selected rows, details for exactly one.
		menu.findItem(R.id.menu_item_remove).setVisible(selected > 0);
		menu.findItem(R.id.menu_item_details).setVisible(selected == 1);
		// && binds tighter than ||, so printing is enabled when the main or PDF printer is
		// configured, or when a fiscal printer is configured and fiscal control is off. For
		// example, with only a fiscal printer and fiscal control on, the item is visible but
		// disabled.
		menu.findItem(R.id.menu_item_print).setEnabled(
			contentManager.isInterfaceConfigured(PrinterType.MAIN) ||
				contentManager.isInterfaceConfigured(PrinterType.FISCAL) && !settings.isFiscalControl() ||
				contentManager.isInterfaceConfigured(PrinterType.PDF))
			.setVisible(selected > 0);

		// For a single selection, realize is always shown but is enabled only for a ZA document.
		if (selected == 1 && defaultFilter != 0) {

			long id = adapter.getFirstSelectedItemId();
			boolean visible = database.getDocumentType(id) == DocumentType.ZA;
			menu.findItem(R.id.menu_item_realize).setVisible(true).setEnabled(visible);
		} else {

			menu.findItem(R.id.menu_item_realize).setVisible(false);
		}

		if (selected == 1) {

			// The suspend item's checked state comes from bit 8 of flagi on the selected row.
			String sql = "SELECT flagi & ? FROM dokumenty WHERE rowid = ?";
			boolean checked = database.hasRows(sql, 8, adapter.getFirstSelectedItemId());
			menu.findItem(R.id.menu_item_suspend).setVisible(true).setChecked(checked);
		} else {

			menu.findItem(R.id.menu_item_suspend).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onActionItemClicked(android.support.v7.view.ActionMode actionMode, MenuItem menuItem) {

		switch (menuItem.getItemId()) {
			case R.id.menu_item_details:
				openDetails(adapter.getFirstSelectedItemId());
				actionMode.finish();
				return true;
			case R.id.menu_item_print:
				// Printing leaves the action mode open, while details and suspend close it.
				showPrintDialog(adapter.getSelectedItemIds(), true);
				return true;
			case R.id.menu_item_realize:
				realizeDocument(adapter.getFirstSelectedItemId());
				return true;
			case R.id.menu_item_remove:
				showRemoveDialog(adapter.getSelectedItemIds());
				return true;
			case R.id.menu_item_suspend:
				// Passes the opposite of the current checked state, so each tap toggles
				// suspension.
				setSuspended(adapter.getFirstSelectedItemId(), !menuItem.isChecked());
				actionMode.finish();
				return true;
			default:
				return super.onActionItemClicked(actionMode, menuItem);
		}
	}

	@Override
	public boolean onCreateActionMode(android.support.v7.view.ActionMode actionMode, Menu menu) {
		super.onCreateActionMode(actionMode, menu);
		actionMode.getMenuInflater().inflate(R.menu.documents_context_menu, menu);
		// Swipe-to-delete is turned off while the action mode is active and turned back on in
		// onDestroyActionMode.
		swipeActions.setSwipeEnabled(false);
		return true;
	}

	@Override
	public void onDestroyActionMode(android.support.v7.view.ActionMode actionMode) {
		super.onDestroyActionMode(actionMode);
		swipeActions.setSwipeEnabled(true);
	}

	@Override
	public void onItemClick2(DialogFragment fragment, AdapterView<?> parent, View view, int position, long id) {

		String tag = fragment.getTag();

		switch (tag) {
			case "dialog:create":
				fragment.dismiss();
				// The list holds the DocumentType items that addDocument put in the "types"
				// argument.
				DocumentType type = (DocumentType) parent.getItemAtPosition(position);
				openNewDocument(type);
				break;
			default:
				super.onItemClick2(fragment, parent, view, position, id);
		}
	}

	@Override
	public void onButtonClick(DialogFragment fragment, int which) {

		String tag = fragment.getTag();

		switch (tag) {
			case "dialog:edit":
				if (which != Dialog.BUTTON_POSITIVE) {
					fragment.dismiss();
				} else {
					// The id is read from the arguments before dismissing. The transaction screen
					// then opens the existing document, and its result comes back as request 1.
					long id = fragment.getArguments().getLong("id");
					fragment.dismiss();
					Intent intent = new Intent(getContext(), TransactionActivity.class);
					intent.putExtra("com.mayer.esale3.b2b.extra.DOCUMENT_ID", id);
					startActivityForResult(intent, 1);
				}
				break;
			case "dialog:remove":

				if (which != Dialog.BUTTON_POSITIVE) {
					fragment.dismiss();
				} else {

					long[] id = fragment.getArguments().getLongArray("ids");
					fragment.dismiss();
					// A swipe can open this dialog with no action mode active, so the mode is
					// finished only when present.
					android.support.v7.view.ActionMode mode = selectionHelper.getActionMode();
					if (mode != null)
						mode.finish();
					removeDocuments(id);
				}
				break;
			default:
				super.onButtonClick(fragment, which);
				break;
		}
	}

	@Override
	public void onDialogCreated(DialogFragment fragment) {

		String tag = fragment.getTag();
		switch (tag) {
			case "dialog:edit":
				MessageDialog editDialog = (MessageDialog) fragment;
				editDialog.setTitleRes(R.string.title_question);
				editDialog.setMessage(R.string.message_document_edit);
				editDialog.setDefaultButton(Dialog.BUTTON_POSITIVE);
				editDialog.setPositiveText(R.string.button_yes);
				editDialog.setNegativeText(R.string.button_no);
				editDialog.setCancelOnTouchOutside(true);
				editDialog.setListener(this);
				break;
			case "dialog:remove":
				MessageDialog removeDialog = (MessageDialog) fragment;
				removeDialog.setTitleRes(R.string.title_question);
				removeDialog.setMessage(R.string.message_document_removal);
				// Deletion defaults to "no", while the edit question defaults to "yes".
				removeDialog.setDefaultButton(Dialog.BUTTON_NEGATIVE);
				removeDialog.setPositiveText(R.string.button_yes);
				removeDialog.setNegativeText(R.string.button_no);
				removeDialog.setCancelOnTouchOutside(true);
				removeDialog.setListener(this);
				break;
			case "dialog:create":
				Bundle bundle = fragment.getArguments();

				@SuppressWarnings("unchecked")
				ArrayList<DocumentType> array = (ArrayList<DocumentType>) bundle.getSerializable("types");

				// The adapter lists the types that addDocument stored under "types".
				StyledNameAdapter adapter = new StyledNameAdapter(R.layout.listitem_single, array, true);

				ListDialog dialog = (ListDialog) fragment;
				dialog.setTitleRes(R.string.title_select_doc_type);
				dialog.setCancelOnTouchOutside(true);
				dialog.setListener(this);
				dialog.setAdapter(adapter);
				break;
			default:
				super.onDialogCreated(fragment);
		}
	}

	public void addDocument() {

		// Each guard below returns without showing anything further.
		if (!isResumed())
			return;
		if (getChildFragmentManager().findFragmentByTag("dialog:create") != null)
			return;

		// Each guard shows its own message when it stops the call.
		if (checkRecoveryFile()) {
			return;
		} else if (isDocumentCreationLocked()) {
			return;
		} else if (checkExchangeRequired()) {
			return;
		} else if (creatableTypes.size() == 1) {
			openNewDocument(creatableTypes.get(0));
		} else {
			Bundle arguments = new Bundle(1);
			arguments.putSerializable("types", creatableTypes);
			ListDialog dialog = new ListDialog();
			dialog.setArguments(arguments);
			dialog.show(getChildFragmentManager(), "dialog:create");
		}
	}

	private void editDocument(long id) {

		// Long.MIN_VALUE is treated as "no id" here and in openDetails and setSuspended.
		if (id == Long.MIN_VALUE)
			return;

		if (getChildFragmentManager().findFragmentByTag("dialog:edit") != null)
			return;

		DocumentType type = database.getDocumentType(id);
		int flags = database.queryInt("SELECT flagi FROM dokumenty WHERE rowid = ?", id);
		// Editing needs a type other than IN that is listed in editableTypes, with bit 1 of flagi
		// clear. For example, flags 3 gives the uneditable message, while flags 2 passes this test
		// and then stops at the fiscalized check.
		if (type != DocumentType.IN && editableTypes.contains(type) && (flags & 1) != 1) {

			if ((flags & 2) == 2) {
				Snackbar.make(rootView, R.string.toast_document_fiscalized, 0).show();
				return;
			}

			// A document that appears as uidpowiazania in dokumenty_powiazania is refused with the
			// linked message.
			if (database.hasRows("SELECT count(*) > 0 FROM dokumenty_powiazania WHERE uidpowiazania = ?", id)) {
				Snackbar.make(rootView, R.string.toast_document_linked, 0).show();
			} else {
				Bundle data = new Bundle(1);
				data.putLong("id", id);
				DialogFragment dialog = new MessageDialog();
				dialog.setArguments(data);
				dialog.show(getChildFragmentManager(), "dialog:edit");
			}
		} else {

			Snackbar.make(rootView, R.string.toast_document_uneditable, 0).show();
		}
	}

	private void removeDocuments(long... ids) {

		if (ids == null || ids.length == 0)
			return;

		int removed = 0;

		// Each id is judged on its own, and skipped or failed deletions are not counted. Bit 1 set
		// bypasses the other checks. For ids with flags 1 and 2, at most one is removed.
		for (long id : ids) {

			SalesDocument document = database.getDocument(id);
			DocumentType type = document.type;
			int number = document.number;
			int flags = database.queryInt("SELECT flagi FROM dokumenty WHERE rowid = ?", id);

			if ((flags & 1) != 0) {
				// Dokumenty z flagą 1 są usuwane bez dalszych warunków
			} else if ((flags & 2) == 2) {
				continue;
			} else if (database.hasRows("SELECT count(*) > 0 FROM dokumenty_powiazania WHERE uidpowiazania = ?", id)) {
				continue;
			} else if (type == DocumentType.IN || !removableTypes.contains(type)) {
				continue;
			}

			// The id column is read before deletion so it can still be logged after the row is
			// gone.
			String docId = database.queryString("SELECT id FROM dokumenty WHERE rowid = ?", id);
			if (database.deleteDocument(id, settings)) {
				// Photos are keyed by type and number, for example a type value followed by "."
				// and the number.
				PhotoPicker.deletePhotos(getContext(), "document", type + "." + number);
				AppLog.log("Document removed; id = " + docId + ", type = " + type + ", reason = USER_DECISION");
				removed += 1;
			}
		}

		// The table change is announced only after an actual deletion, but the count message is
		// always shown, including for zero.
		if (removed > 0) {
			database.notifyTableChanged("dokumenty");
		}

		String message = getResources().getQuantityString(R.plurals.toast_documents_removed, removed, removed);
		Snackbar.make(rootView, message, -1).show();
	}

	private void showRemoveDialog(long... ids) {

		if (ids == null || ids.length == 0)
			return;

		Bundle arguments = new Bundle(1);
		arguments.putLongArray("ids", ids);
		DialogFragment fragment = new MessageDialog();
		fragment.setArguments(arguments);
		fragment.show(getChildFragmentManager(), "dialog:remove");
	}

	private void openDetails(long id) {

		if (id == Long.MIN_VALUE)
			return;

		if (!isResumed())
			return;

		Bundle data = new Bundle(1);
		data.putLong("esale:ID", id);
		// The document type travels with the id, so the details screen gets both.
		data.putSerializable("esale:OBJECT", database.getDocumentType(id));
		Intent intent = new Intent(getContext(), DetailsActivity.class);
		intent.putExtra("com.mayer.esale3.b2b.extra.DETAILS", 2).putExtra("com.mayer.esale3.b2b.extra.DATA", data);
		startActivity(intent);
	}

	private void openNewDocument(DocumentType type) {

		// A new IN document is refused while any document of another type exists in the table.
		if (type == DocumentType.IN) {
			if (database.hasRows("SELECT count(*) > 0 FROM dokumenty WHERE typ != ?", type)) {
				Snackbar.make(rootView, R.string.toast_document_unsent, 0).show();
				return;
			}
		}

		Intent intent = new Intent(getContext(), TransactionActivity.class);
		intent.putExtra("com.mayer.esale3.b2b.extra.DOCUMENT_TYPE", type);
		startActivityForResult(intent, 1);
	}

	private void setSuspended(long id, boolean suspended) {

		if (id == Long.MIN_VALUE)
			return;

		// The same linked-document rule as editing applies to both suspending and resuming.
		if (database.hasRows("SELECT count(*) > 0 FROM dokumenty_powiazania WHERE uidpowiazania = ?", id)) {
			Snackbar.make(rootView, R.string.toast_document_linked, 0).show();
			return;
		}

		DocumentType type = database.getDocumentType(id);
		if (!editableTypes.contains(type) && !removableTypes.contains(type)) {
			Snackbar.make(rootView, R.string.toast_document_not_suspendable, 0).show();
			return;
		}

		if (!editableTypes.contains(type) && !removableTypes.contains(type)) {
			Snackbar.make(rootView, R.string.toast_document_contain_photos, 0).show();
			return;
		}

		if (type == DocumentType.ZA) {

			// The minimum applies in both directions. The value is the gross total when
			// netFromGross is set and the net total otherwise, and the minimum is the larger of
			// the exchange client's minOrderValue and the settings value. For example, with
			// minimums 50 and 80 and a total of 60, the request is refused.
			boolean checkForValue = database.getDocument(id).netFromGross;
			double value = checkForValue ?
				database.getDocument(id).brutto :
				database.getDocument(id).netto;
			double minimumValue = Math.max(new ExchangeClient(getContext(), FileNames.getBaseName(database.getFileName()), false).minOrderValue, settings.getMinOrderValue());

			if (value < minimumValue) {
				Snackbar.make(rootView, R.string.toast_min_order_value, 0).show();
				return;
			}
		}

		if (suspended) {
			// ?2 reuses the second argument, the id. Bit 8 is set on the document itself and on
			// every document that dokumenty_powiazania links from it through uiddokumentu.
			database.execute("UPDATE dokumenty SET flagi = flagi | ? WHERE rowid = ? OR rowid IN (SELECT uidpowiazania FROM dokumenty_powiazania WHERE uiddokumentu = ?2)", 8, id);
		} else {
			// Clears bit 8 on the same set of rows.
			database.execute("UPDATE dokumenty SET flagi = flagi & ~? WHERE rowid = ? OR rowid IN (SELECT uidpowiazania FROM dokumenty_powiazania WHERE uiddokumentu = ?2)", 8, id);
		}

		reloadData();
	}

	/**
	 * Odświeża przesunięty wiersz i pyta o usunięcie dokumentu.
	 */
	@Override
	public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		// Redraws the swiped row so it returns to its place, and it stays listed if the user
		// declines deletion.
		adapter.notifyItemChanged(viewHolder.getAdapterPosition());
		showRemoveDialog(viewHolder.getItemId());
	}

	@Override
	public void onFabClick() {
		// Uses the same guarded add flow as the menu item.
		addDocument();
	}
}
