/*
 * Lets a RecyclerView adapter also act as an AdapterView ListAdapter. getView creates or reuses a
 * view holder through the RecyclerView callbacks and keeps it in the view's tag. DataSetObservers
 * are wrapped in ObserverBridge objects that are registered as RecyclerView observers. A shared
 * ClickHandler forwards row taps to a weakly held RowTouchCallback.
 */
package app.adapter;

import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import app.selection.RowTouchCallback;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public abstract class RecyclerListAdapter<VH extends RecyclerView.ViewHolder> extends SelectionAdapter<VH> implements ListAdapter
{
    protected final ClickHandler clickHandler = new ClickHandler();
    /**
     * Maps each observer to its bridge so that unregistering finds the same bridge; a second
     * registration of the same observer is ignored.
     */
    protected final HashMap<DataSetObserver, ObserverBridge> observers = new HashMap<>(6);

    //region Implementation of interface ListAdapter

    @Override
    public int getCount()
    {
        return getItemCount();
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return true;
    }

    @Override
    public Object getItem(int position)
    {
        // Subclasses can override this to return real items, as ReportAdapter does.
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        VH holder;

        if(convertView == null)
        {
            // getViewTypeCount is 1, so a recycled convertView of any type is reused with the
            // holder from its tag.
            holder = onCreateViewHolder(parent, getItemViewType(position));
            convertView = holder.itemView;
            convertView.setTag(holder);
        }
        else
        {
            holder = (VH)convertView.getTag();
        }

        // Binds through the two-argument onBindViewHolder, not the payload overload in
        // SelectionAdapter.
        onBindViewHolder(holder, position);

        return convertView;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public boolean isEmpty()
    {
        return getItemCount() == 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        ObserverBridge bridge = observers.get(observer);

        if(bridge != null)
        {
            return;
        }

        bridge = new ObserverBridge(observer);
        observers.put(observer, bridge);
        // From now on, every RecyclerView notification reaches the observer through the bridge.
        registerAdapterDataObserver(bridge);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        ObserverBridge bridge = observers.get(observer);

        if(bridge == null)
        {
            return;
        }

        observers.remove(observer);
        unregisterAdapterDataObserver(bridge);
    }

    //endregion

    public int getPositionForId(long id)
    {
        // -1 is the id ReportAdapter returns for a missing item, so it never matches a real row.
        // Otherwise this is a linear scan; with ids 7, 3, 9, id 9 returns 2 and id 5 returns -1.
        if(id == -1L)
        {
            return -1;
        }

        int count = getItemCount();

        for(int i = 0; i < count; i++)
        {
            if(getItemId(i) == id)
            {
                return i;
            }
        }

        return -1;
    }

    public void setItemClickListener(RowTouchCallback listener)
    {
        clickHandler.setListener(listener);
    }

    /**
     * DataSetObserver has no range callbacks, so every range event collapses into a full
     * onChanged.
     */
    private static final class ObserverBridge extends RecyclerView.AdapterDataObserver
    {
        private DataSetObserver observer;

        public ObserverBridge(DataSetObserver observer)
        {
            this.observer = observer;
        }

        @Override
        public void onChanged()
        {
            observer.onChanged();
        }

        @Override
        public void onItemRangeChanged(int startPosition, int itemCount)
        {
            observer.onChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount)
        {
            observer.onChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount)
        {
            observer.onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount)
        {
            observer.onChanged();
        }
    }

    private static final class ClickHandler implements View.OnClickListener, View.OnLongClickListener
    {
        /**
         * A weak reference keeps the adapter from holding the callback alive; once it is
         * collected, clicks are ignored.
         */
        private WeakReference<RowTouchCallback> listener;

        public void setListener(RowTouchCallback listener)
        {
            this.listener = new WeakReference<>(listener);
        }

        @Override
        public void onClick(View view)
        {
            if(listener == null)
            {
                return;
            }

            RowTouchCallback callback = listener.get();

            if(callback == null)
            {
                return;
            }

            // The clicked view must be a direct child of a RecyclerView for this cast and lookup.
            RecyclerView list = (RecyclerView)view.getParent();
            callback.onRowTouch(list, list.getChildViewHolder(view));
        }

        @Override
        public boolean onLongClick(View view)
        {
            if(listener == null)
            {
                return false;
            }

            RowTouchCallback callback = listener.get();

            if(callback == null)
            {
                return false;
            }

            RecyclerView list = (RecyclerView)view.getParent();
            // The callback's result tells the view whether the long press was consumed; false is
            // returned when there is no callback.
            return callback.onRowIntercept(list, list.getChildViewHolder(view));
        }
    }
}
