/*
 * Base for parcelable entities that builds a display string from its fields and writes them to a
 * Parcel in an order that the protected Parcel constructor reads back.
 */
package data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public abstract class NamedEntity implements Parcelable {
    public String code;
    public String tag;
    public String text;
    public String note;
    public boolean enabled;
    public long timestamp;

    protected NamedEntity() {}

    public String describe(boolean showTag) {
        // The tag is shown only if asked for and non-empty.
        showTag &= !TextUtils.isEmpty(tag);

        // For example, text "Milk" with tag "X" gives "[X] Milk"; with no text it gives "[X]";
        // with no text and no shown tag it gives the code in braces.
        if (!TextUtils.isEmpty(text))
            return showTag ? String.format("[%s] %s", tag, text) : text;
        else if (showTag)
            return String.format("[%s]", tag);
        else
            return String.format("{%s}", code);
    }

    @Override
    public String toString() { return describe(true); }

    /* ********************************************************************************************
     * Parcelable
     * ******************************************************************************************/

    @Override
    public int describeContents() {
        return 0; // no special contents to describe
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(tag);
        dest.writeString(text);
        dest.writeString(note);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeLong(timestamp);
    }

    /**
     * Reads must follow writeToParcel's order exactly, so a change to one needs the same change in
     * the other.
     */
    protected NamedEntity(Parcel src) {
        code = src.readString();
        tag = src.readString();
        text = src.readString();
        note = src.readString();
        enabled = src.readInt() != 0;
        timestamp = src.readLong();
    }
}
