/*
 * Holds a print job's progress (state, title, copy counts, creation time) and carries it across
 * Android processes as a Parcelable.
 */
package print;

import android.os.Parcel;
import android.os.Parcelable;

public final class JobStatus implements Parcelable {

    /**
     * Holds the code last passed to notifyState; 1 is set at creation, before any job step runs.
     */
    int state;
    String title;
    int copies;
    /**
     * Defaults to 1. PrintSession resets it to the copy count, and DocumentPrintJob counts it down
     * per copy sent.
     */
    int copiesLeft = 1;
    long createdAt;

    JobStatus() {
        createdAt = System.currentTimeMillis();
        copies = 1;
        state = 1;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly: title, createdAt, copies,
        // copiesLeft, state.
        dest.writeString(this.title);
        dest.writeLong(this.createdAt);
        dest.writeInt(this.copies);
        dest.writeInt(this.copiesLeft);
        dest.writeInt(this.state);
    }

    protected JobStatus(Parcel in) {
        this.title = in.readString();
        this.createdAt = in.readLong();
        this.copies = in.readInt();
        this.copiesLeft = in.readInt();
        this.state = in.readInt();
    }

    public static final Parcelable.Creator<JobStatus> CREATOR = new Parcelable.Creator<JobStatus>() {
        @Override
        public JobStatus createFromParcel(Parcel source) {
            return new JobStatus(source);
        }

        @Override
        public JobStatus[] newArray(int size) {
            return new JobStatus[size];
        }
    };
}
