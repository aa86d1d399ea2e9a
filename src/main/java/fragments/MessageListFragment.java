/*
 * Lists the regular files of a per-database message folder and lets the user open, share or remove
 * them, with multi-row selection shown as an action mode. A loader scans the folder and passes the
 * file array to onLoadFinished, which refills the list the adapter displays. Removal always goes
 * through a confirmation dialog whose arguments carry the row positions. Confirmed files are moved
 * into a hidden temp folder, and a Snackbar either moves them back on undo or deletes them on any
 * other dismissal. Swipe-to-delete is switched off while the action mode is open.
 */
package fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.mayer.esale3.R;

import app.adapter.FileListAdapter2;
import app.dialog.DialogListener;
import app.dialog.MessageDialog;
import app.io.FileNames;
import app.io.FileUtils;
import app.io.SortOrder;
import app.selection.MultiSelectCallback;
import app.util2.AppLog;
import android.support.v7.view.ActionMode;
import content.FileListLoader;
import content.IntentFactory;
import data.AppDatabase;
import widget.HeaderItemDecoration;
import widget.MultiTouchTapDetector;
import widget.SwipeActionCallback;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The class is its own action-mode, loader, dialog, swipe and multi-tap callback, so selection,
 * loading, confirmation and gesture events all arrive in methods of this class.
 */
public final class MessageListFragment extends RecyclerFragment implements
		ActionMode.Callback, LoaderManager.LoaderCallbacks<File[]>, DialogListener,
		SwipeActionCallback.OnSwipeListener, MultiTouchTapDetector.OnMultiTapListener {

	/**
	 * Given the files list in onCreate; onLoadFinished refills that same list in place and then
	 * notifies the adapter.
	 */
	private FileListAdapter2 adapter;

	/**
	 * Folder scanned by the loader: files/messages/<base name of the current database file>, so
	 * each database gets its own message folder.
	 */
	private File messagesDir;
	/**
	 * Holding area for trashed files until the Snackbar is dismissed; the loader's filter rejects
	 * directories, so this folder is not listed.
	 */
	private File tempDir;

	private ArrayList<File> files;
	private SwipeActionCallback selectionBar;
	/**
	 * Created in onActivityCreated, later than onCreate and onCreateView, so lifecycle methods
	 * that can run earlier check it for null.
	 */
	private MultiSelectCallback selectionTracker;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Built here rather than in onCreate because it needs recyclerView, which exists only
		// after onCreateView.
		selectionTracker = new MultiSelectCallback(this, recyclerView);
		selectionTracker.restoreSelectionMode(savedInstanceState);
	}  // end of onActivityCreated(Bundle)

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		files = new ArrayList<>(10);

		adapter = new FileListAdapter2(files);
		adapter.setItemClickListener(this);

		File base = new File(getContext().getFilesDir(), "messages");
		String path = AppDatabase.getInstance().getFileName();

		// The folder is not created here; trashWithUndo only creates the temp folder when
		// something is removed.
		messagesDir = new File(base, FileNames.getBaseName(path));
		tempDir = new File(messagesDir, ".temp");

		// 4: rows are swiped to the left
		selectionBar = new SwipeActionCallback(getContext(), this, 4);
		selectionBar.setBackgroundResources(0, R.color.google_red);
		selectionBar.applyBackgroundResources(0, R.drawable.ic_delete);

		// initLoader reuses an existing loader with id 0 after a configuration change instead of
		// starting a new scan; results come back through onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
	               ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		Context context = getContext();

		emptyView.setText(R.string.empty_messages);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(
				0, R.drawable.ic_email_96dp, 0, 0);

		// ItemTouchHelper drives the swipe gesture and reports completed swipes to onItemSwiped.
		new android.support.v7.widget.helper.ItemTouchHelper(selectionBar).attachToRecyclerView(recyclerView);

		recyclerView.addItemDecoration(new HeaderItemDecoration(context, R.layout.header_file));
		recyclerView.addItemDecoration(new android.support.v7.widget.DividerItemDecoration(context, LinearLayout.VERTICAL));
		recyclerView.addOnItemTouchListener(new MultiTouchTapDetector(context, this));
		recyclerView.setAdapter(adapter);

		// Stays visible until the first onLoadFinished hides it.
		progressView.setVisibility(View.VISIBLE);

		return root;
	}  // end of onCreateView(LayoutInflater, ViewGroup, Bundle)

	/**
	 * The open action mode is finished here, but only when isRemoving() is true.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (selectionTracker != null) {
			ActionMode actionMode = selectionTracker.getActionMode();
			// On any other view teardown the mode is left open, so the selection can survive the
			// view being rebuilt.
			if ((actionMode != null) && isRemoving())
				actionMode.finish();
		}
	}  // end of onDestroyView()

	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		// Hiding the fragment closes the action mode; the null check covers calls made before
		// onActivityCreated has created the tracker.
		if (!visible && (selectionTracker != null)) {
			ActionMode mode = selectionTracker.getActionMode();
			if (mode != null)
				mode.finish();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (selectionTracker != null)
			selectionTracker.saveInstanceState(savedInstanceState);
	}  // end of onSaveInstanceState(Bundle)

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// Selected positions are restored here, once the view and adapter exist.
		if (selectionTracker != null)
			selectionTracker.restoreSelectedPositions(savedInstanceState);
	}  // end of onViewStateRestored(Bundle)

	@Override
	public Loader<File[]> onCreateLoader(int id, Bundle args) {
		FileListLoader loader = new FileListLoader(getContext());

		loader.setDirectory(messagesDir);

		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Only regular, non-hidden files are listed, which keeps the .temp folder and
				// dotfiles out of the list.
				return (!file.isDirectory()) && (!file.isHidden());
			}
		};

		loader.setFileFilter(filter);
		loader.setComparator(SortOrder.FILE_COMPARATOR);
		loader.setUpdateThrottle(100L);

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<File[]> loader, File[] files) {
		// A null or empty result shows the empty view; the null checks cover results that arrive
		// when no view exists.
		if (emptyView != null)
			emptyView.setVisibility(((files != null) && (files.length > 0))
					? View.INVISIBLE : View.VISIBLE);

		// The parameter shadows the field, so this.files is needed to reach the adapter's list.
		this.files.clear();
		if (files != null)
			Collections.addAll(this.files, files);

		adapter.notifyDataSetChanged();
		if (progressView != null)
			progressView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onLoaderReset(Loader<File[]> loader) {
	}

	@Override
	public boolean onRowIntercept(RecyclerView parent, RecyclerView.ViewHolder holder) {
		return selectionTracker.onHolderClick(holder);
	}

	@Override
	public void onItemClick2(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public boolean onMultiTap(RecyclerView parent, RecyclerView.ViewHolder holder, int taps) {
		return selectionTracker.onHolderClickAt(holder, taps);
	}

	@Override
	public void onItemSwiped(RecyclerView.ViewHolder holder, int direction) {
		// The swiped row is marked selected so it stays highlighted while the confirmation dialog
		// for that one position is shown.
		adapter.setItemSelected(holder.getAdapterPosition(), true);
		showRemoveConfirmation(holder.getAdapterPosition());
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.messages_context_menu, menu);

		// Swipe-to-delete is off while the action mode is shown and is turned back on in
		// onDestroyActionMode().
		selectionBar.setSwipeEnabled(false);

		return true;
	}  // end of onCreateActionMode(ActionMode, Menu)

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// With zero selected rows both share and remove are hidden; one or more shows both.
		int count = adapter.getSelectedItemCount();

		menu.findItem(R.id.menu_item_share).setVisible(count > 0);
		menu.findItem(R.id.menu_item_remove).setVisible(count > 0);

		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_remove:
				// The action mode stays open here; onButtonClick finishes it only after the user
				// confirms.
				showRemoveConfirmation(adapter.getSelectedPositions());
				return true;

			case R.id.menu_item_share:
				int[] positions = adapter.getSelectedPositions();
				shareFiles(positions);
				mode.finish();
				return true;

			default:
				return false;
		}
	}  // end of onActionItemClicked(ActionMode, MenuItem)

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Re-enables the swipe turned off in onCreateActionMode.
		selectionBar.setSwipeEnabled(true);
	}

	@Override
	public void onRowTouch(RecyclerView parent, RecyclerView.ViewHolder holder) {
		// When the tracker reports the touch as handled, the file is not opened.
		if (selectionTracker.onHolderLongClick(holder))
			return;

		openFile(holder.getAdapterPosition());
	}  // end of onRowTouch(RecyclerView, RecyclerView.ViewHolder)

	/**
	 * Ignores rows without a position, calls made while isResumed() is false, and files that are
	 * gone or are folders.
	 */
	private void openFile(int position) {
		if (position < 0)
			return;
		else if (!isResumed())
			return;

		File file = adapter.getItem(position);
		if ((file == null) || (!file.exists()) || file.isDirectory())
			return;

		Intent intent = IntentFactory.makeViewFileIntent(file, null);
		// NEW_DOCUMENT opens the viewer as its own entry in the recent-tasks list rather than
		// inside this task.
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

		if ("*/*".equals(intent.getType()))
			intent = Intent.createChooser(intent, null);

		// With no app able to handle the intent, a Snackbar is shown instead of calling
		// startActivity.
		if (!IntentFactory.canResolve(getContext(), intent)) {
			Snackbar snack = Snackbar.make(rootView, R.string.toast_file_unknown, Snackbar.LENGTH_LONG);
			snack.show();
			return;
		}

		startActivity(intent);
	}  // end of openFile(int)

	/**
	 * Null or empty input shows nothing; the positions travel in the dialog arguments and are read
	 * back in onButtonClick under the same "dialog:remove" tag.
	 */
	private void showRemoveConfirmation(int... rows) {
		if ((rows == null) || (rows.length == 0))
			return;

		Bundle args = new Bundle(1);
		args.putIntArray("positions", rows);

		MessageDialog dialog = new MessageDialog();
		dialog.setArguments(args);
		dialog.show(getChildFragmentManager(), "dialog:remove");
	}  // end of showRemoveConfirmation(int[])

	/**
	 * The name is read before deleting, and only successful deletions are logged; failed ones are
	 * skipped silently.
	 */
	protected static void deleteFiles(final ArrayList<File> list) {
		if (list == null)
			return;

		for (File file : list) {
			String name = file.getName();
			if (file.delete())
				AppLog.log("Message removed; name = " + name);
		}  // for
	}  // end of deleteFiles(ArrayList)

	/**
	 * Moves trashed files back into the message folder by name. Does nothing when isRemoving()
	 * is true.
	 */
	protected void restoreFiles(final ArrayList<File> list) {
		if ((list == null) || list.isEmpty())
			return;
		else if (isRemoving())
			return;

		// Each file goes back under its own name, undoing the move made in trashWithUndo.
		for (File file : list) {
			File dest = new File(messagesDir, file.getName());
			file.renameTo(dest);
		}
	}  // end of restoreFiles(ArrayList)

	private void trashWithUndo(int... positions) {
		if ((positions == null) || (positions.length == 0))
			return;

		// The temp folder is made before any rename into it; mkdirs also handles the case where it
		// already exists.
		tempDir.mkdirs();
		final ArrayList<File> list = new ArrayList<>(positions.length);

		int count = 0;
		for (int index : positions) {
			File file = adapter.getItem(index);
			if ((file == null) || (!file.exists()) || file.isDirectory())
				continue;
			File dest = new File(tempDir, file.getName());
			// Only files whose move succeeded are added and counted, so undo and delete touch just
			// those; for example, three positions with one file already gone give count 2.
			if (file.renameTo(dest)) {
				list.add(dest);
				++count;
			}
		}  // for

		// If nothing was moved, no Snackbar is shown and nothing is left to undo or delete.
		if (count <= 0)
			return;

		// count is passed twice: once to pick the plural form and once as the format argument.
		Snackbar snack = Snackbar.make(rootView, getResources().getQuantityString(
				R.plurals.toast_files_removed, count, count), Snackbar.LENGTH_LONG);

		snack.setAction(R.string.button_undo, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				restoreFiles(list);
			}
		});

		snack.addCallback(new Snackbar.Callback() {
			@Override
			public void onDismissed(Snackbar snackbar, int event) {
				// DISMISS_EVENT_ACTION means Undo was pressed and the files were already restored;
				// a timeout, swipe-away or replacement by another Snackbar makes the removal
				// final.
				if (event != DISMISS_EVENT_ACTION)
					deleteFiles(list);
			}
		});
		snack.show();
	}  // end of trashWithUndo(int...)

	@Override
	public void onDialogCreated(DialogFragment dialog) {
		String tag = dialog.getTag();

		switch (tag) {
			case "dialog:remove":
				MessageDialog dlg = (MessageDialog)dialog;

				dlg.setTitleRes(R.string.title_question);
				dlg.setMessage(R.string.message_file_removal);
				// No is the default button, so confirming removal needs an explicit Yes.
				dlg.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
				dlg.setPositiveText(R.string.button_yes);
				dlg.setNegativeText(R.string.button_no);

				dlg.setCancelOnTouchOutside(true);
				dlg.setListener(this);
		}  // switch
	}  // end of onDialogCreated(DialogFragment)

	@Override
	public void onButtonClick(DialogFragment dialog, int which) {
		String tag = dialog.getTag();

		switch (tag) {
			case "dialog:remove":
				// Any button other than Yes only closes the dialog and leaves the files and
				// selection alone.
				if (which != DialogInterface.BUTTON_POSITIVE) {
					dialog.dismiss();
					return;
				}

				Bundle args = dialog.getArguments();
				int[] positions = args.getIntArray("positions");

				dialog.dismiss();

				// The mode is finished before trashing, which also re-enables swiping through
				// onDestroyActionMode; the positions were already saved in the dialog arguments.
				ActionMode mode = selectionTracker.getActionMode();
				if (mode != null)
					mode.finish();

				trashWithUndo(positions);
		}  // switch
	}  // end of onButtonClick(DialogFragment, int)

	private void shareFiles(int... positions) {
		if ((positions == null) || (positions.length == 0))
			return;
		else if (!isResumed())
			return;

		ArrayList<Uri> uris = new ArrayList<>(positions.length);
		String type = null;

		for (int index : positions) {
			File file = adapter.getItem(index);
			if ((file == null) || (!file.exists()) || file.isDirectory())
				continue;
			else if (!"*/*".equals(type)) {
				String mime = FileUtils.getMimeType(file);

				if (type != null) {
					if (!type.equals(mime)) {
						int endIndex;
						String prefix1;

						endIndex = mime.indexOf('/');
						prefix1 = mime.substring(0, endIndex);

						endIndex = type.indexOf('/');
						String prefix2 = type.substring(0, endIndex);

						if (prefix2.equals(prefix1))
							type = prefix2 + "/*";
						else
							type = "*/*";
					}
				} else
					type = mime;
			}

			// A FileProvider content URI lets the receiving app read a file in private storage,
			// together with the read-grant flag set below.
			Uri uri = FileProvider.getUriForFile(getContext(), "com.mayer.esale3.b2b.files", file);
			uris.add(uri);
		}  // for

		if (uris.isEmpty())
			return;

		Intent intent;

		// Several files use ACTION_SEND_MULTIPLE with a URI list; one file uses ACTION_SEND with a
		// single stream extra.
		if (uris.size() > 1) {
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		} else {
			intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		}

		intent.setType(type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

		Intent chooser = Intent.createChooser(intent, null);

		// If no app can take the share, nothing is shown.
		if (IntentFactory.canResolve(getContext(), chooser))
			startActivity(chooser);
	}  // end of shareFiles(int...)

}  // end of MessageListFragment class
