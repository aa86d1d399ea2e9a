/*
 * Holds one line of a sales document and keeps its prices, discounts and VAT-dependent values in
 * step. A line comes from a database cursor row, from a Parcel, or from a document plus a product;
 * bindInsert writes it back using the column list and placeholders of the two static helpers, so
 * those three must change together. Each price setter takes one input and recomputes the dependent
 * prices and discounts from vatRate and the base price. getField exposes the values under
 * column-style keys for generic lookups, and equality ignores the row id, document, quantity and
 * discounts.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

import app.sqlite.StatementBinder;
import app.text.StringUtils;
import app.util2.MoneyMath;

public final class DocumentLine implements Cloneable, Parcelable, FieldProvider {

    /** getField() switch keys (case-insensitive). */
    public interface FieldKey {
        /**
         * All twenty columns of getInsertColumns appear among these keys; the other keys are
         * lookup names for values that are not inserted, or, for the two value keys, are computed.
         */
        String DOC_UID        = "uiddokumentu";
        String ITEM_UID       = "uidtowaru";
        String ITEM_ID        = "idtowaru";
        String ITEM_CODE      = "skrottowaru";
        String ITEM_NAME      = "nazwatowaru";
        String ITEM_GROUP     = "grupatowaru";
        String VAT_RATE       = "vatstawka";
        String UNIT           = "jm";
        String DISCOUNT_NET   = "upustn";
        String DISCOUNT_GROSS = "upustb";
        String DISCOUNT       = "rabat";
        String QUANTITY       = "ilosc";
        String RETURNS        = "zwroty";
        String PACK_RATIO     = "opak";
        String PACK_COUNT     = "opakowan";
        String PRICE          = "cena";
        String PRICE_NET      = "cenan";
        String PRICE_GROSS    = "cenab";
        String PRICE_Z        = "cenaz";
        String PRICE_NUMBER   = "numerceny";
        String DESCRIPTION    = "opis";
        String FEATURE_ID     = "idcechy";
        String FEATURE_VALUE  = "wartosccechy";
        String PROMO_ID       = "idpromocji";
        String THRESHOLD_ID   = "idprogu";
        String FREE           = "gratis";
        String PROMO_PRICE    = "cenap";
        String AGREEMENT      = "uzgodnienie";
        String CHANGE         = "zmiana";
        String NET_VALUE      = "wartoscn";
        String GROSS_VALUE    = "wartoscb";
    }

    /** Row id. */
    public long rowId;
    /** Parent document UID. */
    public long documentUid;
    /** Product UID. */
    public long itemUid;
    /** product id */
    public String itemId;
    /** Product short code. */
    public String itemCode;
    /** Product name. */
    public String itemName;
    /** Product group. */
    public String itemGroup;
    /** Product feature id */
    public String featureId;
    /** Product feature value */
    public String featureValue;
    /** Promo id */
    public String promotionId;
    /** Promo threshold */
    public String thresholdId;
    /** Product description. */
    public String description;
    /** VAT rate */
    public double vatRate;
    /** Unit symbol */
    public String unit;
    /** Net discount */
    public double discountNet;
    /** Gross discount */
    public double discountGross;
    /** Discount */
    public double discount;
    /** Quantity */
    public double quantity;
    /** Return quantity */
    public double returns;
    /** Package ratio */
    public double packRatio;
    /** Number of packages */
    public int packageCount;
    /** Purchase price */
    public double priceZ;
    /** Base price */
    public double price;
    /** Net price */
    public double netPrice;
    /** Gross price */
    public double grossPrice;
    /** Promotional price */
    public double promoPrice;
    /** Gift flag */
    public boolean free;
    /** Selected price number */
    public int priceNumber;
    /**
     * Read from cursor columns 16 and 17 and stored as they come; no setter here changes them.
     */
    public int agreement;
    public int change;


    /**
     * Reads strictly by column position, so the query behind this cursor must select exactly this
     * order of 29 columns (0 to 28), or values land in the wrong fields without any error. returns
     * is not read here and stays 0.
     */
    public DocumentLine(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException("Cursor is null");
        }

        this.rowId = cursor.getLong(0);
        this.documentUid = cursor.getLong(1);
        this.itemUid = cursor.getLong(2);
        this.discount = cursor.getDouble(3);
        this.quantity = cursor.getDouble(4);
        this.price = cursor.getDouble(5);
        this.netPrice = cursor.getDouble(6);
        this.grossPrice = cursor.getDouble(7);
        this.priceNumber = cursor.getInt(8);
        this.description = cursor.getString(9);
        this.featureId = cursor.getString(10);
        this.featureValue = cursor.getString(11);
        this.promotionId = cursor.getString(12);
        this.thresholdId = cursor.getString(13);
        // The flag is stored as an integer column, and any nonzero value counts as true.
        this.free = cursor.getInt(14) != 0;
        // A NULL promo price becomes 0 instead of being read as a double.
        this.promoPrice = cursor.isNull(15) ? 0 : cursor.getDouble(15);
        this.agreement = cursor.getInt(16);
        this.change = cursor.getInt(17);
        this.packageCount = cursor.getInt(18);
        this.vatRate = cursor.getDouble(19);
        this.unit = cursor.getString(20);
        this.itemId = cursor.getString(21);
        this.itemCode = cursor.getString(22);
        this.itemName = cursor.getString(23);
        this.itemGroup = cursor.getString(24);
        this.priceZ = cursor.getDouble(25);
        // The stored ratio goes through Product.toMultiplier, while the document-and-product
        // constructor copies item.opak directly.
        this.packRatio = Product.toMultiplier(cursor.getDouble(26));
        this.discountNet = cursor.getDouble(27);
        this.discountGross = cursor.getDouble(28);
    }

    /**
     * Retrieves a value by name, returns null if not found
     *
     * @param name name of the field used to search it's value
     * @return Value of the field or null if not found
     */
    @Override
    public Object getField(final String name) {
        // A null name gives the same result as an unknown key.
        if (null == name) {
            return null;
        }
        // Keys match case-insensitively and the first matching branch wins. Primitive fields are
        // autoboxed, so callers get Long, Double, Integer or Boolean values. rowId has no key and
        // cannot be looked up here.
        if (FieldKey.DOC_UID.equalsIgnoreCase(name)) { //Document uid searched
            return documentUid;
        } else if (FieldKey.ITEM_UID.equalsIgnoreCase(name)) { //Item uid searched
            return itemUid;
        } else if (FieldKey.ITEM_ID.equalsIgnoreCase(name)) { //Item id searched
            return itemId;
        } else if (FieldKey.ITEM_CODE.equalsIgnoreCase(name)) { //Item code searched
            return itemCode;
        } else if (FieldKey.ITEM_NAME.equalsIgnoreCase(name)) { //Item name searched
            return itemName;
        } else if (FieldKey.ITEM_GROUP.equalsIgnoreCase(name)) { //Item group searched
            return itemGroup;
        } else if (FieldKey.VAT_RATE.equalsIgnoreCase(name)) { //VAT rate searched
            return vatRate;
        } else if (FieldKey.UNIT.equalsIgnoreCase(name)) { //Unit searched
            return unit;
        } else if (FieldKey.DISCOUNT_NET.equalsIgnoreCase(name)) { //Net discount searched
            return discountNet;
        } else if (FieldKey.DISCOUNT_GROSS.equalsIgnoreCase(name)) { //Gross discount searched
            return discountGross;
        } else if (FieldKey.DISCOUNT.equalsIgnoreCase(name)) { //Discount searched
            return discount;
        } else if (FieldKey.QUANTITY.equalsIgnoreCase(name)) { //Quantity searched
            return quantity;
        } else if (FieldKey.RETURNS.equalsIgnoreCase(name)) { //Returns searched
            return returns;
        } else if (FieldKey.PACK_RATIO.equalsIgnoreCase(name)) { //Package ratio searched
            return packRatio;
        } else if (FieldKey.PACK_COUNT.equalsIgnoreCase(name)) { //Package count searched
            return packageCount;
        } else if (FieldKey.PRICE.equalsIgnoreCase(name)) { //price searched
            return price;
        } else if (FieldKey.PRICE_NET.equalsIgnoreCase(name)) { //NetPrice searched
            return netPrice;
        } else if (FieldKey.PRICE_GROSS.equalsIgnoreCase(name)) { //Gross price searched
            return grossPrice;
        } else if (FieldKey.PRICE_Z.equalsIgnoreCase(name)) { //Purchase price searched
            return priceZ;
        } else if (FieldKey.PRICE_NUMBER.equalsIgnoreCase(name)) { //Price number searched
            return priceNumber;
        } else if (FieldKey.DESCRIPTION.equalsIgnoreCase(name)) { //Line description searched
            return description;
        } else if (FieldKey.FEATURE_ID.equalsIgnoreCase(name)) { //Feature id searched
            return featureId;
        } else if (FieldKey.FEATURE_VALUE.equalsIgnoreCase(name)) { //Feature value searched
            return featureValue;
        } else if (FieldKey.PROMO_ID.equalsIgnoreCase(name)) { //Promo id searched
            return promotionId;
        } else if (FieldKey.THRESHOLD_ID.equalsIgnoreCase(name)) { //Threshold id searched
            return thresholdId;
        } else if (FieldKey.FREE.equalsIgnoreCase(name)) { //Gift flag searched
            return free;
        } else if (FieldKey.PROMO_PRICE.equalsIgnoreCase(name)) { //Promo price searched
            return promoPrice;
        } else if (FieldKey.AGREEMENT.equalsIgnoreCase(name)) { //Agreement searched
            return agreement;
        } else if (FieldKey.CHANGE.equalsIgnoreCase(name)) { //Change searched
            return change;
        } else if (FieldKey.NET_VALUE.equalsIgnoreCase(name)) { //Net value searched
            // Computed on each call from the current prices, quantity and returns, not stored.
            return getNetValue();
        } else if (FieldKey.GROSS_VALUE.equalsIgnoreCase(name)) { //Gross value searched
            return getGrossValue();
        }
        return null;
    }

    /** Binds the values in the order of {@link #getInsertColumns()}. */
    public void bindInsert(StatementBinder binder) {
        // Binds 20 values in the exact order of getInsertColumns, starting with reset() before the
        // first bindNext. rowId, returns, packRatio, priceZ, discountNet, discountGross and the
        // item id, code, name and group are not written. Adding a column means changing this
        // chain, getInsertColumns and getInsertPlaceholders together.
        binder.reset().bindNext(documentUid).bindNext(itemUid).bindNext(discount).bindNext(quantity).bindNext(price).bindNext(netPrice)
                .bindNext(grossPrice).bindNext(priceNumber).bindNext(description).bindNext(featureId).bindNext(featureValue)
                .bindNext(promotionId).bindNext(thresholdId).bindNext(free).bindNext(promoPrice).bindNext(agreement).bindNext(change)
                .bindNext(packageCount).bindNext(vatRate).bindNext(unit);
    }

    /**
     * The order matters. The net price is rounded through toMoney2 first, and the gross price and
     * discount percent are then derived from that rounded value. discountNet compares the new net
     * price with the base price, and discountGross is derived from discountNet, so it must come
     * last.
     */
    public void setNetPrice(double netPrice) {
        this.netPrice = MoneyMath.toMoney2(netPrice).doubleValue();
        this.grossPrice = MoneyMath.applyMarkup(this.netPrice, vatRate).doubleValue();
        this.discount = MoneyMath.discountPercent(this.netPrice, price).doubleValue();
        discountNet = MoneyMath.positiveDifference(this.netPrice, price).doubleValue();
        discountGross = MoneyMath.applyMarkupPercent(discountNet, vatRate).doubleValue();
    }

    /**
     * Mirrors setNetPrice in the other direction. The rounded gross price yields the net price
     * through vatRate, and the discount fields are then rebuilt from that net price, so discount
     * still refers to net against base price.
     */
    public void setGrossPrice(double grossPrice) {
        this.grossPrice = MoneyMath.toMoney2(grossPrice).doubleValue();
        this.netPrice = MoneyMath.removeMarkup(this.grossPrice, vatRate).doubleValue();
        this.discount = MoneyMath.discountPercent(this.netPrice, price).doubleValue();
        discountNet = MoneyMath.positiveDifference(this.netPrice, price).doubleValue();
        discountGross = MoneyMath.applyMarkupPercent(discountNet, vatRate).doubleValue();
    }

    /**
     * The discount is the input here. The net price is rebuilt from it and the base price, then
     * the gross price and the discount amounts follow in the same order as the other setters.
     */
    public void setDiscount(double discount) {
        // Without a positive base price there is nothing to discount from, so the call is ignored
        // and every field keeps its old value.
        if (this.price <= 0) {
            return;
        }
        this.discount = MoneyMath.toMoney2(discount).doubleValue();
        netPrice = MoneyMath.priceAfterDiscount(this.discount, price).doubleValue();
        grossPrice = MoneyMath.applyMarkup(netPrice, vatRate).doubleValue();
        discountNet = MoneyMath.positiveDifference(netPrice, price).doubleValue();
        discountGross = MoneyMath.applyMarkupPercent(discountNet, vatRate).doubleValue();
    }

    public double getNetValue() {
        // Combines the net unit price with quantity and returns; getGrossValue does the same with
        // the gross price.
        return MoneyMath.lineTotalWithAdjustment(netPrice, quantity, returns).doubleValue();
    }

    public double getGrossValue() {
        return MoneyMath.lineTotalWithAdjustment(grossPrice, quantity, returns).doubleValue();
    }

    @Override
    public String toString() {
        // Used as the display text, so it may be null when the product name is missing.
        return itemName;
    }

    @Override
    public Object clone() {
        try {
            // A shallow field copy. The String fields are shared with the original, and all other
            // fields are primitives copied by value.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Not reachable in practice because the class implements Cloneable.
            throw new AssertionError();
        }
    }

    public double getNetAmount() {
        // Same computation as the discount field in the setters, but taken from the current
        // netPrice and price at call time.
        return MoneyMath.discountPercent(netPrice, price).doubleValue();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof DocumentLine)) return false;
        DocumentLine other = (DocumentLine) obj;
        // description and featureValue are compared through StringUtils with the true flag, while
        // the promo ids and unit use exact TextUtils comparison. Doubles are compared with ==.
        // Quantity, discounts, rowId and documentUid are left out, so two lines that differ only
        // in quantity are equal.
        return StringUtils.equals(description, other.description, true)
                && StringUtils.equals(featureValue, other.featureValue, true)
                && TextUtils.equals(promotionId, other.promotionId)
                && TextUtils.equals(thresholdId, other.thresholdId)
                && itemUid == other.itemUid
                && free == other.free
                && priceNumber == other.priceNumber
                && vatRate == other.vatRate
                && TextUtils.equals(unit, other.unit)
                && grossPrice == other.grossPrice
                && promoPrice == other.promoPrice;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Lowercasing with the default locale matches the flagged StringUtils comparison in equals
        // for description and featureValue. hashCode uses the same eleven fields as equals.
        result = prime * result + ((description == null) ? 0 : description.toLowerCase(Locale.getDefault()).hashCode());
        result = prime * result + ((featureValue == null) ? 0 : featureValue.toLowerCase(Locale.getDefault()).hashCode());
        result = prime * result + ((promotionId == null) ? 0 : promotionId.hashCode());
        result = prime * result + ((thresholdId == null) ? 0 : thresholdId.hashCode());
        result = prime * result + (free ? 1 : 0);
        result = prime * result + priceNumber;
        result = prime * result + (int) (itemUid ^ (itemUid >>> 32));
        result = prime * result + (int) (Double.doubleToLongBits(vatRate) ^ (Double.doubleToLongBits(vatRate) >>> 32));
        result = prime * result + ((unit == null) ? 0 : unit.hashCode());
        result = prime * result + (int) (Double.doubleToLongBits(grossPrice) ^ (Double.doubleToLongBits(grossPrice) >>> 32));
        result = prime * result + (int) (Double.doubleToLongBits(promoPrice) ^ (Double.doubleToLongBits(promoPrice) >>> 32));
        return result;
    }

    /**
     * Reads the 30 values in exactly the order writeToParcel writes them. Reordering either side
     * shifts every later value into the wrong field.
     */
    protected DocumentLine(Parcel in) {
        rowId = in.readLong();
        itemUid = in.readLong();
        itemId = in.readString();
        itemCode = in.readString();
        itemName = in.readString();
        itemGroup = in.readString();
        featureId = in.readString();
        featureValue = in.readString();
        promotionId = in.readString();
        thresholdId = in.readString();
        description = in.readString();
        vatRate = in.readDouble();
        unit = in.readString();
        discountNet = in.readDouble();
        discountGross = in.readDouble();
        discount = in.readDouble();
        quantity = in.readDouble();
        returns = in.readDouble();
        packRatio = in.readDouble();
        priceZ = in.readDouble();
        price = in.readDouble();
        netPrice = in.readDouble();
        grossPrice = in.readDouble();
        promoPrice = in.readDouble();
        packageCount = in.readInt();
        priceNumber = in.readInt();
        agreement = in.readInt();
        change = in.readInt();
        documentUid = in.readLong();
        // The flag travels as an int, 1 for true and 0 for false.
        free = in.readInt() != 0;
    }

    /**
     * Required by Parcelable to rebuild lines and arrays of lines from a Parcel.
     */
    public static final Creator<DocumentLine> CREATOR = new Creator<DocumentLine>() {
        @Override
        public DocumentLine createFromParcel(Parcel in) {
            return new DocumentLine(in);
        }

        @Override
        public DocumentLine[] newArray(int size) {
            return new DocumentLine[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the contract for the Parcel constructor and differs from both
        // the cursor column order and the insert column order.
        dest.writeLong(rowId);
        dest.writeLong(itemUid);
        dest.writeString(itemId);
        dest.writeString(itemCode);
        dest.writeString(itemName);
        dest.writeString(itemGroup);
        dest.writeString(featureId);
        dest.writeString(featureValue);
        dest.writeString(promotionId);
        dest.writeString(thresholdId);
        dest.writeString(description);
        dest.writeDouble(vatRate);
        dest.writeString(unit);
        dest.writeDouble(discountNet);
        dest.writeDouble(discountGross);
        dest.writeDouble(discount);
        dest.writeDouble(quantity);
        dest.writeDouble(returns);
        dest.writeDouble(packRatio);
        dest.writeDouble(priceZ);
        dest.writeDouble(price);
        dest.writeDouble(netPrice);
        dest.writeDouble(grossPrice);
        dest.writeDouble(promoPrice);
        dest.writeInt(packageCount);
        dest.writeInt(priceNumber);
        dest.writeInt(agreement);
        dest.writeInt(change);
        dest.writeLong(documentUid);
        dest.writeInt(free ? 1 : 0);
    }

    /**
     * Starts a new line with quantity 1 and the base price taken from the product at the
     * document's price number. netPrice, grossPrice and discount stay 0 until a setter runs, and
     * rowId stays 0 until the row is stored.
     */
    public DocumentLine(SalesDocument doc, Product item) {
        documentUid = doc.oid;
        itemUid = item.productId;
        itemId = item.externalId;
        featureId = item.featureId;
        itemCode = item.shortName;
        itemName = item.name;
        itemGroup = item.group;
        // Deposit-type documents store -2 instead of the product's VAT rate. That rate then flows
        // into discountGross below and into later price setters.
        vatRate = doc.type.isDepositType() ? -2 : item.vatRate;
        unit = item.unit;
        quantity = 1;
        packRatio = item.opak;
        // With quantity 1, a pack ratio of 6 gives floor(1/6) = 0 packages, and a ratio of 1 gives
        // 1.
        packageCount = (int) Math.floor(quantity / packRatio);
        double priceFromItem = item.getPriceByIndex(doc.priceNumber);
        price = priceFromItem;
        priceZ = item.purchasePrice;
        priceNumber = doc.priceNumber;
        // discountNet starts as the full base price, and discountGross is derived from it using
        // the vatRate chosen above.
        discountNet = priceFromItem;
        discountGross = MoneyMath.applyMarkupPercent(priceFromItem, vatRate).doubleValue();
    }

    /** Column list matching the bind order of {@link #bindInsert(StatementBinder)}. */
    public static String getInsertColumns() {
        // Twenty columns in the order bindInsert binds them. The names match FieldKey constants.
        return "uiddokumentu, uidtowaru, rabat, ilosc, cena, cenan, cenab, numerceny, opis, idcechy, wartosccechy, idpromocji, idprogu, gratis, cenap, uzgodnienie, zmiana, opakowan, vatstawka, jm";
    }

    /** One placeholder per column of {@link #getInsertColumns()}. */
    public static String getInsertPlaceholders() {
        // Twenty placeholders, one per column. Adding a column needs one more here.
        return "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
    }
}
