/*
 * Holds a task with four dates, a status and notes, loaded from a cursor row or a Parcel, or
 * started from a ScheduleEntry. bindValues fills an insert or update statement whose column list
 * and placeholders come from the static helpers. Dates are stored as "yyyy-MM-dd HH:mm:ss" text.
 * taskId is read from the cursor but never bound.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import app.sqlite.StatementBinder;
import app.util2.DateFormats;

import java.util.Date;

@SuppressWarnings("unused, SameParameterValue, EmptyMethod")
public final class TaskRecord implements Parcelable {

	// id, subject, startDate, dueDate, completionDate, reminderDate, status, notes
	
	public long taskId;
	public String subject;
	public Date startDate;
	public Date dueDate;
	public Date completionDate;
	public Date reminderDate;
	public int status;
	public String notes;
	
	
	/**
	 * Binds seven values, subject then the four dates, status and notes, matching the seven names
	 * and placeholders below by position.
	 */
	public void bindValues(StatementBinder binder) {
		binder.reset().bindNext(subject)
				.bindNext(DateFormats.formatDate(startDate, "yyyy-MM-dd HH:mm:ss"))
				.bindNext(DateFormats.formatDate(dueDate, "yyyy-MM-dd HH:mm:ss"))
				.bindNext(DateFormats.formatDate(completionDate, "yyyy-MM-dd HH:mm:ss"))
				.bindNext(DateFormats.formatDate(reminderDate, "yyyy-MM-dd HH:mm:ss"))
				.bindNext(status).bindNext(notes);
	}


	/**
	 * Copies only the schedule's clientId into subject and sets status to -1. The dates stay null
	 * and taskId stays 0.
	 */
	public TaskRecord(ScheduleEntry schedule) {
		subject = schedule.clientId;
		status = -1;
	}


	public static String getColumnNames() {
		return "idzadania, datarozpoczecia, datazakonczenia, datawykonania, dataprzypomnienia, status, uwagi";
	}
	
	public static String getPlaceholders() {
		return "?, ?, ?, ?, ?, ?, ?";
	}
	
	/**
	 * bindValues fills these seven placeholders in order, so any extra placeholder a caller
	 * appends must be bound after them.
	 */
	public static String getUpdateClause() {
		return "idzadania = ?, datarozpoczecia = ?, datazakonczenia = ?, datawykonania = ?, dataprzypomnienia = ?, status = ?, uwagi = ?";
	}
	
	// Parcelable implementation
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order must match the Parcel constructor. Dates travel as Serializable objects, so
	 * null is allowed.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(taskId);
		dest.writeString(subject);
		dest.writeSerializable(startDate);
		dest.writeSerializable(dueDate);
		dest.writeSerializable(completionDate);
		dest.writeSerializable(reminderDate);
		dest.writeInt(status);
		dest.writeString(notes);
	}

	/**
	 * Column 0 holds taskId. A null date column becomes a null Date without being parsed.
	 */
	public TaskRecord(Cursor cursor) {
		taskId = cursor.getLong(0);
		subject = cursor.getString(1);
		startDate = cursor.isNull(2)? null: DateFormats.parseDate(cursor.getString(2), "yyyy-MM-dd HH:mm:ss");
		dueDate = cursor.isNull(3)? null: DateFormats.parseDate(cursor.getString(3), "yyyy-MM-dd HH:mm:ss");
		completionDate = cursor.isNull(4)? null: DateFormats.parseDate(cursor.getString(4), "yyyy-MM-dd HH:mm:ss");
		reminderDate = cursor.isNull(5)? null: DateFormats.parseDate(cursor.getString(5), "yyyy-MM-dd HH:mm:ss");
		status = cursor.getInt(6);
		notes = cursor.getString(7);
	}

	protected TaskRecord(Parcel in) {
		taskId = in.readLong();
		subject = in.readString();
		startDate = (Date)in.readSerializable();
		dueDate = (Date)in.readSerializable();
		completionDate = (Date)in.readSerializable();
		reminderDate = (Date)in.readSerializable();
		status = in.readInt();
		notes = in.readString();
	}

	public static final Creator<TaskRecord> CREATOR = new Creator<TaskRecord>() {
		@Override
		public TaskRecord createFromParcel(Parcel in) {
			return new TaskRecord(in);
		}

		@Override
		public TaskRecord[] newArray(int size) {
			return new TaskRecord[size];
		}
	};
}
