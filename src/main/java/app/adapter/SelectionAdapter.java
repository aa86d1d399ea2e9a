/*
 * Adds item selection to a RecyclerView adapter, with choice mode 0 for none, 1 for single and 2
 * for multiple. Selected positions are kept in a SparseBooleanArray keyed by adapter position, and
 * every stored value is true. Single-item changes notify with SELECTION_PAYLOAD so that only the
 * activated state is refreshed; bulk changes call notifyDataSetChanged. Selection follows
 * positions, not ids, so inserting or removing items does not move it.
 */
package app.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.List;

public abstract class SelectionAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
{
    /**
     * An identity marker; onBindViewHolder checks the payload list for this exact object.
     */
    private static final Object SELECTION_PAYLOAD = new Object();

    // 0 - no selection, 1 - single selection, 2 - multiple selection
    private int choiceMode;
    /**
     * Deselection removes the key instead of storing false, so size() equals the number of
     * selected items.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray(30);

    public int getChoiceMode()
    {
        return choiceMode;
    }

    public void setChoiceMode(int mode)
    {
        if(mode < 0 || mode > 2)
        {
            throw new IllegalArgumentException("Unknown selection mode: " + mode);
        }

        if(choiceMode == mode)
        {
            return;
        }

        // Changing the mode drops the selection; for example, three items selected in multiple
        // mode are all cleared when switching to single.
        selectedItems.clear();
        choiceMode = mode;
        notifyDataSetChanged();
    }

    public void clearSelection()
    {
        if(choiceMode == 0 || selectedItems.size() == 0)
        {
            return;
        }

        selectedItems.clear();
        notifyDataSetChanged();
    }

    public void selectAll()
    {
        if(choiceMode != 2)
        {
            return;
        }

        int count = getItemCount();

        // When everything is already selected, nothing is rebuilt and no notification is sent.
        if(count <= 0 || selectedItems.size() == count)
        {
            return;
        }

        selectedItems.clear();

        for(int i = 0; i < count; i++)
        {
            // append is cheap here because keys arrive in ascending order.
            selectedItems.append(i, true);
        }

        notifyDataSetChanged();
    }

    /**
     * Inverts the selection in multiple mode. Full and empty selections are handed to
     * clearSelection and selectAll; otherwise, with 5 items and {1,3} selected, the result is
     * {0,2,4}.
     */
    public void toggleSelection()
    {
        if(choiceMode != 2)
        {
            return;
        }

        int count = getItemCount();

        if(count <= 0)
        {
            return;
        }

        if(selectedItems.size() == count)
        {
            clearSelection();
            return;
        }

        if(selectedItems.size() == 0)
        {
            selectAll();
            return;
        }

        SparseBooleanArray toggles = new SparseBooleanArray(count - selectedItems.size());

        for(int i = 0; i < count; i++)
        {
            if(!selectedItems.get(i))
            {
                toggles.append(i, true);
            }
        }

        selectedItems = toggles;
        notifyDataSetChanged();
    }

    public boolean isSelected(int position)
    {
        return selectedItems.get(position);
    }

    public void setItemSelected(int position, boolean selected)
    {
        // Negative positions such as -1 are ignored.
        if(position <= -1)
        {
            return;
        }

        boolean isSelected;
        int prevSelection;

        switch(choiceMode)
        {
            case 1:
                // Single mode holds at most one key, so keyAt(0) is the current selection, or -1
                // when there is none.
                prevSelection = selectedItems.size() > 0 ? selectedItems.keyAt(0) : -1;

                if(selected)
                {
                    if(position != prevSelection)
                    {
                        selectedItems.clear();
                        selectedItems.put(position, true);
                        // Both the new row and the previous row are notified, so the old row loses
                        // its activated state; selecting 5 while 2 is selected notifies 5, then 2.
                        notifyItemChanged(position, SELECTION_PAYLOAD);

                        if(prevSelection != -1)
                        {
                            notifyItemChanged(prevSelection, SELECTION_PAYLOAD);
                        }
                    }
                }
                else
                {
                    // Deselecting a position that is not the current selection changes nothing.
                    if(position == prevSelection)
                    {
                        selectedItems.clear();
                        notifyItemChanged(position, SELECTION_PAYLOAD);
                    }
                }

                break;
            case 2:
                // indexOfKey returns a non-negative index only when the position is stored.
                isSelected = selectedItems.indexOfKey(position) >= 0;

                if(selected)
                {
                    if(!isSelected)
                    {
                        selectedItems.put(position, true);
                        notifyItemChanged(position, SELECTION_PAYLOAD);
                    }
                }
                else
                {
                    if(isSelected)
                    {
                        selectedItems.delete(position);
                        notifyItemChanged(position, SELECTION_PAYLOAD);
                    }
                }

                break;
        }
    }

    public void setItemsSelected(int[] positions, boolean selected)
    {
        if(positions == null || positions.length == 0)
        {
            return;
        }

        // Mode 0 ignores the call.
        switch(choiceMode)
        {
            case 1:
                /* In single selection mode only one item can be selected, calling setItemsSelected()
                 * effectively calls setItemSelected() with first element of the specified array.
                 */
                setItemSelected(positions[0], selected);
                break;
            case 2:
                if(selected)
                {
                    for(int position : positions)
                    {
                        if(position > -1)
                        {
                            selectedItems.put(position, true);
                        }
                    }
                }
                else
                {
                    for(int position : positions)
                    {
                        if(position > -1)
                        {
                            selectedItems.delete(position);
                        }
                    }
                }

                // A full refresh is sent even if none of the positions changed.
                notifyDataSetChanged();
                break;
        }
    }

    public int getSelectedItemCount()
    {
        return selectedItems.size();
    }

    /**
     * SparseBooleanArray keeps keys sorted, so positions come back in ascending order; null in
     * mode 0. Because every stored value is true, every slot of the array is filled.
     */
    public int[] getSelectedPositions()
    {
        if(choiceMode == 0)
        {
            return null;
        }

        int selectionSize = selectedItems.size();
        int numSelected = 0;
        int[] selection = new int[selectionSize];

        for(int i = 0; i < selectionSize; i++)
        {
            if(selectedItems.valueAt(i))
            {
                selection[numSelected] = selectedItems.keyAt(i);
                numSelected++;
            }
        }

        return selection;
    }

    public int getFirstSelectedPosition()
    {
        // The smallest selected position, or -1.
        return choiceMode == 0 || selectedItems.size() <= 0 ? -1 : selectedItems.keyAt(0);
    }

    public long[] getSelectedItemIds()
    {
        // Without stable ids, ids do not identify items, so null is returned.
        if(choiceMode == 0 || !hasStableIds())
        {
            return null;
        }

        int selectionSize = selectedItems.size();
        int numSelected = 0;
        long[] selection = new long[selectionSize];

        for(int i = 0; i < selectionSize; i++)
        {
            if(selectedItems.valueAt(i))
            {
                selection[numSelected] = getItemId(selectedItems.keyAt(i));
                numSelected++;
            }
        }

        return selection;
    }

    public long getFirstSelectedItemId()
    {
        int position = getFirstSelectedPosition();
        // Long.MIN_VALUE marks no selection, staying apart from -1, which ReportAdapter uses as an
        // id.
        return position > -1 ? getItemId(position) : Long.MIN_VALUE;
    }

    @Override
    public void onBindViewHolder(VH holder, int position, List<Object> payloads)
    {
        // The activated state is refreshed on every bind, including payload-only selection binds.
        holder.itemView.setActivated(isSelected(position));

        // A bind carrying SELECTION_PAYLOAD skips the full rebind; any other bind goes through
        // super, which calls the two-argument onBindViewHolder.
        if(payloads == null || !payloads.contains(SELECTION_PAYLOAD))
        {
            super.onBindViewHolder(holder, position, payloads);
        }
    }
}
