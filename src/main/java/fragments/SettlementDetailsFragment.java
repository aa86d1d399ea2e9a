/*
 * Shows one receivable, loaded from dataSource by the row id in the "esale:ID" argument, as a
 * card. The header holds its type, number and document id; below come a client section and a
 * section with dates, amounts and notes. The client's name and short name are added only when the
 * receivable has a customer id that dataSource resolves to a client. When no receivable is found,
 * both builders return null.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;
import content.PreferencesStore;
import data.ClientRecord;
import data.DocumentRecord;
import app.util2.DateFormats;
import app.util2.NumberFormatter;

import java.util.ArrayList;

/**
 * Shows the receivable loaded by the "esale:ID" argument: its client, dates and amounts.
 */
public final class SettlementDetailsFragment extends CardFragment {
    private DocumentRecord account;
    private NumberFormatter formatter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no argument the id is -1; the lookup may return null, and createSections and
        // createHeaderView check for that.
        account = dataSource.getReceivable(getArguments().getLong("esale:ID", -1));
        formatter = new NumberFormatter(new PreferencesStore(getContext()).getLocale());
    }

    @Override
    public void onCardItemClick(View view, CardItem cardItem, boolean mainIcon) {
    }

    @Override
    public ArrayList<CardSection> createSections() {
        if (account == null)
            return null;
        ArrayList<CardSection> sections = new ArrayList<>(2);
        // The client is queried only when there is a customer id, but the id row below is added
        // either way.
        ClientRecord client = account.customerId != null ? dataSource.getClient(account.customerId) : null;
        CardSection clientSection = new CardSection(clickListener);
        clientSection.setTitle(getString(R.string.entity_client));
        clientSection.addTextItem(getString(R.string.column_klienci_id), account.customerId);
        if (client != null) {
            clientSection.addTextItem(getString(R.string.column_klienci_nazwa1), client.text);
            clientSection.addTextItem(getString(R.string.column_klienci_skrot), client.tag);
        }
        sections.add(clientSection);
        CardSection info = new CardSection(clickListener);
        // Dates use the fixed "yyyy-MM-dd" pattern whatever the locale, while the two amounts use
        // formatTwoDecimals with the preferences locale.
        info.addTextItem(getString(R.string.card_account_issued), DateFormats.formatDate(account.issueDate, "yyyy-MM-dd"));
        info.addTextItem(getString(R.string.card_account_due), DateFormats.formatDate(account.paymentDate, "yyyy-MM-dd"));
        info.addTextItem(getString(R.string.card_account_value), formatter.formatTwoDecimals(account.initialValue));
        info.addTextItem(getString(R.string.card_account_to_pay), formatter.formatTwoDecimals(account.amountDue));
        info.addTextItem(getString(R.string.column_klienci_uwagi), account.notes);
        sections.add(info);
        return sections;
    }

    @Override
    public View createHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (account == null)
            return null;
        // In the header layout, text1 holds the type, text2 the number formatted with "%d", and
        // text3 the document id.
        View headerView = inflater.inflate(R.layout.header_document, container, false);
        ((TextView) headerView.findViewById(R.id.text1)).setText(account.type);
        ((TextView) headerView.findViewById(R.id.text2)).setText(formatter.formatPattern("%d", account.number));
        ((TextView) headerView.findViewById(R.id.text3)).setText(account.documentId);
        return headerView;
    }
}
