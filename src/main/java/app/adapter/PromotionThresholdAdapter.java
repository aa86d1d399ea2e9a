/*
 * Shows each BonusPlan threshold as one line, "<label>: <target> <unit>". Mode 0 is a quantity in
 * measurement units, and modes 1 and 2 are net or gross values in the stored locale's currency
 * code. Whether quantities show decimals depends on the profile's integer-amounts setting, read
 * together with the locale helpers on the first onCreateViewHolder call. Rows pass click and
 * long-click events to clickHandler and have identity-hash ids.
 */
package app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;

import content.PreferencesStore;
import content.ProfileSettings;
import data.BonusPlan;
import app.util2.NumberFormatter;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

/**
 * Adapter for promotion thresholds.
 */
public final class PromotionThresholdAdapter extends RecyclerListAdapter<PromotionThresholdAdapter.ThresholdHolder> {

    /**
     * True when the profile uses integer amounts; only mode 0 formatting reads it.
     */
    private boolean showCodes;
    private Currency currency;
    private LayoutInflater inflater;
    private NumberFormatter formatter;
    private ArrayList<BonusPlan> thresholds;

    public PromotionThresholdAdapter(ArrayList<BonusPlan> list) {
        setHasStableIds(true);
        thresholds = list;
    }

    @Override
    public BonusPlan getItem(int position) {
        return thresholds != null ? thresholds.get(position) : null;
    }

    @Override
    public void onBindViewHolder(ThresholdHolder holder, int position) {
        BonusPlan threshold = thresholds.get(position);
        String unit;
        String currencyCode;
        Resources resources = holder.text.getResources();
        // Two decimals for net and gross values.
        String format = "%s: %.2f %s";

        switch (threshold.mode) {
            case 0:
                // Quantities show no decimals with integer amounts (target is a double), otherwise
                // three decimals.
                format = showCodes ? "%s: %.0f %s" : "%s: %.3f %s";
                // E.g. a target of 12 shows as "<label>: 12 <units>" with integer amounts and as
                // "<label>: 12.000 <units>" otherwise.
                unit = resources.getString(R.string.common_quantity);
                currencyCode = resources.getString(R.string.measurement_units);
                break;
            case 1:
                unit = resources.getString(R.string.common_value_net);
                currencyCode = currency.getCurrencyCode();
                break;
            case 2:
                unit = resources.getString(R.string.common_value_gross);
                currencyCode = currency.getCurrencyCode();
                break;
            default:
                // An unknown mode throws while binding, before any text is set.
                throw new IllegalArgumentException("Unknown threshold type: " + threshold.mode);
        }

        holder.text.setText(formatter.formatPattern(format, unit, threshold.target, currencyCode));
    }

    @Override
    public ThresholdHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if (inflater == null) {
            Context context = parent.getContext();
            Locale locale = new PreferencesStore(context).getLocale();

            inflater = LayoutInflater.from(context);
            currency = Currency.getInstance(locale);
            formatter = new NumberFormatter(locale);
            // Read once, so later changes to the setting reach only a new adapter instance.
            showCodes = new ProfileSettings(context).isIntegerAmounts();
        }

        view = inflater.inflate(R.layout.listitem_promotion_threshold, parent, false);
        view.setOnClickListener(clickHandler);
        view.setOnLongClickListener(clickHandler);

        return new ThresholdHolder(view);
    }

    @Override
    public int getItemCount() {
        return thresholds != null ? thresholds.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Identity-based, matching the stable ids requested in the constructor.
        return System.identityHashCode(getItem(position));
    }

    /**
     * View holder for list item.
     */
    public final static class ThresholdHolder extends RecyclerView.ViewHolder {

        public final TextView text;

        ThresholdHolder(View view) {
            super(view);
            text = (TextView) view;
        }

    }
}
