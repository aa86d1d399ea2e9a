/*
 * A RecyclerView adapter showing each DiscountCriterion as a MultiTextView row with its name and
 * description. Rows pass click and long-click events to the inherited clickHandler. Ids are the
 * identity hash of each criterion object, so swapping an object for an equal copy changes its id.
 */
package app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;

import data.DiscountCriterion;

import java.util.ArrayList;

import widget.MultiTextView;

/**
 * Adapter for promotion criteria list.
 */
public final class PromotionConditionAdapter extends RecyclerListAdapter<PromotionConditionAdapter.ConditionHolder> {

    private LayoutInflater inflater;
    /**
     * Held by reference; a null list yields zero items.
     */
    private ArrayList<DiscountCriterion> items;

    public PromotionConditionAdapter(ArrayList<DiscountCriterion> list) {
        setHasStableIds(true);
        items = list;
    }

    @Override
    public DiscountCriterion getItem(int position) {
        // Only a null list is guarded; an out-of-range position throws from ArrayList.
        return items != null ? items.get(position) : null;
    }

    @Override
    public void onBindViewHolder(ConditionHolder holder, int position) {
        DiscountCriterion condition = items.get(position);

        holder.text.setTexts(condition.name, condition.description);
    }

    @Override
    public ConditionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Created once from the first parent's context and reused for every row.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        View view = inflater.inflate(R.layout.listitem_promotion_condition, parent, false);
        view.setOnClickListener(clickHandler);
        view.setOnLongClickListener(clickHandler);

        return new ConditionHolder(view);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Identity-based, matching the stable ids requested in the constructor.
        return System.identityHashCode(getItem(position));
    }

    /**
     * View holder for list item.
     */
    public final static class ConditionHolder extends RecyclerView.ViewHolder {

        public final MultiTextView text;

        ConditionHolder(View view) {
            super(view);
            text = (MultiTextView) view;
        }

    }
}
