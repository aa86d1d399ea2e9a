/*
 * Shows each BonusProduct in a multi-cell MultiTextView row. The row holds its unit, its product
 * name, its minimum quantity with a measurement-units label, and a kind-specific label with
 * maxQuantity as a percentage or a currency amount. Locale-based helpers are filled on the first
 * onCreateViewHolder call; RecyclerView creates a holder before binding it, so binding uses them
 * without a check. Cell writes in bind sit between setSuspendChanges(true) and
 * setSuspendChanges(false).
 */
package app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;

import content.PreferencesStore;
import data.BonusProduct;
import app.util2.NumberFormatter;
import widget.MultiTextView;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

/**
 * Adapter for promotion effect list.
 */
public final class PromotionEffectAdapter extends RecyclerListAdapter<PromotionEffectAdapter.EffectHolder> {

    private Currency currency;
    private LayoutInflater inflater;
    private NumberFormatter formatter;
    /**
     * The measurement-units string, which the local variable of the same name shadows inside
     * onBindViewHolder, hence this.unit there.
     */
    private String unit;
    private ArrayList<BonusProduct> effects;

    public PromotionEffectAdapter(ArrayList<BonusProduct> list) {
        setHasStableIds(true);
        effects = list;
    }

    @Override
    public BonusProduct getItem(int position) {
        return effects != null ? effects.get(position) : null;
    }

    @Override
    public void onBindViewHolder(EffectHolder holder, int position) {
        BonusProduct effect = effects.get(position);
        double value;
        String unit;

        holder.text.setSuspendChanges(true);
        holder.text.setCellText(effect.unit, 0);
        holder.text.setCellText(effect.productName, 2);

        // A minQuantity of zero or below leaves cell 3 null; 2.5 shows as "2.500 <units>" with
        // three decimals.
        value = effect.minQuantity;
        unit = value > 0 ? formatter.formatPattern("%.3f %s", value, this.unit) : null;
        holder.text.setCellText(unit, 3);

        // Kinds 0, 1 and 2 map to discount, price cut and price. For any other kind, cells 4 and 5
        // are not written and keep whatever the recycled row held.
        switch (effect.kind) {
            case 0:
                holder.text.setTextAt(R.string.promotion_effect_discount, 4);
                // %% prints a literal percent sign, so 15 shows as "15.00 %".
                holder.text.setCellText(formatter.formatPattern("%.2f %%", effect.maxQuantity), 5);
                break;
            case 1:
                holder.text.setTextAt(R.string.promotion_effect_price_cut, 4);
                holder.text.setCellText(formatter.formatPattern("%.2f %s", effect.maxQuantity, currency), 5);
                break;
            case 2:
                holder.text.setTextAt(R.string.promotion_effect_price, 4);
                holder.text.setCellText(formatter.formatPattern("%.2f %s", effect.maxQuantity, currency), 5);
                break;
        }

        holder.text.setSuspendChanges(false);
    }

    @Override
    public EffectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if (inflater == null) {
            Context context = parent.getContext();
            Locale locale = new PreferencesStore(context).getLocale();

            inflater = LayoutInflater.from(context);
            currency = Currency.getInstance(locale);
            formatter = new NumberFormatter(locale);
            // Read once here and used for every quantity cell.
            unit = context.getString(R.string.measurement_units);
        }

        view = inflater.inflate(R.layout.listitem_promotion_effect, parent, false);
        view.setOnClickListener(clickHandler);
        view.setOnLongClickListener(clickHandler);

        return new EffectHolder(view);
    }

    @Override
    public int getItemCount() {
        return effects != null ? effects.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return System.identityHashCode(getItem(position));
    }

    /**
     * View holder for list item.
     */
    public final static class EffectHolder extends RecyclerView.ViewHolder {

        public final MultiTextView text;

        EffectHolder(View view) {
            super(view);
            text = (MultiTextView) view;
            // Cell 1 is disabled once per holder; bind never writes it.
            text.setCellEnabled(false, 1);
        }
    }
}
