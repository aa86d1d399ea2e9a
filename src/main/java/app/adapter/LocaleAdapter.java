/*
 * Lists Locale objects, shows each as a capitalised name picked by a numeric display mode, and can
 * sort them by name or find one by country code. Item ids come from Locale.hashCode and are
 * declared stable, so equal locales get equal ids. The display mode drives both bind and sort.
 * Setting it only stores the value: it neither re-sorts nor refreshes the list.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mayer.esale3.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import app.util2.LocaleUtils;

/**
 * Adapter for list of available locales.
 */
public final class LocaleAdapter extends BaseItemAdapter<Locale> {

    /**
     * 0 full display name, 1 language named in itself, 2 country, 3 variant; bind treats any other
     * value like 0.
     */
    private int displayMode = 0;

    public LocaleAdapter(int layout, ArrayList<Locale> list) {
        super(layout, list);
    }

    /**
     * Factory method for instantiating instances from string array.
     *
     * @param context Context to use
     * @param layout Layout for list item
     * @param array Array resource ID
     * @return Adapter instance
     */
    public static LocaleAdapter fromStringArray(Context context, int layout, int array) {
        // Entries keep resource order, each passed through LocaleUtils.parseLocale; bind shows a
        // null entry with the default-locale label.
        String[] strings = context.getResources().getStringArray(array);
        ArrayList<Locale> list = new ArrayList<>(strings.length);

        for (String string : strings) {
            list.add(LocaleUtils.parseLocale(string));
        }

        return new LocaleAdapter(layout, list);
    }

    @Override
    protected ItemBinder<Locale> createHolder(View view) {
        return new LocaleHolder(view);
    }

    public int getDisplayMode() {
        return displayMode;
    }

    /**
     * Linear scan comparing countries case-insensitively, so "de" matches a locale whose country
     * is "DE". Null entries are skipped, a null argument or no match returns -1, and with
     * duplicates the first index wins.
     */
    public int indexOfCountry(String country) {
        if (country == null) {
            return -1;
        }

        int count = items.size();

        for (int i = 0; i < count; i++) {
            Locale locale = items.get(i);

            if (locale != null && country.equalsIgnoreCase(locale.getCountry())) {
                return i;
            }
        }

        return -1;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    @Override
    public long getItemId(int position) {
        Locale item = items.get(position);

        // A null item gets id 0.
        return item != null ? item.hashCode() : 0;
    }

    /**
     * Sort locale list.
     */
    public void sort() {
        // The comparator is built from the current display mode, so the sort must be run again
        // after setDisplayMode for the order to follow the new labels.
        if (items != null && !items.isEmpty()) {
            Collections.sort(items, LocaleUtils.LocaleNameComparator.createDefault(displayMode));
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * View holder for list item.
     */
    private final class LocaleHolder implements ItemBinder<Locale> {

        private final TextView textView;

        public LocaleHolder(View view) {
            textView = (TextView) view;
        }

        @Override
        public void bind(Locale item, boolean selected) {
            // Null and Locale.ROOT both show the same default label.
            if (item == null || Locale.ROOT.equals(item)) {
                textView.setText(R.string.locale_default);
            } else {
                String value;
                switch (getDisplayMode()) {
                    case 0:
                        value = item.getDisplayName();
                        break;
                    case 1:
                        // Names the language in that language itself, e.g. German as "Deutsch";
                        // the other modes use the device default locale.
                        value = item.getDisplayLanguage(item);
                        break;
                    case 2:
                        value = item.getDisplayCountry();
                        break;
                    case 3:
                        value = item.getDisplayVariant();
                        break;
                    default:
                        value = item.getDisplayName();
                        break;
                }

                // Only the first character is upper-cased, e.g. "français" becomes "Français"; an
                // empty value is left as it is.
                if (value != null && value.length() > 0) {
                    value = Character.toUpperCase(value.charAt(0)) + value.substring(1);
                }
                textView.setText(value);
            }
        }
    }
}
