/*
 * Shows one promotion threshold as two card sections, identification and status, under a header
 * with its code. The BonusPlan is taken from the arguments as passed, not from the database. A
 * null plan makes both builders return null, and getModeName turns the threshold kind into its
 * label.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;
import content.PreferencesStore;
import data.BonusPlan;
import app.util2.NumberFormatter;

import java.util.ArrayList;

/**
 * Shows a promotion threshold (BonusPlan) passed in under the "esale:OBJECT" argument: its code,
 * promotion, threshold kind and target, progress and whether it is reached.
 */
public final class PromotionDetailsFragment extends CardFragment {
    private BonusPlan plan;
    private NumberFormatter formatter;

    public PromotionDetailsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument leaves plan null.
        plan = getArguments().getParcelable("esale:OBJECT");
        formatter = new NumberFormatter(new PreferencesStore(getContext()).getLocale());
    }

    /**
     * Card items here are for display only, so clicks do nothing.
     */
    @Override
    public void onCardItemClick(View view, CardItem cardItem, boolean mainIcon) {
    }

    /**
     * Kinds 0, 1 and 2 map to quantity, net value and gross value; any other value throws, which
     * stops createSections.
     */
    private String getModeName(int mode) {
        // The same labels as PromotionThresholdAdapter uses for the threshold kinds.
        switch (mode) {
            case 0:
                return getString(R.string.common_quantity);
            case 1:
                return getString(R.string.common_value_net);
            case 2:
                return getString(R.string.common_value_gross);
            default:
                throw new IllegalArgumentException("Unknown threshold type: " + mode);
        }
    }

    @Override
    public ArrayList<CardSection> createSections() {
        if (plan == null)
            return null;
        ArrayList<CardSection> sections = new ArrayList<>(2);
        CardSection info = new CardSection(clickListener);
        info.addTextItem(getString(R.string.details_id), plan.code);
        info.addTextItem(getString(R.string.details_promotion), plan.name);
        info.addTextItem(getString(R.string.details_type), getModeName(plan.mode));
        // The target gets two decimals, so 1500 reads 1500.00 with the locale's separator.
        info.addTextItem(getString(R.string.details_target), formatter.formatPattern("%.2f", plan.target));
        sections.add(info);
        CardSection status = new CardSection(clickListener);
        status.setTitle(getString(R.string.details_status));
        // Progress is printed from plan.priority as a whole percent, so 75 reads 75 %.
        status.addTextItem(getString(R.string.details_progress), formatter.formatPattern("%d %%", plan.priority));
        // isActive chooses the Yes or No label.
        status.addTextItem(getString(R.string.details_active),
                getString(plan.isActive ? R.string.button_yes : R.string.button_no));
        sections.add(status);
        return sections;
    }

    @Override
    public View createHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (plan == null)
            return null;
        // The header shows only the code, which the first section repeats.
        View headerView = inflater.inflate(R.layout.header_entity, container, false);
        ((TextView) headerView.findViewById(R.id.text1)).setText(plan.code);
        return headerView;
    }
}
