package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/** A document that can be linked to another one: rowid and document id. */
public final class Document implements Parcelable {
    /** dokumenty._id */ public long id;
    /** dokumenty.id, e.g. "DD/1/2024" */ public String name;

    /** Reads _id and id, the first two columns. */
    public Document(Cursor cursor) {
        id = cursor.getLong(0);
        name = cursor.getString(1);
    }

    protected Document(Parcel in) {
        // Reads must follow the order of writeToParcel: the long id, then the name.
        id = in.readLong();
        name = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
    }

    /**
     * Required by Parcelable; builds each instance through the protected Parcel constructor.
     */
    public static final Creator<Document> CREATOR = new Creator<Document>() {
        @Override
        public Document createFromParcel(Parcel in) {
            return new Document(in);
        }

        @Override
        public Document[] newArray(int size) {
            return new Document[size];
        }
    };
}
