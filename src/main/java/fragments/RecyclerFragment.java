/*
 * Base for list screens. onCreateView inflates a layout that holds a RecyclerView with a vertical
 * linear layout manager, an empty-list text and a progress view. onActivityCreated looks up the
 * floating action button in the activity rather than in this layout, routes its taps to this
 * fragment's onClick and sets its visibility. onDestroyView drops all of these references, and
 * clear works only while the list view exists.
 */
package fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;
import app.selection.Clearable;
import app.selection.RowTouchCallback;
import widget.DebouncingItemAnimator;

public abstract class RecyclerFragment extends Fragment implements RowTouchCallback, Clearable, View.OnClickListener {
    protected RecyclerView recyclerView;
    protected TextView emptyView;
    protected View progressView;
    protected FloatingActionButton fab;
    protected View rootView;

    public RecyclerFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();
        fab = activity.findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(this);
            // Subclasses override shouldShowFab to show the button; by default it is hidden.
            if (!shouldShowFab())
                fab.hide();
            else
                fab.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_content, container, false);
        rootView = v;
        recyclerView = v.findViewById(R.id.list);
        emptyView = v.findViewById(R.id.empty_list);
        progressView = v.findViewById(R.id.progress1);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Fixed size tells the RecyclerView that changes to its items do not change its own size,
        // so it can skip relayout when they change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DebouncingItemAnimator());
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is detached before the view reference is dropped, so it no longer stays
        // attached to the destroyed RecyclerView.
        recyclerView.setAdapter(null);

        recyclerView = null;
        emptyView = null;
        progressView = null;
        fab = null;
    }

    /**
     * Taps on the floating action button arrive here; subclasses override this to act on them.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Clearing only scrolls back to the first row, and does nothing once the view has been
     * destroyed.
     */
    @Override
    public void clear() {
        if (recyclerView != null)
            recyclerView.scrollToPosition(0);
    }

    protected boolean shouldShowFab() {
        return false;
    }
}
