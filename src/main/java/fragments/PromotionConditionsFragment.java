/*
 * Shows the conditions of a promotion or threshold as a fixed list. onCreate picks the source: a
 * ScheduleItem supplies its own through getImages, and anything else is treated as a BonusPlan
 * whose promotion's conditions are queried by name. The list does not change afterwards, so the
 * empty view is set only once, when the view is built.
 */
package fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;
import app.adapter.PromotionConditionAdapter;
import data.AppDatabase;
import data.BonusPlan;
import data.DiscountCriterion;
import data.ScheduleItem;

import java.util.ArrayList;

/**
 * Lists the conditions of the promotion (ScheduleItem) or threshold (BonusPlan) in the
 * "esale:OBJECT" argument; a threshold carries none, so its promotion's are read from the database.
 */
public final class PromotionConditionsFragment extends RecyclerFragment {
    private PromotionConditionAdapter adapter;

    public PromotionConditionsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Parcelable object = getArguments().getParcelable("esale:OBJECT");
        ArrayList<DiscountCriterion> conditions;
        if (object instanceof ScheduleItem) {
            conditions = ((ScheduleItem) object).getImages();
        } else {
            AppDatabase database = AppDatabase.getInstance();
            // The default database is opened before the query.
            database.openDefault(getContext());
            conditions = database.getPromotionConditions(((BonusPlan) object).name);
        }
        adapter = new PromotionConditionAdapter(conditions);
        adapter.setItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        recyclerView.setAdapter(adapter);
        emptyView.setText(R.string.empty_items);
        // With no conditions the empty text shows, and no loader updates it later.
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
        return view;
    }

    /**
     * The rows are for display only: taps are ignored and never intercepted.
     */
    @Override
    public void onRowTouch(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    }

    @Override
    public boolean onRowIntercept(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return false;
    }
}
