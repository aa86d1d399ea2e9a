/*
 * Lists documents from the history table and lets the user start a new document, either blank or
 * prefilled from a chosen history entry. onCreate builds two type lists: one with the types that
 * support history, which decides how creation proceeds, and one narrowed by the quick-create
 * setting, which decides what a row tap does. Each creation request first passes recovery, lock
 * and exchange checks. It then either opens TransactionActivity directly when exactly one type
 * remains or shows a ListDialog tagged "dialog:create". onDialogCreated fills that dialog from its
 * arguments, and onItemClick2 reads back the picked type and optional history ID to open the
 * editor.
 */
package fragments;

import activities.DetailsActivity;
import activities.TransactionActivity;

import android.content.Intent;
import android.os.Bundle;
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

import android.support.v7.view.ActionMode;
import app.adapter.StyledNameAdapter;
import data.DocumentType;
import data.PlaceRecord;
import app.dialog.ListDialog;
import app.util2.Analytics;
import app.util2.DialogUtils;

import com.mayer.esale3.R;

import java.util.ArrayList;
import java.util.Iterator;

public class HistoryFragment extends BaseDocumentListFragment
{
	/**
	 * Types whose hasHistory() is true; its size chooses between the snackbar, a direct open and
	 * the picker.
	 */
	private ArrayList<DocumentType> types;
	/**
	 * Configured types also present in the quick-create setting; its size picks the behaviour of
	 * onRowTouch.
	 */
	private ArrayList<DocumentType> enabledTypes;

	@Override
	protected String getTableName()
	{
		return "historia_dokumenty";
	}

	@Override
	protected boolean hasFloatingButton()
	{
		return true;
	}

	private void showCreateDialog()
	{
		// The tag lookup stops repeated taps from stacking a second picker while one is already
		// attached.
		if ( !isAdded() || getChildFragmentManager().findFragmentByTag("dialog:create") != null )
			return;

		// Any of these checks returning true ends the request before the type count is looked at.
		if ( checkRecoveryFile() )
			return;
		if ( isDocumentCreationLocked() )
			return;
		if ( checkExchangeRequired() )
			return;

		if ( types.isEmpty() )
		{
			Snackbar.make(rootView, R.string.toast_document_unsupported, Snackbar.LENGTH_LONG).show();
		}
		else if ( types.size() == 1 )
		{
			openDocumentEditor(types.get(0), null);
		}
		else
		{
			// Without an "id" key in the arguments, onItemClick2 passes a null record and a blank
			// document opens.
			Bundle data = new Bundle(1);
			data.putSerializable("types", types);
			ListDialog dialog = new ListDialog();
			dialog.setArguments(data);
			dialog.show(getChildFragmentManager(), "dialog:create");
		}
	}

	/**
	 * Same flow as showCreateDialog for one history entry: with a single type the entry is loaded
	 * at once, otherwise its ID travels in the dialog arguments and is loaded after the pick.
	 */
	private void showCreateDialogFor(long ID)
	{
		if ( !isAdded() || getChildFragmentManager().findFragmentByTag("dialog:create") != null )
			return;

		if ( checkRecoveryFile() )
			return;
		if ( isDocumentCreationLocked() )
			return;
		if ( checkExchangeRequired() )
			return;

		if ( types.isEmpty() )
		{
			Snackbar.make(rootView, R.string.toast_document_unsupported, Snackbar.LENGTH_LONG).show();
		}
		else if ( types.size() == 1 )
		{
			openDocumentEditor(types.get(0), database.getDocumentHistory(ID));
		}
		else
		{
			Bundle data = new Bundle(2);
			data.putLong("id", ID);
			data.putSerializable("types", types);
			ListDialog dialog = new ListDialog();
			dialog.setArguments(data);
			dialog.show(getChildFragmentManager(), "dialog:create");
		}
	}

	private void openDocumentEditor(DocumentType type, PlaceRecord record)
	{
		Intent intent = new Intent(getActivity(), TransactionActivity.class);
		intent.putExtra("com.mayer.esale3.b2b.extra.DOCUMENT_TYPE", type);
		// With a history record the event is logged with the type as text, and record.phone goes
		// along as the entity ID together with the record itself.
		if ( record != null )
		{
			Bundle data = new Bundle(1);
			data.putString("document_type", String.valueOf(type));
			Analytics.getInstance().logEvent("document_history", data);
			intent.putExtra("com.mayer.esale3.b2b.extra.ENTITY_ID", record.phone)
					.putExtra("com.mayer.esale3.b2b.extra.DOCUMENT_HISTORY", record);
		}
		// Request code 1 identifies this launch when a result comes back.
		startActivityForResult(intent, 1);
	}

	private void openDetails(long ID)
	{
		// Long.MIN_VALUE is rejected as no ID.
		if ( ID == Long.MIN_VALUE || !isAdded() )
			return;
		Bundle data = new Bundle(1);
		// The ID travels inside a nested bundle under "esale:ID" rather than as a top-level extra.
		data.putLong("esale:ID", ID);
		Intent intent = new Intent(getActivity(), DetailsActivity.class);
		intent.putExtra("com.mayer.esale3.b2b.extra.DETAILS", 3)
				.putExtra("com.mayer.esale3.b2b.extra.DATA", data);
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		types = settings.getDocumentTypes();
		enabledTypes = settings.getDocumentTypes();
		// Keeps only the configured types that also appear in the quick-create setting.
		enabledTypes.retainAll(settings.getHistoryQuickDocumentTypes());
		// Only document types that support history can be created from it
		Iterator<DocumentType> it = types.iterator();
		while ( it.hasNext() )
		{
			if ( !it.next().hasHistory() )
				it.remove();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
	{
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.history_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		emptyView.setText(R.string.empty_history);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(
				0, R.drawable.ic_history_96dp, 0, 0);
		return view;
	}

	@Override
	public void onFabClick()
	{
		showCreateDialog();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch ( item.getItemId() )
		{
			case R.id.menu_item_add:
				showCreateDialog();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		super.onCreateActionMode(mode, menu);
		mode.getMenuInflater().inflate(R.menu.history_context_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		super.onPrepareActionMode(mode, menu);
		int checked = adapter.getSelectedItemCount();
		// Both actions work on a single entry, so they show only when exactly one row is selected.
		menu.findItem(R.id.menu_item_create_document).setVisible(checked == 1);
		menu.findItem(R.id.menu_item_details).setVisible(checked == 1);
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		switch ( item.getItemId() )
		{
			case R.id.menu_item_create_document:
				// Selection mode stays open here; onItemClick2 finishes it once a type is picked
				// from the dialog.
				showCreateDialogFor(adapter.getFirstSelectedItemId());
				return true;
			case R.id.menu_item_details:
				openDetails(adapter.getFirstSelectedItemId());
				// Showing details ends selection mode right away.
				mode.finish();
				return true;
			default:
				return super.onActionItemClicked(mode, item);
		}
	}

	@Override
	public void onRowTouch(RecyclerView parent, RecyclerView.ViewHolder holder)
	{
		// When the helper handles the touch as a long click, the create and details paths below
		// are skipped.
		if ( selectionHelper.onHolderLongClick(holder) )
			return;
		adapter.setSelectedId(holder.getItemId());

		// Without creatable types only details can be shown; with one type ask first
		if ( enabledTypes.isEmpty() )
		{
			openDetails(holder.getItemId());
		}
		else if ( enabledTypes.size() == 1 )
		{
			// With a single quick type, creation goes ahead only when the confirmation returns
			// true.
			if ( DialogUtils.confirmWithNegative(getActivity(), getString(R.string.title_question),
					getString(R.string.message_document_create),
					getString(R.string.button_yes), getString(R.string.button_no)) )
				showCreateDialogFor(holder.getItemId());
		}
		else
		{
			showCreateDialogFor(holder.getItemId());
		}
	}

	@Override
	public boolean onRowIntercept(RecyclerView parent, RecyclerView.ViewHolder holder)
	{
		// When the helper handles the tap, the row becomes the selected one and returning true
		// reports the tap as handled.
		if ( selectionHelper.onHolderClick(holder) )
		{
			adapter.setSelectedId(holder.getItemId());
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick2(DialogFragment dialog, AdapterView<?> adapter, View view,
							 int index, long id)
	{
		switch ( dialog.getTag() )
		{
			case "dialog:create":
			{
				dialog.dismiss();
				DocumentType type = (DocumentType) adapter.getItemAtPosition(index);
				Bundle arguments = dialog.getArguments();
				// The record is loaded only when the picker came from showCreateDialogFor;
				// otherwise it stays null.
				PlaceRecord history = (arguments != null && arguments.containsKey("id")) ?
						database.getDocumentHistory(arguments.getLong("id")) : null;
				// Any open selection mode is closed before the editor starts.
				ActionMode actionMode = selectionHelper.getActionMode();
				if ( actionMode != null )
					actionMode.finish();
				openDocumentEditor(type, history);
				break;
			}
			default:
			{
				super.onItemClick2(dialog, adapter, view, index, id);
				break;
			}
		}
	}

	@Override
	public void onDialogCreated(DialogFragment dialog)
	{
		switch ( dialog.getTag() )
		{
			case "dialog:create":
			{
				// The list is read back from the arguments because the dialog keeps no adapter of
				// its own; this local shadows the field.
				ArrayList<DocumentType> types = (ArrayList<DocumentType>) dialog
						.getArguments().getSerializable("types");
				StyledNameAdapter typesAdapter =
						new StyledNameAdapter(R.layout.listitem_single, types, true);
				ListDialog typeDialog = (ListDialog) dialog;
				typeDialog.setTitleRes(R.string.title_select_doc_type);
				typeDialog.setCancelOnTouchOutside(true);
				// Registering this fragment routes the pick to onItemClick2 under the
				// "dialog:create" tag.
				typeDialog.setListener(this);
				typeDialog.setAdapter(typesAdapter);
				break;
			}
			default:
			{
				super.onDialogCreated(dialog);
				break;
			}
		}
	}
}
