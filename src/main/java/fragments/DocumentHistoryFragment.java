/*
 * Shows one archived document as cards: a client section, then an untitled section with date,
 * value and notes, under a header with the document type and name. The record is loaded once in
 * onCreate from the id in "esale:ID". When no record comes back, both builders return null.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;
import content.PreferencesStore;
import data.DocumentType;
import data.PlaceRecord;
import app.util2.NumberFormatter;

import java.util.ArrayList;

/**
 * Shows the history document loaded by the "esale:ID" argument: client, date, value and notes.
 */
public final class DocumentHistoryFragment extends CardFragment {
    private PlaceRecord document;
    private NumberFormatter formatter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument gives -1, which is passed to the lookup as it is.
        document = dataSource.getDocumentHistory(getArguments().getLong("esale:ID", -1));
        formatter = new NumberFormatter(new PreferencesStore(getContext()).getLocale());
    }

    @Override
    public void onCardItemClick(View view, CardItem cardItem, boolean mainIcon) {
    }

    @Override
    public ArrayList<CardSection> createSections() {
        if (document == null)
            return null;
        ArrayList<CardSection> sections = new ArrayList<>(2);
        CardSection client = new CardSection(clickListener);
        client.setTitle(getString(R.string.entity_client));
        // Each field of the record appears under the label it is paired with here; the pairing
        // follows the labels, not the field names.
        client.addTextItem(getString(R.string.column_klienci_nazwa1), document.category);
        client.addTextItem(getString(R.string.column_klienci_nazwa2), document.hours);
        client.addTextItem(getString(R.string.column_klienci_skrot), document.website);
        client.addTextItem(getString(R.string.column_klienci_id), document.phone);
        sections.add(client);
        CardSection info = new CardSection(clickListener);
        info.addTextItem(getString(R.string.card_history_date), document.email);
        // The value is formatted with two decimals for the locale stored in the preferences.
        info.addTextItem(getString(R.string.card_history_value), formatter.formatTwoDecimals(document.rating));
        info.addTextItem(getString(R.string.column_klienci_uwagi), document.summary);
        sections.add(info);
        return sections;
    }

    @Override
    public View createHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (document == null)
            return null;
        View headerView = inflater.inflate(R.layout.header_document, container, false);
        // An unrecognised type code parses to null, and the header then shows the raw code instead
        // of a type name.
        DocumentType type = DocumentType.parse(document.address, null);
        ((TextView) headerView.findViewById(R.id.text1)).setText(type != null ? type.getName(getResources()) : document.address);
        ((TextView) headerView.findViewById(R.id.text3)).setText(document.name);
        return headerView;
    }
}
