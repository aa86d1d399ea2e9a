/*
 * Describes one price level as an index from -5 to 9 plus an optional display name, and passes it
 * between components as a Parcelable. It is built from a cursor row or from validated arguments.
 * getLabel() prefers the stored name; otherwise it picks a localized label, with negative indexes
 * naming the special prices and non-negative ones a generic numbered price.
 */
package data;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.mayer.esale3.R;

public final class PriceLevel implements Parcelable {

    /**
     * Reads the name and then the index, the same order writeToParcel writes them. It goes through
     * the validating constructor, so a parceled index outside -5..9 throws here.
     */
    public static final Creator<PriceLevel> CREATOR = new Creator<PriceLevel>() {
        @Override
        public PriceLevel createFromParcel(Parcel source) {
            return new PriceLevel(source.readString(), source.readInt());
        }

        @Override
        public PriceLevel[] newArray(int size) {
            return new PriceLevel[size];
        }
    };

    public int priceLevel;
    public String name;

    /**
     * Takes the index from column 0 and the name from column 1 as they are, without the range
     * check the other constructor applies.
     */
    public PriceLevel(Cursor cursor) {
        priceLevel = cursor.getInt(0);
        name = cursor.getString(1);
    }

    /**
     * The accepted range matches the cases Product.getPriceByIndex handles, so a level built here
     * can always be resolved to a product price.
     */
    public PriceLevel(String name, int priceLevel) {
        if (priceLevel < -5 || priceLevel > 9) {
            throw new IllegalArgumentException("Index must be between -5 and 9");
        }
        this.priceLevel = priceLevel;
        this.name = name;
    }
    public String getLabel(Resources resources) {
        if (name != null) return name;
        switch (priceLevel) {
            case -1:
                return resources.getString(R.string.price_purchase);
            case -2:
                return resources.getString(R.string.price_minimum);
            case -3:
                return resources.getString(R.string.price_formal);
            case -4:
                return resources.getString(R.string.price_deposit);
            case -5:
                return resources.getString(R.string.price_promotional);
            default:
                // For example, index 3 with no name formats price_generic with 3. An index below
                // -5 yields null.
                return priceLevel >= 0 ? resources.getString(
                        R.string.price_generic, priceLevel) : null;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof PriceLevel)) return false;
        PriceLevel o = (PriceLevel) other;
        // Two levels are equal only if both index and name match; TextUtils.equals treats two null
        // names as equal, and hashCode mixes the same two fields.
        return TextUtils.equals(name, o.name) &&
                priceLevel == o.priceLevel;
    }

    @Override
    public int hashCode() {
        int result = 31 + (name != null ? name.hashCode() : 0);
        result = 31 * result + priceLevel;
        return result;
    }

    @Override
    public String toString() {
        // Returns null for unnamed levels, even though getLabel would still produce text for them.
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.priceLevel);
    }
}
