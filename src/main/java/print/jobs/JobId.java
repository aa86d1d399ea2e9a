package print.jobs;

import android.os.Parcel;
import android.os.Parcelable;

import print.Printable;

/**
 * A printable that carries only a row id; the receivables printout reads it as the client's
 * rowid.
 */
public final class JobId implements Parcelable, Printable {

    public final long jobId;

    public JobId(long jobId) {
        this.jobId = jobId;
    }

    protected JobId(Parcel in) {
        // Reads the one long that writeToParcel writes; both must keep the same order.
        jobId = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(jobId);
    }

    /**
     * Android rebuilds parcelled objects through this public static field named CREATOR.
     */
    public static final Creator<JobId> CREATOR = new Creator<JobId>() {
        @Override
        public JobId createFromParcel(Parcel source) {
            return new JobId(source);
        }

        @Override
        public JobId[] newArray(int size) {
            return new JobId[size];
        }
    };
}
