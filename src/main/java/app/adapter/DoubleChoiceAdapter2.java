/*
 * Binds each ItemDraft to a two-cell MultiTextView row. The first cell shows the draft's note
 * reformatted as a date, with shortName in brackets when present. The second shows weight and the
 * unit of the given Product, then amount beside a figure derived from it with that product's
 * vatRate, then the currency. Locale-dependent helpers live in adapter fields, filled when the
 * first view holder is built and reused by every later holder and bind.
 */
package app.adapter;

import android.view.View;

import com.mayer.esale3.R;

import content.PreferencesStore;
import data.Product;
import data.ItemDraft;
import app.util2.DateFormats;
import app.util2.MoneyMath;
import app.util2.NumberFormatter;
import app.util2.TextConverter;
import widget.MultiTextView;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

/**
 * Adapter listing product records with their date, quantity and price.
 */
public final class DoubleChoiceAdapter2 extends BaseItemAdapter<ItemDraft> {

    /**
     * Both hold date patterns from DateFormats; bind uses quantityFormat when the draft's recordId
     * is nonzero and amountFormat otherwise.
     */
    protected String amountFormat;
    protected String quantityFormat;
    protected Currency currency;
    protected Product document;
    protected NumberFormatter formatter;
    protected Locale locale;

    /**
     * document must be non-null by the first bind, which reads its vatRate and unit.
     */
    public DoubleChoiceAdapter2(ArrayList<ItemDraft> records, Product document) {
        super(R.layout.listitem_double_choice, records);
        this.document = document;
    }

    @Override
    protected ItemBinder<ItemDraft> createHolder(View view) {
        return new DoubleChoiceHolder(view);
    }

    /**
     * View holder for list item.
     */
    private final class DoubleChoiceHolder implements ItemBinder<ItemDraft> {

        private final MultiTextView text;

        public DoubleChoiceHolder(View view) {
            // formatter stands in as the flag for all five shared fields, since they are filled
            // together in this one block.
            if (formatter == null) {
                PreferencesStore store = new PreferencesStore(view.getContext());

                locale = store.getLocale();
                formatter = new NumberFormatter(locale);
                // Currency.getInstance throws IllegalArgumentException for a locale without a
                // supported country, such as a language-only locale.
                currency = Currency.getInstance(locale);
                amountFormat = DateFormats.getDatePattern(locale, 1);
                quantityFormat = DateFormats.getDateTimePattern(locale, 1, 3);
            }

            // The layout's root view must be a MultiTextView, or this cast throws.
            text = (MultiTextView) view;
        }

        @Override
        public void bind(ItemDraft item, boolean selected) {
            double price = item.amount;
            double realPrice = MoneyMath.applyMarkup(price, document.vatRate).doubleValue();
            String format = item.recordId != 0 ? quantityFormat : amountFormat;
            String date = DateFormats.reformatDateWithLocale(locale, item.note, format,
                    "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
            String operator = item.shortName;
            String density;

            if (operator != null) {
                date = formatter.formatPattern("%s [%s]", date, operator);
            }
            text.setCellText(date, 0);

            // Yields "<weight> <unit> × <amount> (<derived>) <currency code>", with both prices
            // rounded to two decimals, so 10 and 12.3 print as 10.00 and 12.30.
            density = formatter.formatPattern("%s %s × %.2f (%.2f) %s",
                    TextConverter.toPlainString2(MoneyMath.toMoney3(item.weight)),
                    document.unit,
                    price, realPrice, currency);
            text.setCellText(density, 1);
        }
    }
}
