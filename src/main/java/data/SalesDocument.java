/*
 * Holds one document's header values, together with either its lines (DocumentLine) or its cash
 * payments (DocumentRecord2), depending on what its DocumentType allows. It converts that state to
 * and from a SQLite row, an Android Parcel and field-name lookups for printing. When writing to
 * the database, columnsFor and placeholdersFor build the SQL lists for a type, and bindTo fills
 * the values in the same column order. The Cursor constructors read back positionally, so the
 * caller's SELECT must match their column order. recalculateTotals derives the net, gross, VAT,
 * markup and cash fields from the lines or payments, and caches per-rate sums in payables.
 */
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

    /**
     * Business key of the document; toString returns it, and it is bound first as the "id" column.
     */
    public String documentId;
    /**
     * Database row key; it is read only by the full Cursor constructor and is never bound by
     * bindTo.
     */
    public long oid;
    public String clientId, payerId, recipientId, salesPersonId, addressId;

    /**
     * Controls which columns are written, which collections are available and how totals are
     * computed; while it is null, bindTo and recalculateTotals do nothing, and getItems and
     * getCashPayments return null.
     */
    public DocumentType type;
    public int number;
    /**
     * Bit set tested by hasFlag1, hasFlag2 and hasFlag8 with masks 1, 2 and 8.
     */
    public int flags;
    /**
     * Created lazily by getItems, and only for types that are not cash types; most readers treat
     * null as "no lines".
     */
    private ArrayList<DocumentLine> items;
    /**
     * Created lazily by getCashPayments, and only for cash types; sumCash, cashCount and the has*
     * checks treat null as empty.
     */
    private ArrayList<DocumentRecord2> cashPayments;

    /**
     * Both the due date and the realization date are counted in days from this value.
     */
    public Date created;
    public Date modified;
    public Date approved;

    public long entityOid; // oid podmiotu
    public int warehouseSubject; // podmiotwarhandl

    /////////////////////////////////////////////////////////////////////////// VALUE type header info

    public int priceNumber;
    /**
     * Together with paymentDays, this decides isImmediatePayment, and through it whether gross is
     * counted as cash in recalculateTotals.
     */
    public PaymentType paymentType;
    public int paymentDays;
    public DocumentType realizationType;
    public int realizationDays;
    public String wizCode; // WIZ header
    /**
     * Bound and read as a double in the "licznik" column for every document type.
     */
    public double counter;

    ////////////////////////////////////////////////////////////////////////////// gps latitude/longitude

    public double gpsLatitude;
    /**
     * NaN means the position was never set; bindTo writes NaN as SQL NULL, and the Cursor
     * constructor maps NULL back to NaN.
     */
    public double gpsLongitude;
    public Date gpsTime;

    /////////////////////////////////////////////////////////////////////////// value type Header info

    public String comment;
    /**
     * Bound as "rabat" only for the FK, PR, DD, DZ and ZA types.
     */
    public double discountRate;

    /////////////////////////////////////////////////////////////////////////////////// payment

    public double cashAmount;
    /**
     * Per-rate net and gross sums, rebuilt on each recalculateTotals call for value types that
     * have lines; the object is parcelled with writeSerializable but is not stored in the
     * database.
     */
    private RateTotals payables;

    /////////////////////////////////////////////////////////////////////////////////////// Totals

    public double netto;
    /**
     * Like netto, vat, margin and markup_amount, this holds a value rounded half-up to 2 decimals
     * by recalculateTotals; markup_amount is parcelled but is never bound or read from a cursor.
     */
    public double brutto;
    public double vat;
    public double margin;
    public double markup_amount;

    /**
     * Stored in the "odbrutta" column; bindTo passes it as a boolean, and the Cursor constructor
     * reads it back as an int, where non-zero means true.
     */
    public boolean netFromGross;

    /**
     * Only tested by hasAttachments and carried through the Parcel; no database column maps to it.
     */
    public long[] attachmentIds;

    ///////////////////////////////////////////////////////////////////////////// constructor

    public SalesDocument() {
        // Defaults to now, so a new document already has a base date for getDueDate and
        // getRealizationDate.
        created = new Date();
        // define default values
        priceNumber = -1;
        // NaN marks the coordinates as unset, so bindTo sends NULL instead of 0,0.
        gpsLongitude = Double.NaN;
        gpsLatitude = Double.NaN;
    }

    ////////////////////////////////////////////////////////////////////////////////////////// logic

    /** Return a list of document column names according to given document type.
     * @param type
     * @return a list of document column names according to given document type
     */
    public static String columnsFor(DocumentType type){
        // These 18 shared columns come first for every type, in the same order that bindTo binds
        // its first 18 values.
        final String columns = "id, idklienta, oidpodmiotu, idplatnika, idnabywcy, idakwizytora, idadresu," +
                " typ, numer, flagi," +
                " utworzony, zmodyfikowany, zatwierdzony, licznik, komentarz," +
                " gpsszerokosc, gpsdlugosc, gpsczasutc";
        // Each case appends type-specific columns, and their order must match the matching case in
        // bindTo; for example, FK adds 12 columns, giving 30 in total.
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
        // Each string must hold as many marks as columnsFor lists for the same type; for example,
        // the 18 base columns plus 12 for FK, PR or ZA make 30, PO makes 27, WO 28, DD or DZ 29,
        // the MP group 22, and the KP group or WIZ 19.
        switch (type){
            case FK: case PR: case ZA:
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

    /**
     * Folds the given line into another line that equals it but is a different object, adds its
     * quantity there, and removes the given line if it is in the list; it returns false, without
     * changing anything, when no such line exists.
     */
    public boolean mergeItem(DocumentLine item){
        if(item == null)
            return false;

		/*
		 * 1. Iterate through rows to find a line equal to the given one
		 * 2. Remove original row in document
		 * 3. Sum quantity of mergeable rows.
		 */
        int rowToMergeWithIndex = -1;
        // Index of the given object itself, found by identity, as opposed to a different line that
        // is merely equal to it.
        int originIdx = -1;
        // find mergeable entry
        DocumentLine item2;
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
            // Stops once both indexes are known; if the original is not in the list, the loop runs
            // to the end.
            if(rowToMergeWithIndex != -1 && originIdx != -1)
                break;
        }

        // item2 is fetched before the removal, so the index shift caused by remove cannot point
        // the merge at the wrong line.
        if(rowToMergeWithIndex != -1){
            item2 = items.get(rowToMergeWithIndex);
            if(originIdx != -1)
                items.remove(originIdx);
            // Quantity is summed into the kept line, and its package count is recomputed from the
            // new total; for example, 10 + 5 = 15 with packRatio 6 gives floor(2.5) = 2.
            item2.packageCount = (int) Math.floor((item2.quantity += item.quantity) / item2.packRatio);
            return true;
        }

        return false;
    }

    /**
     * Maps the same column names that columnsFor uses to field values, matched case-insensitively;
     * dates are returned as "yyyy-MM-dd HH:mm:ss" strings, numbers are boxed, and a null or
     * unknown name gives null.
     */
    @Override
    public Object getField(String field){
    	if(field == null)
    		return null;
    	
    	if("id".equalsIgnoreCase(field))
    		return this.documentId;
    	else if("idklienta".equalsIgnoreCase(field))
    		return this.clientId;
    	else if("oidpodmiotu".equalsIgnoreCase(field))
    		return this.entityOid;
    	else if("idplatnika".equalsIgnoreCase(field))
    		return this.payerId;
    	else if("idnabywcy".equalsIgnoreCase(field))
    		return this.recipientId;
    	else if("idakwizytora".equalsIgnoreCase(field))
    		return this.salesPersonId;
    	else if("idadresu".equalsIgnoreCase(field))
    		return this.addressId;
    	else if("typ".equalsIgnoreCase(field))
    		return this.type;
    	else if("numer".equalsIgnoreCase(field))
    		return this.number;
    	else if("flagi".equalsIgnoreCase(field))
    		return this.flags;
    	else if("utworzony".equalsIgnoreCase(field))
    		return DateFormats.formatDate(this.created, "yyyy-MM-dd HH:mm:ss");
    	else if("zmodyfikowany".equalsIgnoreCase(field))
    		return DateFormats.formatDate(this.modified, "yyyy-MM-dd HH:mm:ss");
    	else if("zatwierdzony".equalsIgnoreCase(field))
    		return DateFormats.formatDate(this.approved, "yyyy-MM-dd HH:mm:ss");
    	else if("podmiotwarhandl".equalsIgnoreCase(field))
    		return this.warehouseSubject;
    	else if("typplat".equalsIgnoreCase(field))
    		return this.paymentType;
    	else if("dniplat".equalsIgnoreCase(field))
    		return this.paymentDays;
    	else if("typreal".equalsIgnoreCase(field))
    		return this.realizationType;
    	else if("dnireal".equalsIgnoreCase(field))
    		return this.realizationDays;
    	else if("numerceny".equalsIgnoreCase(field))
    		return this.priceNumber;
    	else if("rabat".equalsIgnoreCase(field))
    		return this.discountRate;
    	else if("vat".equalsIgnoreCase(field))
    		return this.vat;
    	else if("netto".equalsIgnoreCase(field))
    		return this.netto;
    	else if("brutto".equalsIgnoreCase(field))
    		return this.brutto;
    	else if("marza".equalsIgnoreCase(field))
    		return this.margin;
    	else if("kodwiz".equalsIgnoreCase(field))
    		return this.wizCode;
    	else if("licznik".equalsIgnoreCase(field))
    		return this.counter;
    	else if("odbrutta".equalsIgnoreCase(field))
    		return this.netFromGross;
    	else if("komentarz".equalsIgnoreCase(field))
    		return this.comment;
        else if("kasa".equalsIgnoreCase(field))
            return this.cashAmount;
        else if("gpsszerokosc".equalsIgnoreCase(field))
        	return this.gpsLatitude;
        else if("gpsdlugosc".equalsIgnoreCase(field))
        	return this.gpsLongitude;
        else if("gpsczasutc".equalsIgnoreCase(field))
        	return DateFormats.formatDate(this.gpsTime, "yyyy-MM-dd HH:mm:ss");

    	// Reached for unrecognised names, including type-specific ones such as "typreal" that are
    	// valid only for some types.
    	return null;
    }

    /**
     * Fills the statement in the exact column order that columnsFor gives for the same type; the
     * statement must have been prepared with that type's columns and placeholders, or values would
     * land in the wrong columns.
     */
    public void bindTo(StatementBinder binder){
    	// Returns without resetting the binder, so values bound earlier stay in place.
    	if(type == null)
    		return;

        // reset comes first so that the bindNext calls start again at the first placeholder.
        binder.
                reset().
                bindNext(documentId).
                bindNext(clientId).
                bindNext(entityOid).
                bindNext(payerId).
                bindNext(recipientId).
                bindNext(salesPersonId).
                bindNext(addressId).
                bindNext(type).
                bindNext(number).
                bindNext(flags).
                bindNext(DateFormats.formatDate(created, "yyyy-MM-dd HH:mm:ss")).
                bindNext(DateFormats.formatDate(modified, "yyyy-MM-dd HH:mm:ss")).
                bindNext(DateFormats.formatDate(approved, "yyyy-MM-dd HH:mm:ss")).
                bindNext(counter).
                bindNext(comment).
                bindNext(Double.isNaN(gpsLatitude) ? null : Double.valueOf(gpsLatitude)). // null if not set
                bindNext(Double.isNaN(gpsLongitude) ? null : Double.valueOf(gpsLongitude)). // null if not set
                bindNext(DateFormats.formatDate(gpsTime, "yyyy-MM-dd HH:mm:ss"));

        // Each case mirrors the same case in columnsFor, value by value; ZA binds realizationType
        // but not cashAmount, and types outside these cases bind only the 18 base values.
        switch (type){
            case FK: case PR:
                binder.
                        bindNext(paymentType).
                        bindNext(paymentDays).
                        bindNext(realizationDays).
                        bindNext(priceNumber).
                        bindNext(discountRate).
                        bindNext(warehouseSubject).
                        bindNext(vat).
                        bindNext(netto).
                        bindNext(brutto).
                        bindNext(margin).
                        bindNext(cashAmount).
                        bindNext(netFromGross);
                break;
            case DD: case DZ:
                binder.
                        bindNext(paymentType).
                        bindNext(paymentDays).
                        bindNext(priceNumber).
                        bindNext(discountRate).
                        bindNext(warehouseSubject).
                        bindNext(vat).
                        bindNext(netto).
                        bindNext(brutto).
                        bindNext(margin).
                        bindNext(cashAmount).
                        bindNext(netFromGross);
                break;
            case PO:
                binder.
                        bindNext(paymentType).
                        bindNext(paymentDays).
                        bindNext(warehouseSubject).
                        bindNext(vat).
                        bindNext(netto).
                        bindNext(brutto).
                        bindNext(margin).
                        bindNext(cashAmount).
                        bindNext(netFromGross);
                break;
            case WO:
                binder.
                        bindNext(paymentType).
                        bindNext(paymentDays).
                        bindNext(realizationDays).
                        bindNext(warehouseSubject).
                        bindNext(vat).
                        bindNext(netto).
                        bindNext(brutto).
                        bindNext(margin).
                        bindNext(cashAmount).
                        bindNext(netFromGross);
                break;
            case ZA:
                binder.
                        bindNext(paymentType).
                        bindNext(paymentDays).
                        bindNext(realizationType).
                        bindNext(realizationDays).
                        bindNext(priceNumber).
                        bindNext(discountRate).
                        bindNext(warehouseSubject).
                        bindNext(vat).
                        bindNext(netto).
                        bindNext(brutto).
                        bindNext(margin).
                        bindNext(netFromGross);
                break;
            case WIZ:
                binder.bindNext(wizCode);
                break;
            case MP: case MW: case ZP: case LI: case IN: case WG:
                binder.
                        bindNext(priceNumber).
                        bindNext(vat).
                        bindNext(netto).
                        bindNext(brutto);
                break;
            case KP: case KW: case KPS: case KWS:
                binder.bindNext(cashAmount);
                break;
            default:
                break;
        }
    }
    /**
     * Recomputes the cached totals: value types with lines get net, gross, VAT and markup from the
     * per-rate buckets, and every type gets cashAmount set either from its payments or from an
     * immediate cash settlement.
     */
    public void recalculateTotals(ProfileSettings profile){
        if(type == null)
            return;

        // Stays zero unless a sale type is paid immediately with payment type G, so non-value
        // types that are not cash types end up with cashAmount 0.
        BigDecimal immediateCash = BigDecimal.ZERO;

        // The profile is dereferenced only inside this branch, so it may be null for types that
        // are not value types or documents without lines.
        if(type.isValueType() && items != null){
            BigDecimal moneyGross = BigDecimal.ZERO;
            // rebuild vat cache
            if(payables == null) payables = new RateTotals();
            // rebuild receives the whole document and refills the per-rate buckets, which are then
            // summed below.
            payables.rebuild(this);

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
            // VAT is taken as gross minus net over all rates, not as a separate sum.
            final BigDecimal moneyVat = moneyGross.subtract(moneyText);

            // Only FK, PR, PO and WO count the gross as cash received at issue.
            switch (type){
                case FK: case PR:
                case PO: case WO:
                    if(isImmediatePayment() && paymentType == PaymentType.G)
                        immediateCash = moneyGross;
                    break;
                default:
                    break;
            }

            // Base value of the lines; the markup is net minus this base.
            final BigDecimal totalPriceZ = sumBase();
            final BigDecimal markupValue = moneyText.subtract(totalPriceZ);
            final BigDecimal totalMarkup;
            // A margin setting other than 1 gives a percentage of the base, and 1 gives a
            // percentage of the net; for example, net 120 and base 100 give 20.00 or 16.67. A zero
            // divisor yields 0 in the first mode and 100 in the second.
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
            this.netto = moneyText.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            // All totals are stored as doubles after half-up rounding to 2 decimals.
            this.brutto = moneyGross.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            this.vat = moneyVat.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            this.margin = totalMarkup.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            this.markup_amount = markupValue.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        }

        // Cash types total their payment records, so their stored cash amount always follows
        // cashPayments.
        final BigDecimal finalCash = type.isCashType()
                ? sumCash() // cash types
                : immediateCash; // value type paid immediately in cash, else zero

        this.cashAmount =
                finalCash.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Copies the lists of lines and payments element by element, so changes to the clone's lines
     * do not reach the original; dates, attachmentIds and payables are still shared, because
     * super.clone copies references only.
     */
    @Override
    public Object clone(){
        try{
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

    /**
     * Counts lines without creating the list, unlike getItems.
     */
    public int itemCount(){
        return items != null ? items.size() : 0;
    }
    /**
     * Returns the live list, which the caller may modify; it is null for cash types or an unset
     * type, which can hold only payments or nothing.
     */
    public ArrayList<DocumentLine> getItems(){
        if(type == null || type.isCashType())
            return null;
        if(items == null)
            items = new ArrayList<DocumentLine>(30);
        return items;
    }
    public int sumVat(){
        if(items == null)
            return 0;

        int sum = 0;
        for(DocumentLine item : items)
            sum += item.packageCount;

        return sum;
    }
    /**
     * Adds days to the creation date in the device's default calendar; for ZA, the payment days
     * run after the realization days, so created on the 10th with 3 plus 14 days is due on the
     * 27th.
     */
    public Date getDueDate(){
        final Calendar cal = Calendar.getInstance();
        cal.setTime(created);

        if(type == DocumentType.ZA){
            cal.add(Calendar.DAY_OF_MONTH, realizationDays + paymentDays);
        }else{
            cal.add(Calendar.DAY_OF_MONTH, paymentDays);
        }

        return cal.getTime();
    }
    /**
     * Always counted from the creation date, whatever the type.
     */
    public Date getRealizationDate(){
        final Calendar cal = Calendar.getInstance();
        cal.setTime(created);
        cal.add(Calendar.DAY_OF_MONTH, realizationDays);
        return cal.getTime();
    }
    /**
     * Counts payments without creating the list, unlike getCashPayments.
     */
    public int cashCount(){
        return cashPayments != null ? cashPayments.size() : 0;
    }
    /** Return collection of bind payments for cash transaction types. Returns <em>null</em>
     * for other document types.*/
    public ArrayList<DocumentRecord2> getCashPayments(){
        // Returns the live list; it is null for other document types, which hold lines instead.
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
        // Returns null for types that are not payable.
        if(type == null || !type.isPayableType())
            return null;
        // Runs a full recalculation only if nothing is cached yet; because payables is built only
        // for value types with lines, the result can still be null.
        if(payables == null) recalculateTotals(profile);
        return payables;
    }
    /**
     * Sums every payment amount after passing it through MoneyMath.toMoney2; with no list, it
     * returns zero.
     */
    public BigDecimal sumCash(){
        if(cashPayments == null)
            return BigDecimal.ZERO;

        BigDecimal totalCash = BigDecimal.ZERO;
        for(DocumentRecord2 cashPayment : cashPayments)
            totalCash = totalCash.add(MoneyMath.toMoney2(cashPayment.amount));

        return totalCash;
    }
    /**
     * Sums each line's priceZ total from MoneyMath.lineTotalWithAdjustment, given the line's
     * quantity and returns.
     */
    public BigDecimal sumBase(){
        if(items == null)
            return BigDecimal.ZERO;

        BigDecimal totalPriceZ = BigDecimal.ZERO;
        BigDecimal currentReturns;
        for(DocumentLine item : items){
            // The line's returns are passed in together with priceZ and quantity, so they affect
            // each line's contribution.
            currentReturns =  MoneyMath.lineTotalWithAdjustment(item.priceZ, item.quantity, item.returns);
            totalPriceZ = totalPriceZ.add(currentReturns);
        }

        return totalPriceZ;
    }

    /**
     * True as soon as any line has a non-null promotionId.
     */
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
        return clientId != null && clientId.startsWith("\u00FF") && clientId.endsWith("\u00FF");
    }

    /**
     * Compares the given value with each line's itemUid, and returns false when there is no list.
     */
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
        return attachmentIds != null && attachmentIds.length > 0;
    }

    /**
     * Compares against each payment's documentTypeUid, not against this document's own type.
     */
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
    /**
     * Each of these three checks tests a single bit of flags.
     */
    public boolean hasFlag1(){
        return (flags & 1) == 1;
    }
    public boolean hasFlag2(){
        return (flags & 2) == 2;
    }
    public boolean hasFlag8(){
        return (flags & 8) == 8;
    }

    /**
     * Only types G and C with zero payment days count, so type G with 7 days is not immediate.
     */
    public boolean isImmediatePayment(){
        return (paymentType == PaymentType.G || paymentType == PaymentType.C) &&
                paymentDays == 0;
    }

    //////////////////////////////////////////////////////////////////////////////////////// Object

    @Override public String toString(){
        // May return null for a document whose id has not been set yet.
        return documentId;
    }

    ///////////////////////////////////////////////////////////////////////// HELPER CONSTRUCTOR(s)

    public SalesDocument(Cursor cursor){
        // Reads the full layout of 33 columns.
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

        // The partial layout is 8 columns in the order id, idklienta, typ, utworzony,
        // zmodyfikowany, netto, brutto, kasa; every other field keeps its constructor default.
        if(partial){
            this.documentId = cursor.getString(c++);
            this.clientId = cursor.getString(c++);
            this.type = DocumentType.parse(cursor.getString(c++), null);
            this.created = DateFormats.parseDate(cursor.getString(c++), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
            this.modified = DateFormats.parseDate(cursor.getString(c++), "yyyy-MM-dd HH:mm:ss");

            // The index is advanced after the null check, because both reads in this line use the
            // same column.
            this.netto = cursor.isNull(c) ? 0 : cursor.getDouble(c); c++;
            this.brutto = cursor.isNull(c) ? 0 : cursor.getDouble(c); c++;
            this.cashAmount = cursor.isNull(c) ? 0 : cursor.getDouble(c); c++;
            return;
        }

        // 0
        this.oid = cursor.getLong(c++);

        // The full layout has 33 columns, from index 0 to 32, read strictly by position in the
        // order of the column comment above; the markers such as 6 or 11 give the expected
        // indexes, so the SELECT must list its columns in exactly that order.
        this.documentId = cursor.getString(c++);
        this.clientId = cursor.getString(c++);
        this.salesPersonId = cursor.getString(c++);
        this.type = DocumentType.parse(cursor.getString(c++), null);
        this.number = cursor.getInt(c++);

        // 6
        this.flags = cursor.getInt(c++);
        // Accepts either a full timestamp or a plain date for the creation time.
        this.created = DateFormats.parseDate(cursor.getString(c++), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
        this.modified = DateFormats.parseDate(cursor.getString(c++), "yyyy-MM-dd HH:mm:ss");
        this.paymentType = PaymentType.parse(cursor.getString(c++), null);
        this.paymentDays = cursor.isNull(c) ? 0 : cursor.getInt(c); c++;

        // 11
        this.realizationType = DocumentType.parse(cursor.getString(c++), null);
        this.realizationDays = cursor.isNull(c) ? 0 : cursor.getInt(c); c++;
        // A NULL here gives 0, not the -1 set by the no-argument constructor.
        this.priceNumber = cursor.isNull(c) ? 0 : cursor.getInt(c); c++; // int
        this.discountRate = cursor.isNull(c) ? 0 : cursor.getDouble(c); c++;
        this.vat = cursor.isNull(c) ? 0 : cursor.getDouble(c); c++;
        this.netto = cursor.isNull(c) ? 0 : cursor.getDouble(c); c++;
        this.brutto = cursor.isNull(c) ? 0 : cursor.getDouble(c); c++;
        this.margin = cursor.isNull(c) ? 0 : cursor.getDouble(c); c++;
        this.wizCode = cursor.getString(c++);

        // 20
        this.counter = cursor.getDouble(c++);
        // Read as an int, because netFromGross is stored in SQLite as a number.
        this.netFromGross = cursor.getInt(c++) != 0; // bool
        this.comment = cursor.getString(c++);
        this.cashAmount = cursor.isNull(c) ? 0 : cursor.getDouble(c); c++;
        // NULL coordinates map back to NaN, matching the "unset" marker used by bindTo.
        this.gpsLatitude = cursor.isNull(c) ? Double.NaN : cursor.getDouble(c); c++;

        // 25
        this.gpsLongitude = cursor.isNull(c) ? Double.NaN : cursor.getDouble(c); c++;
        this.gpsTime = DateFormats.parseDate(cursor.getString(c++), "yyyy-MM-dd HH:mm:ss");

        // Columns 27 and later come after the GPS time, although bindTo writes these values among
        // the first columns.
        this.entityOid = cursor.getLong(c++);
        this.approved = DateFormats.parseDate(cursor.getString(c++), "yyyy-MM-dd HH:mm:ss");
        this.payerId = cursor.getString(c++);

        // 30
        this.warehouseSubject = cursor.getInt(c++); // int
        this.recipientId = cursor.getString(c++);
        this.addressId = cursor.getString(c++);
    }

    ////////////////////////////////////////////////////////////////////////////////// Parcelable

    protected SalesDocument(Parcel in){
        // Reads in exactly the order writeToParcel writes; adding a field means changing both
        // places at the same position. This constructor does not call this(), so every default
        // comes from the parcel.
        this.documentId = in.readString();
        this.clientId = in.readString();
        this.payerId = in.readString();
        this.recipientId = in.readString();
        this.salesPersonId = in.readString();
        this.addressId = in.readString();
        this.wizCode = in.readString();
        this.comment = in.readString();
        this.paymentType = (PaymentType) in.readSerializable();
        this.type = (DocumentType) in.readSerializable();
        this.realizationType = (DocumentType) in.readSerializable();
        this.created = (Date) in.readSerializable();
        this.modified = (Date) in.readSerializable();
        this.approved = (Date) in.readSerializable();
        this.gpsTime = (Date) in.readSerializable();
        this.oid = in.readLong();
        this.entityOid = in.readLong();
        this.number = in.readInt();
        this.priceNumber = in.readInt();
        this.paymentDays = in.readInt();
        this.realizationDays = in.readInt();
        this.warehouseSubject = in.readInt();
        this.flags = in.readInt();
        this.netto = in.readDouble();
        this.brutto = in.readDouble();
        this.vat = in.readDouble();
        this.margin = in.readDouble();
        this.markup_amount = in.readDouble();
        this.cashAmount = in.readDouble();
        this.discountRate = in.readDouble();
        this.counter = in.readDouble();
        this.gpsLatitude = in.readDouble();
        this.gpsLongitude = in.readDouble();
        // The boolean travels as an int, where 1 means true.
        this.netFromGross = in.readInt() != 0;
        this.attachmentIds = in.createLongArray();
        // RateTotals goes through Java serialization, so whatever it holds must be serializable.
        this.payables = (RateTotals) in.readSerializable();
        // Lines and payments are rebuilt with their own CREATORs, mirroring writeTypedList.
        this.items = in.createTypedArrayList(DocumentLine.CREATOR);
        this.cashPayments = in.createTypedArrayList(DocumentRecord2.CREATOR);
    }

    @Override public int describeContents(){ return 0; }

    /**
     * The write order here defines the read order in the Parcel constructor; the flags parameter
     * is separate from the document's flags field.
     */
    @Override public void writeToParcel(Parcel dest, int flags){
        dest.writeString(this.documentId);
        dest.writeString(this.clientId);
        dest.writeString(this.payerId);
        dest.writeString(this.recipientId);
        dest.writeString(this.salesPersonId);
        dest.writeString(this.addressId);
        dest.writeString(this.wizCode);
        dest.writeString(this.comment);
        dest.writeSerializable(this.paymentType);
        dest.writeSerializable(this.type);
        dest.writeSerializable(this.realizationType);
        dest.writeSerializable(this.created);
        dest.writeSerializable(this.modified);
        dest.writeSerializable(this.approved);
        dest.writeSerializable(this.gpsTime);
        dest.writeLong(this.oid);
        dest.writeLong(this.entityOid);
        dest.writeInt(this.number);
        dest.writeInt(this.priceNumber);
        dest.writeInt(this.paymentDays);
        dest.writeInt(this.realizationDays);
        dest.writeInt(this.warehouseSubject);
        dest.writeInt(this.flags);
        dest.writeDouble(this.netto);
        dest.writeDouble(this.brutto);
        dest.writeDouble(this.vat);
        dest.writeDouble(this.margin);
        dest.writeDouble(this.markup_amount);
        dest.writeDouble(this.cashAmount);
        dest.writeDouble(this.discountRate);
        dest.writeDouble(this.counter);
        dest.writeDouble(this.gpsLatitude);
        dest.writeDouble(this.gpsLongitude);
        // Written as 1 or 0 to match the readInt check.
        dest.writeInt(this.netFromGross ? 1 : 0);
        dest.writeLongArray(this.attachmentIds);
        // A cached payables value survives the parcel, so getPayables does not need to recalculate
        // on the receiving side.
        dest.writeSerializable(this.payables);
        dest.writeTypedList(this.items);
        dest.writeTypedList(this.cashPayments);
    }

    /**
     * Required by Parcelable so that Android can rebuild documents, and arrays of them, from a
     * Parcel.
     */
    public static final Parcelable.Creator<SalesDocument> CREATOR = new Parcelable.Creator<SalesDocument>(){
        @Override public SalesDocument createFromParcel(Parcel source){
            return new SalesDocument(source);
        }
        @Override public SalesDocument[] newArray(int size){
            return new SalesDocument[size];
        }
    };

}
