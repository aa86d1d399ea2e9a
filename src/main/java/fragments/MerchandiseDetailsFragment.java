/*
 * Shows one product as four card sections (identification, stock, status flags and extra
 * information) under a header with the product name. The product is read once in onCreate by the
 * row id in "esale:ID", and both builders return null when none is found. Numbers go through a
 * NumberFormatter built for the locale in the preferences, and flags go through yesNo.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;
import content.PreferencesStore;
import data.Product;
import app.util2.NumberFormatter;

import java.util.ArrayList;

/**
 * Shows the product loaded by the "esale:ID" argument (a towary rowid): identification, stock,
 * flags and extra info.
 */
public final class MerchandiseDetailsFragment extends CardFragment {
    private Product product;
    private NumberFormatter formatter;

    public MerchandiseDetailsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the argument the id is -1.
        product = dataSource.getMerchandise(getArguments().getLong("esale:ID", -1));
        formatter = new NumberFormatter(new PreferencesStore(getContext()).getLocale());
    }

    @Override
    public void onCardItemClick(View view, CardItem cardItem, boolean mainIcon) {
    }

    /**
     * Turns a flag into the localised Yes or No button label, so flags read like the other text
     * items.
     */
    private String yesNo(boolean value) {
        return getString(value ? R.string.button_yes : R.string.button_no);
    }

    @Override
    public ArrayList<CardSection> createSections() {
        if (product == null)
            return null;
        // Four sections are built, and only the first has no title.
        ArrayList<CardSection> sections = new ArrayList<>(4);

        CardSection info = new CardSection(clickListener);
        info.addTextItem(getString(R.string.column_klienci_skrot), product.shortName);
        info.addTextItem(getString(R.string.column_towary_nazwa), product.name);
        info.addTextItem(getString(R.string.column_towary_opis), product.description);
        info.addTextItem(getString(R.string.column_towary_producent), product.producent);
        info.addTextItem(getString(R.string.column_towary_barkod), product.barkod);
        info.addTextItem(getString(R.string.column_towary_swwpkwiu), product.pkwiuCode);
        info.addTextItem(getString(R.string.column_towary_klasa), product.klasa);
        info.addTextItem(getString(R.string.column_klienci_grupa), product.group);
        info.addTextItem(getString(R.string.column_towary_jm), product.unit);
        // The package size and every stock figure use three decimals so that fractional units
        // show; for example 2.5 appears as 2.500, with the locale's separator.
        info.addTextItem(getString(R.string.column_towary_opak), formatter.formatPattern("%.3f", product.opak));
        // The doubled percent sign prints a literal %, so a rate of 23 reads 23.00 %.
        info.addTextItem(getString(R.string.column_towary_vat), formatter.formatPattern("%.2f %%", product.vatRate));
        sections.add(info);

        CardSection stock = new CardSection(clickListener);
        stock.setTitle(getString(R.string.details_stock));
        // stock, auxStock and overallStock are shown side by side, each under its own label.
        stock.addTextItem(getString(R.string.column_towary_stan), formatter.formatPattern("%.3f", product.stock));
        stock.addTextItem(getString(R.string.column_towary_stanpomocniczy), formatter.formatPattern("%.3f", product.auxStock));
        stock.addTextItem(getString(R.string.column_towary_stanog), formatter.formatPattern("%.3f", product.overallStock));
        sections.add(stock);

        CardSection status = new CardSection(clickListener);
        status.setTitle(getString(R.string.details_status));
        // Each status row shows Yes or No from one boolean flag of the product.
        status.addTextItem(getString(R.string.column_klienci_nowy), yesNo(product.nowy));
        status.addTextItem(getString(R.string.column_klienci_blokada), yesNo(product.blokada));
        status.addTextItem(getString(R.string.column_towary_promocja), yesNo(product.promotion));
        sections.add(status);

        CardSection extra = new CardSection(clickListener);
        extra.setTitle(getString(R.string.details_extra_info));
        // Free-text fields are added as they are, with no formatting.
        extra.addTextItem(getString(R.string.column_klienci_info1), product.info1);
        extra.addTextItem(getString(R.string.column_klienci_info2), product.info2);
        extra.addTextItem(getString(R.string.column_klienci_info3), product.info3);
        extra.addTextItem(getString(R.string.column_klienci_uwagi), product.uwagi);
        extra.addTextItem(getString(R.string.column_klienci_link), product.link);
        sections.add(extra);
        return sections;
    }

    @Override
    public View createHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (product == null)
            return null;
        // The header shows only the product name; the short name appears in the first section.
        View headerView = inflater.inflate(R.layout.header_entity, container, false);
        ((TextView) headerView.findViewById(R.id.text1)).setText(product.name);
        return headerView;
    }
}
