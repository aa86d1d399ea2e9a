/*
 * Shows the bonus products of a Parcelable passed under "esale:OBJECT": a ScheduleItem yields its
 * labels, and any other object is cast to BonusPlan and yields its items. The adapter is built
 * once in onCreate from those products and is attached to the recycler view when the view is made.
 * An empty label is shown when there are no products, and rows take no action on touch.
 */
package fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;
import app.adapter.PromotionEffectAdapter;
import data.BonusPlan;
import data.BonusProduct;
import data.ScheduleItem;

import java.util.ArrayList;

/**
 * Lists the effects of the promotion (ScheduleItem) or threshold (BonusPlan) in the
 * "esale:OBJECT" argument.
 */
public class PromotionEffectsFragment extends RecyclerFragment {
    private PromotionEffectAdapter adapter;

    public PromotionEffectsFragment() {
    }

    /**
     * The argument must be a ScheduleItem or a BonusPlan, because anything that is not a
     * ScheduleItem goes through the BonusPlan cast.
     */
    protected ArrayList<BonusProduct> getEffects(Parcelable object) {
        return object instanceof ScheduleItem ? ((ScheduleItem) object).getLabels()
                : ((BonusPlan) object).getItems();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is fixed here from the arguments, before any view exists, so that onCreateView
        // only has to attach the adapter.
        adapter = new PromotionEffectAdapter(getEffects(getArguments().getParcelable("esale:OBJECT")));
        // Row events reach onRowTouch and onRowIntercept below, and neither of them does anything.
        adapter.setItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        recyclerView.setAdapter(adapter);
        emptyView.setText(R.string.empty_items);
        // This runs once per view, since the list never changes after onCreate; a plan with zero
        // items shows the empty label.
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
        return view;
    }

    @Override
    public void onRowTouch(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    }

    @Override
    public boolean onRowIntercept(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return false;
    }
}
