/*
 * Adds multi-selection to a ListView or RecyclerView by wrapping a caller's ActionMode.Callback.
 * The caller keeps its own menu items, while select-all and invert-selection are handled here.
 * Each constructor picks one Selector for the view kind, and every click, long click, menu action
 * and save or restore call is forwarded to it. A first click starts a support action mode through
 * the host activity. onCreateActionMode then lets the selector switch the view to multiple choice
 * and remember its previous mode, which onDestroyActionMode puts back. The selected count becomes
 * the mode title, and a count of zero finishes the mode; after recreation, restoreSelectionMode
 * must run before restoreSelectedPositions, because only the former restarts the mode.
 */
package app.selection;

import app.adapter.SelectionAdapter;

import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.mayer.esale3.R;

public final class MultiSelectCallback implements ActionMode.Callback
{
    /**
     * Per-view selection strategy. Boolean handlers return true when the event was consumed; an
     * implementation whose actionMode is null has no selection running, and most handlers then do
     * nothing.
     */
    private interface Selector
    {
        boolean canStart(ActionMode.Callback callback);

        void finish(ActionMode mode);

        void invertSelection();

        boolean onChildLongClick(View view, int groupPosition, int childPosition, long rowId);

        boolean onGroupLongClick(View view, int position, long rowId);

        boolean onItemClick(View view, int position, long rowId);

        void restoreSelectedPositions(Bundle state);

        void restoreSelectionMode(Bundle state);

        void saveState(Bundle outState);

        void selectAll();

        void start(ActionMode mode);

        boolean toggleItem(View view, int position, long rowId);
    }

    private static final class ListViewSelector implements Selector
    {
        /**
         * Packed position type of the row clicked to start selection in an ExpandableListView;
         * later long clicks toggle only rows of this type.
         */
        private int positionType;
        /**
         * Group of that first row when it was a child, or -1 otherwise; child long clicks toggle
         * only children of this group.
         */
        private int positionGroup;
        /**
         * Choice mode the list had before start, put back by finish; CHOICE_MODE_NONE is kept as
         * -1.
         */
        private int choiceMode;
        private ListView listView;
        private ActionMode actionMode;

        public ListViewSelector(ListView listView)
        {
            if (listView == null) {
                throw new IllegalArgumentException("ListView is null");
            }
            this.listView = listView;
        }

        /**
         * Shows the checked count as the title and invalidates so onPrepareActionMode runs again;
         * zero finishes the mode, which leads to onDestroyActionMode and so to finish.
         */
        private void updateTitle(int selectedCount)
        {
            if (actionMode == null) {
                return;
            }
            if (selectedCount > 0)
            {
                actionMode.setTitle(Integer.toString(selectedCount));
                actionMode.invalidate();
            }
            else {
                actionMode.finish();
            }
        }

        public void selectAll()
        {
            if (actionMode == null) return;

            int total = listView.getCount();
            // Everything is already checked, so the title stays as it is.
            if (listView.getCheckedItemCount() == total) return;

            for (int i=0; i < total; i++) {
                listView.setItemChecked(i, true);
            }
            updateTitle(listView.getCheckedItemCount());
        }

        public void start(ActionMode actionMode)
        {
            this.actionMode = actionMode;
            // Captured before switching so finish can restore it; a list in CHOICE_MODE_SINGLE
            // returns to single choice when the mode ends.
            choiceMode = listView.getChoiceMode();
            if (choiceMode == ListView.CHOICE_MODE_NONE) {
                choiceMode = -1;
            }
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            // Clearing after the switch drops checks left from the old mode, so the title count
            // starts from zero.
            listView.clearChoices();
            // Long clicks stay off while the mode runs; finish turns them back on.
            listView.setLongClickable(false);
        }

        public boolean onChildLongClick(View view, int groupPosition, int childPosition, long id)
        {
            if (!(listView instanceof ExpandableListView)) return false;
            // A -1 left on the view by finish becomes CHOICE_MODE_NONE here, before anything else.
            if (listView.getChoiceMode() == -1) {
                listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            }
            if (actionMode == null) return false;
            // Only children of the first-clicked row's group toggle; other long clicks are
            // consumed without change. For example, after a first click on a child of group 2, a
            // long click on a child of group 3 returns true and checks nothing.
            if (positionType != ExpandableListView.PACKED_POSITION_TYPE_CHILD) return true;
            if (groupPosition != positionGroup) return true;

            // Check states use flat positions, so the group and child indexes are packed and
            // mapped to the visible row's flat index.
            long packedPosition = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
            ExpandableListView expandableListView = (ExpandableListView)listView;
            int flatListPosition = expandableListView.getFlatListPosition(packedPosition);

            boolean checked = expandableListView.isItemChecked(flatListPosition);
            listView.setItemChecked(flatListPosition, !checked);

            updateTitle(listView.getCheckedItemCount());
            return true;
        }

        public void finish(ActionMode actionMode)
        {
            // Checks are cleared and rows redrawn so no row still shows as checked once the mode
            // is gone.
            listView.clearChoices();
            listView.invalidateViews();
            listView.setLongClickable(true);
            // May write -1, the marker for a list that had no choice mode.
            listView.setChoiceMode(choiceMode);

            this.actionMode = null;
        }

        public void restoreSelectionMode(Bundle state)
        {
            // Replaces the values that start captured when restoreSelectionMode restarted the mode
            // with those written by saveState.
            choiceMode = state.getInt("esale:choiceMode");
            positionType = state.getInt("esale:positionType");
            positionGroup = state.getInt("esale:positionGroup");
        }

        public void invertSelection()
        {
            if (actionMode == null) return;

            // Every row flips, so inverting a fully checked list leaves zero checks and finishes
            // the mode.
            int total = listView.getAdapter().getCount();

            for (int i=0; i < total; i++) {
                listView.setItemChecked(i, !listView.isItemChecked(i));
            }
            updateTitle(listView.getCheckedItemCount());
        }

        public void restoreSelectedPositions(Bundle state)
        {
            // Reads nothing from the bundle; it only brings the title in line with the list's
            // current checked count, and zero finishes the mode.
            updateTitle(listView.getCheckedItemCount());
        }

        public boolean onGroupLongClick(View view, int position, long id)
        {
            if (!(listView instanceof ExpandableListView)) return false;

            if (listView.getChoiceMode() == -1) {
                listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            }
            if (actionMode == null) return false;
            // Any group toggles, but only when the first-clicked row was a group.
            if (positionType != ExpandableListView.PACKED_POSITION_TYPE_GROUP) return true;

            long packedPosition = ExpandableListView.getPackedPositionForGroup(position);
            ExpandableListView expandableListView = (ExpandableListView)listView;
            int flatListPosition = expandableListView.getFlatListPosition(packedPosition);

            boolean checked = expandableListView.isItemChecked(flatListPosition);
            listView.setItemChecked(flatListPosition, !checked);

            updateTitle(listView.getCheckedItemCount());
            return true;
        }

        public void saveState(Bundle outState)
        {
            outState.putInt("esale:choiceMode", choiceMode);
            outState.putInt("esale:positionType", positionType);
            outState.putInt("esale:positionGroup", positionGroup);
        }

        public boolean onItemClick(View view, int position, long id)
        {
            if (actionMode == null) return false;
            // A click only ever checks, never unchecks.
            listView.setItemChecked(position, true);

            if (listView instanceof ExpandableListView) {
                // The first click decides which rows later long clicks may toggle. For example, a
                // child of group 4 stores PACKED_POSITION_TYPE_CHILD and group 4, while any other
                // row stores its type and -1.
                long packedPosition = ((ExpandableListView)listView).getExpandableListPosition(position);
                if ((positionType = ExpandableListView.getPackedPositionType(packedPosition)) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    positionGroup = ExpandableListView.getPackedPositionGroup(packedPosition);
                } else {
                    positionGroup = -1;
                }
            }

            updateTitle(listView.getCheckedItemCount());
            return true;
        }

        public boolean canStart(ActionMode.Callback callback)
        {
            // False while a mode runs; otherwise the host activity is asked to start one, and a
            // null result means no mode started.
            return (actionMode == null) && (ViewUtils.startSelectionMode(listView, callback) != null);
        }

        public boolean toggleItem(View view, int position, long id)
        {
            // Changes no check state; it only repairs a -1 choice mode and refreshes the title.
            if (listView.getChoiceMode() == -1) {
                listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            }
            if (actionMode == null) return false;

            updateTitle(listView.getCheckedItemCount());
            return true;
        }
    }

    private static final class RecyclerSelector implements Selector
    {
        private RecyclerView recyclerView;
        private ActionMode actionMode;

        /**
         * Adapter choice mode from before start, restored by finish; 2 is multiple choice.
         */
        private int selectionMode;

        public RecyclerSelector(RecyclerView recyclerView)
        {
            if (recyclerView == null) {
                throw new IllegalArgumentException("RecyclerView is null");
            }
            this.recyclerView = recyclerView;
        }

        private void updateTitle(int selectedCount)
        {
            if (actionMode == null) return;

            if (selectedCount > 0)
            {
                actionMode.setTitle(Integer.toString(selectedCount));
                actionMode.invalidate();
            }
            else {
                actionMode.finish();
            }
        }

        public boolean onChildLongClick(View view, int groupPosition, int childPosition, long id) { return false; }

        public void selectAll()
        {
            if (actionMode == null) return;
            // An adapter that is not a SelectionAdapter has no selection to act on, so each
            // adapter step in this class is skipped for it.
            if (!(recyclerView.getAdapter() instanceof SelectionAdapter)) return;

            SelectionAdapter adapter = (SelectionAdapter)recyclerView.getAdapter();
            adapter.selectAll();
            updateTitle(adapter.getSelectedItemCount());
        }

        public void start(ActionMode actionMode)
        {
            this.actionMode = actionMode;

            if (recyclerView.getAdapter() instanceof SelectionAdapter)
            {
                SelectionAdapter adapter = (SelectionAdapter)recyclerView.getAdapter();
                selectionMode = adapter.getChoiceMode();
                // 2 = multiple choice
                adapter.setChoiceMode(2);

                // The selection is cleared here only when the adapter was already in multiple
                // choice.
                if (selectionMode == 2) {
                    adapter.clearSelection();
                }
            }
        }

        public void finish(ActionMode actionMode)
        {
            if (recyclerView.getAdapter() instanceof SelectionAdapter)
            {
                SelectionAdapter adapter = (SelectionAdapter)recyclerView.getAdapter();
                adapter.setChoiceMode(selectionMode);

                // Only a restored multiple-choice adapter has the mode's selections cleared here.
                if (selectionMode == 2) {
                    adapter.clearSelection();
                }
            }
            this.actionMode = null;
        }

        public void restoreSelectionMode(Bundle state)
        {
            selectionMode = state.getInt("esale:selectionMode");
        }

        public void invertSelection()
        {
            if (actionMode == null) return;
            if (!(recyclerView.getAdapter() instanceof SelectionAdapter)) return;

            SelectionAdapter adapter = (SelectionAdapter)recyclerView.getAdapter();
            adapter.toggleSelection();
            updateTitle(adapter.getSelectedItemCount());
        }

        public boolean onGroupLongClick(View view, int position, long id) { return false; }

        public void restoreSelectedPositions(Bundle state)
        {
            if (!(recyclerView.getAdapter() instanceof SelectionAdapter)) return;

            int[] positions = state.getIntArray("esale:selectedPositions");
            // Null when nothing was saved, such as when the adapter was not a SelectionAdapter at
            // save time.
            if (positions == null) return;

            SelectionAdapter adapter = (SelectionAdapter)recyclerView.getAdapter();
            adapter.setChoiceMode(2);
            adapter.setItemsSelected(positions, true);

            // A restored count of zero finishes the mode; without a running mode the title is left
            // alone.
            updateTitle(adapter.getSelectedItemCount());
        }

        public void saveState(Bundle outState)
        {
            if (!(recyclerView.getAdapter() instanceof SelectionAdapter)) return;

            SelectionAdapter adapter = (SelectionAdapter)recyclerView.getAdapter();
            outState.putInt("esale:selectionMode", selectionMode);
            outState.putIntArray("esale:selectedPositions", adapter.getSelectedPositions());
        }

        public boolean onItemClick(View view, int position, long id)
        {
            if (actionMode == null) return false;
            if (!(recyclerView.getAdapter() instanceof SelectionAdapter)) return false;

            SelectionAdapter adapter = (SelectionAdapter)recyclerView.getAdapter();
            // Selects without toggling, so a repeated click leaves the item selected.
            adapter.setItemSelected(position, true);
            updateTitle(adapter.getSelectedItemCount());
            return true;
        }

        public boolean canStart(ActionMode.Callback callback)
        {
            return (actionMode == null) && (ViewUtils.startSelectionMode(recyclerView, callback) != null);
        }

        public boolean toggleItem(View view, int position, long id)
        {
            if (actionMode == null) return false;
            if (!(recyclerView.getAdapter() instanceof SelectionAdapter)) return false;

            SelectionAdapter adapter = (SelectionAdapter)recyclerView.getAdapter();
            // Flips the item; deselecting the last one finishes the mode through updateTitle.
            adapter.setItemSelected(position, !adapter.isSelected(position));
            updateTitle(adapter.getSelectedItemCount());
            return true;
        }
    }

    /**
     * The caller's callback: it is asked first on create, prepare and destroy, and it receives any
     * menu item not handled here.
     */
    private ActionMode.Callback callback;
    private Selector selector;
    /**
     * Set only when the wrapped callback accepts creation; read by getActionMode and saved as the
     * started flag.
     */
    private ActionMode actionMode;

    public MultiSelectCallback(ActionMode.Callback callback, ListView listView)
    {
        if (callback == null) {
            throw new IllegalArgumentException("Callback is null");
        }

        this.callback = callback;
        selector = new ListViewSelector(listView);
    }

    public MultiSelectCallback(ActionMode.Callback callback, RecyclerView recyclerView)
    {
        if (callback == null) {
            throw new IllegalArgumentException("Callback is null");
        }

        this.callback = callback;
        selector = new RecyclerSelector(recyclerView);
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu)
    {
        // If the wrapped callback refuses, nothing is inflated or started and the mode is not
        // created.
        if (!callback.onCreateActionMode(actionMode, menu)) {
            return false;
        }

        MenuInflater inflater = actionMode.getMenuInflater();
        // The shared select-all and invert items are added after the caller's own items.
        inflater.inflate(R.menu.default_context_menu, menu);

        this.actionMode = actionMode;
        selector.start(actionMode);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
    {
        return callback.onPrepareActionMode(actionMode, menu);
    }

    public boolean onChildLongClick(View view, int groupPosition, int childPosition, long rowId)
    {
        return selector.onChildLongClick(view, groupPosition, childPosition, rowId);
    }

    public boolean onGroupLongClick(View view, int groupPosition, long rowId)
    {
        return selector.onGroupLongClick(view, groupPosition, rowId);
    }

    public boolean onHolderLongClick(RecyclerView.ViewHolder holder)
    {
        // A null holder is not handled; its adapter position and item id are passed on unchanged.
        return (holder != null) ? onItemLongClick(holder.itemView, holder.getAdapterPosition(), holder.getItemId()) : false;
    }

    public boolean onItemLongClick(View view, int position, long rowId)
    {
        // Long clicks never start a mode; they act only while one is running.
        return selector.toggleItem(view, position, rowId);
    }

    public boolean onHolderClick(RecyclerView.ViewHolder holder)
    {
        return (holder != null) ? onItemClick(holder.itemView, holder.getAdapterPosition(), holder.getItemId()) : false;
    }

    public boolean onItemClick(View view, int position, long rowId)
    {
        // Handled only when this click starts a new mode; canStart is false while a mode runs, so
        // later clicks return false here.
        return selector.canStart(this) && selector.onItemClick(view, position, rowId);
    }

    public boolean onHolderClickAt(RecyclerView.ViewHolder holder, int clickCount)
    {
        return (holder != null) ? onItemClickAt(holder.itemView, holder.getAdapterPosition(), holder.getItemId(), clickCount) : false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode)
    {
        // The wrapped callback sees the end first, then the selector restores the view's choice
        // mode and clears selections.
        callback.onDestroyActionMode(actionMode);

        selector.finish(actionMode);
        this.actionMode = null;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem item)
    {
        // Only the two selection items are handled here; any other id goes to the wrapped
        // callback.
        switch (item.getItemId()) {
            case R.id.menu_item_invert_selection: {
                selector.invertSelection();
                return true;
            }
            case R.id.menu_item_select_all: {
                selector.selectAll();
                return true;
            }
            default: {
                return callback.onActionItemClicked(actionMode, item);
            }
        }
    }

    public boolean onItemClickAt(View view, int position, long rowId, int clickCount)
    {
        boolean handled =  selector.canStart(this) && selector.onItemClick(view, position, rowId);
        // A click count above two also selects everything. For example, with no mode running,
        // clickCount 3 starts the mode, selects the item and then selects all, while clickCount 2
        // only selects the item.
        if (handled && (clickCount > 2)) {
            selector.selectAll();
        }
        return handled;
    }

    public ActionMode getActionMode()
    {
        return actionMode;
    }

    public void restoreSelectionMode(Bundle state)
    {
        // Restarts only if a mode was running at save time and none runs now; the saved values are
        // applied after that restart.
        if ((state != null) && state.getBoolean("esale:started")) {
            if (selector.canStart(this)) {
                selector.restoreSelectionMode(state);
            }
        }
    }

    public void restoreSelectedPositions(Bundle state)
    {
        // Checks only the started flag; each selector's title update skips work when no mode runs.
        if ((state != null) && state.getBoolean("esale:started")) {
            selector.restoreSelectedPositions(state);
        }
    }

    public void saveInstanceState(Bundle outState)
    {
        if (outState == null) return;
        // Stored beside the selector's own keys; both restore methods read this flag first.
        outState.putBoolean("esale:started", actionMode != null);
        selector.saveState(outState);
    }
}
