/*
 * Holds one product record: identifiers, descriptive texts, fifteen price fields, VAT rate,
 * packaging, stock levels and flags. It is filled positionally from a 49-column cursor row and
 * carried between components as a Parcelable. getField() exposes the values by case-insensitive
 * text keys through FieldProvider and computes the cenab* prices on each call with
 * MoneyMath.applyMarkup. getPriceByIndex() maps the same -5..9 index that PriceLevel uses onto the
 * price fields. The nested PhotoUrlProvider builds an SQL expression that locates product photos
 * either through the link column or as files in a per-database external directory.
 */
package data;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.EnvironmentCompat;

import java.io.File;

import content.ProfileSettings;
import app.io.FileNames;
import app.util2.MoneyMath;

public final class Product implements Parcelable, FieldProvider {

    public long productId;
    public String externalId;
    public String idg;
    public String discountId;
    public String shortName;
    public String name;
    public String description;
    public String producent;
    public String pkwiuCode;
    public String unit;
    public String group;
    public String discountGroup;
    public String barkod;
    public String klasa;
    public String link;
    public String uwagi;
    public String info1;
    public String info2;
    public String info3;
    public int type;
    public String featureId;
    public int featureType;
    public int featureRequirement;
    public int wymaganezezwolenia;
    /**
     * cena through cena9 are the numbered prices that getPriceByIndex returns for indexes 0 to 9.
     */
    public double cena;
    public double cena1;
    public double cena2;
    public double cena3;
    public double cena4;
    public double cena5;
    public double cena6;
    public double cena7;
    public double cena8;
    public double cena9;
    public double purchasePrice;
    public double minimumPrice;
    public double promotionalPrice;
    public double formalPrice;
    public double cenak;
    /**
     * Holds -1 when the cursor column is NULL, so an unknown rate can be told apart from a 0 rate.
     */
    public double vatRate;
    public double rawOpak;
    /**
     * Multiplier derived from rawOpak by toMultiplier; getField("opak") returns this value, and no
     * key exposes rawOpak.
     */
    public double opak;
    public double stock;
    public double auxStock;
    public double overallStock;
    public double marginMin;
    public double maxDiscount;
    public boolean promotion;
    public boolean blokada;
    public boolean nowy;

    /**
     * Reads every field by fixed column position 0 to 48, so the projection of the query that
     * produced the cursor must list the columns in exactly this order; moving one column shifts
     * every later field.
     */
    public Product(Cursor cursor) {
        this.productId = cursor.getLong(0);
        this.externalId = cursor.getString(1);
        this.idg = cursor.getString(2);
        this.discountId = cursor.getString(3);
        this.shortName = cursor.getString(4);
        this.name = cursor.getString(5);
        this.producent = cursor.getString(6);
        this.pkwiuCode = cursor.getString(7);
        this.unit = cursor.getString(8);
        this.group = cursor.getString(9);
        this.discountGroup = cursor.getString(10);
        this.klasa = cursor.getString(11);
        // A NULL rate becomes -1, and getField then passes that -1 to applyMarkup for the cenab*
        // keys.
        this.vatRate = cursor.isNull(12) ? -1 : cursor.getDouble(12);
        this.cena = cursor.getDouble(13);
        this.cena1 = cursor.getDouble(14);
        this.cena2 = cursor.getDouble(15);
        this.cena3 = cursor.getDouble(16);
        this.minimumPrice = cursor.getDouble(17);
        this.purchasePrice = cursor.isNull(18) ? 0 : cursor.getDouble(18);
        this.promotionalPrice = cursor.isNull(19) ? 0 : cursor.getDouble(19);
        this.rawOpak = cursor.getDouble(20);
        // Derived once here; the parcel carries both rawOpak and opak, so the Parcel constructor
        // does not recompute it.
        this.opak = toMultiplier(rawOpak);
        this.stock = cursor.getDouble(21);
        this.auxStock = cursor.getDouble(22);
        this.overallStock = cursor.getDouble(23);
        // Integer flag columns count as true for any non-zero value.
        this.promotion = cursor.getInt(24) != 0;
        this.blokada = cursor.getInt(25) != 0;
        this.barkod = cursor.getString(26);
        this.info1 = cursor.getString(27);
        this.info2 = cursor.getString(28);
        this.info3 = cursor.getString(29);
        this.nowy = cursor.getInt(30) != 0;
        // A NULL minimum margin becomes negative infinity, so any finite margin compares greater
        // than or equal to it.
        this.marginMin = cursor.isNull(31) ? Double.NEGATIVE_INFINITY : cursor.getDouble(31);
        // Caps the discount at 100 and treats NULL as 100. For example, 120 becomes 100 and 15
        // stays 15; negative values pass through unchanged.
        this.maxDiscount = cursor.isNull(32) ? 100 : Math.min(cursor.getDouble(32), 100);
        this.type = cursor.getInt(33);
        this.featureId = cursor.getString(34);
        this.featureType = cursor.getInt(35);
        this.featureRequirement = cursor.getInt(36);
        this.wymaganezezwolenia = cursor.getInt(37);
        this.cena4 = cursor.getDouble(38);
        this.cena5 = cursor.getDouble(39);
        this.cena6 = cursor.getDouble(40);
        this.cena7 = cursor.getDouble(41);
        this.cena8 = cursor.getDouble(42);
        this.cena9 = cursor.getDouble(43);
        this.formalPrice = cursor.isNull(44) ? 0 : cursor.getDouble(44);
        this.link = cursor.getString(45);
        this.cenak = cursor.isNull(46) ? 0 : cursor.getDouble(46);
        this.description = cursor.getString(47);
        this.uwagi = cursor.getString(48);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, which differs from the cursor
     * order (featureId comes right after discountId here). Any new field must be added at the same
     * position in both methods, or every later value is read into the wrong field.
     */
    protected Product(Parcel in) {
        this.productId = in.readLong();
        this.externalId = in.readString();
        this.idg = in.readString();
        this.discountId = in.readString();
        this.featureId = in.readString();
        this.shortName = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        this.producent = in.readString();
        this.pkwiuCode = in.readString();
        this.unit = in.readString();
        this.group = in.readString();
        this.discountGroup = in.readString();
        this.barkod = in.readString();
        this.klasa = in.readString();
        this.link = in.readString();
        this.uwagi = in.readString();
        this.info1 = in.readString();
        this.info2 = in.readString();
        this.info3 = in.readString();
        this.type = in.readInt();
        this.featureType = in.readInt();
        this.featureRequirement = in.readInt();
        this.wymaganezezwolenia = in.readInt();
        this.cena = in.readDouble();
        this.cena1 = in.readDouble();
        this.cena2 = in.readDouble();
        this.cena3 = in.readDouble();
        this.cena4 = in.readDouble();
        this.cena5 = in.readDouble();
        this.cena6 = in.readDouble();
        this.cena7 = in.readDouble();
        this.cena8 = in.readDouble();
        this.cena9 = in.readDouble();
        this.purchasePrice = in.readDouble();
        this.minimumPrice = in.readDouble();
        this.promotionalPrice = in.readDouble();
        this.formalPrice = in.readDouble();
        this.cenak = in.readDouble();
        this.vatRate = in.readDouble();
        this.rawOpak = in.readDouble();
        this.opak = in.readDouble();
        this.stock = in.readDouble();
        this.auxStock = in.readDouble();
        this.overallStock = in.readDouble();
        this.marginMin = in.readDouble();
        this.maxDiscount = in.readDouble();
        // Booleans travel as ints, 1 for true and 0 for false, matching writeToParcel.
        this.promotion = in.readInt() != 0;
        this.blokada = in.readInt() != 0;
        this.nowy = in.readInt() != 0;
    }

    /**
     * Keys are compared case-insensitively, and primitive fields come back boxed as Double,
     * Integer or Boolean. A null or unknown key returns null, which callers cannot tell apart from
     * a string field that is itself null. productId and rawOpak have no key.
     */
    @Override
    public Object getField(String field) {
        if (field == null) {
            return null;
        } else if ("id".equalsIgnoreCase(field)) {
            return externalId;
        } else if ("ido".equalsIgnoreCase(field)) {
            return idg;
        } else if ("idr".equalsIgnoreCase(field)) {
            return discountId;
        } else if ("skrot".equalsIgnoreCase(field)) {
            return shortName;
        } else if ("nazwa".equalsIgnoreCase(field)) {
            return name;
        } else if ("opis".equalsIgnoreCase(field)) {
            return description;
        } else if ("producent".equalsIgnoreCase(field)) {
            return producent;
        } else if ("swwpkwiu".equalsIgnoreCase(field)) {
            return pkwiuCode;
        } else if ("jm".equalsIgnoreCase(field)) {
            return unit;
        } else if ("grupa".equalsIgnoreCase(field)) {
            return group;
        } else if ("grupar".equalsIgnoreCase(field)) {
            return discountGroup;
        } else if ("klasa".equalsIgnoreCase(field)) {
            return klasa;
        } else if ("vatstawka".equalsIgnoreCase(field)) {
            return vatRate;
        } else if ("cena".equalsIgnoreCase(field)) {
            return cena;
        } else if ("cena1".equalsIgnoreCase(field)) {
            return cena1;
        } else if ("cena2".equalsIgnoreCase(field)) {
            return cena2;
        } else if ("cena3".equalsIgnoreCase(field)) {
            return cena3;
        } else if ("cena4".equalsIgnoreCase(field)) {
            return cena4;
        } else if ("cena5".equalsIgnoreCase(field)) {
            return cena5;
        } else if ("cena6".equalsIgnoreCase(field)) {
            return cena6;
        } else if ("cena7".equalsIgnoreCase(field)) {
            return cena7;
        } else if ("cena8".equalsIgnoreCase(field)) {
            return cena8;
        } else if ("cena9".equalsIgnoreCase(field)) {
            return cena9;
        } else if ("cenab".equalsIgnoreCase(field)) {
            return MoneyMath.applyMarkup(cena, vatRate).doubleValue();
        } else if ("cenab1".equalsIgnoreCase(field)) {
            return MoneyMath.applyMarkup(cena1, vatRate).doubleValue();
        } else if ("cenab2".equalsIgnoreCase(field)) {
            return MoneyMath.applyMarkup(cena2, vatRate).doubleValue();
        } else if ("cenab3".equalsIgnoreCase(field)) {
            return MoneyMath.applyMarkup(cena3, vatRate).doubleValue();
        } else if ("cenab4".equalsIgnoreCase(field)) {
            return MoneyMath.applyMarkup(cena4, vatRate).doubleValue();
        } else if ("cenab5".equalsIgnoreCase(field)) {
            return MoneyMath.applyMarkup(cena5, vatRate).doubleValue();
        } else if ("cenab6".equalsIgnoreCase(field)) {
            return MoneyMath.applyMarkup(cena6, vatRate).doubleValue();
        } else if ("cenab7".equalsIgnoreCase(field)) {
            return MoneyMath.applyMarkup(cena7, vatRate).doubleValue();
        } else if ("cenab8".equalsIgnoreCase(field)) {
            return MoneyMath.applyMarkup(cena8, vatRate).doubleValue();
        } else if ("cenab9".equalsIgnoreCase(field)) {
            return MoneyMath.applyMarkup(cena9, vatRate).doubleValue();
        } else if ("cenam".equalsIgnoreCase(field)) {
            return minimumPrice;
        } else if ("cenaz".equalsIgnoreCase(field)) {
            return purchasePrice;
        } else if ("cenat".equalsIgnoreCase(field)) {
            return promotionalPrice;
        } else if ("cenau".equalsIgnoreCase(field)) {
            return formalPrice;
        } else if ("cenak".equalsIgnoreCase(field)) {
            return cenak;
        } else if ("opak".equalsIgnoreCase(field)) {
            return opak;
        } else if ("stan".equalsIgnoreCase(field)) {
            return stock;
        } else if ("stanpomocniczy".equalsIgnoreCase(field)) {
            return auxStock;
        } else if ("stanogolny".equalsIgnoreCase(field)) {
            return overallStock;
        } else if ("promocja".equalsIgnoreCase(field)) {
            return promotion;
        } else if ("blokada".equalsIgnoreCase(field)) {
            return blokada;
        } else if ("barkod".equalsIgnoreCase(field)) {
            return barkod;
        } else if ("link".equalsIgnoreCase(field)) {
            return link;
        } else if ("uwagi".equalsIgnoreCase(field)) {
            return uwagi;
        } else if ("info1".equalsIgnoreCase(field)) {
            return info1;
        } else if ("info2".equalsIgnoreCase(field)) {
            return info2;
        } else if ("info3".equalsIgnoreCase(field)) {
            return info3;
        } else if ("nowy".equalsIgnoreCase(field)) {
            return nowy;
        } else if ("marzamin".equalsIgnoreCase(field)) {
            return marginMin;
        } else if ("rabatmax".equalsIgnoreCase(field)) {
            return maxDiscount;
        } else if ("typ".equalsIgnoreCase(field)) {
            return type;
        } else if ("idcechy".equalsIgnoreCase(field)) {
            return featureId;
        } else if ("typcechy".equalsIgnoreCase(field)) {
            return featureType;
        } else if ("wymagalnosccechy".equalsIgnoreCase(field)) {
            return featureRequirement;
        } else if ("wymaganezezwolenia".equalsIgnoreCase(field)) {
            return wymaganezezwolenia;
        } else {
            return null;
        }
    }

    /**
     * Uses the same index scheme as PriceLevel. Indexes 0 to 9 select cena to cena9. -1 selects
     * the purchase price, -2 the minimum, -3 the formal, -4 cenak (the level PriceLevel labels
     * price_deposit) and -5 the promotional price. Any other index throws with the same message
     * the PriceLevel constructor uses.
     */
    public double getPriceByIndex(int index) {
        switch (index) {
            case 0:
                return cena;
            case 1:
                return cena1;
            case 2:
                return cena2;
            case 3:
                return cena3;
            case 4:
                return cena4;
            case 5:
                return cena5;
            case 6:
                return cena6;
            case 7:
                return cena7;
            case 8:
                return cena8;
            case 9:
                return cena9;
            case -1:
                return purchasePrice;
            case -2:
                return minimumPrice;
            case -3:
                return formalPrice;
            case -4:
                return cenak;
            case -5:
                return promotionalPrice;
            default:
                throw new IllegalArgumentException("Index must be between -5 and 9");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.productId);
        dest.writeString(this.externalId);
        dest.writeString(this.idg);
        dest.writeString(this.discountId);
        dest.writeString(this.featureId);
        dest.writeString(this.shortName);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.producent);
        dest.writeString(this.pkwiuCode);
        dest.writeString(this.unit);
        dest.writeString(this.group);
        dest.writeString(this.discountGroup);
        dest.writeString(this.barkod);
        dest.writeString(this.klasa);
        dest.writeString(this.link);
        dest.writeString(this.uwagi);
        dest.writeString(this.info1);
        dest.writeString(this.info2);
        dest.writeString(this.info3);
        dest.writeInt(this.type);
        dest.writeInt(this.featureType);
        dest.writeInt(this.featureRequirement);
        dest.writeInt(this.wymaganezezwolenia);
        dest.writeDouble(this.cena);
        dest.writeDouble(this.cena1);
        dest.writeDouble(this.cena2);
        dest.writeDouble(this.cena3);
        dest.writeDouble(this.cena4);
        dest.writeDouble(this.cena5);
        dest.writeDouble(this.cena6);
        dest.writeDouble(this.cena7);
        dest.writeDouble(this.cena8);
        dest.writeDouble(this.cena9);
        dest.writeDouble(this.purchasePrice);
        dest.writeDouble(this.minimumPrice);
        dest.writeDouble(this.promotionalPrice);
        dest.writeDouble(this.formalPrice);
        dest.writeDouble(this.cenak);
        dest.writeDouble(this.vatRate);
        dest.writeDouble(this.rawOpak);
        dest.writeDouble(this.opak);
        dest.writeDouble(this.stock);
        dest.writeDouble(this.auxStock);
        dest.writeDouble(this.overallStock);
        dest.writeDouble(this.marginMin);
        dest.writeDouble(this.maxDiscount);
        dest.writeInt(this.promotion ? 1 : 0);
        dest.writeInt(this.blokada ? 1 : 0);
        dest.writeInt(this.nowy ? 1 : 0);
    }

    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel source) {
            return new Product(source);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    /**
     * A positive value is used as is: 12 gives 12. A negative value means the reciprocal of its
     * magnitude: -4 gives 0.25. Zero gives 1, and so does NaN, because it fails both comparisons.
     */
    public static double toMultiplier(double rawOpak) {
        return rawOpak > 0 ? rawOpak :
                rawOpak < 0 ? 1 / Math.abs(rawOpak) : 1;
    }

    /**
     * Supplies the photo column for product queries. The profile setting names either "link",
     * meaning the link column holds the photo location, or another column whose value becomes a
     * JPEG file name inside a local directory.
     */
    public final static class PhotoUrlProvider implements RowSource {

        private String mode;
        private String dir;

        public PhotoUrlProvider(Context context) {
            // The directory is looked up only when the mode is set and is not "link". It is
            // photos/<database base name>/merchandise under the app's external files directory, so
            // each database file gets its own photo folder.
            mode = new ProfileSettings(context).getMerchPhotoField();
            if (mode != null && !"link".equalsIgnoreCase(mode)) {
                File externalFilesDir = context.getExternalFilesDir("photos/"
                        + FileNames.getBaseName(AppDatabase.getInstance().getFileName())
                        + "/merchandise");
                // dir is set only when the directory exists and its storage state is "mounted";
                // otherwise it stays null and getName returns null.
                if (externalFilesDir != null
                        && "mounted".equals(EnvironmentCompat.getStorageState(externalFilesDir))) {
                    dir = externalFilesDir.getPath();
                }
            }
        }

        /**
         * Builds an SQLite concatenation expression. For example, with dir "/x/merchandise" and
         * mode "barkod" it returns '/x/merchandise/' || barkod || '.jpg', so each row yields a
         * file path. In link mode it returns the bare column name. It returns null when no
         * directory is available, which includes a null mode.
         */
        @Override
        public String getName() {
            if ("link".equalsIgnoreCase(mode)) return "link";
            if (dir == null) return null;
            return "'" + dir + "/' || " + mode + " || '.jpg'";
        }

        /**
         * Returns the photo directory path, or null in link mode or when storage is unavailable.
         */
        @Override
        public String getSql() {
            return dir;
        }
    }
}
