/*
 * Shows one client's record as a header plus a list of card sections, and launches dial, SMS,
 * email, map, browser and payment-message intents from those cards, from a popup menu and from
 * hardware keys. onCreate must run first: it loads the client by row id, sets up the locale and
 * number formatter, and computes four figures from the client's rozrachunki rows that later drive
 * card icons, menu enablement and message text. createSections calls createCard once per section
 * type, and clicks come back through onCardItemClick to private helpers that build an intent, add
 * task-reset flags and start it only when something can resolve it. The payment popup is created
 * on first use, reused while the view lives, and released in onDestroyView.
 */
package fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;

import app.text.MoneyWords;
import app.util2.DateFormats;
import app.util2.NumberFormatter;
import content.IntentFactory;
import content.PreferencesStore;
import data.ClientRecord;
import data.CompanyInfo;
import data.NamedEntity;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

public final class ClientDetailFragment
        extends CardFragment
        implements PopupMenu.OnMenuItemClickListener, KeyEvent.Callback {

    /**
     * Locale taken from the app preferences in onCreate; used for the number formatter and as the
     * source of the currency in the payment card and messages.
     */
    private Locale locale;
    /**
     * Stays null when the arguments lack the id or no row matches it, in which case createSections
     * and createHeaderView return null instead of building views.
     */
    private ClientRecord client;
    private NumberFormatter formatter;
    /**
     * Built lazily on the first action click of the payment item and kept for later clicks;
     * onDestroyView clears it so a recreated view gets a menu anchored to its own item.
     */
    private PopupMenu paymentMenu;
    /**
     * Computed once in onCreate: dueTotal sums positive dozaplaty, overdueTotal sums only those
     * past their dataplat, and creditTotal sums the negative ones, so it is zero or below. SQLite
     * total() yields 0.0 when no row matches, so each stays 0.0 for a client without such rows.
     */
    private double dueTotal, overdueTotal, creditTotal;
    /**
     * Number of the client's rows with a non-zero dozaplaty; rows where it is NULL are not
     * counted.
     */
    private int balanceCount;


    /**
     * Builds sections in display order: identity, then payer and buyer only when their ids differ
     * from the client's own code (case ignored), then contact, payments (type 7) ahead of trade
     * conditions and discounts, then permits only for a non-zero mask, category, status and extra
     * info.
     */
    @Override
    public ArrayList<CardSection> createSections() {
        if (client == null) return null;

        ArrayList<CardSection> sections = new ArrayList<>(10);

        sections.add(createCard(1));

        if (client.idPayer != null && !client.idPayer.equalsIgnoreCase(client.code))
            sections.add(createCard(2));

        if (client.idBuyer != null && !client.idBuyer.equalsIgnoreCase(client.code))
            sections.add(createCard(3));

        sections.add(createCard(4));

        sections.add(createCard(7));
        sections.add(createCard(5));
        sections.add(createCard(6));

        if (client.permits != 0)
            sections.add(createCard(8));

        sections.add(createCard(9));
        sections.add(createCard(10));

        sections.add(createCard(11));

        return sections;
    }


    /**
     * The second line joins text and note with one space, e.g. text "Alpha" and note "Ltd" give
     * "Alpha Ltd"; when text is null only the note is shown, and when note is null only the text.
     */
    @Override
    public View createHeaderView(LayoutInflater inflater, ViewGroup root, Bundle state) {
        if (client == null) return null;

        View view = inflater.inflate(R.layout.header_entity, root, false);

        TextView text1 = (TextView) view.findViewById(R.id.text1);
        TextView text2 = (TextView) view.findViewById(R.id.text2);

        String subtext = client.text;
        if (client.note != null)
            subtext = (subtext != null)
                    ? (subtext + " " + client.note)
                    : client.note;

        text1.setText(client.tag);
        text2.setText(subtext);

        return view;
    }


    /**
     * Everything below depends on the "esale:ID" argument; without it locale, formatter and client
     * all stay null. The -1 default only applies when the key holds a value that is not a long.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        Bundle args = getArguments();
        if (args != null && args.containsKey("esale:ID")) {
            long id = args.getLong("esale:ID", -1);
            client = dataSource.getClientByRowId(id);

            locale = new PreferencesStore(getContext()).getLocale();
            formatter = new NumberFormatter(locale);

            if (client != null) {
                dueTotal = dataSource.queryDouble("SELECT total(dozaplaty) FROM "
                        + "rozrachunki WHERE idklienta = ? AND dozaplaty > 0",
                        client.code);

                // A row whose dataplat is NULL or not a parsable date is treated as due today by
                // ifnull, so it never counts as overdue.
                overdueTotal = dataSource.queryDouble("SELECT total(dozaplaty) FROM "
                        + "rozrachunki WHERE idklienta = ? AND dozaplaty > 0 AND "
                        + "ifnull(date(dataplat), CURRENT_DATE) < CURRENT_DATE",
                        client.code);

                creditTotal = dataSource.queryDouble("SELECT total(dozaplaty) FROM "
                        + "rozrachunki WHERE idklienta = ? AND dozaplaty < 0",
                        client.code);

                // Comparisons against NULL are not true in SQL, so rows with a NULL dozaplaty fall
                // outside both branches and are not counted.
                balanceCount = dataSource.queryInt("SELECT count(*) FROM "
                        + "rozrachunki WHERE idklienta = ? AND ((dozaplaty < 0) OR (dozaplaty > 0))",
                        client.code);
            }
        }
    }


    @Override
    public void onDestroyView() {
        // The listener is detached before dismissing so a late menu click cannot reach a fragment
        // whose view is gone.
        super.onDestroyView();
        if (paymentMenu != null) {
            paymentMenu.setOnMenuItemClickListener(null);
            paymentMenu.dismiss();
            paymentMenu = null;
        }
    }


    @Override
    public void onCardItemClick(View view, CardItem item, boolean action) {
        switch (item.getId()) {
            case R.id.card_item_phone:
                if (action) {
                    sendSms();
                }
                else {
                    dialPhone();
                }
                break;

            case R.id.card_item_email:
                composeEmail();
                break;

            case R.id.card_item_webpage:
                openWebpage();
                break;

            case R.id.card_item_address:
                openAddressMap(action);
                break;

            case R.id.card_item_payment:
                if (action) {
                    if (paymentMenu == null) {
                        // Anchored to the clicked payment item and aligned to its bottom end edge.
                        paymentMenu = new PopupMenu(getContext(), view, Gravity.BOTTOM | Gravity.END);
                        paymentMenu.setOnMenuItemClickListener(this);
                        inflatePopupMenu(paymentMenu.getMenu(), paymentMenu.getMenuInflater());
                    }
                    // Visibility and enabled states are reapplied on every show, not only when the
                    // menu is first inflated.
                    updatePopupMenu(paymentMenu.getMenu());
                    paymentMenu.show();
                }
                break;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
         // Returning false leaves key-downs unconsumed; the actions below fire on key-up.
         return false;
    }


    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }


    /**
     * Three hardware keys map to the same helpers as the contact card; returning true consumes
     * them, and any other key returns false so it propagates.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:
                dialPhone();
                return true;

            case KeyEvent.KEYCODE_ENVELOPE:
                composeEmail();
                return true;

            case KeyEvent.KEYCODE_EXPLORER:
                openWebpage();
                return true;
        }
        return false;
    }


    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }


    public void inflatePopupMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.details_client_popup_menu, menu);
    }


    /**
     * The SMS info item is hidden on devices without telephony and enabled when dueTotal is
     * non-zero; because dueTotal only sums positive values, that means some positive balance
     * exists. Remainder needs dueTotal above zero, demand needs overdueTotal above zero, and the
     * list needs at least one non-zero row.
     */
    public void updatePopupMenu(Menu menu) {
        boolean hasPhone = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

        menu.findItem(R.id.menu_item_payment_info)
            .setVisible(hasPhone)
            .setEnabled(dueTotal != 0.0d);

        menu.findItem(R.id.menu_item_payment_list)
            .setEnabled(balanceCount > 0);

        menu.findItem(R.id.menu_item_payment_remainder)
            .setEnabled(dueTotal > 0.0d);

        menu.findItem(R.id.menu_item_payment_demand)
            .setEnabled(overdueTotal > 0.0d);
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_payment_info:
                String phone = client.phone;
                Intent info = IntentFactory.makeSmsIntent(
                        (phone != null) ? new String[]{phone} : null,
                        null, buildPaymentReminderSms(), null);

                // CLEAR_WHEN_TASK_RESET marks the launched activity to be cleared when the task is
                // reset, so returning to the app from the launcher does not land in the SMS or
                // mail screen.
                info.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                if (IntentFactory.canResolve(getContext(), info))
                    startActivity(info);
                return true;

            case R.id.menu_item_payment_remainder:
                String email = client.email;
                Intent remainder = IntentFactory.makeEmailIntent(
                        (email != null) ? new String[]{email} : null, null, null,
                        getString(R.string.menu_payment_remainder),
                        buildPaymentRemainderBody());

                remainder.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                if (IntentFactory.canResolve(getContext(), remainder))
                    startActivity(remainder);
                return true;

            case R.id.menu_item_payment_demand:
                // Reuses the email variable declared in the previous case; Java switch cases share
                // one scope.
                email = client.email;
                Intent demand = IntentFactory.makeEmailIntent(
                        (email != null) ? new String[]{email} : null, null, null,
                        getString(R.string.menu_payment_demand),
                        buildPaymentDemandBody());

                demand.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                if (IntentFactory.canResolve(getContext(), demand))
                    startActivity(demand);
                return true;

            case R.id.menu_item_payment_list:
                email = client.email;
                Intent list = IntentFactory.makeEmailIntent(
                        (email != null) ? new String[]{email} : null, null, null,
                        getString(R.string.menu_payment_list),
                        buildPaymentListBody());

                list.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                if (IntentFactory.canResolve(getContext(), list))
                    startActivity(list);
                return true;
        }
        return false;
    }


    /**
     * Accepts only types 1 to 11, the numbers createSections passes; any other value throws
     * IllegalArgumentException.
     */
    protected CardSection createCard(int type) {
        CardSection card = new CardSection(clickListener);

        switch (type) {
            case 1:
                card.addTextItem(getString(R.string.column_klienci_id), client.code);
                card.addTextItem(getString(R.string.column_klienci_nip), client.nip);
                break;

            case 2:
                // When no client matches idPayer, the card is returned with no title and no items,
                // and createSections still adds it.
                NamedEntity entity = dataSource.getClient(client.idPayer);
                if (entity != null) {
                    card.setTitle(getString(R.string.entity_payer));
                    card.addTextItem(getString(R.string.column_klienci_nazwa1), entity.text);
                    card.addTextItem(getString(R.string.column_klienci_nazwa2), entity.note);
                    card.addTextItem(getString(R.string.column_klienci_skrot), entity.tag);
                    card.addTextItem(getString(R.string.column_klienci_id), entity.code);
                } break;

            case 3:
                entity = dataSource.getClient(client.idBuyer);
                if (entity != null) {
                    card.setTitle(getString(R.string.entity_buyer));
                    card.addTextItem(getString(R.string.column_klienci_nazwa1), entity.text);
                    card.addTextItem(getString(R.string.column_klienci_nazwa2), entity.note);
                    card.addTextItem(getString(R.string.column_klienci_skrot), entity.tag);
                    card.addTextItem(getString(R.string.column_klienci_id), entity.code);
                } break;

            case 4:
                String subtext = null;
                // The address text, and with it the directions icon, appear only when the address
                // has both street and city; the phone gets its message icon only when a number is
                // stored.
                if (client.address != null && client.address.hasStreetAndCity())
                    subtext = client.address.toString();

                card.setTitle(getString(R.string.details_contact));

                card.addItemWithIcons(R.id.card_item_address, 0,
                        getString(R.string.column_klienci_adres2), subtext,
                        R.drawable.ic_place, (subtext != null)
                                ? R.drawable.ic_directions
                                : 0);

                card.addItemWithIcons(R.id.card_item_phone, 0,
                        getString(R.string.column_klienci_telefon), client.phone,
                        R.drawable.ic_phone, (client.phone != null)
                                ? R.drawable.ic_message
                                : 0);

                card.addItemWithIcons(R.id.card_item_email, 0,
                        getString(R.string.column_klienci_email), client.email,
                        R.drawable.ic_email, 0);

                card.addItemWithIcons(R.id.card_item_webpage, 0,
                        getString(R.string.column_klienci_link), client.link,
                        R.drawable.ic_public, 0);
                break;

            case 5:
                card.setTitle(getString(R.string.details_trade_conditions));

                card.addTextItem(getString(R.string.column_klienci_typplat),
                        client.paymentType.getName(getResources()));

                card.addTextItem(getString(R.string.column_klienci_dniplat),
                        getResources().getQuantityString(R.plurals.timespan_days,
                                client.paymentDays, client.paymentDays));

                // Looks up the price list name in ceny by the client's price number; when no row
                // matches, a generic label formatted with that number is used.
                String priceName = dataSource.queryString("SELECT nazwa FROM ceny WHERE id = ?", client.priceNumber);
                if (priceName == null)
                    priceName = getString(R.string.price_generic, client.priceNumber);

                card.addTextItem(getString(R.string.column_klienci_numerceny), priceName);

                card.addTextItem(getString(R.string.column_klienci_rabat),
                        formatter.formatPattern("%.2f %%", client.discount));
                break;

            case 6:
                card.setTitle(getString(R.string.details_discounts));
                card.addTextItem(getString(R.string.column_klienci_idr), client.idRecipient);
                card.addTextItem(getString(R.string.column_klienci_grupar), client.groupR);
                break;

            case 7:
                // The currency follows the preference locale, not a value stored on the client.
                Currency currency = Currency.getInstance(locale);
                // The feedback icon on the debt item appears when any positive balance exists; the
                // debt amount itself comes from client.debt, not from the summed rows.
                boolean overdue = (dueTotal > 0.0d || overdueTotal > 0.0d);

                card.setTitle(getString(R.string.details_payments));

                card.addItemWithIcons(R.id.card_item_payment, 0,
                        getString(R.string.column_klienci_dlug),
                        formatter.formatPattern("%.2f %s",
                                client.debt, currency),
                        0, (overdue ? R.drawable.ic_feedback : 0));

                // A negative limit or day count is shown with a null value, while zero is shown as
                // an amount; the same rule holds for the overdue limit and overdue days below.
                card.addTextItem(getString(R.string.column_klienci_limitdlugu), (client.debtLimit >= 0.0d)
                        ? formatter.formatPattern("%.2f %s", client.debtLimit, currency) : null);

                card.addTextItem(getString(R.string.column_klienci_limitprzeterm), (client.overdueLimit >= 0.0d)
                        ? formatter.formatPattern("%.2f %s", client.overdueLimit, currency) : null);

                card.addTextItem(getString(R.string.column_klienci_dniprzeterm), (client.overdueDays >= 0)
                        ? getResources().getQuantityString(R.plurals.timespan_days,
                            client.overdueDays, client.overdueDays) : null);
                break;

            case 8:
                card.setTitle(getString(R.string.details_permits));

                // Tests all 32 bits of the mask, including bit 31 whose flag value is negative,
                // and looks each set bit up in zezwolenia by its flag value. For example permits 5
                // queries ids 1 and 4; bits with no matching row add nothing.
                for (int i = 0; i < 32; ++i) {
                    int flag = (1 << i);

                    if ((client.permits & flag) == flag) {
                        String description = dataSource.queryString(
                                "SELECT nazwa FROM zezwolenia WHERE id = ?", flag);

                        if (description != null)
                            card.addItem(0, 1, description, null);
                    }
                } break;

            case 9:
                card.setTitle(getString(R.string.details_category));
                card.addTextItem(getString(R.string.column_klienci_rola), describeRoles(client.role));
                card.addTextItem(getString(R.string.column_klienci_grupa), client.group);
                card.addTextItem(getString(R.string.column_klienci_trasa), client.route);
                break;

            case 10:
                card.setTitle(getString(R.string.details_status));

                // An empty or null idOwner shows no limit; otherwise restricted chooses the
                // inclusive label and unrestricted the exclusive one.
                card.addTextItem(getString(R.string.column_klienci_ograniczenie),
                            getString(TextUtils.isEmpty(client.idOwner)
                                    ? R.string.limit_none
                                    : (client.restricted
                                            ? R.string.limit_inclusive
                                            : R.string.limit_exclusive)));

                card.addTextItem(getString(R.string.column_klienci_blokada),
                        getString(client.enabled
                                ? R.string.button_yes
                                : R.string.button_no));

                card.addTextItem(getString(R.string.column_klienci_nowy),
                        getString(client.isNew
                                ? R.string.button_yes
                                : R.string.button_no));
                break;

            case 11:
                card.setTitle(getString(R.string.details_extra_info));
                card.addTextItem(getString(R.string.column_klienci_info1), client.info1);
                card.addTextItem(getString(R.string.column_klienci_info2), client.info2);
                card.addTextItem(getString(R.string.column_klienci_info3), client.info3);
                card.addTextItem(getString(R.string.column_klienci_uwagi), client.remarks);
                break;

            default:
                throw new IllegalArgumentException("Unknown card type: " + type);
        }

        return card;
    }


    /**
     * Bits 0 to 3 map in order to recipient, supplier, payer and buyer, and higher bits are
     * ignored. Mask 5 gives the recipient and payer names joined by ", "; mask 0 returns null, but
     * a mask with only higher bits, such as 16, returns an empty string.
     */
    private String describeRoles(int mask) {
        if (mask == 0)
            return null;

        StringBuilder builder = new StringBuilder(30);
        int[] entries = new int[]{
                R.string.entity_recipient, R.string.entity_supplier,
                R.string.entity_payer,     R.string.entity_buyer
        };

        for (int i = 0; i < entries.length; ++i) {
            if ((mask & (1 << i)) != 0) {
                if (builder.length() != 0)
                    builder.append(", ");

                builder.append(getString(entries[i]));
            }
        }

        return builder.toString();
    }


    private void openAddressMap(boolean navigate) {
        // The isResumed guard keeps clicks and key presses from starting activities while the
        // fragment is not in the foreground; the other helpers use the same check.
        if (!isResumed()) return;

        if (client.address != null && client.address.hasStreetAndCity()) {
            // Only the first two lines of the client address are copied into the platform Address,
            // and this relies on getLines returning at least two entries whenever hasStreetAndCity
            // is true.
            ArrayList<String> lines = client.address.getLines();
            // The platform Address uses the device default locale, not the preference locale used
            // for amounts.
            Address address = new Address(Locale.getDefault());

            address.setAddressLine(0, lines.get(0));
            address.setAddressLine(1, lines.get(1));

            Intent map = IntentFactory.makeMapIntent(address, navigate);

            map.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            if (IntentFactory.canResolve(getContext(), map))
                startActivity(map);
        }
    }


    private void openWebpage() {
        if (!isResumed()) return;

        String url = client.link;
        if (url == null) return;

        if (!url.contains("://"))
            url = "http://" + url;

        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        browser.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
               .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        if (IntentFactory.canResolve(getContext(), browser))
            startActivity(browser);
    }


    private void dialPhone() {
        if (!isResumed()) return;
        if (client.phone == null) return;

        Intent phone = IntentFactory.makeDialIntent(client.phone);

        phone.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
             .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        if (IntentFactory.canResolve(getContext(), phone))
            startActivity(phone);
    }


    private void sendSms() {
        if (!isResumed()) return;
        if (client.phone == null) return;

        // Only the recipient is filled in; body, subject and the remaining argument are left null
        // for the user to supply.
        Intent sms = IntentFactory.makeSmsIntent(
                new String[]{ client.phone }, null, null, null);

        sms.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
           .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        if (IntentFactory.canResolve(getContext(), sms))
            startActivity(sms);
    }


    private void composeEmail() {
        if (!isResumed()) return;
        if (client.email == null) return;

        // Opens a blank message addressed to the client, with no cc, bcc, subject or body.
        Intent email = IntentFactory.makeEmailIntent(
                new String[]{client.email}, null, null, null, null);

        email.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
             .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        if (IntentFactory.canResolve(getContext(), email))
            startActivity(email);
    }


    /**
     * Joins the configured company lines in the order 1, 2, 3, 4, 7, 5, skipping empty ones, each
     * followed by an HTML break. One more break is appended when any line was written, which
     * leaves a blank line before the message text. It returns an empty string when no config row
     * exists.
     */
    private String buildAddressHtml() {
        StringBuilder builder = new StringBuilder(120);
        CompanyInfo company = dataSource.getConfig();
        if (company == null)
            return "";

        for (String address : new String[] {
                company.line1, company.line2, company.line3,
                company.line4, company.line7, company.line5 })
        {
            if (!TextUtils.isEmpty(address)) {
                builder.append(address);
                builder.append("<br/>");
            }
        }

        if (builder.length() > 0)
            builder.append("<br/>");

        return builder.toString();
    }


    /**
     * Lists the client's positive rows whose dataplat is before today, oldest payment date first;
     * a NULL dataplat fails the comparison, so such rows are left out. The cursor is closed in
     * finally even when building a row throws.
     */
    private String buildPaymentDemandBody() {
        StringBuilder builder = new StringBuilder(300);
        Currency currency = Currency.getInstance(locale);
        Cursor cursor = null;
        MoneyWords words = new MoneyWords(getResources(),
                currency);

        try {
            cursor = dataSource.query("SELECT iddokumentu, datawyst, dataplat, dozaplaty FROM rozrachunki "
                    + "WHERE idklienta = ? AND dozaplaty > 0 AND dataplat < CURRENT_DATE ORDER BY dataplat",
                    client.code);

            while (cursor.moveToNext()) {
                // isFirst puts the dashed separator between entries but never before the first
                // one.
                if (!cursor.isFirst())
                    builder.append("----------<br/>");

                builder.append(cursor.getString(0)); // id_dokumentu
                builder.append("<br/>");
                builder.append(cursor.getString(1)); // data_wyst
                builder.append(" | ");
                builder.append(cursor.getString(2)); // data_plat
                builder.append("<br/>");
                // Each entry is document id, issue date | payment date, then the amount with two
                // decimals and the ISO currency code, all separated by HTML breaks.
                builder.append(formatter.formatPattern(
                        "%.2f %s<br/>", cursor.getDouble(3),
                        currency.getCurrencyCode())); // do_zaplaty
            }
        }

        finally {
            if (cursor != null)
                cursor.close();
        }

        // The template receives the company address block, the entry list, the overdue total with
        // its currency code, and that same total spelled out by MoneyWords.
        return getString(R.string.template_email_payment_demand,
                buildAddressHtml(), builder,
                overdueTotal, currency.getCurrencyCode(),
                words.convert(overdueTotal));
    }


    /**
     * The SMS template gets today's date as dd.MM.yyyy, the company name from konfig (passed
     * twice), the amount due, the credit as a positive number, and the net balance. For example
     * dueTotal 300 and creditTotal -50 give 300, 50 and 250, each followed by the currency code.
     */
    private String buildPaymentReminderSms() {
        String date = DateFormats.formatDate(new Date(), "dd.MM.yyyy");
        String company = dataSource.queryString("SELECT sprnazwa1 FROM konfig");
        Currency currency = Currency.getInstance(locale);

        return getString(R.string.template_sms_payment_remainder, date,
                company, dueTotal, currency.getCurrencyCode(),
                company, -creditTotal, currency.getCurrencyCode(),
                dueTotal + creditTotal, currency.getCurrencyCode());
    }


    private String buildPaymentRemainderBody() {
        StringBuilder builder = new StringBuilder(300);
        Currency currency = Currency.getInstance(locale);
        Cursor cursor = null;
        MoneyWords words = new MoneyWords(getResources(),
                currency);

        try {
            // Same entry layout as the demand body, but covering every positive row whatever its
            // payment date.
            cursor = dataSource.query("SELECT iddokumentu, datawyst, dataplat, dozaplaty FROM rozrachunki "
                            + "WHERE idklienta = ? AND dozaplaty > 0 ORDER BY dataplat",
                    client.code);

            while (cursor.moveToNext()) {
                if (!cursor.isFirst())
                    builder.append("----------<br/>");

                builder.append(cursor.getString(0)); // id_dokumentu
                builder.append("<br/>");
                builder.append(cursor.getString(1)); // data_wyst
                builder.append(" | ");
                builder.append(cursor.getString(2)); // data_plat
                builder.append("<br/>");
                builder.append(formatter.formatPattern(
                        "%.2f %s<br/>", cursor.getDouble(3),
                        currency.getCurrencyCode())); // do_zaplaty
            }
        }

        finally {
            if (cursor != null)
                cursor.close();
        }

        // Uses dueTotal both as the figure and, through MoneyWords, in words.
        return getString(R.string.template_email_payment_remainder,
                buildAddressHtml(), builder,
                dueTotal, currency.getCurrencyCode(),
                words.convert(dueTotal));
    }


    private String buildPaymentListBody() {
        StringBuilder builder = new StringBuilder(300);
        Currency currency = Currency.getInstance(locale);
        Cursor cursor = null;
        new MoneyWords(getResources(),
                currency);

        try {
            // Covers both positive and negative rows, so credits appear in the list with negative
            // amounts.
            cursor = dataSource.query("SELECT iddokumentu, datawyst, dataplat, dozaplaty FROM rozrachunki "
                    + "WHERE idklienta = ? AND ((dozaplaty > 0) OR (dozaplaty < 0)) ORDER BY dataplat",
                    client.code);

            while (cursor.moveToNext()) {
                if (!cursor.isFirst())
                    builder.append("----------<br/>");

                builder.append(cursor.getString(0)); // id_dokumentu
                builder.append("<br/>");
                builder.append(cursor.getString(1)); // data_wyst
                builder.append(" | ");
                builder.append(cursor.getString(2)); // data_plat
                builder.append("<br/>");
                builder.append(formatter.formatPattern(
                        "%.2f %s<br/>", cursor.getDouble(3),
                        currency.getCurrencyCode())); // do_zaplaty
            }
        }

        finally {
            if (cursor != null)
                cursor.close();
        }

        // The stated total is the net balance: dueTotal plus the zero-or-negative creditTotal.
        return getString(R.string.template_email_payment_list,
                buildAddressHtml(), builder,
                dueTotal + creditTotal, currency.getCurrencyCode());
    }
}
