/*
 * Holds one place, filled from a cursor row by column position or from a Parcel, and written to a
 * Parcel in the same field order the Parcel constructor reads. Equality and hashing use only name,
 * address, phone, email and summary, so records that differ in id, parent id, website, category,
 * hours or rating still compare equal and share a hash.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public final class PlaceRecord implements Parcelable {
    public long id;
    public long parentId;
    public String name;
    public String address;
    public String phone;
    public String website;
    public String category;
    public String hours;
    public String email;
    public String summary;
    public double rating;

    /* Cursor MUST be on proper row during construction
     * No move methods are called on the cursor
     */
    public PlaceRecord(Cursor cursor) {
        if (cursor == null)
            throw new IllegalArgumentException("Cursor is null");

        // Columns are read by fixed position 0 to 10, so the query's projection must list them in
        // this order.
        id = cursor.getLong(0);
        parentId = cursor.getLong(1);
        name = cursor.getString(2);
        address = cursor.getString(3);
        phone = cursor.getString(4);
        website = cursor.getString(5);
        category = cursor.getString(6);
        hours = cursor.getString(7);
        email = cursor.getString(8);
        summary = cursor.getString(9);
        rating = cursor.getDouble(10);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof PlaceRecord))
            return false;

        PlaceRecord record = (PlaceRecord) o;
        // TextUtils.equals treats two nulls as equal, but a null and an empty string as different.
        return TextUtils.equals(name, record.name) &&
                TextUtils.equals(address, record.address) &&
                TextUtils.equals(phone, record.phone) &&
                TextUtils.equals(email, record.email) &&
                TextUtils.equals(summary, record.summary);
    }

    @Override
    public int hashCode() {
        // Folds the same five fields as equals with multiplier 31, with nulls counting as 0, so
        // equal records hash alike; with all five null the result is 31^5 = 28629151, and larger
        // values wrap in int arithmetic.
        int hash = 31 + (name == null ? 0 : name.hashCode());
        hash *= 31;
        hash += address == null ? 0 : address.hashCode();
        hash *= 31;
        hash += phone == null ? 0 : phone.hashCode();
        hash *= 31;
        hash += email == null ? 0 : email.hashCode();
        hash *= 31;
        return hash + (summary == null ? 0 : summary.hashCode());
    }

    /* ********************************************************************************************
     * Parcelable
     * ******************************************************************************************/

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id is written first, so a record read back from a parcel keeps its id.
        dest.writeLong(id);
        dest.writeLong(parentId);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(phone);
        dest.writeString(website);
        dest.writeString(category);
        dest.writeString(hours);
        dest.writeString(email);
        dest.writeString(summary);
        dest.writeDouble(rating);
    }

    /**
     * Android uses this static creator to rebuild records from a Parcel; it delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<PlaceRecord> CREATOR =
            new Parcelable.Creator<PlaceRecord>() {
                @Override
                public PlaceRecord createFromParcel(Parcel src) {
                    return new PlaceRecord(src);
                }

                @Override
                public PlaceRecord[] newArray(int size) {
                    return new PlaceRecord[size];
                }
            };

    /**
     * Must read fields in exactly the order writeToParcel writes them, id first and rating last,
     * or every later field would be misread.
     */
    protected PlaceRecord(Parcel src) {
        id = src.readLong();
        parentId = src.readLong();
        name = src.readString();
        address = src.readString();
        phone = src.readString();
        website = src.readString();
        category = src.readString();
        hours = src.readString();
        email = src.readString();
        summary = src.readString();
        rating = src.readDouble();
    }
}
