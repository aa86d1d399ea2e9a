/*
 * Holds a receivable record for a document, with customer, dates and amounts. It can be built from
 * a SalesDocument, read from a cursor row or a Parcel, bound into an SQL statement, or read back
 * by column name through getField. getColumnNames, getPlaceholders and bindValues all list the
 * same eleven columns in one order, and rowId is not among them. Dates are stored as "yyyy-MM-dd"
 * text, so their time of day is dropped.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import app.sqlite.StatementBinder;
import app.util2.DateFormats;

import java.util.Date;

@SuppressWarnings("EmptyMethod")
public final class DocumentRecord implements Parcelable, FieldProvider {

	// erpId, customerId, documentId, type, number, issueDate, paymentDate, amountDue, initialValue, notes, isNew
	
	public long rowId;
	public String erpId;
	public String customerId;
	public String documentId;
	public String type;
	public int number;
	public Date issueDate;
	public Date paymentDate;
	public double amountDue;
	public double initialValue;
	public boolean isNew;
	public String notes;

	
	@Override
	public Object getField(String name) {
		if(name == null) {
			return null;
		}
		if("iderp".equalsIgnoreCase(name)) {
			return erpId;
		}
		if("idklienta".equalsIgnoreCase(name)) {
			return customerId;
		}
		if("iddokumentu".equalsIgnoreCase(name)) {
			return documentId;
		}
		if("typ".equalsIgnoreCase(name)) {
			return type;
		}
		if("numer".equalsIgnoreCase(name)) {
			return number;
		}
		if("datawyst".equalsIgnoreCase(name)) {
			return DateFormats.formatDate(issueDate, "yyyy-MM-dd");
		}
		if("dataplat".equalsIgnoreCase(name)) {
			return DateFormats.formatDate(paymentDate, "yyyy-MM-dd");
		}
		if("dozaplaty".equalsIgnoreCase(name)) {
			return amountDue;
		}
		if("wartoscpocz".equalsIgnoreCase(name)) {
			return initialValue;
		}
		if("uwagi".equalsIgnoreCase(name)) {
			return notes;
		}
		if("nowy".equalsIgnoreCase(name)) {
			return isNew;
		}

		return null;
	}
	
	
	/**
	 * The column order here must match bindValues, and the count must match getPlaceholders.
	 */
	public static String getColumnNames() {
		return "iderp, idklienta, iddokumentu, typ, numer, datawyst, dataplat, dozaplaty, wartoscpocz, uwagi, nowy";
	}
	
	public static String getPlaceholders() {
		return "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
	}

	/**
	 * Starts from reset and binds eleven values in column order. rowId is not bound.
	 */
	public void bindValues(StatementBinder binder) {
		binder.reset().bindNext(erpId).bindNext(customerId).bindNext(documentId).bindNext(type)
			.bindNext(number).bindNext(DateFormats.formatDate(issueDate, "yyyy-MM-dd"))
			.bindNext(DateFormats.formatDate(paymentDate, "yyyy-MM-dd")).bindNext(amountDue)
			.bindNext(initialValue).bindNext(notes).bindNext(isNew);
	}
	
	
	/**
	 * Both erpId and documentId take the source's documentId. customerId is the payer when one is
	 * set and the client otherwise. amountDue and initialValue both start at the gross total, and
	 * notes stays null. The source's type must be non-null for toString.
	 */
	public DocumentRecord(SalesDocument source) {
		erpId = source.documentId;
		customerId = source.clientId;
		if(source.payerId != null) {
			customerId = source.payerId;
		}
		documentId = source.documentId;
		type = source.type.toString();
		number = source.number;
		issueDate = source.created;
		paymentDate = source.getDueDate();
		initialValue = amountDue = source.brutto;
		isNew = true;
	}
	
	
	// Parcelable implementation
	public int describeContents() {
		return 0;
	}

	/**
	 * Dates travel as Serializable objects, so a null date is written as null.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(rowId);
		dest.writeString(erpId);
		dest.writeString(customerId);
		dest.writeString(documentId);
		dest.writeString(type);
		dest.writeInt(number);
		dest.writeSerializable(issueDate);
		dest.writeSerializable(paymentDate);
		dest.writeDouble(amountDue);
		dest.writeDouble(initialValue);
		dest.writeInt(isNew? 1: 0);
		dest.writeString(notes);
	}

	/**
	 * Expects the row id in column 0, then the columns in getColumnNames order. A null number or
	 * initialValue becomes 0.
	 */
	public DocumentRecord(Cursor cursor) {
		rowId = cursor.getLong(0);
		erpId = cursor.getString(1);
		customerId = cursor.getString(2);
		documentId = cursor.getString(3);
		type = cursor.getString(4);
		number = cursor.isNull(5)? 0: cursor.getInt(5);
		issueDate = DateFormats.parseDate(cursor.getString(6), "yyyy-MM-dd");
		paymentDate = DateFormats.parseDate(cursor.getString(7), "yyyy-MM-dd");
		amountDue = cursor.getDouble(8);
		initialValue = cursor.isNull(9)? 0.0: cursor.getDouble(9);
		isNew = cursor.getInt(10) != 0;
		notes = cursor.getString(11);
	}

	protected DocumentRecord(Parcel in) {
		rowId = in.readLong();
		erpId = in.readString();
		customerId = in.readString();
		documentId = in.readString();
		type = in.readString();
		number = in.readInt();
		issueDate = (Date)in.readSerializable();
		paymentDate = (Date)in.readSerializable();
		amountDue = in.readDouble();
		initialValue = in.readDouble();
		isNew = in.readInt() != 0;
		notes = in.readString();
	}

	public static final Creator<DocumentRecord> CREATOR = new Creator<DocumentRecord>() {
		@Override
		public DocumentRecord createFromParcel(Parcel in) {
			return new DocumentRecord(in);
		}

		@Override
		public DocumentRecord[] newArray(int size) {
			return new DocumentRecord[size];
		}
	};
}
