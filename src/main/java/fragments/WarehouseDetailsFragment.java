/*
 * Loads one warehouse in onCreate and keeps it for two builders: one card section of labelled
 * fields, and a header showing the warehouse text. Both builders return null when the lookup gave
 * no warehouse.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;
import data.Warehouse;

import java.util.ArrayList;

/**
 * Shows the warehouse loaded by the "esale:ID" argument (a magazyny rowid).
 */
public final class WarehouseDetailsFragment extends CardFragment {
    private Warehouse warehouse;

    public WarehouseDetailsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing id argument becomes -1. The result is held for both builders below.
        warehouse = dataSource.getWarehouse(getArguments().getLong("esale:ID", -1));
    }

    @Override
    public void onCardItemClick(View view, CardItem cardItem, boolean mainIcon) {
    }

    @Override
    public ArrayList<CardSection> createSections() {
        // With no warehouse, callers get null rather than an empty list.
        if (warehouse == null)
            return null;
        ArrayList<CardSection> sections = new ArrayList<>(1);
        CardSection section = new CardSection(clickListener);
        section.addTextItem(getString(R.string.column_klienci_nazwa1), warehouse.text);
        section.addTextItem(getString(R.string.column_klienci_nazwa2), warehouse.note);
        section.addTextItem(getString(R.string.column_klienci_skrot), warehouse.tag);
        section.addTextItem(getString(R.string.details_id), warehouse.code);
        // The enabled flag is shown as yes or no text.
        section.addTextItem(getString(R.string.column_klienci_blokada),
                getString(warehouse.enabled ? R.string.button_yes : R.string.button_no));
        sections.add(section);
        return sections;
    }

    @Override
    public View createHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (warehouse == null)
            return null;
        // Inflated without attaching; the container only supplies layout parameters.
        View headerView = inflater.inflate(R.layout.header_entity, container, false);
        ((TextView) headerView.findViewById(R.id.text1)).setText(warehouse.text);
        return headerView;
    }
}
