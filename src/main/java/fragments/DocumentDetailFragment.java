/*
 * Shows one sales document, loaded from the database by the id in the fragment arguments, as a
 * header plus up to ten cards. createSections decides which card types apply to the document, and
 * createSection fills each type from the document, from lookups in dataSource and from text
 * formatted for the configured locale. Tapping the location row of the GPS card opens a map app at
 * the recorded coordinates. When the id argument is absent, document stays null and the screen
 * shows neither header nor cards.
 */
package fragments;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;
import content.IntentFactory;
import content.PreferencesStore;
import data.Address2;
import data.ClientRecord;
import data.DocumentType;
import data.NamedEntity;
import data.SalesDocument;
import app.util2.NumberFormatter;
import app.util2.TextConverter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

public final class DocumentDetailFragment extends CardFragment {
    /**
     * Null until onCreate finds the id argument; createSections and createHeaderView check it
     * before any builder reads it.
     */
    private SalesDocument document;
    private Locale locale;
    private NumberFormatter formatter;

    public DocumentDetailFragment() {
    }

    /**
     * Only the GPS location row carries this id; every other row has id 0 and is ignored.
     */
    @Override
    public void onCardItemClick(View view, CardItem cardItem, boolean mainIcon) {
        if (cardItem.getId() == R.id.card_item_gps)
            openMap();
    }

    /**
     * Runs only while the fragment is resumed, so a tap during a transition starts nothing. NaN in
     * either coordinate marks a document without a position, and then no intent is built. The
     * resolve check keeps startActivity from being called when no app can handle the map intent.
     */
    private void openMap() {
        if (!isResumed())
            return;
        if (!Double.isNaN(document.gpsLatitude) && !Double.isNaN(document.gpsLongitude)) {
            Address address = new Address(Locale.getDefault());
            address.setLatitude(document.gpsLatitude);
            address.setLongitude(document.gpsLongitude);

            Intent intent = IntentFactory.makeMapIntent(address, false);
            // The map activity is marked to be cleared from the task when the task is reset.
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            if (IntentFactory.canResolve(getContext(), intent))
                startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extra = getArguments();
        // super.onCreate has already opened dataSource, so the lookup can run here. Locale and
        // formatter are set on the same path as document, and the builders only run when document
        // is set.
        if (extra != null && extra.containsKey("esale:ID")) {
            long id = extra.getLong("esale:ID", -1);
            document = dataSource.getDocument(id);
            PreferencesStore config = new PreferencesStore(getContext());
            locale = config.getLocale();
            formatter = new NumberFormatter(locale);
        }
    }

    /**
     * Builds the card for one type number, 1 to 10; any other number throws. Types whose data is
     * missing return the section empty, and CardFragment then skips it rather than showing an
     * empty card.
     */
    protected CardSection createSection(int type) {
        final CardSection section = new CardSection(clickListener);

        switch (type) {
            case 1: {
                NamedEntity client = null;
                int titleId;

                if (document.isAnonymousClient()) {
                    client = new ClientRecord();
                    client.code = document.clientId;
                    if (document.clientId != null)
                        client.text = document.clientId.replace("\u00ff", "");
                } else if (document.clientId != null)
                    client = dataSource.getClient(document.clientId);

                if (client == null)
                    return section;

                // The card title depends on the document type: the first list of types uses the
                // recipient label, DZ and PO the returner label, the third list the warehouse
                // label, and any other type falls to the client label.
                switch (document.type) {
                    case ZA:
                    case FK:
                    case PR:
                    case DD:
                    case DDZ:
                    case WO:
                    case WPO:
                    case WG:
                        titleId = R.string.entity_recipient;
                        break;
                    case DZ:
                    case PO:
                        titleId = R.string.entity_returner;
                        break;
                    case MP:
                    case MW:
                    case ZP:
                    case LI:
                    case IN:
                        titleId = R.string.entity_warehouse;
                        break;
                    default:
                        titleId = R.string.entity_client;
                        break;
                }

                section.setTitle(getString(titleId));
                section.addTextItem(getString(R.string.column_klienci_nazwa1), client.text);
                section.addTextItem(getString(R.string.column_klienci_nazwa2), client.note);
                section.addTextItem(getString(R.string.column_klienci_skrot), client.tag);
                section.addTextItem(getString(R.string.column_klienci_id), client.code);
                break;
            }
            // Payer card. createSections requests it only when the payer id differs from the
            // client id, ignoring case.
            case 2: {
                final ClientRecord client = document.payerId != null
                    ? dataSource.getClient(document.payerId) : null;
                if (client == null)
                    return section;

                section.setTitle(getString(R.string.entity_payer));
                section.addTextItem(getString(R.string.column_klienci_nazwa1), client.text);
                section.addTextItem(getString(R.string.column_klienci_nazwa2), client.note);
                section.addTextItem(getString(R.string.column_klienci_skrot), client.tag);
                section.addTextItem(getString(R.string.column_klienci_id), client.code);
                break;
            }
            // Buyer card built from recipientId, requested only when that id differs from the
            // client id, ignoring case.
            case 3: {
                final NamedEntity client = dataSource.getClient(document.recipientId != null
                            ? document.recipientId : null);
                if (client == null)
                    return section;

                section.setTitle(getString(R.string.entity_buyer));
                section.addTextItem(getString(R.string.column_klienci_nazwa1), client.text);
                section.addTextItem(getString(R.string.column_klienci_nazwa2), client.note);
                section.addTextItem(getString(R.string.column_klienci_skrot), client.tag);
                section.addTextItem(getString(R.string.column_klienci_id), client.code);
                break;
            }
            case 4: {
                final DateFormat dueDateFormat = DateFormat.getDateInstance(DateFormat.LONG, locale);
                String tempText;

                section.setTitle(getString(R.string.details_trade_conditions));

                // Payment rows appear only when a payment type is set. paymentDays is passed both
                // to pick the plural form and as the number shown, and the due date from
                // getDueDate follows in parentheses, e.g. 14 gives the 14-day text plus " (" date
                // ")".
                if (document.paymentType != null) {
                    tempText = getResources().getQuantityString(R.plurals.timespan_days,
                            document.paymentDays, document.paymentDays);
                    tempText += formatter.formatPattern(" (%s)",
                            dueDateFormat.format(document.getDueDate()));

                    section.addTextItem(getString(R.string.column_dokumenty_typplat),
                            document.paymentType.getName(getResources()));
                    section.addTextItem(getString(R.string.column_dokumenty_dniplat), tempText);
                }

                // Realization terms are shown only on ZA documents, built the same way as the
                // payment terms.
                if (document.type == DocumentType.ZA && document.realizationType != null) {
                    tempText = getResources().getQuantityString(R.plurals.timespan_days,
                            document.realizationDays, document.realizationDays);
                    tempText += formatter.formatPattern(" (%s)",
                            dueDateFormat.format(document.getRealizationDate()));

                    section.addTextItem(getString(R.string.column_dokumenty_typreal),
                            document.realizationType.getName(getResources()));
                    section.addTextItem(getString(R.string.column_dokumenty_dnireal), tempText);
                }

                // The price list name comes from the ceny table. When it is found, the text is the
                // number and the name, so price 2 gives "2 (name)"; otherwise only the number is
                // formatted.
                tempText = dataSource.queryString("SELECT nazwa FROM ceny WHERE id = ?",
                            document.priceNumber);
                tempText = formatter.formatPattern(tempText != null ? "%d (%s)" : "%d",
                            document.priceNumber, tempText);
                section.addTextItem(getString(R.string.column_dokumenty_numerceny), tempText);
                // The discount rate has two decimals and a percent sign, e.g. 5.5 gives 5.50 % in
                // a locale with a dot separator.
                section.addTextItem(getString(R.string.column_dokumenty_rabat),
                        formatter.formatPattern("%.2f %%", document.discountRate));
                break;
            }
            case 5: {
                // Currency.getInstance throws IllegalArgumentException for a locale without a
                // supported country, so the configured locale must name one.
                final Currency currencyInstance = Currency.getInstance(locale);
                String text;

                section.setTitle(getString(R.string.details_values));

                // Each group of rows depends on what the document type carries: amounts and margin
                // for value types, the cash amount for types with cash, and the net-from-gross
                // flag for types with a payer.
                if (document.type.isValueType()) {
                    section.addTextItem(getString(R.string.column_dokumenty_netto),
                            formatter.formatPattern("%.2f %s", document.netto, currencyInstance));
                    section.addTextItem(getString(R.string.column_dokumenty_vat),
                            formatter.formatPattern("%.2f %s", document.vat, currencyInstance));
                    section.addTextItem(getString(R.string.column_dokumenty_brutto),
                            formatter.formatPattern("%.2f %s", document.brutto, currencyInstance));
                    section.addTextItem(getString(R.string.column_dokumenty_marza),
                            formatter.formatPattern("%.2f %%", document.margin));
                }

                if (document.type.hasCash())
                    section.addTextItem(getString(R.string.column_dokumenty_kasa),
                            formatter.formatPattern("%.2f %s", document.cashAmount,
                                    currencyInstance));

                if (document.type.hasPayer()) {
                    text = getString(document.netFromGross ? R.string.button_yes : R.string.button_no);
                    section.addTextItem(getString(R.string.column_dokumenty_odbrutta), text);
                }

                break;
            }
            case 6: {
                // The delivery row is always added, with null text when there is no address id, no
                // stored address, or an address without street and city, so this card is never
                // empty.
                final Address2 address = document.addressId != null
                        ? dataSource.getAddress(document.addressId) : null;
                String text = address != null && address.hasStreetAndCity()
                        ? address.toString() : null;

                section.setTitle(getString(R.string.details_delivery));
                section.addTextItem(getString(R.string.column_klienci_adres2), text);
                break;
            }
            case 7: {
                final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG,
                        DateFormat.MEDIUM, locale);
                String text;

                // NaN in either coordinate means no position was recorded, and the location row
                // then shows no text.
                if (!Double.isNaN(document.gpsLatitude) && !Double.isNaN(document.gpsLongitude))
                    text = TextConverter.formatCoordinates(locale, document.gpsLatitude,
                            document.gpsLongitude);
                else
                    text = null;

                section.setTitle("GPS");
                // Both rows share group 1, so no separator splits them, and the icon on the first
                // row makes the second reserve the same icon column. The first row's id is what
                // onCardItemClick matches to open the map.
                section.addItemWithIcons(R.id.card_item_gps, 1, getString(R.string.details_location), text, R.drawable.ic_place, 0);
                section.addItem(0, 1, getString(R.string.column_dokumenty_gpsczasutc),
                        document.gpsTime != null ? dateFormat.format(document.gpsTime) : null);
                break;
            }
            case 8: {
                // Timestamps card without a title. created is formatted with no null check, so
                // every document must have it, while modified and approved may be null.
                final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG,
                        DateFormat.MEDIUM, locale);

                section.addTextItem(getString(R.string.column_dokumenty_utworzony),
                        dateFormat.format(document.created));
                section.addTextItem(getString(R.string.column_dokumenty_zmodyfikowany),
                        document.modified != null ? dateFormat.format(document.modified) : null);
                section.addTextItem(getString(R.string.column_dokumenty_zatwierdzony),
                        document.approved != null ? dateFormat.format(document.approved) : null);
                break;
            }

            case 9: {
                // Each status row maps one document flag to yes or no.
                section.setTitle(getString(R.string.details_status));
                section.addTextItem(getString(R.string.column_dokumenty_wyslany),
                        getString(document.hasFlag1() ? R.string.button_yes : R.string.button_no));
                section.addTextItem(getString(R.string.column_dokumenty_fiskalny),
                        getString(document.hasFlag2() ? R.string.button_yes : R.string.button_no));
                section.addTextItem(getString(R.string.column_dokumenty_wstrzymany),
                        getString(document.hasFlag8() ? R.string.button_yes : R.string.button_no));
                break;
            }
            case 10: {
                String tempText;

                section.setTitle(getString(R.string.details_extra_info));
                // The counter is zero-padded to eight characters with one decimal and followed by
                // km, e.g. 1234.5 gives 001234.5 km.
                section.addTextItem(getString(R.string.column_dokumenty_licznik),
                    formatter.formatPattern("%08.1f %s", document.counter, "km"));

                // Only WIZ documents get the code row. The code's description from kody_wizyt
                // follows it in parentheses, and a missing code leaves the row text empty.
                if (document.type == DocumentType.WIZ) {
                    if (document.wizCode != null) {
                        tempText = dataSource.queryString("SELECT opis FROM kody_wizyt WHERE kod = ?",
                                document.wizCode);
                        tempText = formatter.formatPattern("%s (%s)", document.wizCode, tempText);
                    } else
                        tempText = null;
                    section.addTextItem(getString(R.string.column_dokumenty_kodwiz), tempText);
                }

                section.addTextItem(getString(R.string.column_dokumenty_komentarz), document.comment);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown card type: " + type);
        }

        return section;
    }

    @Override
    public ArrayList<CardSection> createSections() {
        // Cards appear on screen in the order they are added here. Client, values, GPS, time,
        // status and extra info are always added; payer and buyer only when they are a different
        // party from the client, and trade conditions and delivery only for selling types.
        if (document == null)
            return null;

        final ArrayList<CardSection> typeList = new ArrayList<>(7);

        typeList.add(createSection(1));

        if (document.payerId != null && !document.payerId.equalsIgnoreCase(document.clientId))
            typeList.add(createSection(2));

        if (document.recipientId != null && !document.recipientId.equalsIgnoreCase(document.clientId))
            typeList.add(createSection(3));

        if (document.type.isSellingType())
            typeList.add(createSection(4));

        typeList.add(createSection(5)); // values

        if (document.type.isSellingType())
            typeList.add(createSection(6)); // delivery

        typeList.add(createSection(7)); // gps
        typeList.add(createSection(8)); // time
        typeList.add(createSection(9)); // status
        typeList.add(createSection(10)); // extra info

        return typeList;
    }

    @Override
    public View createHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (document == null)
            return null;

        // The header shows the type name, the document number formatted for the locale, and the
        // document id.
        final View headerView = inflater.inflate(R.layout.header_document, container, false);

        TextView textView1 = headerView.findViewById(R.id.text1);
        TextView textView2 = headerView.findViewById(R.id.text2);
        TextView textView3 = headerView.findViewById(R.id.text3);

        textView1.setText(document.type.getName(getResources()));
        textView2.setText(formatter.formatPattern("%d", document.number));
        textView3.setText(document.documentId);

        return headerView;
    }
}
