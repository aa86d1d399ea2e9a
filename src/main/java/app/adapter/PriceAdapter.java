/*
 * Shows each PriceLevel as its label and, when a Product is given, a smaller second line with a
 * net price, a price with the product's vatRate applied, and the currency code. The level index
 * decides which figure is read from the product: -4 uses the stored value for both, -3 treats it
 * as already marked up and derives the net one, and any other index treats it as the base. The
 * shared span and currency are set when the first holder is built.
 */
package app.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import content.PreferencesStore;
import data.PriceLevel;
import data.Product;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

import app.util2.MoneyMath;

/**
 * Adapter for list of price levels.
 */
public final class PriceAdapter extends BaseItemAdapter<PriceLevel> {

    protected Currency currency;
    /**
     * One span instance is attached to every row's text.
     */
    protected RelativeSizeSpan sizeSpan;
    protected Product document;

    public PriceAdapter(int layout, ArrayList<PriceLevel> list) {
        // Without a product, rows show only the label.
        this(layout, list, null);
    }

    public PriceAdapter(int layout, ArrayList<PriceLevel> list, Product document) {
        super(layout, list);
        this.document = document;
    }

    @Override
    protected ItemBinder<PriceLevel> createHolder(View view) {
        return new PriceHolder(view);
    }

    @Override
    public long getItemId(int position) {
        PriceLevel item = (PriceLevel) getItem(position);

        return item != null ? item.hashCode() : 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * View holder for list item.
     */
    private final class PriceHolder implements ItemBinder<PriceLevel> {

        private final TextView textView;

        public PriceHolder(View view) {
            // sizeSpan being null means the shared fields are still unset.
            if (sizeSpan == null) {
                Context context = view.getContext();
                Locale locale = new PreferencesStore(context).getLocale();

                sizeSpan = new RelativeSizeSpan(0.75f);
                currency = Currency.getInstance(locale);
            }

            textView = (TextView) view;
        }

        @Override
        public void bind(PriceLevel item, boolean selected) {
            String priceLabel = item.getLabel(textView.getResources());
            double price;
            double realPrice;

            // Keeps the span start, computed from the label's length, valid when the level has no
            // label.
            if (priceLabel == null) {
                priceLabel = "";
            }

            if (document != null) {
                switch (item.priceLevel) {
                    case -4:
                        price = document.getPriceByIndex(item.priceLevel);
                        realPrice = price;
                        break;
                    case -3:
                        // Stored price already includes the markup
                        realPrice = document.getPriceByIndex(item.priceLevel);
                        price = MoneyMath.removeMarkup(realPrice, document.vatRate).doubleValue();
                        break;
                    default:
                        price = document.getPriceByIndex(item.priceLevel);
                        realPrice = MoneyMath.applyMarkup(price, document.vatRate).doubleValue();
                        break;
                }

                // Numbers use the device default locale, while the currency comes from the stored
                // preference locale; e.g. price 10 and derived 12.3 give "10.00 (12.30) EUR".
                String prefix = String.format(Locale.getDefault(), "%.2f (%.2f) %s", price, realPrice, currency);
                String value = priceLabel + "\n" + prefix;
                SpannableString spanString = new SpannableString(value);

                // The span starts just after the newline, so only the price line shrinks to 75%; a
                // label "Retail" of length 6 starts it at index 7.
                spanString.setSpan(sizeSpan, priceLabel.length() + 1, spanString.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(spanString);
            } else {
                textView.setText(priceLabel);
            }
        }
    }
}
