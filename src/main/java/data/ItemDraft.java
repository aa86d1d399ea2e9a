/*
 * Holds one draft item record read from a cursor row and passes it between components as a
 * Parcelable. The cursor constructor, writeToParcel and the Parcel constructor all use the same
 * field order: id, code, short name, category, title, weight, amount, note, extra. Equality and
 * hashing use every field except recordId.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

import app.text.StringUtils;

public final class ItemDraft implements Parcelable {

    public long recordId;
    public String code;
    public double amount;
    public String note;
    public String category;
    public String title;
    public String shortName;
    public double weight;
    public String extra;

    /**
     * Reads the 9 columns by position, so the query must select them in the listed order.
     */
    public ItemDraft(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException("Cursor is null");
        }
        // A NULL id becomes 0 rather than being read from the cursor.
        this.recordId = cursor.isNull(0) ? 0 : cursor.getLong(0);
        this.code = cursor.getString(1);
        this.shortName = cursor.getString(2);
        this.category = cursor.getString(3);
        this.title = cursor.getString(4);
        this.weight = cursor.getDouble(5);
        this.amount = cursor.getDouble(6);
        this.note = cursor.getString(7);
        this.extra = cursor.getString(8);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof ItemDraft) {
            ItemDraft other = (ItemDraft) o;
            // The negated chain returns true only when all eight compared fields match. category
            // is compared through StringUtils with the true flag, and every other field is
            // compared exactly.
            return !TextUtils.equals(code, other.code)
                    || !TextUtils.equals(shortName, other.shortName)
                    || !StringUtils.equals(category, other.category,  true)
                    || !TextUtils.equals(title, other.title)
                    || !TextUtils.equals(note, other.note)
                    || !TextUtils.equals(extra, other.extra)
                    || amount != other.amount
                    || weight != other.weight
                    ? false : true;

        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((code == null) ? 0 : code.hashCode());
        result = prime * result + ((shortName == null) ? 0 : shortName.hashCode());
        // category is lowercased with the default locale to match its flagged comparison in
        // equals.
        result = prime * result + ((category == null) ? 0 : category.toLowerCase(Locale.getDefault()).hashCode());
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result + ((note == null) ? 0 : note.hashCode());
        result = prime * result + ((extra == null) ? 0 : extra.hashCode());
        result = prime * result + (int) (Double.doubleToLongBits(amount) ^ (Double.doubleToLongBits(amount) >>> 32));
        result = prime * result + (int) (Double.doubleToLongBits(weight) ^ (Double.doubleToLongBits(weight) >>> 32));
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(recordId);
        dest.writeString(code);
        dest.writeString(shortName);
        dest.writeString(category);
        dest.writeString(title);
        dest.writeDouble(weight);
        dest.writeDouble(amount);
        dest.writeString(note);
        dest.writeString(extra);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the same order writeToParcel writes, which is also the cursor column order.
     */
    protected ItemDraft(Parcel in) {
        recordId = in.readLong();
        code = in.readString();
        shortName = in.readString();
        category = in.readString();
        title = in.readString();
        weight = in.readDouble();
        amount = in.readDouble();
        note = in.readString();
        extra = in.readString();
    }

    public static final Creator<ItemDraft> CREATOR = new Creator<ItemDraft>() {
        @Override
        public ItemDraft createFromParcel(Parcel in) {
            return new ItemDraft(in);
        }

        @Override
        public ItemDraft[] newArray(int size) {
            return new ItemDraft[size];
        }
    };
}
