/*
 * Holds one sales document under edit, together with its resolved seller, payer and buyer. Each
 * edit is a method that changes the document, recalculates totals where amounts move, and sends an
 * integer event code to registered ChangeListeners on the main looper. A document enters through
 * createDocument, loadDocument, realize, loadRecovery or setDocument, and most of these then
 * resolve parties through loadParties with notifications muted. Most edit methods read the
 * document field without a null check, so an entry point must run first. Discounts come from
 * calcResult and promotions from applyPromotion and revokePromotion; splitByType prepares the
 * stored records.
 */
package data;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.mayer.esale3.R;

import content.PreferencesStore;
import content.ProfileSettings;
import app.io.FileNames;
import app.util2.AppLog;
import app.util2.MoneyMath;
import widget.ToastUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

public final class DocumentSession {

    /**
     * Replays one notification on the main looper when notifyObservers is called from another
     * thread. It holds the session only through a weak reference, so a queued task does not keep a
     * discarded session reachable; if the session has been collected by the time the task runs,
     * the event is dropped.
     */
    private static final class NotifyTask implements Runnable {

        private int event;
        private ChangeListener observer;
        private WeakReference<DocumentSession> sessionRef;

        public NotifyTask(DocumentSession session, ChangeListener observer, int event) {
            this.event = event;
            this.observer = observer;
            this.sessionRef = new WeakReference<>(session);
        }

        @Override
        public void run() {
            DocumentSession session = sessionRef.get();
            if (session != null) {
                // Goes back through notifyObservers, which now runs on the main looper and
                // delivers directly; notificationsEnabled is checked again at that moment, not
                // when the task was posted.
                session.notifyObservers(observer, event);
            }
        }
    }

    private AppDatabase database;
    /**
     * Rewrites the numbering fields of a document. This class calls it on new and realized
     * documents, after a type change, on the second half of a split, and after numbering is reset.
     */
    private DocumentNumberFormatter documentUpdater;

    /**
     * Built once from the open database's base file name; this class only hands it out through
     * getExchangeClient.
     */
    private net.solsalio.ExchangeClient exchangeClient;
    /**
     * Gate for notifyObservers. loadParties turns it off while it sets several parties, so the
     * setters' events are not sent, and turns it back on at the end.
     */
    private boolean notificationsEnabled;

    /** Документ, с которым работает controller (транзакция) */
    private SalesDocument document;

    /**
     * Bound to the main looper. notifyObservers compares its looper with the caller's to choose
     * between direct delivery and posting.
     */
    private Handler mainHandler;
    /**
     * Listeners in registration order. addObserver and removeObserver lock on the session object
     * while changing it, and addObserver rejects duplicates.
     */
    private ArrayList<ChangeListener> observers;

    private Context context;
    private Resources resources;
    /**
     * settings is read for gross, suspended, formal and realization types, reservation and
     * discount rules, and limits; dataStore supplies the database name at construction and keeps
     * the last re-pricing mode.
     */
    private ProfileSettings settings;
    private PreferencesStore dataStore;

    // временное состояние транзакции
    private NamedEntity seller;
    /**
     * The seller may be a Warehouse or a ClientRecord. The setters here only ever assign a
     * ClientRecord or null to payer and buyer.
     */
    private NamedEntity payer;
    private NamedEntity buyer;

    /**
     * Read from settings on the first calcDiscount call and kept for the life of the session, so
     * later changes to that setting are not seen here.
     */
    private ArrayList<TypeCode> calcTypes;
    /**
     * Lives under recovery/ in the app's files directory and is named after the open database file
     * with its extension replaced by .bin, so each database gets its own recovery file.
     */
    private File recoveryFile;

    /**
     * The database named in the stored preferences is opened first, because the recovery file
     * name, the number formatter and the exchange client are all built from that open database.
     */
    public DocumentSession(Context context) {
        this.context = context;
        this.resources = context.getResources();
        this.settings = new ProfileSettings(context);
        this.dataStore = new PreferencesStore(context);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.observers = new ArrayList<>(6);
        this.database = AppDatabase.getInstance();
        this.database.openNamed(context, dataStore.getDatabase());
        this.recoveryFile = new File(context.getFilesDir(), "recovery/" + FileNames.replaceExtension(database.getFileName(), ".bin"));
        this.documentUpdater = new DocumentNumberFormatter(database, settings, resources);
        this.notificationsEnabled = true;

        this.exchangeClient = new net.solsalio.ExchangeClient(context, FileNames.getBaseName(database.getFileName()), false);
    }

    /**
     * Takes the client only when the document type has a buyer and the client's role has bit value
     * 8; otherwise a non-null client becomes null, which clears recipientId. Event 6 goes out
     * before any conditions change. Unless suspended, when warehouseSubject is 2 the client's
     * discount, price list, payment days and payment type are copied into the document through
     * pushPayerFields.
     */
    private void setBuyer(ClientRecord c, boolean suspended) {
        if (this.document == null || !document.type.hasBuyer()) {
            return;
        }

        if (c != null && (c.role & 8) == 0) {
            c = null;
        }

        this.buyer = c;
        this.document.recipientId = (c != null) ? c.code : null;
        notifyObservers(null, 6);

        if (!suspended && document.warehouseSubject == 2) {
            pushPayerFields(c);
        }
    }

    /**
     * Ignored for warehouse types, which use setWarehouse instead. There is no role check, unlike
     * setPayer and setBuyer. entityOid becomes 1 here, 2 in setWarehouse and 0 for the text client
     * written by setField(16). Unless suspended, the client's conditions are pushed when
     * warehouseSubject is 0.
     */
    private void setSeller(ClientRecord c, boolean suspended) {
        if (this.document == null || this.document.type.isWarehouseType()) {
            return;
        }
        this.seller = c;
        this.document.clientId = (c != null) ? c.code : null;
        this.document.entityOid = 1L;
        notifyObservers(null, 4);

        if (!suspended && document.warehouseSubject == 0) {
            pushPayerFields(c);
        }
    }

    /**
     * Rebuilds seller, payer and buyer from stored ids with notifications muted, so none of the
     * setters' events reach listeners. A payer id equal to the client id reuses the seller without
     * a query, and a recipient id equal to the payer id reuses the payer; an id the database
     * cannot resolve falls back the same way. A null id clears the session field without touching
     * the document. The setters still apply their role checks, so a fallback party can end up
     * null.
     */
    private void loadParties(String clientId, String payerId, String recipientId, boolean suspended) {
        notificationsEnabled = false;

        // продавец
        if (clientId != null) {
            // Warehouse-type documents keep a warehouse code in clientId, so the seller is looked
            // up as a warehouse.
            if (this.document.type.isWarehouseType()) {
                Warehouse w = database.getWarehouseById(clientId);
                setWarehouse(w);
            } else {
                ClientRecord seller = database.getClient(clientId);
                setSeller(seller, suspended);
            }
        } else {
            this.seller = null;
        }

        // плательщик
        if (payerId != null) {
            ClientRecord payer = null;
            if (!TextUtils.equals(clientId, payerId)) {
                payer = database.getClient(payerId);
            }
            if (payer == null) {
                // This cast fails if the seller is a Warehouse and a payer id is
                // present.
                payer = (ClientRecord)seller;
            }
            setPayer(payer, suspended);
        } else {
            this.payer = null;
        }

        // получатель
        if (recipientId != null) {
            ClientRecord recipient = null;
            if (!TextUtils.equals(payerId, recipientId)) {
                recipient = database.getClient(recipientId);
            }
            if (recipient == null) {
                recipient = (ClientRecord)payer;
            }
            setBuyer(recipient, suspended);
        } else {
            this.buyer = null;
        }

        notificationsEnabled = true;
    }

    /**
     * Same pattern as setBuyer, with role bit value 4, event 5, and conditions pushed from the
     * payer when warehouseSubject is 1.
     */
    private void setPayer(ClientRecord c, boolean suspended) {
        if (this.document == null || !document.type.hasPayer()) {
            return;
        }

        if (c != null && (c.role & 4) == 0) {
            c = null;
        }

        this.payer = c;
        this.document.payerId = (c != null) ? c.code : null;
        notifyObservers(null, 5);

        if (!suspended && document.warehouseSubject == 1) {
            pushPayerFields(c);
        }
    }

    /**
     * Применение дополнительных условий промоакций.
     */
    private boolean applyDiscount(BonusProduct productBonus, DocumentLine line) {
        // Applies one promotion entry to a line, or with a null entry undoes it. The current net
        // price is saved in promoPrice first, so the undo branch can put it back. Returns false
        // when the resulting net price is negative; applyPromotion then revokes the whole
        // promotion.
        if (line == null) {
            return false;
        }

        if (productBonus != null) {
            // Продукт участвует в акции
            line.promotionId = productBonus.productGroup;
            line.thresholdId = productBonus.productCategory;
            // бекапим цену, если надо будет вернуть
            line.promoPrice = line.netPrice;

            // Kind 0 uses maxQuantity as the line's discount (change 3); kind 2 uses it as the new
            // price (change 1); kind 1 sets the price to MoneyMath.difference of maxQuantity and
            // the current price (change 2). In kinds 1 and 2, enabled selects the gross price and
            // otherwise the net price.
            switch (productBonus.kind) {
                case 0:
                    line.setDiscount(productBonus.maxQuantity);
                    line.change = 3;
                    break;
                case 2:
                    // цена новая
                    if (productBonus.enabled) {
                        line.setGrossPrice(productBonus.maxQuantity);
                    } else {
                        line.setNetPrice(productBonus.maxQuantity);
                    }
                    line.change = 1;
                    break;
                case 1:
                    // цена новая
                    double newPrice;
                    if (productBonus.enabled) {
                        newPrice = MoneyMath.difference(productBonus.maxQuantity, line.grossPrice).doubleValue();
                        line.setGrossPrice(newPrice);
                    } else {
                        newPrice = MoneyMath.difference(productBonus.maxQuantity, line.netPrice).doubleValue();
                        line.setNetPrice(newPrice);
                    }
                    line.change = 2;
                    break;
            }
        } else {
            // откат условий акции
            line.promotionId = null;
            // Undo restores the net price from promoPrice before zeroing it, so the order of these
            // two steps matters. It relies on an earlier call with a non-null entry having saved
            // that price.
            line.thresholdId = null;
            line.free = false;
            line.setNetPrice(line.promoPrice);
            line.change = 1;
            line.promoPrice = 0.0;
        }

        // A line whose net price equals its list price is marked unchanged, whatever branch ran
        // above.
        if (line.netPrice == line.price) {
            line.change = 0;
        }

        return line.netPrice >= 0;
    }

    // переносим условия торговли контрагента в документ
    private void pushPayerFields(ClientRecord payer) {
        // Copies the party's discount, price list number, payment days and payment type through
        // setField. Each of these four fires its own event only if the value differs. Order
        // matters: payment days are written before payment type, and a change of payment type to
        // B, Z or C, or to G with instant cash payment, then resets the days to 0.
        if (this.document == null || payer == null || !document.type.hasPayer()) {
            return;
        }

        setField(10, payer.discount);
        setField(9, payer.priceNumber);
        setField(12, payer.paymentDays);
        setField(11, payer.paymentType);
    }

    /**
     * Задать склад продавцом
     */
    private void setWarehouse(Warehouse warehouse) {
        // Makes a warehouse the seller of a warehouse-type document and clears the payer in both
        // the session and the document; the buyer is left unchanged. Only event 4 is sent.
        if (this.document == null || !this.document.type.isWarehouseType()) {
            return;
        }
        this.seller = warehouse;
        this.payer = null;

        this.document.clientId = (warehouse != null) ? warehouse.code : null;
        this.document.entityOid = 2L;
        this.document.payerId = null;
        notifyObservers(null, 4);
    }

    /**
     * Разделение документа типа DDZ
     */
    private SalesDocument[] splitDdz(SalesDocument source) {
        // Splits a DDZ document into a DD clone holding the lines with positive quantity and a DZ
        // clone holding the lines with positive returns, whose returns become the quantity. Only
        // the DZ clone is renumbered, so the DD clone keeps the source's number. A clone left
        // without lines is dropped, and null is returned when both are empty or the type is not
        // DDZ.
        if (source == null || source.type != DocumentType.DDZ) {
            return null;
        }

        ArrayList<SalesDocument> result = new ArrayList<>(2);

        SalesDocument doc1 = (SalesDocument) source.clone();
        doc1.type = DocumentType.DD;

        SalesDocument doc2 = (SalesDocument) source.clone();
        doc2.type = DocumentType.DZ;
        documentUpdater.format(doc2);

        ArrayList<DocumentLine> items = doc1.getItems();

        if (items != null) {
            Iterator<DocumentLine> i = items.iterator();
            while (i.hasNext()) {
                DocumentLine item = i.next();
                if (item.quantity <= 0) {
                    i.remove();
                    continue;
                }
                item.returns = 0;
            }

            // Totals of each clone are recalculated from the lines that remain.
            if (!items.isEmpty()) {
                doc1.recalculateTotals(settings);
                result.add(doc1);
            }
        }

        items = doc2.getItems();
        if (items != null) {
            Iterator<DocumentLine> i = items.iterator();
            while (i.hasNext()) {
                DocumentLine item = i.next();
                if (item.returns <= 0) {
                    i.remove();
                    continue;
                }
                item.quantity = item.returns;
                item.returns = 0;
            }

            if (!items.isEmpty()) {
                doc2.recalculateTotals(settings);
                result.add(doc2);
            }
        }

        if (!result.isEmpty()) {
            return result.toArray(new SalesDocument[result.size()]);
        }

        return null;
    }

    /**
     * Разделение документа типа WPO
     */
    private SalesDocument[] splitWpo(SalesDocument source) {
        // Same split as splitDdz, with WO taking the lines with positive quantity and PO the lines
        // with positive returns; only the PO clone is renumbered.
        if (source == null || source.type != DocumentType.WPO) {
            return null;
        }

        ArrayList<SalesDocument> result = new ArrayList<>(2);

        SalesDocument doc1 = (SalesDocument) source.clone();
        doc1.type = DocumentType.WO;

        SalesDocument doc2 = (SalesDocument) source.clone();
        doc2.type = DocumentType.PO;
        documentUpdater.format(doc2);

        ArrayList<DocumentLine> items = doc1.getItems();

        if (items != null) {
            Iterator<DocumentLine> i = items.iterator();
            while (i.hasNext()) {
                DocumentLine item = i.next();
                if (item.quantity <= 0) {
                    i.remove();
                    continue;
                }
                item.returns = 0;
            }

            if (!items.isEmpty()) {
                doc1.recalculateTotals(settings);
                result.add(doc1);
            }
        }

        items = doc2.getItems();
        if (items != null) {
            Iterator<DocumentLine> i = items.iterator();
            while (i.hasNext()) {
                DocumentLine item = i.next();
                if (item.returns <= 0) {
                    i.remove();
                    continue;
                }
                item.quantity = item.returns;
                item.returns = 0;
            }

            if (!items.isEmpty()) {
                doc2.recalculateTotals(settings);
                result.add(doc2);
            }
        }

        if (!result.isEmpty()) {
            return result.toArray(new SalesDocument[result.size()]);
        }

        return null;
    }

    /**
     * Документ неделимый. Возвращается как есть или null, если тип не платежный
     */
    private SalesDocument[] wrapIfPayable(SalesDocument source) {
        // Reached from splitByType; a null or non-payable type yields null, the same result
        // splitByType gives for a null source.
        if (source == null || source.type == null || !source.type.isPayableType()) {
            return null;
        }
        return new SalesDocument[] {source};
    }

    /**
     * Guard used by getActiveCounterparty, and through it by both discount calculations and
     * getPrecision.
     */
    private void ensureInitialized() {
        if (document == null) {
            throw new IllegalStateException("Transaction not initialized");
        }
    }

    /**
     * Folds every discount rank the database returns for the active counterparty and product
     * (queried with true) into one result. A rank with a forced price in minValue ends the search
     * at once and returns a CT result rounded to 2 places. Other ranks give a percent that is
     * added to, compounded with, or replaces the running total according to the rank's count. The
     * total is returned as an RK result in maxValue. Returns null without a client or without
     * ranks.
     */
    private RankedRecord calcCashDiscount(Product product, int price) {
        final ClientRecord client = (ClientRecord) getActiveCounterparty();
        if (client == null) {
            return null;
        }

        // получение ранков скидок
        ArrayList<RankedRecord> ranks = database.getDiscounts(client, product, true);
        if (ranks.isEmpty()) {
            return null;
        }

        // Selling price from the price index passed in, rounded to 2 places; both percent branches
        // below measure against it.
        double productPrice = MoneyMath.toMoney2(product.getPriceByIndex(price)).doubleValue();
        BigDecimal total = BigDecimal.ZERO;

        for (RankedRecord r : ranks) {
            if (!Double.isNaN(r.minValue)) {
                // принудительное задание цены не накапливаем
                RankedRecord calc = new RankedRecord(TypeCode.CT);
                calc.minValue = MoneyMath.toMoney2(r.minValue).doubleValue();
                return calc;
            }

            BigDecimal discount;

            // With minRank other than -1, maxValue is the percent itself. With -1, maxValue and
            // the purchase price go to priceAfterDiscount, and that result is compared with the
            // selling price by discountPercent.
            if ((!Double.isNaN(r.maxValue))) {
                if (r.minRank != -1) {
                    discount = MoneyMath.toMoney2(r.maxValue);
                } else {
                    BigDecimal newPrice = MoneyMath.priceAfterDiscount(r.maxValue, product.purchasePrice);
                    discount = MoneyMath.discountPercent(newPrice, productPrice);
                }
            } else if (!Double.isNaN(r.ratio)) {
                if (r.minRank != -1) {
                    discount = MoneyMath.discountPercent(productPrice - r.ratio, productPrice);
                } else {
                    discount = MoneyMath.discountPercent(product.purchasePrice - r.ratio, productPrice);
                }
            } else {
                // ничего не определено в базе, пустая запись
                continue;
            }

            switch (r.count) {
                case 0: // суммируется
                    total = total.add(discount);
                    break;
                // Compounding: with a running total of 10 and a new discount of 20, (100 - 10) *
                // (100 - 20) / 100 = 72.00, so the total becomes 28.
                case 1: // % рабат z %
                    BigDecimal d1 = MoneyMath.HUNDRED.subtract(total);
                    BigDecimal d2 = MoneyMath.HUNDRED.subtract(discount);
                    d1 = d1.multiply(d2);
                    d1 = d1.divide(MoneyMath.HUNDRED, 2, RoundingMode.HALF_UP);
                    total = MoneyMath.HUNDRED.subtract(d1);
                    break;
                case 2: // wartosc koncowa
                    total = discount;
                    break;
            }

            if (r.hidden) {
                // дальнейшие записи не учитываются
                break;
            }
        }

        RankedRecord calc = new RankedRecord(TypeCode.RK);
        // Math.min keeps the result at most 100: additive ranks of 60 and 50 give 100, not 110.
        calc.maxValue = Math.min(total.doubleValue(), 100.0);

        return calc;
    }

    /**
     * Расчет процента скидки для продукта
     */
    private RankedRecord calcDiscount(Product product) {
        // Walks the configured discount sequence and returns the first source that yields a value.
        // CT uses the product's promotional price when it is at least 0.01. RK returns the
        // document's own discount rate and ends the walk. Other codes scan the database ranks of
        // the matching base type for the first one carrying the value their subtype needs. Returns
        // null without an active client, with an empty sequence, or with no match.
        ClientRecord client = (ClientRecord) getActiveCounterparty();
        if (client == null) {
            return null;
        }

        if (calcTypes == null) {
            calcTypes = settings.getDiscountSequence();
        }
        if (calcTypes.isEmpty()) {
            return null;
        }

        ArrayList<RankedRecord> ranks = database.getDiscounts(client, product, false);
        TypeCode.BaseType see;

        for (TypeCode tc : calcTypes) {
            switch (tc) {
                case CT:
                    if (product.promotionalPrice < 0.01) {
                        continue;
                    }
                    RankedRecord results = new RankedRecord(tc);
                    results.minValue = product.promotionalPrice;
                    return results;
                case RK:
                    results = new RankedRecord(tc);
                    results.maxValue = document.discountRate;
                    return results;
                default:
                    see = tc.getBaseType();
                    for (RankedRecord r : ranks) {
                        if (r.baseType != see) {
                            continue;
                        }
                        TypeCode.SubType ss = tc.getSubType();
                        if (ss == null) {
                            continue;
                        }
                        switch (ss) {
                            case C:
                                // C needs a forced price of at least 0.01, R needs a percent in
                                // maxValue, U needs an amount in ratio; NaN marks a field the rank
                                // does not set. The matching rank object from the database list is
                                // tagged with the subtype and returned.
                                if (Double.isNaN(r.minValue) || (r.minValue < 0.01)) {
                                    continue;
                                }
                                r.subType = TypeCode.SubType.C;
                                return r;
                            case R:
                                if (Double.isNaN(r.maxValue)) {
                                    continue;
                                }
                                r.subType = TypeCode.SubType.R;
                                return r;
                            case U:
                                if (Double.isNaN(r.ratio)) {
                                    continue;
                                }
                                r.subType = TypeCode.SubType.U;
                                return r;
                        }
                    }
            }
        }

        return null;
    }

    /**
     * Compares the amounts available for a promotion's products with the amounts it would add.
     * When reservation is off for the document's kind, or negative amounts are allowed, it passes
     * at once; ZA orders use the order settings and other types the amount settings. Otherwise
     * each product-coded entry with positive minQuantity needs a calculateItemPrice result of at
     * least minQuantity times mul. For example, minQuantity 2 and mul 3 require 6. Threshold
     * promotions check only the secondary items and ignore mul; unknown types pass.
     */
    private boolean canApplyPromotion(ScheduleItem promotion, BonusPlan threshold, int mul) {
        if (promotion == null) {
            throw new IllegalArgumentException("Promotion is null");
        }
        if (document.type == DocumentType.ZA) {
            if (!settings.isOrderReservation() || settings.isOrderNegativeAmounts()) {
                return true;
            }
        } else {
            if (!settings.isAmountReservation() || settings.isNegativeAmounts()) {
                return true;
            }
        }

        String code;
        double sum;
        Product prod;
        switch (promotion.type) {
            case 0:
                for (BonusProduct line : promotion.getLabels()) {
                    code = line.productCode;
                    if (code == null || line.codeType != 1) {
                        continue;
                    }
                    sum = line.minQuantity;
                    if (sum <= 0) {
                        continue;
                    }
                    prod = database.getMerchandiseById(code);
                    sum = MoneyMath.calculateItemPrice(document, prod, settings, 0.0).doubleValue();
                    if (sum < line.minQuantity * mul) {
                        return false;
                    }
                }
                for (BonusProduct line : promotion.getAliases()) {
                    code = line.productCode;
                    if (code == null || line.codeType != 1) {
                        continue;
                    }
                    sum = line.minQuantity;
                    if (sum <= 0) {
                        continue;
                    }
                    prod = database.getMerchandiseById(code);
                    sum = MoneyMath.calculateItemPrice(document, prod, settings, 0.0).doubleValue();
                    if (sum < line.minQuantity * mul) {
                        return false;
                    }
                }
                break;
            case 1:
                if (threshold == null) {
                    throw new IllegalArgumentException("Threshold is null");
                }
                for (BonusProduct line : threshold.getSecondaryItems()) {
                    code = line.productCode;
                    if (code == null || line.codeType != 1) {
                        continue;
                    }
                    sum = line.minQuantity;
                    if (sum <= 0) {
                        continue;
                    }
                    prod = database.getMerchandiseById(code);
                    sum = MoneyMath.calculateItemPrice(document, prod, settings, 0.0).doubleValue();
                    if (sum < line.minQuantity) {
                        return false;
                    }
                }
                break;
        }

        return true;
    }

    /**
     * Reports whether the document already holds a line whose item id matches, ignoring case, a
     * product-coded entry with positive minQuantity: the secondary items of the threshold for type
     * 1, and the labels and aliases for type 0. Unknown types and a document without an item list
     * give false.
     */
    private boolean hasPromotionItems(ScheduleItem promotion, BonusPlan threshold) {
        if (promotion == null) {
            throw new IllegalArgumentException("Promotion is null");
        }
        ArrayList<DocumentLine> items = document.getItems();
        if (items == null) {
            return false;
        }

        switch (promotion.type) {
            case 1:
                if (threshold == null) {
                    throw new IllegalArgumentException("Threshold is null");
                }
                // все товары, на которые действует порог скидки
                for (BonusProduct bp : threshold.getSecondaryItems()) {
                    if (bp.productCode != null && bp.codeType == 1) {
                        if (bp.minQuantity <= 0) {
                            continue;
                        }
                        for (DocumentLine line : items) {
                            if (line.itemId.equalsIgnoreCase(bp.productCode)) {
                                return true;
                            }
                        }
                    }
                }
                break;
            case 0:
                for (BonusProduct bp : promotion.getLabels()) {
                    if (bp.productCode != null && bp.codeType == 1) {
                        if (bp.minQuantity <= 0) {
                            continue;
                        }
                        for (DocumentLine line : items) {
                            if (line.itemId.equalsIgnoreCase(bp.productCode)) {
                                return true;
                            }
                        }
                    }
                }
                for (BonusProduct bp : promotion.getAliases()) {
                    if (bp.productCode != null && bp.codeType == 1) {
                        if (bp.minQuantity <= 0) {
                            continue;
                        }
                        for (DocumentLine line : items) {
                            if (line.itemId.equalsIgnoreCase(bp.productCode)) {
                                return true;
                            }
                        }
                    }
                }
                break;
        }

        return false;
    }

    /**
     * loadRecovery throws unless this is true.
     */
    public boolean hasRecoveryFile() {
        return recoveryFile.exists();
    }

    /**
     * Delivers what to every observer except source (compared with equals). On the main looper it
     * delivers directly; otherwise it posts a NotifyTask that repeats this call there. While
     * notificationsEnabled is false the event is dropped, not queued.
     */
    public void notifyObservers(ChangeListener source, int what) {
        if (!notificationsEnabled) {
            return;
        }

        if (mainHandler.getLooper() == Looper.myLooper()) {
            for (ChangeListener observer : observers) {
                if (source == null || !source.equals(observer)) {
                    observer.onChanged(what);
                }
            }
        } else {
            mainHandler.post(new NotifyTask(this, source, what));
        }
    }

    /**
     * Realization document
     */
    public SalesDocument realize(long oid, DocumentType type, int price) {
        // Starts a new document of the given type from stored document oid, with price list price,
        // and makes it the session document. Cash-type sources throw. Parties and terms are
        // copied, and the source lines are moved over with documentUid set to 0. Lines can then be
        // dropped for missing products or free promotion items; a toast reports any drop.
        SalesDocument source = database.getDocument(oid);

        if (source.type.isCashType()) {
            throw new UnsupportedOperationException("Cash based documents can not be realized");
        }

        document = new SalesDocument();
        document.type = type;

        document.clientId = source.clientId;
        document.entityOid = source.entityOid;
        document.payerId = source.payerId;
        document.recipientId = source.recipientId;

        document.discountRate = source.discountRate;
        document.priceNumber = price;
        document.paymentType = source.paymentType;
        document.paymentDays = source.paymentDays;
        // Realization type and days are copied only when the new document is ZA.
        if (type == DocumentType.ZA) {
            document.realizationType = source.realizationType;
            document.realizationDays = source.realizationDays;
        }
        document.warehouseSubject = source.warehouseSubject;
        document.addressId = source.addressId;
        document.netFromGross = settings.getGrossTypes().contains(type);
        document.wizCode = source.wizCode;
        document.comment = source.comment;

        if (settings.getSuspendedTypes().contains(type)) {
            // Flag bit value 8 is set for types listed as suspended in settings, as createDocument
            // also does.
            document.flags |= 8;
        }

        boolean partial = false;
        // getItems can be null for a type without lines; in that case the positions are neither
        // loaded nor copied.
        ArrayList<DocumentLine> items = document.getItems();
        ArrayList<DocumentType> formalTypes = settings.getFormalTypes();

        if (items != null) {
            database.loadPositions(source);
            ArrayList<DocumentLine> sourceItems = source.getItems();
            if (sourceItems != null) {
                for (DocumentLine line : sourceItems) {
                    line.documentUid = 0;
                    items.add(line);
                }
            }
        }

        documentUpdater.format(document);
        // Prices are rewritten only when the price list changes. For example, a source with
        // priceNumber 2 realized with price 3 reloads every line from index 3.
        boolean editPrices = source.priceNumber != price;
        boolean editQuantity = type.isChangingQuantities(settings) && type.hasLimitedQuantities(settings);
        Iterator<DocumentLine> iter = document.getItems().iterator();
        DocumentLine line;

        double sellingPrice;

        while (iter.hasNext()) {
            line = iter.next();
            Product product = database.getMerchandise(line.itemUid);

            // For types that change and limit quantities, a negative calculateItemPrice result
            // removes the line.
            if (editQuantity) {
                sellingPrice = MoneyMath.calculateItemPrice(document, product, settings, 0.0).doubleValue();
                if (sellingPrice < 0) {
                    iter.remove(); // товар отсутствует, удаляем из нового документа
                    partial = true;
                    continue;
                }
            }

            // On a price list change, free promotion lines are removed and other promotion links
            // are cleared, because promotion prices were set against the old list.
            if (editPrices) {
                if (line.promotionId != null) {
                    if (line.free) {
                        iter.remove();
                        partial = true;
                        continue;
                    }
                    line.promotionId = null;
                    line.thresholdId = null;
                    line.promoPrice = 0.0;
                }

                line.priceNumber = price;
                line.price = product.getPriceByIndex(price);
                line.setNetPrice(line.price);
            }

            // On formal document types, a product with a formal price overrides whatever price the
            // line got above.
            if (formalTypes.contains(type) && product.formalPrice > 0.0) {
                line.setGrossPrice(product.formalPrice);
            }
        }

        document.recalculateTotals(settings);
        // Parties are resolved in suspended mode, so the terms copied from the source are not
        // overwritten by the parties' own conditions.
        loadParties(document.clientId, document.payerId, document.recipientId, true);
        if (partial) {
            ToastUtils.makeToast(context, R.string.toast_document_realization_partial, Toast.LENGTH_LONG).show();
        }

        return document;
    }

    /**
     * Replaces the session document with the one parsed from the recovery JSON and resolves its
     * parties unless the client is anonymous. A read or parse failure is logged, not thrown. If
     * the exception comes before assignment, the method returns the document the session already
     * had. The recovery file itself is left in place.
     */
    public SalesDocument loadRecovery() {
        if (!hasRecoveryFile()) {
            throw new RuntimeException("Recovery file not found");
        }

        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(recoveryFile));
            document = gson.fromJson(reader, SalesDocument.class);

            if (document == null) {
                Log.e(AppLog.TAG, "Document recovery failed");
            }
            if (document != null && !document.isAnonymousClient()) {
                loadParties(document.clientId, document.payerId, document.recipientId, true);
            }
        } catch (com.google.gson.JsonParseException | IOException e) {
            e.printStackTrace();
            AppLog.logError(e);
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }

        return document;
    }

    /**
     * Re-prices the given lines by percent and returns how many changed. Lines in a promotion,
     * lines without a positive list price, and lines whose product has a formal price on a formal
     * document type are skipped. Mode 0 adds percent to each line's own discount, mode 2 sets the
     * discount to percent, and mode 1 takes percent off the current net price. The mode is stored
     * as the last one used even when nothing changes, except when percent 0 returns early in modes
     * 0 and 1.
     */
    public int applyPercentChange(ArrayList<DocumentLine> lines, double percent, int mode) {
        if (lines == null || lines.isEmpty()) {
            return 0;
        }

        int count = 0;
        double newPrice;
        ArrayList<DocumentType> formalTypes = settings.getFormalTypes();

        switch (mode) {
            case 0:
                if (percent == 0.0) {
                    return 0;
                }
                for (DocumentLine line : lines) {
                    if (line.promotionId != null || line.price <= 0.0) {
                        continue;
                    }
                    Product product = database.getMerchandise(line.itemUid);

                    if (formalTypes.contains(document.type) && product.formalPrice > 0.0) {
                        continue;
                    }

                    // Example: a line with discount 5 and percent 3 is priced at discount 8 from
                    // its list price.
                    double newDiscount = line.discount + percent;
                    newPrice = MoneyMath.priceAfterDiscount(newDiscount, line.price).doubleValue();
                    double effectivePrice = MoneyMath.computeEffectivePrice(newPrice, line.price, product, settings).doubleValue();
                    // computeEffectivePrice may move the price based on product and settings. When
                    // it does, the moved net price is stored (change 1); otherwise the discount
                    // itself is stored (change 3).
                    if (newPrice != effectivePrice) {
                        line.setNetPrice(effectivePrice);
                        line.change = 1;
                    } else {
                        line.setDiscount(newDiscount);
                        line.change = 3;
                    }

                    if (line.netPrice == line.price) {
                        line.change = 0;
                    }
                    count++;
                }
                break;
            case 2:
                for (DocumentLine line : lines) {
                    // Mode 2 also skips lines whose discount already equals percent, and it has no
                    // early return for 0, so it can reset discounts to zero.
                    if (line.promotionId != null || line.price <= 0.0 || line.discount == percent) {
                        continue;
                    }
                    Product product = database.getMerchandise(line.itemUid);

                    if (formalTypes.contains(document.type) && product.formalPrice > 0.0) {
                        continue;
                    }

                    newPrice = MoneyMath.priceAfterDiscount(percent, line.price).doubleValue();
                    double effectivePrice = MoneyMath.computeEffectivePrice(newPrice, line.price, product, settings).doubleValue();
                    if (newPrice != effectivePrice) {
                        line.setNetPrice(effectivePrice);
                        line.change = 1;
                    } else {
                        line.setDiscount(percent);
                        line.change = 3;
                    }

                    if (line.netPrice == line.price) {
                        line.change = 0;
                    }
                    count++;
                }
                break;
            case 1:
                if (percent == 0.0) {
                    return 0;
                }
                for (DocumentLine line : lines) {
                    if (line.promotionId != null || line.price <= 0.0) {
                        continue;
                    }
                    Product product = database.getMerchandise(line.itemUid);

                    if (formalTypes.contains(document.type) && product.formalPrice > 0.0) {
                        continue;
                    }
                    // Mode 1 starts from the current net price, not the list price, so repeated
                    // calls compound instead of resetting.
                    newPrice = MoneyMath.priceAfterDiscount(percent, line.netPrice).doubleValue();
                    newPrice = MoneyMath.computeEffectivePrice(newPrice, line.price, product, settings).doubleValue();
                    line.setNetPrice(newPrice);
                    line.change = 1;
                    if (line.netPrice == line.price) {
                        line.change = 0;
                    }
                    count++;
                }
                break;
        }

        // запоминаем последний режим изменения цен
        dataStore.setRediscountMode(mode);

        // Totals and events 22 and 23 follow only when at least one line changed.
        if (count > 0) {
            document.recalculateTotals(settings);
            notifyObservers(null, 22);
            notifyObservers(null, 23);
            return count;
        }
        return 0;
    }

    /**
     * Rejects null and ignores an observer already registered (by equals), so each listener is
     * called once per event.
     */
    public void addObserver(ChangeListener observer) {
        if (observer == null) {
            throw new IllegalArgumentException("Observer is null");
        }

        synchronized (this) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    /**
     * Resets numbering for the given types and writes two admin entries through a begin, mark
     * successful, end sequence; the success mark is reached only if all three statements complete.
     * Afterwards the open document, if documents is null or contains its type, is reformatted with
     * the new number, and events 1 and 3 are sent unless the type is virtual.
     */
    public void resetLastDocument(Set<DocumentType> documents) {
        database.beginTransaction();
        try {
            database.updateNumbering(documents);
            database.execute("REPLACE INTO admin VALUES (?, NULL)", "last_document");
            database.execute("REPLACE INTO admin VALUES (?, ?)", "lock_type", 2);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        // документ уже создан: обновляем его номер
        if (document != null) {
            if (documents == null || documents.contains(document.type)) {
                // нумератор обновил поля в базе, обновляем документ в памяти
                documentUpdater.format(document);
                // оповестим подписчиков про нумерацию
                if (!document.type.isVirtual()) {
                    notifyObservers(null, 1);
                    notifyObservers(null, 3);
                }
            }
        }
    }

    /**
     * Rebuilds promotion counts from lines already in the document. For each promotion, the first
     * matching line sets task.count to the number of full minQuantity sets it holds, counted in
     * packs when enabled. For threshold promotions, that line's threshold is also marked active
     * with priority 100. After all promotions are scanned, each refreshes its progress against the
     * document. An unknown type throws.
     */
    public void applyPromotions(ArrayList<ScheduleItem> metaList) {
        final ArrayList<DocumentLine> items = document.getItems();
        if (items == null) {
            return;
        }

        for (ScheduleItem task : metaList) {
            switch (task.type) {
                case 0:
                    for (DocumentLine line : items) {
                        if (TextUtils.equals(line.promotionId, task.id)) {
                            // берем первую позицию акции без порога
                            if (line.thresholdId == null) {
                                BonusProduct productBonus = task.findLabel(line.itemId, line.itemGroup, line.free);
                                if (productBonus == null) {
                                    continue;
                                }
                                if (task.enabled) {
                                    // Example: quantity 24, packRatio 6 and minQuantity 2 give
                                    // (int)(24 / 6 / 2) = 2 when enabled, and (int)(24 / 2) = 12
                                    // otherwise.
                                    task.count = (int) (line.quantity / line.packRatio / productBonus.minQuantity);
                                } else {
                                    task.count = (int) (line.quantity / productBonus.minQuantity);
                                }
                                break;
                            }
                        }
                    }
                    break;
                case 1:
                    for (DocumentLine line : items) {
                        if (TextUtils.equals(line.promotionId, task.id)) {
                            // поиск первого с номером порога из таска
                            String thr = line.thresholdId;
                            if (thr != null) {
                                BonusPlan threshold = task.findSubtask(thr);
                                // An unknown threshold code stops the search for this promotion
                                // (break), while a line without a matching bonus entry only moves
                                // on to the next line (continue).
                                if (threshold == null) {
                                    break;
                                }
                                BonusProduct productBonus = threshold.findItem(line.itemId, line.itemGroup, line.free);
                                if (productBonus == null) {
                                    continue;
                                }
                                threshold.isActive = true;
                                threshold.priority = 100;
                                if (task.enabled) {
                                    task.count = (int) (line.quantity / line.packRatio / productBonus.minQuantity);
                                } else {
                                    task.count = (int) (line.quantity / productBonus.minQuantity);
                                }
                                break;
                            }
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown promotion type:" + task.type);
            }
        }

        for (ScheduleItem promotion : metaList) {
            promotion.refreshProgress(document);
        }
    }

    /**
     * Sets the buyer from a row id unless the current buyer already has this timestamp. When
     * replacing an existing buyer on a selling document whose terms come from the buyer
     * (warehouseSubject 2) with client control 2, all lines are cleared first. The new buyer is
     * set unsuspended, so its conditions are pushed.
     */
    public void setBuyerById(long timestamp) {
        if (buyer != null && buyer.timestamp == timestamp) {
            return;
        }
        if (buyer != null
                && document.type.isSellingType()
                && document.warehouseSubject == 2
                && settings.getClientControl() == 2) {
            // очистка позиций при смене покупателя
            ArrayList<DocumentLine> items = document.getItems();
            if (items != null && !items.isEmpty()) {
                items.clear();
                document.recalculateTotals(settings);
                notifyObservers(null, 23);
                notifyObservers(null, 22);
            }
        }
        setBuyer(database.getClientByRowId(timestamp), false);
    }

    /**
     * Changes the seller from a row id. For documents with both a payer and a buyer, payer and
     * buyer are then derived from the client's idPayer and idBuyer, falling back to the client and
     * then to the payer. An existing seller triggers cleanup first, and an unchanged timestamp
     * returns at once.
     */
    public void selectSellerAndParties(long timestamp) {
        if (seller != null && seller.timestamp == timestamp) {
            return;
        }
        if (seller != null) {
            // смена продавца в кассовом документе очищает расчеты
            if (document.type.isCashType() && document.type != DocumentType.KPS && document.type != DocumentType.KWS) {
                // KPS and KWS keep their settlement record when the seller changes; other cash
                // types lose all settlements.
                ArrayList<DocumentRecord2> items = document.getCashPayments();
                if (items != null && !items.isEmpty()) {
                    items.clear();
                    document.recalculateTotals(settings);
                    notifyObservers(null, 23);
                    notifyObservers(null, 22);
                }
            } else {
                // прочие документы
                if (document.type.isSellingType() && (document.hasAttachments()
                        || document.warehouseSubject == 0
                        && settings.getClientControl() == 2)) {
                    if (document.attachmentIds != null) {
                        document.attachmentIds = null;
                    }
                    ArrayList<DocumentLine> items = document.getItems();
                    if (items != null && !items.isEmpty()) {
                        items.clear();
                        document.recalculateTotals(settings);
                        notifyObservers(null, 23);
                        notifyObservers(null, 22);
                    }
                }
            }
        }
        ClientRecord client = database.getClientByRowId(timestamp);
        setSeller(client, false);
        // setSeller, setPayer and setBuyer all run unsuspended, and each pushes conditions only if
        // warehouseSubject points at it. Payer and buyer still pass the role checks, so either can
        // end up null.
        if (client != null && document.type.hasPayer() && document.type.hasBuyer()) {
            ClientRecord payer = null;
            if (client.idPayer != null && !client.idPayer.equals(client.code)) {
                payer = database.getClient(client.idPayer);
            }
            if (payer == null) {
                payer = client;
            }
            ClientRecord buyer = null;
            // The buyer query is skipped when idBuyer equals idPayer, so the buyer is then
            // whatever payer was chosen above.
            if (client.idBuyer != null && !client.idBuyer.equals(client.idPayer)) {
                buyer = database.getClient(client.idBuyer);
            }
            if (buyer == null) {
                buyer = payer;
            }
            setPayer(payer, false);
            setBuyer(buyer, false);
        }
    }

    /**
     * For a non-null document the parties are reloaded in suspended mode, and unlike loadDocument
     * this happens even for anonymous clients. A null document leaves seller, payer and buyer as
     * they were.
     */
    public void setDocument(SalesDocument document) {
        this.document = document;
        if (document != null) {
            loadParties(document.clientId, document.payerId, document.recipientId, true);
        }
    }

    /**
     * Replaces all lines with the positions of the listed documents. Each copied line is detached
     * (rowId 0, documentUid set to this document) and stripped of promotion data. Lines that
     * mergeItem folds into an existing line are not added again. The ids become attachmentIds, and
     * totals and events run even when ids is null, which leaves the document empty.
     */
    public void setItemsFromIds(long[] ids) {
        // грузим позиции по списку
        final ArrayList<DocumentLine> items = document.getItems();
        if (items == null) {
            return;
        }

        items.clear();
        if (ids != null) {
            for (long id : ids) {
                ArrayList<DocumentLine> attached = database.getPositions(id);
                for (DocumentLine line : attached) {
                    line.rowId = 0L;
                    line.documentUid = document.oid;
                    line.promotionId = null;
                    line.thresholdId = null;
                    line.free = false;
                    line.promoPrice = 0.0;
                    if (!document.mergeItem(line)) {
                        items.add(line);
                    }
                }
            }
        }

        document.attachmentIds = ids;
        document.recalculateTotals(settings);
        notifyObservers(null, 23);
        notifyObservers(null, 22);
    }

    /**
     * Central setter keyed by event id. Each case casts value to the type its field expects and
     * stores it; most cases return without an event when the value is unchanged. Cases that break
     * fall through to the single notifyObservers at the end, and cases that return send their own
     * events or none. A value of the wrong type raises ClassCastException, and null in an Integer
     * or Double case raises NullPointerException on unboxing.
     */
    public void setField(int eventid, Object value) {
        switch (eventid) {
            case 9:
                int classNumber = (Integer)value;
                if (document.priceNumber == classNumber) {
                    return;
                }
                document.priceNumber = classNumber;
                break;
            case 7:
                classNumber = (Integer)value;
                if (document.warehouseSubject == classNumber) {
                    return;
                }
                // A new subject of trading conditions sends event 7, then pushes the conditions of
                // the party that is now active.
                document.warehouseSubject = classNumber;
                notifyObservers(null, eventid);
                pushPayerFields((ClientRecord) getActiveCounterparty());
                return;
            case 12:
                classNumber = (Integer)value;
                if (document.paymentDays == classNumber) {
                    return;
                }
                document.paymentDays = classNumber;
                break;
            case 2:
                DocumentType type = (DocumentType) value;
                if (document.type == type) {
                    return;
                }

                // A type change sends event 2, reformats the number and sends event 1, then sets
                // the gross flag through case 8, which recalculates totals only if the flag
                // changes.
                document.type = type;
                notifyObservers(null, eventid);
                documentUpdater.format(document);
                notifyObservers(null, 1);

                ArrayList<DocumentType> grossTypes = settings.getGrossTypes();
                boolean taxType = type.hasPermanentCalculationType() || grossTypes.contains(type);
                setField(8, taxType);
                return;
            case 13:
                type = (DocumentType) value;
                if (document.realizationType == type) {
                    return;
                }
                document.realizationType = type;
                notifyObservers(null, eventid);
                // For ZA orders, the realization type decides the gross flag only when ZA itself
                // is not a gross type.
                if (document.type == DocumentType.ZA) {
                    // переключатель с поддержкой Brutto Netto
                    grossTypes = settings.getGrossTypes();
                    if (!grossTypes.contains(DocumentType.ZA)) {
                        setField(8, grossTypes.contains(type));
                    }
                }
                return;
            case 14:
                classNumber = (Integer)value;
                if (document.realizationDays == classNumber) {
                    return;
                }
                document.realizationDays = classNumber;
                break;
            case 10:
                double discount = (Double)value;
                if (document.discountRate == discount) {
                    return;
                }
                document.discountRate = discount;
                break;
            case 16:
                // Only KPS and KWS accept a free-text client. It is stored wrapped in the same
                // marker character on both sides with entityOid 0, and compared with the stored
                // text after those markers are removed. A null value is stored as an empty wrapped
                // string.
                type = document.type;
                if (type != DocumentType.KPS && type != DocumentType.KWS) {
                    return; // в прочие документы не пишем
                }
                String title = document.clientId != null ? document.clientId.replace("ÿ", "") : null;
                String value2 = (String) value;
                if (TextUtils.equals(title, value2)) {
                    return;
                }
                if (value2 == null) {
                    value2 = "";
                }
                document.clientId = "ÿ" + value2 + "ÿ";
                document.entityOid = 0L;
                notifyObservers(null, eventid);
                return;
            case 18:
                double count = (Double) value;
                if (document.counter == count) {
                    return;
                }
                document.counter = count;
                break;
            case 17:
                type = document.type;
                if (type == DocumentType.KPS || type == DocumentType.KWS) {
                    ArrayList<DocumentRecord2> items = document.getCashPayments();
                    if (items == null) {
                        return;
                    }
                    // Edits the first settlement record, which createDocument adds for KPS and
                    // KWS; an empty list throws IndexOutOfBoundsException.
                    DocumentRecord2 record = items.get(0);

                    title = (String) value;
                    if (TextUtils.equals(title, record.title)) {
                        return;
                    }

                    record.title = title;
                    notifyObservers(null, eventid);
                }
                return;
            case 19:
                document.comment = (String) value;
                notifyObservers(null, eventid);
                return;
            case 11:
                PaymentType ptype = (PaymentType) value;
                if (document.paymentType == ptype) {
                    return;
                }
                document.paymentType = ptype;
                notifyObservers(null, eventid);
                // Payment types B, Z and C reset payment days to 0; G does so only with instant
                // cash payment enabled. The nested setField(12) sends its own event after event
                // 11.
                if (ptype != null) {
                    switch (ptype) {
                        case B:
                        case Z:
                        case C:
                            setField(12, 0);
                            break;
                        case G:
                            if (settings.isInstantCashPayment()) {
                                setField(12, 0);
                            }
                            break;
                    }
                }
                return;
            case 8:
                // The gross flag changes how totals are computed, so totals are recalculated and
                // event 22 follows event 8.
                boolean flags = (Boolean) value;
                if (document.netFromGross == flags) {
                    return;
                }
                document.netFromGross = flags;
                notifyObservers(null, eventid);
                document.recalculateTotals(settings);
                notifyObservers(null, 22);
                return;
            case 15:
                // Only the address's kind is stored as addressId; null clears it.
                Address2 address = (Address2) value;
                String id = address != null ? address.kind : null;
                if (TextUtils.equals(document.addressId, id)) {
                    return;
                }
                document.addressId = id;
                notifyObservers(null, eventid);
                return;
            case 21:
                // The GPS fix is stored without any event; null resets the coordinates to NaN and
                // the time to null.
                Location loc = (Location)value;
                if (loc != null) {
                    document.gpsLatitude = loc.getLatitude();
                    document.gpsLongitude = loc.getLongitude();
                    document.gpsTime = new Date(loc.getTime());
                } else {
                    document.gpsLatitude = Double.NaN;
                    document.gpsLongitude = Double.NaN;
                    document.gpsTime = null;
                }
                return;
            case 20:
                // wizCode is written only for WIZ documents.
                if (document.type != DocumentType.WIZ) {
                    return;
                }
                String code = (String) value;
                if (TextUtils.equals(document.wizCode, code)) {
                    return; // ничего не изменилось
                }
                document.wizCode = code;
                notifyObservers(null, eventid);
                return;
            default:
                return;
        }

        notifyObservers(null, eventid);
    }

    /**
     * Replaces all lines with history items for the given place and adds them through addRecords.
     * Because the list is cleared first, addRecords finds no existing lines to treat as
     * duplicates. Returns the number of lines added; the old lines are gone even when it returns
     * 0.
     */
    public int importItems(PlaceRecord parent) {
        if (parent == null) {
            return 0;
        }

        ArrayList<DocumentLine> items = document.getItems();
        if (items == null) {
            return 0;
        }

        // v1 is true for types that both change and limit quantities, and v2 is true when quick
        // sale is off; both are passed to getHistoryItems.
        boolean v1 = document.type.isChangingQuantities(settings) && document.type.hasLimitedQuantities(settings);
        boolean v2 = !settings.isQuickSale();
        int before = items.size();
        items.clear();

        ArrayList<ItemDraft> list = database.getHistoryItems(parent, v1, v2);
        int count = addRecords(list);

        if (count == 0 && before > 0) {
            // notifyObservers не был отправлен в addRecords, notify выполнится ниже
            notifyObservers(null, 23);
            document.recalculateTotals(settings);
            notifyObservers(null, 22);
        }

        return count;
    }

    /**
     * Turns history records into new lines and returns how many were added. If the document had
     * lines at the start, records whose product id matches any line, including lines added earlier
     * in this loop, are skipped. If it started empty, no duplicate check runs. Each added product
     * is flagged new in the database.
     */
    public int addRecords(ArrayList<ItemDraft> records) {
        if (records == null || records.size() == 0) {
            return 0;
        }

        ArrayList<DocumentLine> items = document.getItems();
        if (items == null) {
            return 0;
        }

        // Check duplicates
        boolean hasDuplicates = !items.isEmpty();
        boolean calculatePrices = settings.isDiscountableHistory();
        int addLimit = settings.getMaxItems();
        int count = 0;

        ArrayList<DocumentType> formalTypes = settings.getFormalTypes();
        for (ItemDraft record : records) {
            // A positive max-items setting limits how many lines this call adds, not the total:
            // with a limit of 3 and 5 non-duplicate records, only the first 3 are added.
            if (addLimit > 0 && count + 1 > addLimit) {
                break;
            }
            if (hasDuplicates) {
                boolean res = false;
                for (DocumentLine line : items) {
                    if (line != null) {
                        if (line.itemId.equals(record.category)) {
                            res = true;
                            break;
                        }
                    }
                }
                if (res) {
                    continue;
                }
            }
            Product product = database.getMerchandiseById(record.category);
            DocumentLine line = new DocumentLine(document, product);
            line.quantity = record.weight;

            double price;
            // Price source, in order: the formal gross price on formal types; the discount
            // calculation when history is discountable; otherwise the price stored in the record.
            if (formalTypes.contains(document.type) && (price = product.formalPrice) > 0.0) {
                line.setGrossPrice(price);
                line.change = 1;
            } else if (calculatePrices) {
                RankedRecord calcResult = getCalcResult(product);
                if (calcResult != null) {
                    // A minRank from -5 to 9 is used as the price index for this line, replacing
                    // the document's price list; outside that range the line keeps its default
                    // price.
                    if (calcResult.minRank >= -5 && calcResult.minRank <= 9) {
                        // может не совпадать с numerCeny
                        line.priceNumber = calcResult.minRank;
                        line.price = MoneyMath.toMoney2(product.getPriceByIndex(calcResult.minRank)).doubleValue();
                    }

                    switch (calcResult.subType) {
                        case R:
                            line.setDiscount(calcResult.maxValue);
                            line.change = 3;
                            break;
                        case C:
                            line.setNetPrice(calcResult.minValue);
                            line.change = 1;
                            break;
                        case U:
                            // U takes ratio off the list price, but not below 0.01: a list price
                            // of 5.00 with ratio 6.00 gives 0.01.
                            price = Math.max(0.01, line.price - calcResult.ratio);
                            line.setNetPrice(price);
                            line.change = 2;
                            break;
                    }
                } else {
                    line.setNetPrice(line.price);
                }
            } else {
                line.setNetPrice(record.amount);
                line.change = 1;
            }

            if (line.netPrice == line.price) {
                line.change = 0;
            }
            items.add(line);

            database.setNew(product.productId, true);
            count++;
        }

        if (count > 0) {
            notifyObservers(null, 23);
            document.recalculateTotals(settings);
            notifyObservers(null, 22);
        }
        return count;
    }

    /**
     * Like setBuyerById, but for the payer: lines are cleared when terms come from the payer
     * (warehouseSubject 1). The same client is then also set as buyer.
     */
    public void setPayerById(long timestamp) {
        if (payer != null && payer.timestamp == timestamp) {
            return;
        }
        if (payer != null
                && document.type.isSellingType()
                && document.warehouseSubject == 1
                && settings.getClientControl() == 2) {
            // очистка позиций при смене плательщика
            ArrayList<DocumentLine> items = document.getItems();
            if (items != null && !items.isEmpty()) {
                items.clear();
                document.recalculateTotals(settings);
                notifyObservers(null, 23);
                notifyObservers(null, 22);
            }
        }
        ClientRecord p = database.getClientByRowId(timestamp);
        setPayer(p, false);
        setBuyer(p, false);
    }

    /**
     * Sets the amount on the single settlement record of a KPS or KWS document and recalculates
     * totals; other types and unchanged amounts are ignored.
     */
    public void setCashAmount(double sum) {
        DocumentType type = document.type;
        if (type != DocumentType.KPS && type != DocumentType.KWS) {
            return;
        }
        ArrayList<DocumentRecord2> items = document.getCashPayments();
        if (items == null) {
            return;
        }
        DocumentRecord2 record = items.get(0);

        if (record.amount == sum) {
            return;
        }

        record.amount = sum;
        document.recalculateTotals(settings);
        notifyObservers(null, 22);
    }

    /**
     * The same-seller check compares timestamps only, whether the current seller is a warehouse or
     * a client.
     */
    public void setWarehouseById(long timestamp) {
        if (seller != null && seller.timestamp == timestamp) {
            return;
        }
        Warehouse w = database.getWarehouse(timestamp);
        setWarehouse(w);
    }

    /**
     * Adds a promotion's lines to the document and returns true if any line was affected.
     * Threshold promotions also discount existing lines. It refuses when the multiplier is below
     * 1, the promotion is incomplete or already counted, when quick sale is on and its products
     * are already present, or when canApplyPromotion fails. A missing product or a negative
     * discounted price makes it call revokePromotion and return false.
     */
    public boolean applyPromotion(ScheduleItem promotion, BonusPlan threshold, int multiplier) {
        if (promotion == null) {
            throw new IllegalArgumentException("Promotion is null");
        }

        if (multiplier < 1) {
            return false;
        }
        if (!promotion.isComplete()) {
            return false;
        }

        if (promotion.hasCount()) {
            return false;
        }

        if (settings.isQuickSale() && hasPromotionItems(promotion, threshold)) {
            return false;
        }

        if (!canApplyPromotion(promotion, threshold, multiplier)) {
            return false;
        }
        ArrayList<DocumentLine> items = document.getItems();
        if (items == null) {
            return false;
        }

        int count = 0;

        switch (promotion.type) {
            case 0:
                // count is set before any line is added; revokePromotion does nothing unless
                // hasCount reports a count.
                promotion.count = multiplier;
                for (BonusProduct line : promotion.getLabels()) {
                    String code = line.productCode;
                    if (code == null || line.codeType != 1) {
                        continue;
                    }
                    double minQty = line.minQuantity;
                    if (minQty <= 0) {
                        continue;
                    }

                    Product product = database.getMerchandiseById(code);
                    if (product == null) {
                        revokePromotion(promotion, threshold);
                        return false;
                    }

                    // ссылающийся продукт
                    DocumentLine target = new DocumentLine(document, product);

                    // Example: minQuantity 2, multiplier 3 and packRatio 6 give quantity 36 and
                    // packageCount 6 when enabled. Otherwise they give quantity 6 and packageCount
                    // floor(6 / 6) = 1.
                    if (promotion.enabled) {
                        target.quantity = minQty * target.packRatio * multiplier;
                        target.packageCount = (int)(minQty * multiplier);
                    } else {
                        target.quantity = minQty * multiplier;
                        target.packageCount = (int) Math.floor(target.quantity / target.packRatio);
                    }

                    if (applyDiscount(line, target)) {
                        items.add(target);
                        count++;
                    } else {
                        revokePromotion(promotion, threshold);
                        return false;
                    }
                }
                for (BonusProduct line : promotion.getAliases()) {
                    String code = line.productCode;
                    if (code == null || line.codeType != 1) {
                        continue;
                    }
                    double minQty = line.minQuantity;
                    if (minQty <= 0) {
                        continue;
                    }

                    Product product = database.getMerchandiseById(code);
                    if (product == null) {
                        revokePromotion(promotion, threshold);
                        return false;
                    }

                    // ссылающийся продукт
                    DocumentLine target = new DocumentLine(document, product);
                    // With status 1 and a positive priority, the multiplier is capped at priority.
                    // Because multiplier itself is reassigned, the cap carries into later entries
                    // and into the final promotion.count.
                    if (promotion.status == 1) {
                        // ограничение количества бонусов
                        if (promotion.priority > 0) {
                            multiplier = Math.min(promotion.priority, multiplier);
                        }
                    }

                    if (promotion.enabled) {
                        target.quantity = minQty * target.packRatio * multiplier;
                        target.packageCount = (int)(minQty * multiplier);
                    } else {
                        target.quantity = minQty * multiplier;
                        target.packageCount = (int) Math.floor(target.quantity / target.packRatio);
                    }
                    target.free = true;

                    if (applyDiscount(line, target)) {
                        items.add(target);
                        count++;
                    } else {
                        revokePromotion(promotion, threshold);
                        return false;
                    }
                }
                break;
            case 1:
                if (threshold == null) {
                    throw new IllegalArgumentException("Threshold is null");
                }
                // The threshold must already have priority 100, as set by applyPromotions and by a
                // successful application below.
                if (threshold.priority < 100) {
                    return false;
                }
                promotion.count = multiplier;
                // Threshold items apply to existing lines not yet in any promotion. They match by
                // item id when codeType is 1 and by item group otherwise, and an entry without a
                // code matches every such line. A discounted line gets a promotionId, so later
                // entries skip it.
                for (BonusProduct line : threshold.getItems()) {
                    for (DocumentLine item : items) {
                        if (item.promotionId != null) {
                            continue;
                        }
                        // без кода подходит любая позиция
                        if (line.productCode != null) {
                            String e = line.codeType == 1 ? item.itemId : item.itemGroup;
                            if (!TextUtils.equals(e, line.productCode)) {
                                continue;
                            }
                        }
                        if (applyDiscount(line, item)) {
                            count++;
                        } else {
                            revokePromotion(promotion, threshold);
                            return false;
                        }
                    }
                }
                for (BonusProduct line : threshold.getSecondaryItems()) {
                    String code = line.productCode;
                    if (code == null || line.codeType != 1) {
                        continue;
                    }
                    double minQty = line.minQuantity;
                    if (minQty <= 0) {
                        continue;
                    }

                    Product product = database.getMerchandiseById(code);
                    if (product == null) {
                        revokePromotion(promotion, threshold);
                        return false;
                    }

                    // ссылающийся продукт
                    DocumentLine target = new DocumentLine(document, product);
                    if (promotion.status == 1) {
                        // ограничение количества бонусов
                        if (promotion.priority > 0) {
                            multiplier = Math.min(promotion.priority, multiplier);
                        }
                    }

                    if (promotion.enabled) {
                        target.quantity = minQty * target.packRatio * multiplier;
                        target.packageCount = (int)(minQty * multiplier);
                    } else {
                        target.quantity = minQty * multiplier;
                        target.packageCount = (int) Math.floor(target.quantity / target.packRatio);
                    }
                    target.free = true;

                    if (applyDiscount(line, target)) {
                        items.add(target);
                        count++;
                    } else {
                        revokePromotion(promotion, threshold);
                        return false;
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown promotion type:" + promotion.type);
        }

        if (count > 0) {
            switch (promotion.type) {
                case 0:
                    promotion.count = multiplier;
                    break;
                case 1:
                    // шаг 1
                    promotion.count = multiplier;
                    // шаг 2
                    threshold.isActive = true;
                    threshold.priority = 100;
                    // порог активируем, остальные деактивируем
                    ArrayList<BonusPlan> priorities = promotion.getSubtasks();
                    // All other thresholds of the promotion are deactivated with priority 0,
                    // leaving this one as the active threshold.
                    for (BonusPlan e : priorities) {
                        if (threshold.equals(e)) {
                            continue;
                        }
                        e.isActive = false;
                        e.priority = 0;
                    }
                    break;
            }
            notifyObservers(null, 23);
            document.recalculateTotals(settings);
            notifyObservers(null, 22);
            return true;
        }

        // Nothing was affected, so the count set earlier is reset to 0.
        promotion.count = 0;
        return false;
    }

    /**
     * Rebuilds the number of doc, which need not be the session document. Event 1 is sent if
     * documentId changed, event 3 if the number changed. documentId must be non-null for the
     * comparison.
     */
    public void updateDocument(SalesDocument doc, boolean delivery) {
        final String oldID = doc.documentId;
        final int oldNum = doc.number;

        documentUpdater.buildNumber(doc, delivery);

        if (!oldID.equals(doc.documentId)) {
            notifyObservers(null, 1);
        }
        if (oldNum != doc.number) {
            notifyObservers(null, 3);
        }
    }

    /**
     * Разделение документа для записи в базу в зависимости от типа
     */
    public SalesDocument[] splitByType(SalesDocument source) {
        // Maps a document to the records to store by the ordinal of its type. Ordinal 16 goes to
        // splitWpo and 6 to splitDdz, each of which returns null unless the type is exactly WPO or
        // DDZ. Ordinals 1 and 2 keep the document only if payable, and every other type is
        // returned as is. Reordering the DocumentType constants changes this routing.
        if (source == null) {
            return null;
        }
        if (source.type == null) {
            return new SalesDocument[] {source};
        }

        // порядковые номера типов документов
        switch (source.type.ordinal()) {
            case 16:
                return splitWpo(source);
            case 6:
                return splitDdz(source);

            case 1:
            case 2:
                return wrapIfPayable(source);
            default:
                return new SalesDocument[] {source};
        }
    }

    public void deleteRecovery() {
        if (recoveryFile.exists()) {
            recoveryFile.delete();
        }
    }

    /**
     * Creates an empty document of the given type as the session document. Its trading-conditions
     * subject and gross and suspended flags come from settings. Type-specific defaults follow,
     * then the parties are loaded unsuspended, so the active party's conditions are pushed into
     * the new document.
     */
    public SalesDocument createDocument(DocumentType type, String subjectId, long extra) {
        ArrayList<DocumentType> grossTypes = settings.getGrossTypes();

        document = new SalesDocument();
        document.type = type;
        document.netFromGross = grossTypes.contains(type);
        document.warehouseSubject = settings.getTradeConditionsEntity();

        if (settings.getSuspendedTypes().contains(type)) {
            document.flags |= 8;
        }

        String payer = null, recipient = null;

        if (subjectId != null) {
            String k;
            // Types with a payer read idplatnika, and types with a buyer read idnabywcy with
            // idplatnika as fallback; when neither is found, the subject id itself is used. For
            // other types the id stays null, and loadParties leaves that party null.
            if (type.hasPayer()) {
                k = database.queryString("SELECT idplatnika FROM klienci WHERE id = ?", subjectId);
                if ((payer = k) == null) {
                    payer = subjectId;
                }
            }

            if (type.hasBuyer()) {
                k = database.queryString("SELECT idnabywcy FROM klienci WHERE id = ?", subjectId);
                if (k == null) {
                    k = database.queryString("SELECT idplatnika FROM klienci WHERE id = ?", subjectId);
                }
                if ((recipient = k) == null) {
                    recipient = subjectId;
                }
            }
        }

        documentUpdater.format(document);
        ArrayList<DocumentRecord2> records;

        switch (type) {
            case PO:
                // WO and WPO also default to 60 realization days; the price list numbers set here
                // are fixed values.
                document.priceNumber = -4;
                break;
            case WO:
            case WPO:
                document.priceNumber = -4;
                document.realizationDays = 60;
                break;
            case MP:
            case MW:
            case ZP:
            case IN:
            case LI:
            case WG:
                document.priceNumber = -1;
                break;
            case ZA:
                // ZA takes the first configured realization type, and when ZA itself is not a
                // gross type the gross flag follows that realization type. With none configured,
                // both stay as set above.
                ArrayList<DocumentType> realizationTypes = settings.getRealizationTypes();
                if (!realizationTypes.isEmpty()) {
                    document.realizationType = realizationTypes.get(0);
                    if (!grossTypes.contains(DocumentType.ZA)) {
                        document.netFromGross = grossTypes.contains(document.realizationType);
                    }
                }
                break;
            case KP:
            case KW:
                DocumentRecord record;
                // extra is the row id of a receivable; -1 or an id with no receivable leaves the
                // settlements empty.
                if (extra == -1 || (record = database.getReceivable(extra)) == null) {
                    break;
                }
                records = document.getCashPayments();
                if (records == null) {
                    break;
                }
                records.add(new DocumentRecord2(document, record));
                document.recalculateTotals(settings);
                break;

            case KPS:
            case KWS:
                records = document.getCashPayments();
                if (records == null) {
                    break;
                }
                // KPS and KWS start with one settlement record numbered 999999, which
                // setCashAmount and setField(17) later edit as items.get(0).
                DocumentRecord2 cashService = new DocumentRecord2(document, null);
                cashService.number = 999999;
                records.add(cashService);
                document.recalculateTotals(settings);
                break;
        }

        // loadParties runs after the defaults, so a pushed party price list can replace the -4 or
        // -1 set above.
        loadParties(subjectId, payer, recipient, false);
        return document;
    }

    /**
     * Writes the session document to the recovery file as JSON, creating its directory when
     * missing. Nulls and special floating-point values are written out: Gson refuses NaN without
     * serializeSpecialFloatingPointValues, and setField(21) stores NaN coordinates. IO and parse
     * failures are logged, not thrown.
     */
    public void saveRecovery() {
        if (document == null) {
            return;
        }

        File dir = recoveryFile.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }

        com.google.gson.Gson gson = new com.google.gson.GsonBuilder()
                .serializeNulls()
                .serializeSpecialFloatingPointValues()
                .create();

        BufferedWriter writer = null;

        try {
            writer = new BufferedWriter(new FileWriter(recoveryFile));
            gson.toJson(document, writer);
        } catch (com.google.gson.JsonParseException | IOException e) {
            e.printStackTrace();
            AppLog.logError(e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removing an observer that is not registered does nothing.
     */
    public void removeObserver(ChangeListener observer) {
        synchronized (this) {
            observers.remove(observer);
        }
    }

    /**
     * Removes a promotion's effect and returns true; it returns false without changes when the
     * promotion has no count. Type 0 deletes every line of the promotion without a threshold. Type
     * 1 deletes the free lines of the given threshold and restores the others through
     * applyDiscount with null. The count is then reset, the threshold deactivated, and totals and
     * events sent even when no line matched.
     */
    public boolean revokePromotion(ScheduleItem promotion, BonusPlan threshold) {
        if (promotion == null) {
            throw new IllegalArgumentException("Promotion is null");
        }
        if (!promotion.hasCount()) {
            return false;
        }

        int revoked = 0;
        ArrayList<DocumentLine> items = document.getItems();

        switch (promotion.type) {
            case 0: {
                Iterator<DocumentLine> iter = items.iterator();
                while (iter.hasNext()) {
                    DocumentLine item = iter.next();
                    if (TextUtils.equals(item.promotionId, promotion.id)) {
                        if (item.thresholdId == null) {
                            iter.remove();
                            revoked++;
                        }
                    }
                }
                break;
            }
            case 1: {
                if (threshold == null) {
                    throw new IllegalArgumentException("Threshold is null");
                }

                Iterator<DocumentLine> iter = items.iterator();
                DocumentLine target;

                while (iter.hasNext()) {
                    target = iter.next();
                    if (TextUtils.equals(target.promotionId, promotion.id)) {
                        if (TextUtils.equals(target.thresholdId, threshold.code)) {
                            if (target.free) {
                                iter.remove();
                            } else {
                                // applyDiscount has already rewritten the line even when it
                                // returns false; false only skips the count.
                                if (!applyDiscount(null, target)) {
                                    continue;
                                }
                            }
                            revoked++;
                        }
                    }
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown promotion type:" + promotion.type);
        }

        // всегда отрабатываем, при отсутствии позиций, но исполнении проверки на promotion.hasCount
        if (revoked >= 0) {
            switch (promotion.type) {
                case 0:
                    promotion.count = 0;
                    break;
                case 1:
                    promotion.count = 0;
                    threshold.isActive = false;
                    break;
            }
            notifyObservers(null, 23);
            document.recalculateTotals(settings);
            notifyObservers(null, 22);
            return true;
        }

        return false;

    }

    /**
     * Spreads amount over the receivables given by row id, in order, until it is used up. A
     * settlement record is added for each receivable not yet present, and the method returns how
     * many were added. Each receivable takes at most its outstanding amount less what its record
     * already holds. A zero amount or no ids returns 0 at once.
     */
    public int addSettlements(long[] ids, double amount) {
        if (amount == 0.0) {
            return 0;
        }
        if (ids == null || ids.length == 0) {
            return 0;
        }

        ArrayList<DocumentRecord2> records = document.getCashPayments();

        if (records == null) {
            throw new AssertionError("Settlements are null for cash document");
        }

        int count = 0;
        BigDecimal sum = MoneyMath.toMoney2(amount);

        // !! rowid = oid
        for (long oid : ids) {
            if (sum.signum() <= 0) {
                break;
            }

            DocumentRecord2 dst = null;
            for (DocumentRecord2 rec2 : records) {
                if (rec2.documentTypeUid == oid) {
                    dst = rec2;
                    break;
                }
            }

            // left starts as the absolute outstanding amount stored for the receivable, rounded to
            // 2 places.
            BigDecimal left = MoneyMath.toMoney2(database.queryDouble("SELECT abs(dozaplaty) FROM rozrachunki WHERE rowid = " + oid));
            if (dst == null) {
                dst = new DocumentRecord2(document, database.getReceivable(oid));
                dst.amount = 0; // не копируем из настоящего документа
                records.add(dst);
                count++;
            } else {
                // учитываем уже внесенную сумму
                left = left.subtract(BigDecimal.valueOf(dst.amount));
            }

            // Example: amount 150 over receivables owing 100 and 80. The first gets 100 and sum
            // drops to 50; the second gets 50 and sum becomes -30, so a third id would stop the
            // loop.
            double min = left.doubleValue();
            dst.amount += Math.min(min, sum.doubleValue());
            sum = sum.subtract(left);
        }

        // Totals and event 22 run whenever the loop was reached, even if nothing was placed, as
        // with a negative amount; event 23 runs only when a record was added.
        document.recalculateTotals(settings);
        notifyObservers(null, 22);

        if (count > 0) {
            // добавлена строка
            notifyObservers(null, 23);
        }

        return count;
    }

    /**
     * Moves a stored document into the session for editing and marks it modified now. It reloads
     * its lines (flagging each product new again), or its cash settlements, and its linked ids.
     * All loading happens before deleteDocument is called, and the dokumenty table change is
     * announced only when the row was physically deleted. Parties are reloaded in suspended mode
     * unless the client is anonymous.
     */
    public SalesDocument loadDocument(long oid) {

        document = database.getDocument(oid);
        document.modified = new Date(); // marked as modified

        if (document.type.isValueType()) {
            // refresh
            database.loadPositions(document);
            // возвращение статусов новизны
            for (DocumentLine line : document.getItems()) {
                database.setNew(line.itemUid, true);
            }
        }

        if (document.type.isCashType()) {
            // refresh links
            database.loadCashPayments(document);
        }

        database.loadLinkedIds(document);

        if (database.deleteDocument(document.oid, settings)) {
            // физически удалено, сообщения
            database.notifyRowsChanged("dokumenty", new long[] { document.oid });
        }

        if (!document.isAnonymousClient()) {
            loadParties(document.clientId, document.payerId, document.recipientId, true);
        }

        return document;
    }

    /**
     * Null when the seller is a warehouse or unset.
     */
    public ClientRecord getSellerAsDocument() {
        if (seller instanceof ClientRecord) {
            return (ClientRecord) seller;
        }
        return null;
    }

    /**
     * Возвращает активного участника сделки в зависимости от субъекта условий торговли документа
     */
    public NamedEntity getActiveCounterparty() {
        // Any warehouseSubject other than 1 or 2 falls back to the seller. Callers in this class
        // cast the result to ClientRecord.
        ensureInitialized();
        switch (document.warehouseSubject) {
            case 0:
                return seller;
            case 1:
                return payer;
            case 2:
                return buyer;
            default:
                return seller;
        }
    }

    public AppDatabase getDatabase() {
        return database;
    }

    /**
     * Uses the document's price list number as the price index.
     */
    public RankedRecord getCalcResult(Product product) {
        return calcResult(product, document.priceNumber);
    }

    /**
     * With prioritized discounts, the cumulative calculation over all ranks runs and uses index.
     * Otherwise the first matching source in the discount sequence wins, and index is not used.
     */
    public RankedRecord calcResult(Product product, int index) {
        // рассчитывает для текущего активного участника сделки
        if (settings.isPrioritizedDiscounts()) {
            return calcCashDiscount(product, index);
        }
        return calcDiscount(product);
    }

    public SalesDocument getDocument() {
        return document;
    }

    public net.solsalio.ExchangeClient getExchangeClient() {
        return exchangeClient;
    }

    /**
     * With a non-negative maximum payment term setting, returns the larger of that and the active
     * client's payment days, capped at 999; a negative setting gives 999. Example: setting 30 with
     * client days 45 gives 45, and setting 30 with client days 1200 gives 999.
     */
    public int getPrecision() {
        int count = settings.getMaxPaymentTerm();
        if (count > -1) {
            ClientRecord client = (ClientRecord) getActiveCounterparty();
            if (client != null) {
                count = Math.max(client.paymentDays, count);
                count = Math.min(count, 999);
            } else {
                count = Math.min(count, 999);
            }
        }
        if (count < 0) {
            count = 999; // fallback
        }
        return count;
    }

    /**
     * Falls back to a client seller when no client payer is set; null for types without a payer.
     */
    public ClientRecord getPayerAsDocument() {
        if (document != null && document.type.hasPayer()) {
            if (payer instanceof ClientRecord) {
                return (ClientRecord) payer;
            }
            if (seller instanceof ClientRecord) {
                return (ClientRecord) seller;
            }
            return null;
        }
        return null;
    }

    public PreferencesStore getDataStore() {
        return dataStore;
    }

    public NamedEntity getSeller() {
        return seller;
    }

    public ProfileSettings getSettings() {
        return settings;
    }

    public NamedEntity getPayer() {
        return payer;
    }

    public NamedEntity getBuyer() {
        return buyer;
    }

    /**
     * Implemented by objects that expose a DocumentSession through getSession.
     */
    public interface SessionOwner {
        DocumentSession getSession();
    }
}
