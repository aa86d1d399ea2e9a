package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;

/**
 * The warehouses module: the "magazyny" table.
 */
public final class WarehousesFragment extends BaseDocumentListFragment {

    @Override
    protected String getTableName() {
        return "magazyny";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        emptyView.setText(R.string.empty_warehouses);
        return view;
    }
}
