/*
 * Shows the thresholds (subtasks) of the ScheduleItem in the "esale:OBJECT" argument through a
 * PromotionThresholdAdapter. The adapter is built in onCreate and attached once the view exists. A
 * tap sends the tapped threshold to DetailsActivity as type 9.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;
import activities.DetailsActivity;
import app.adapter.PromotionThresholdAdapter;
import data.ScheduleItem;

/**
 * Lists the thresholds of the promotion in the "esale:OBJECT" argument; a tap opens the
 * threshold's details (type 9).
 */
public final class ThresholdsFragment extends RecyclerFragment {
    private PromotionThresholdAdapter adapter;

    public ThresholdsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument must be a ScheduleItem; its subtasks fill the adapter once and are not
        // reloaded.
        ScheduleItem promotion = getArguments().getParcelable("esale:OBJECT");
        adapter = new PromotionThresholdAdapter(promotion.getSubtasks());
        adapter.setItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        recyclerView.setAdapter(adapter);
        emptyView.setText(R.string.empty_promotions);
        // The empty label shows only when the promotion has no thresholds.
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
        return view;
    }

    @Override
    public void onRowTouch(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Taps while the fragment is not resumed start nothing.
        if (!isResumed()) return;

        Bundle args = new Bundle(1);
        // The threshold at the tapped position goes under "esale:OBJECT" for the details screen.
        args.putParcelable("esale:OBJECT", adapter.getItem(viewHolder.getAdapterPosition()));

        Intent intent = new Intent(getContext(), DetailsActivity.class);
        intent.putExtra("com.mayer.esale3.b2b.extra.DETAILS", 9)
                .putExtra("com.mayer.esale3.b2b.extra.DATA", args);
        startActivity(intent);
    }

    @Override
    public boolean onRowIntercept(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return false;
    }
}
