package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import app.sqlite.StatementBinder;
import content.ProfileSettings;
import print.Printable;
import app.util2.DateFormats;
import app.util2.MoneyMath;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/** @noinspection unused*/
public final class SalesDocument implements Cloneable, Parcelable, Printable, FieldProvider {

    public String _id;
    public long _oid;
    public String customer_id, plv_subject_id, recipient_id, salesman_id, address_id;

    public DocumentType type;
    public int doc_number;
    public int flags;
    private ArrayList<DocumentLine> items;
    private ArrayList<DocumentRecord2> cashPayments;

    public Date date_created;
    public Date date_modified;
    public Date date_approved;

    public long entity_oid; // oid podmiotu
    public int StockDoc_warehouse_type; // podmiotwarhandl

    /////////////////////////////////////////////////////////////////////////// VALUE type header info

    public int list_type_number;
    public PaymentType payment_type;
    public int payment_days;
    public DocumentType real_doc_type;
    public int real_days;
    public String wiz_code; // WIZ header
    public double counter;

    ////////////////////////////////////////////////////////////////////////////// gps latitude/longitude

    public double gps_latitude;
    public double gps_longitude;
    public Date DocumentRecord_gps_time;

    /////////////////////////////////////////////////////////////////////////// value type Header info

    public String DocumentRecord_comment;
    public double discount;

    /////////////////////////////////////////////////////////////////////////////////// payment

    public double payment_amount;
    private RateTotals payables;

    /////////////////////////////////////////////////////////////////////////////////////// Totals

    public double text;
    public double gross;
    public double tax_amount;
    public double markup;
    public double markup_amount;

    public boolean net_from_gross;

    public long[] _attachments;

    ///////////////////////////////////////////////////////////////////////////// constructor

    public SalesDocument() {
        // Defaults: list_type_number -1 and NaN coordinates mark values not yet set; NaN
        // coordinates are bound as null.
        date_created = new Date();
        // define default values
        list_type_number = -1;
        gps_longitude = Double.NaN;
        gps_latitude = Double.NaN;
    }

    ////////////////////////////////////////////////////////////////////////////////////////// logic

    /** Return a list of document column names according to given document type.
     * @param type
     * @return a list of document column names according to given document type
     */
    public static String columnsFor(DocumentType type){
        // These 18 common columns are shared by every type and are always bound first by bindTo,
        // so their order here fixes the order of the first 18 bound values.
        final String columns = "id, idklienta, oidpodmiotu, idplatnika, idnabywcy, idakwizytora, idadresu," +
                " typ, numer, flagi," +
                " utworzony, zmodyfikowany, zatwierdzony, licznik, komentarz," +
                " gpsszerokosc, gpsdlugosc, gpsczasutc";
        switch (type){
            case FK: case PR:
                return columns +
                        ", typplat, dniplat, dnireal, numerceny, rabat, podmiotwarhandl, vat, netto, brutto, marza, kasa, odbrutta";
            case DD: case DZ:
                return columns +
                        ", typplat, dniplat, numerceny, rabat, podmiotwarhandl, vat, netto, brutto, marza, kasa, odbrutta";
            case ZA:
                return columns +
                        ", typplat, dniplat, typreal, dnireal, numerceny, rabat, podmiotwarhandl, vat, netto, brutto, marza, odbrutta";
            case WO:
                return columns +
                        ", typplat, dniplat, dnireal, podmiotwarhandl, vat, netto, brutto, marza, kasa, odbrutta";
            case PO:
                return columns +
                        ", typplat, dniplat, podmiotwarhandl, vat, netto, brutto, marza, kasa, odbrutta";
            case WIZ:
                return columns +
                        ", kodwiz";
            case MP: case MW: case ZP: case LI: case IN: case WG:
                return columns +
                        ", numerceny, vat, netto, brutto";
            case KP: case KW: case KPS: case KWS:
                return columns +
                        ", kasa";
            default:
                return columns;
        }
    }
    /** Return a list of placeholder marks for bind process according to given document type.
     * @param type
     * @return a list of placeholder marks for bind process according to given document type
     */
    public static String placeholdersFor(DocumentType type){
        switch (type){
            case FK: case PR: case ZA:
                // Placeholder counts must match columnsFor for the same type: 18 common columns
                // plus 12 for FK/PR/ZA gives 30, PO adds 9 for 27, WO adds 10 for 28, DD/DZ add 11
                // for 29, MP..WG add 4 for 22, cash types and WIZ add 1 for 19.
                return "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
            case PO:
                return "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
            case WO:
                return "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
            case DD: case DZ:
                return "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
            case MP: case MW: case ZP: case LI: case IN: case WG:
                return "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
            case KP: case KW: case KPS: case KWS: case WIZ:
                return "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
            default:
                return "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
        }
    }

    public boolean mergeItem(DocumentLine item){
        if(item == null)
            return false;

		/*
		 * 1. Iterate through rows to find a line equal to the given one
		 * 2. Remove original row in document
		 * 3. Sum quantity of mergeable rows.
		 */
        int rowToMergeWithIndex = -1;
        int originIdx = -1;
        // find mergeable entry
        DocumentLine item2;
        // Both the given instance (by identity) and an equal but different line (by equals) are
        // searched for; the loop stops early once both are found.
        for (int i = 0, ic = items.size(); i < ic; i++){
            item2 = items.get(i);
            // oryginal object?
            if(item == item2){
                originIdx = i;
            }
            // mergeable?
            else if(item.equals(item2)){
                rowToMergeWithIndex = i;
            }
            if(rowToMergeWithIndex != -1 && originIdx != -1)
                break;
        }

        // The merge happens only when another equal line exists; if the given item is not itself
        // in the list it is simply folded into that line.
        if(rowToMergeWithIndex != -1){
            item2 = items.get(rowToMergeWithIndex);
            // The original row is removed only after both indexes are known, so
            // rowToMergeWithIndex still points at the right element even though remove shifts
            // later entries.
            if(originIdx != -1)
                items.remove(originIdx);
            // Quantities are summed into the surviving line and packageCount is recomputed as
            // whole packages, e.g. 7 + 5 = 12 with packRatio 5 gives 2 packages.
            item2.packageCount = (int) Math.floor((item2.quantity += item.quantity) / item2.packRatio);
            return true;
        }

        return false;
    }

    @Override
    public Object getField(String field){
    	if(field == null)
    		return null;
    	
    	// Field names match the database column names case-insensitively; dates are returned as
    	// formatted strings, and unknown names give null.
    	if("id".equalsIgnoreCase(field))
    		return this._id;
    	else if("idklienta".equalsIgnoreCase(field))
    		return this.customer_id;
    	else if("oidpodmiotu".equalsIgnoreCase(field))
    		return this.entity_oid;
    	else if("idplatnika".equalsIgnoreCase(field))
    		return this.plv_subject_id;
    	else if("idnabywcy".equalsIgnoreCase(field))
    		return this.recipient_id;
    	else if("idakwizytora".equalsIgnoreCase(field))
    		return this.salesman_id;
    	else if("idadresu".equalsIgnoreCase(field))
    		return this.address_id;
    	else if("typ".equalsIgnoreCase(field))
    		return this.type;
    	else if("numer".equalsIgnoreCase(field))
    		return this.doc_number;
    	else if("flagi".equalsIgnoreCase(field))
    		return this.flags;
    	else if("utworzony".equalsIgnoreCase(field))
    		return DateFormats.formatDate(this.date_created, "yyyy-MM-dd HH:mm:ss");
    	else if("zmodyfikowany".equalsIgnoreCase(field))
    		return DateFormats.formatDate(this.date_modified, "yyyy-MM-dd HH:mm:ss");
    	else if("zatwierdzony".equalsIgnoreCase(field))
    		return DateFormats.formatDate(this.date_approved, "yyyy-MM-dd HH:mm:ss");
    	else if("podmiotwarhandl".equalsIgnoreCase(field))
    		return this.StockDoc_warehouse_type;
    	else if("typplat".equalsIgnoreCase(field))
    		return this.payment_type;
    	else if("dniplat".equalsIgnoreCase(field))
    		return this.payment_days;
    	else if("typreal".equalsIgnoreCase(field))
    		return this.real_doc_type;
    	else if("dnireal".equalsIgnoreCase(field))
    		return this.real_days;
    	else if("numerceny".equalsIgnoreCase(field))
    		return this.list_type_number;
    	else if("rabat".equalsIgnoreCase(field))
    		return this.discount;
    	else if("vat".equalsIgnoreCase(field))
    		return this.tax_amount;
    	else if("netto".equalsIgnoreCase(field))
    		return this.text;
    	else if("brutto".equalsIgnoreCase(field))
    		return this.gross;
    	else if("marza".equalsIgnoreCase(field))
    		return this.markup;
    	else if("kodwiz".equalsIgnoreCase(field))
    		return this.wiz_code;
    	else if("licznik".equalsIgnoreCase(field))
    		return this.counter;
    	else if("odbrutta".equalsIgnoreCase(field))
    		return this.net_from_gross;
    	else if("komentarz".equalsIgnoreCase(field))
    		return this.DocumentRecord_comment;
        else if("kasa".equalsIgnoreCase(field))
            return this.payment_amount;
        else if("gpsszerokosc".equalsIgnoreCase(field))
        	return this.gps_latitude;
        else if("gpsdlugosc".equalsIgnoreCase(field))
        	return this.gps_longitude;
        else if("gpsczasutc".equalsIgnoreCase(field))
        	return DateFormats.formatDate(this.DocumentRecord_gps_time, "yyyy-MM-dd HH:mm:ss");

    	return null;
    }

    public void bindTo(StatementBinder binder){
    	// Without a type the column set is unknown, so nothing is bound.
    	if(type == null)
    		return;

        // Bind order must follow the column order returned by columnsFor(type); inserting or
        // moving one bindNext shifts every later value into the wrong column.
        binder.
                reset().
                bindNext(_id).
                bindNext(customer_id).
                bindNext(entity_oid).
                bindNext(plv_subject_id).
                bindNext(recipient_id).
                bindNext(salesman_id).
                bindNext(address_id).
                bindNext(type).
                bindNext(doc_number).
                bindNext(flags).
                bindNext(DateFormats.formatDate(date_created, "yyyy-MM-dd HH:mm:ss")).
                bindNext(DateFormats.formatDate(date_modified, "yyyy-MM-dd HH:mm:ss")).
                bindNext(DateFormats.formatDate(date_approved, "yyyy-MM-dd HH:mm:ss")).
                bindNext(counter).
                bindNext(DocumentRecord_comment).
                bindNext(Double.isNaN(gps_latitude) ? null : Double.valueOf(gps_latitude)). // null if not set
                bindNext(Double.isNaN(gps_longitude) ? null : Double.valueOf(gps_longitude)). // null if not set
                bindNext(DateFormats.formatDate(DocumentRecord_gps_time, "yyyy-MM-dd HH:mm:ss"));

        // Each branch binds exactly the type-specific columns listed in columnsFor, in the same
        // order; ZA binds real_doc_type and omits payment_amount, matching its column list without
        // kasa.
        switch (type){
            case FK: case PR:
                binder.
                        bindNext(payment_type).
                        bindNext(payment_days).
                        bindNext(real_days).
                        bindNext(list_type_number).
                        bindNext(discount).
                        bindNext(StockDoc_warehouse_type).
                        bindNext(tax_amount).
                        bindNext(text).
                        bindNext(gross).
                        bindNext(markup).
                        bindNext(payment_amount).
                        bindNext(net_from_gross);
                break;
            case DD: case DZ:
                binder.
                        bindNext(payment_type).
                        bindNext(payment_days).
                        bindNext(list_type_number).
                        bindNext(discount).
                        bindNext(StockDoc_warehouse_type).
                        bindNext(tax_amount).
                        bindNext(text).
                        bindNext(gross).
                        bindNext(markup).
                        bindNext(payment_amount).
                        bindNext(net_from_gross);
                break;
            case PO:
                binder.
                        bindNext(payment_type).
                        bindNext(payment_days).
                        bindNext(StockDoc_warehouse_type).
                        bindNext(tax_amount).
                        bindNext(text).
                        bindNext(gross).
                        bindNext(markup).
                        bindNext(payment_amount).
                        bindNext(net_from_gross);
                break;
            case WO:
                binder.
                        bindNext(payment_type).
                        bindNext(payment_days).
                        bindNext(real_days).
                        bindNext(StockDoc_warehouse_type).
                        bindNext(tax_amount).
                        bindNext(text).
                        bindNext(gross).
                        bindNext(markup).
                        bindNext(payment_amount).
                        bindNext(net_from_gross);
                break;
            case ZA:
                binder.
                        bindNext(payment_type).
                        bindNext(payment_days).
                        bindNext(real_doc_type).
                        bindNext(real_days).
                        bindNext(list_type_number).
                        bindNext(discount).
                        bindNext(StockDoc_warehouse_type).
                        bindNext(tax_amount).
                        bindNext(text).
                        bindNext(gross).
                        bindNext(markup).
                        bindNext(net_from_gross);
                break;
            case WIZ:
                binder.bindNext(wiz_code);
                break;
            case MP: case MW: case ZP: case LI: case IN: case WG:
                binder.
                        bindNext(list_type_number).
                        bindNext(tax_amount).
                        bindNext(text).
                        bindNext(gross);
                break;
            case KP: case KW: case KPS: case KWS:
                binder.bindNext(payment_amount);
                break;
            default:
                break;
        }
    }
    /**
     * Recomputes totals, markup and payment_amount from the lines or cash records; nothing changes
     * when type is null, and a profile is needed only for value types with items.
     */
    public void recalculateTotals(ProfileSettings profile){
        if(type == null)
            return;

        BigDecimal immediateCash = BigDecimal.ZERO;

        if(type.isValueType() && items != null){
            BigDecimal moneyGross = BigDecimal.ZERO;
            // rebuild vat cache
            if(payables == null) payables = new RateTotals();
            payables.rebuild(this);

            // Net and gross start from the same zero and are summed per VAT rate from the rebuilt
            // payables; VAT is then derived as gross minus net instead of being summed separately.
            BigDecimal moneyText = moneyGross;
            Map.Entry<Double, RateTotals.Totals> e;
            RateTotals.Totals r;
            final Iterator<Map.Entry<Double, RateTotals.Totals>> it = payables.entrySet().iterator();
            while(it.hasNext()){
                e = it.next();
                r = e.getValue();
                moneyText = moneyText.add(r.net);
                moneyGross = moneyGross.add(r.gross);
            }
            final BigDecimal moneyVat = moneyGross.subtract(moneyText);

            switch (type){
                case FK: case PR:
                case PO: case WO:
                    // Only sale-type documents paid in cash with zero payment days count their
                    // gross as cash taken at once; other value types leave immediateCash at zero.
                    if(isImmediatePayment() && payment_type == PaymentType.CASH)
                        immediateCash = moneyGross;
                    break;
                default:
                    break;
            }

            final BigDecimal totalPriceZ = sumBase();
            final BigDecimal markupValue = moneyText.subtract(totalPriceZ);
            final BigDecimal totalMarkup;
            // When the margin setting is not 1, markup is a percentage of base cost, e.g. net 120
            // over base 100 gives 20.00; a zero base yields 0 instead of dividing by zero.
            if (profile.getMargin() != 1){
                // markup relative to base value
                totalMarkup = totalPriceZ.signum() != 0
                        ? markupValue.multiply(MoneyMath.HUNDRED).divide(totalPriceZ, 2, BigDecimal.ROUND_HALF_UP)
                        : BigDecimal.ZERO;
            }else{
                // markup relative to net value
                totalMarkup = moneyText.signum() != 0
                        ? markupValue.multiply(MoneyMath.HUNDRED).divide(moneyText, 2, BigDecimal.ROUND_HALF_UP)
                        : MoneyMath.HUNDRED;
            }

            // update core content values
            this.text = moneyText.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            this.gross = moneyGross.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            this.tax_amount = moneyVat.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            this.markup = totalMarkup.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            this.markup_amount = markupValue.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        }

        // Cash types take the sum of their payment records; every other type keeps immediateCash,
        // which is zero unless set by the value-type branch above.
        final BigDecimal finalCash = type.isCashType()
                ? sumCash() // cash types
                : immediateCash; // value type paid immediately in cash, else zero

        this.payment_amount =
                finalCash.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    @Override
    public Object clone(){
        try{
            // super.clone copies fields shallowly, so the line and payment lists are rebuilt with
            // cloned elements to keep the copy's edits away from the source; payables and
            // _attachments stay shared.
            final SalesDocument clone = (SalesDocument) super.clone();
            if(items != null){
                final ArrayList<DocumentLine> clone2 = new ArrayList<DocumentLine>(items.size());
                for (DocumentLine item2 : items)
                    clone2.add((DocumentLine) item2.clone());
                clone.items = clone2;
            }
            if(cashPayments != null){
                final ArrayList<DocumentRecord2> clone3 = new ArrayList<DocumentRecord2>(cashPayments.size());
                for(DocumentRecord2 payment3 : cashPayments)
                    clone3.add((DocumentRecord2) payment3.clone());
                clone.cashPayments = clone3;
            }
            return clone;
        }catch(CloneNotSupportedException e){
            // should never happen
            throw new AssertionError();
        }
    }

    public int itemCount(){
        return items != null ? items.size() : 0;
    }
    public ArrayList<DocumentLine> getItems(){
        // Cash-type documents carry no lines, so null is returned for them and for an unset type;
        // otherwise the list is created lazily on first access.
        if(type == null || type.isCashType())
            return null;
        if(items == null)
            items = new ArrayList<DocumentLine>(30);
        return items;
    }
    /**
     * Despite the name, this adds up package counts of all lines, not tax amounts.
     */
    public int sumVat(){
        if(items == null)
            return 0;

        int sum = 0;
        for(DocumentLine item : items)
            sum += item.packageCount;

        return sum;
    }
    public Date getDueDate(){
        // date_created must be non-null here; the no-arg constructor sets it to the current time.
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date_created);

        if(type == DocumentType.ZA){
            // For ZA the due date falls after the realization days plus the payment days; other
            // types count payment days only from creation.
            cal.add(Calendar.DAY_OF_MONTH, real_days + payment_days);
        }else{
            cal.add(Calendar.DAY_OF_MONTH, payment_days);
        }

        return cal.getTime();
    }
    public Date getRealizationDate(){
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date_created);
        cal.add(Calendar.DAY_OF_MONTH, real_days);
        return cal.getTime();
    }
    public int cashCount(){
        return cashPayments != null ? cashPayments.size() : 0;
    }
    /** Return collection of bind payments for cash transaction types. Returns <em>null</em>
     * for other document types.*/
    public ArrayList<DocumentRecord2> getCashPayments(){
        // The reverse of getItems: only cash types get a payment list, created lazily.
        if(type == null || !type.isCashType())
            return null;
        if(cashPayments == null)
            cashPayments = new ArrayList<DocumentRecord2>(5);
        return cashPayments;
    }
    /** Return set of totaled net, tax and gross sums separated by vat rates.
     * Returns <em>null</em> for types that are not payable.
     * @param profile settings used when the totals have to be calculated.
     * */
    public RateTotals getPayables(ProfileSettings profile){
        if(type == null || !type.isPayableType())
            return null;
        // Payables are built lazily by recalculateTotals; after that they are not refreshed here,
        // so callers must recalculate when lines change.
        if(payables == null) recalculateTotals(profile);
        return payables;
    }
    public BigDecimal sumCash(){
        if(cashPayments == null)
            return BigDecimal.ZERO;

        BigDecimal totalCash = BigDecimal.ZERO;
        for(DocumentRecord2 cashPayment : cashPayments)
            totalCash = totalCash.add(MoneyMath.toMoney2(cashPayment.amount));

        return totalCash;
    }
    public BigDecimal sumBase(){
        if(items == null)
            return BigDecimal.ZERO;

        BigDecimal totalPriceZ = BigDecimal.ZERO;
        BigDecimal currentReturns;
        for(DocumentLine item : items){
            // Base value per line is built from priceZ, quantity and returns, and these line
            // results are summed without rounding.
            currentReturns =  MoneyMath.lineTotalWithAdjustment(item.priceZ, item.quantity, item.returns);
            totalPriceZ = totalPriceZ.add(currentReturns);
        }

        return totalPriceZ;
    }

    public boolean hasItemNotes(){
        if(items == null || items.isEmpty())
            return false;

        for(DocumentLine item : items){
            if(item.promotionId != null)
                return true;
        }

        return false;
    }

    public boolean isAnonymousClient(){
        // A customer id wrapped on both ends in the U+00FF character marks the anonymous client.
        return customer_id != null && customer_id.startsWith("\u00FF") && customer_id.endsWith("\u00FF");
    }

    public boolean hasItemWithId(long item_oid){
        if(items == null)
            return false;
        for(DocumentLine p: items){
            if(p.itemUid == item_oid)
                return true;
        }
        return false;
    }
    public boolean hasItems(){
        return items != null && !items.isEmpty();
    }
    public boolean hasAttachments(){
        return _attachments != null && _attachments.length > 0;
    }

    public boolean hasCashPaymentWith(long type_oid){
        if(cashPayments == null)
            return false;
        for(DocumentRecord2 cashPayment : cashPayments){
            if(cashPayment.documentTypeUid == type_oid)
                return true;
        }
        return false;
    }
    public boolean hasCashPayments(){
        return cashPayments != null && !cashPayments.isEmpty();
    }
    public boolean hasFlag1(){
        return (flags & 1) == 1;
    }
    public boolean hasFlag2(){
        return (flags & 2) == 2;
    }
    public boolean hasFlag8(){
        return (flags & 8) == 8;
    }

    public boolean isImmediatePayment(){
        // Payment counts as immediate only for cash or cheque with zero payment days.
        return (payment_type == PaymentType.CASH || payment_type == PaymentType.CHECK) &&
                payment_days == 0;
    }

    //////////////////////////////////////////////////////////////////////////////////////// Object

    @Override public String toString(){
        return _id;
    }

    ///////////////////////////////////////////////////////////////////////// HELPER CONSTRUCTOR(s)

    public SalesDocument(Cursor cursor){
        this(cursor, false);
    }

    /** Create new document object from a cursor row.
     * @param cursor Cursor row to copy values.
     * @param partial if <em>true</em> than read only id, client, type, dates and totals columns.
     **/
    public SalesDocument(Cursor cursor, boolean partial){ this();
        // oid, id, idklienta, idakwizytora, typ, numer, flagi, utworzony,
        //  zmodyfikowany, typplat, dniplat, typreal, dnireal, numerceny, rabat,
        //  vat, netto, brutto, marza, kodwiz,
        //  licznik, odbrutta, komentarz, kasa,
        //  gpsszerokosc, gpsdlugosc, gpsczasutc,
        //  oidpodmiotu, zatwierdzony, idplatnika, podmiotwarhandl, idnabywcy, idadresu

        int c = 0;

        // The partial read expects exactly eight columns in this order: id, client, type, created,
        // modified, net, gross, cash.
        if(partial){
            this._id = cursor.getString(c++);
            this.customer_id = cursor.getString(c++);
            this.type = DocumentType.parse(cursor.getString(c++), null);
            // Creation date accepts either a full timestamp or a date alone.
            this.date_created = DateFormats.parseDate(cursor.getString(c++), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
            this.date_modified = DateFormats.parseDate(cursor.getString(c++), "yyyy-MM-dd HH:mm:ss");

            this.text = cursor.isNull(c) ? 0 : cursor.getDouble(c); c++;
            this.gross = cursor.isNull(c) ? 0 : cursor.getDouble(c); c++;
            this.payment_amount = cursor.isNull(c) ? 0 : cursor.getDouble(c); c++;
            return;
        }

        // 0
        this._oid = cursor.getLong(c++);

        this._id = cursor.getString(c++);
        this.customer_id = cursor.getString(c++);
        this.salesman_id = cursor.getString(c++);
        this.type = DocumentType.parse(cursor.getString(c++), null);
        this.doc_number = cursor.getInt(c++);

        // 6
        this.flags = cursor.getInt(c++);
        this.date_created = DateFormats.parseDate(cursor.getString(c++), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
        this.date_modified = DateFormats.parseDate(cursor.getString(c++), "yyyy-MM-dd HH:mm:ss");
        this.payment_type = PaymentType.parse(cursor.getString(c++), null);
        this.payment_days = cursor.isNull(c) ? 0 : cursor.getInt(c); c++;

        // 11
        this.real_doc_type = DocumentType.parse(cursor.getString(c++), null);
        this.real_days = cursor.isNull(c) ? 0 : cursor.getInt(c); c++;
        // A null price list number reads as 0 here, whereas a new document defaults it to -1.
        this.list_type_number = cursor.isNull(c) ? 0 : cursor.getInt(c); c++; // int
        this.discount = cursor.isNull(c) ? 0 : cursor.getDouble(c); c++;
        this.tax_amount = cursor.isNull(c) ? 0 : cursor.getDouble(c); c++;
        this.text = cursor.isNull(c) ? 0 : cursor.getDouble(c); c++;
        this.gross = cursor.isNull(c) ? 0 : cursor.getDouble(c); c++;
        this.markup = cursor.isNull(c) ? 0 : cursor.getDouble(c); c++;
        this.wiz_code = cursor.getString(c++);

        // 20
        this.counter = cursor.getDouble(c++);
        this.net_from_gross = cursor.getInt(c++) != 0; // bool
        this.DocumentRecord_comment = cursor.getString(c++);
        this.payment_amount = cursor.isNull(c) ? 0 : cursor.getDouble(c); c++;
        // Null coordinates become NaN so bindTo writes them back as SQL null.
        this.gps_latitude = cursor.isNull(c) ? Double.NaN : cursor.getDouble(c); c++;

        // 25
        this.gps_longitude = cursor.isNull(c) ? Double.NaN : cursor.getDouble(c); c++;
        this.DocumentRecord_gps_time = DateFormats.parseDate(cursor.getString(c++), "yyyy-MM-dd HH:mm:ss");

        this.entity_oid = cursor.getLong(c++);
        this.date_approved = DateFormats.parseDate(cursor.getString(c++), "yyyy-MM-dd HH:mm:ss");
        this.plv_subject_id = cursor.getString(c++);

        // 30
        this.StockDoc_warehouse_type = cursor.getInt(c++); // int
        this.recipient_id = cursor.getString(c++);
        this.address_id = cursor.getString(c++);
    }

    ////////////////////////////////////////////////////////////////////////////////// Parcelable

    protected SalesDocument(Parcel in){
        // Parcel reads must mirror writeToParcel field for field and type for type; any reorder
        // corrupts every later value.
        this._id = in.readString();
        this.customer_id = in.readString();
        this.plv_subject_id = in.readString();
        this.recipient_id = in.readString();
        this.salesman_id = in.readString();
        this.address_id = in.readString();
        this.wiz_code = in.readString();
        this.DocumentRecord_comment = in.readString();
        this.payment_type = (PaymentType) in.readSerializable();
        this.type = (DocumentType) in.readSerializable();
        this.real_doc_type = (DocumentType) in.readSerializable();
        this.date_created = (Date) in.readSerializable();
        this.date_modified = (Date) in.readSerializable();
        this.date_approved = (Date) in.readSerializable();
        this.DocumentRecord_gps_time = (Date) in.readSerializable();
        this._oid = in.readLong();
        this.entity_oid = in.readLong();
        this.doc_number = in.readInt();
        this.list_type_number = in.readInt();
        this.payment_days = in.readInt();
        this.real_days = in.readInt();
        this.StockDoc_warehouse_type = in.readInt();
        this.flags = in.readInt();
        this.text = in.readDouble();
        this.gross = in.readDouble();
        this.tax_amount = in.readDouble();
        this.markup = in.readDouble();
        this.markup_amount = in.readDouble();
        this.payment_amount = in.readDouble();
        this.discount = in.readDouble();
        this.counter = in.readDouble();
        this.gps_latitude = in.readDouble();
        this.gps_longitude = in.readDouble();
        // The boolean is stored as an int, 1 for true, and any non-zero value reads back as true.
        this.net_from_gross = in.readInt() != 0;
        this._attachments = in.createLongArray();
        this.payables = (RateTotals) in.readSerializable();
        this.items = in.createTypedArrayList(DocumentLine.CREATOR);
        this.cashPayments = in.createTypedArrayList(DocumentRecord2.CREATOR);
    }

    @Override public int describeContents(){ return 0; }

    /**
     * Write order is the contract with the Parcel constructor; both must change together.
     */
    @Override public void writeToParcel(Parcel dest, int flags){
        dest.writeString(this._id);
        dest.writeString(this.customer_id);
        dest.writeString(this.plv_subject_id);
        dest.writeString(this.recipient_id);
        dest.writeString(this.salesman_id);
        dest.writeString(this.address_id);
        dest.writeString(this.wiz_code);
        dest.writeString(this.DocumentRecord_comment);
        dest.writeSerializable(this.payment_type);
        dest.writeSerializable(this.type);
        dest.writeSerializable(this.real_doc_type);
        dest.writeSerializable(this.date_created);
        dest.writeSerializable(this.date_modified);
        dest.writeSerializable(this.date_approved);
        dest.writeSerializable(this.DocumentRecord_gps_time);
        dest.writeLong(this._oid);
        dest.writeLong(this.entity_oid);
        dest.writeInt(this.doc_number);
        dest.writeInt(this.list_type_number);
        dest.writeInt(this.payment_days);
        dest.writeInt(this.real_days);
        dest.writeInt(this.StockDoc_warehouse_type);
        dest.writeInt(this.flags);
        dest.writeDouble(this.text);
        dest.writeDouble(this.gross);
        dest.writeDouble(this.tax_amount);
        dest.writeDouble(this.markup);
        dest.writeDouble(this.markup_amount);
        dest.writeDouble(this.payment_amount);
        dest.writeDouble(this.discount);
        dest.writeDouble(this.counter);
        dest.writeDouble(this.gps_latitude);
        dest.writeDouble(this.gps_longitude);
        dest.writeInt(this.net_from_gross ? 1 : 0);
        dest.writeLongArray(this._attachments);
        dest.writeSerializable(this.payables);
        dest.writeTypedList(this.items);
        dest.writeTypedList(this.cashPayments);
    }

    public static final Parcelable.Creator<SalesDocument> CREATOR = new Parcelable.Creator<SalesDocument>(){
        @Override public SalesDocument createFromParcel(Parcel source){
            return new SalesDocument(source);
        }
        @Override public SalesDocument[] newArray(int size){
            return new SalesDocument[size];
        }
    };

}
