package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import app.sqlite.StatementBinder;
import app.util2.DateFormats;
import app.util2.MoneyMath;

import java.util.Date;

/**
 * Record of a particular document record (such as invoice number, receipt number).
 */
public final class DocumentRecord2 implements Cloneable, Parcelable, FieldProvider {

	/** Id of the entry in the database ({@code id} database field) */
	public long id;

	/** Id of the document ({@code uiddokumentu} database field) */
	public long documentUid;

	/** Id of the document type to which the record applies ({@code uidroz} database field) */
	public long documentTypeUid;

	/** Id of the document type ({@code idroz} database field, such as "FV", "PR" etc) */
	public String typeId;

	/** Name of the document type ({@code typroz} database field, such as "Faktury VAT") */
	public String typeName;

	/** Document ID ({@code iderp} database field) */
	public String erpId;

	/** Document number ({@code numerroz} database field) */
	public int number;

	/** Document issue date ({@code datawystroz} database field) */
	public Date issueDate;

	/** User-defined label ({@code tytulem} database field) */
	public String title;

	/** Document amount (positive value) ({@code kwota} database field) */
	public double amount;

	/** Document description ({@code opis} database field) */
	public String description;


	/**
	 * Creates a new document record entry for the given document. All fields except the
	 * description are initialized with values from the given records.
	 * @param doc a sales document the note refers to
	 * @param docRecord the record from which to import document record data
	 */
	public DocumentRecord2(SalesDocument doc, DocumentRecord docRecord) {
		if (doc != null) {
			this.documentUid = doc.oid;
		}
		if (docRecord != null) {
			this.documentTypeUid = docRecord.rowId;
			this.erpId = docRecord.erpId;
			this.issueDate = docRecord.issueDate;
			this.typeId = docRecord.documentId;
			this.typeName = docRecord.type;
			this.number = docRecord.number;
			// The title starts out as the document type id, not the type name.
			this.title = docRecord.documentId;
			// The amount is stored as a positive value rounded through MoneyMath, so the sign of
			// amountDue is dropped here.
			this.amount = MoneyMath.toMoney2(Math.abs(docRecord.amountDue)).doubleValue();
		}
	}


	@Override
	public Object getField(String var) {
		if (var == null) {
			return null;
		}
		// Names are matched case-insensitively against the database column names, so "KWOTA" and
		// "kwota" give the same field.
		if ("uiddokumentu".equalsIgnoreCase(var)) {
			return this.documentUid;
		} else if ("uidroz".equalsIgnoreCase(var)) {
			return this.documentTypeUid;
		} else if ("iderp".equalsIgnoreCase(var)) {
			return this.erpId;
		} else if ("idroz".equalsIgnoreCase(var)) {
			return this.typeId;
		} else if ("typroz".equalsIgnoreCase(var)) {
			return this.typeName;
		} else if ("numerroz".equalsIgnoreCase(var)) {
			return this.number;
		} else if ("datawystroz".equalsIgnoreCase(var)) {
			// The date is returned as text in the same yyyy-MM-dd form the cursor constructor
			// parses.
			return DateFormats.formatDate(issueDate, "yyyy-MM-dd");
		} else if ("tytulem".equalsIgnoreCase(var)) {
			return this.title;
		} else if ("kwota".equalsIgnoreCase(var)) {
			return this.amount;
		} else if ("opis".equalsIgnoreCase(var)) {
			return this.description;
		}
		return null;
	}

	public void bindValues(StatementBinder b) {
		// Bind order must match getColumnNames() and the five placeholders; a zero documentTypeUid
		// is stored as SQL NULL.
		b.reset()
			.bindNext(documentUid)
			.bindNext(documentTypeUid != 0 ? Long.valueOf(documentTypeUid) : null)
			.bindNext(title)
			.bindNext(amount)
			.bindNext(description);
	}

	/**
	 * Creates a copy of this object.
	 * @return a bitwise copy of this object
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// should never happen
			throw new AssertionError();
		}
	}

	/**
	 * Returns a comma-separated list of table column names used by this {@code DocumentRecord2}.
	 * @return the comma-separated list of column names
	 */
	public static String getColumnNames() {
		// Only five columns are written; the type, number and date fields come from a joined query
		// and are read-only here.
		return
				"uiddokumentu, uidroz, " +
				"tytulem, kwota, opis";
	}

	/**
	 * Returns a comma-separated list of placeholder characters.
	 * @return comma-separated placeholders.
	 */
	public static String getPlaceholders() {
		return "?, ?, ?, ?, ?";
	}

	// Parcelable interface

	public static final Parcelable.Creator<DocumentRecord2> CREATOR = new Parcelable.Creator<DocumentRecord2>() {
		@Override
		public DocumentRecord2 createFromParcel(Parcel source) {
			return new DocumentRecord2(source);
		}
		@Override
		public DocumentRecord2[] newArray(int size) {
			return new DocumentRecord2[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Read back in this exact order by the Parcel constructor; reordering either side corrupts
		// every later field.
		dest.writeLong(this.id);
		dest.writeString(this.erpId);
		dest.writeString(this.typeId);
		dest.writeString(this.typeName);
		dest.writeSerializable(this.issueDate);
		dest.writeInt(this.number);
		dest.writeLong(this.documentUid);
		dest.writeLong(this.documentTypeUid);
		dest.writeString(this.title);
		dest.writeDouble(this.amount);
		dest.writeString(this.description);
	}

	/**
	 * Creates a new document record by fetching values from the given cursor. Expects 11 columns
	 * at positions 0 (id), 1 (uiddokumentu), 2 (uidroz),
	 * 3 (tytulem), 4 (kwota), 5 (opis),
	 * 6 (iderp), 7 (idroz), 8 (typroz),
	 * 9 (numerroz), 10 (datawystroz).
	 * @param cursor the cursor with column data
	 */
	public DocumentRecord2(Cursor cursor) {
		this.id = cursor.getLong(0);
		this.documentUid = cursor.getLong(1);
		// NULL maps back to 0, mirroring bindValues() which writes 0 as NULL.
		this.documentTypeUid = cursor.isNull(2) ? 0 : cursor.getLong(2);
		this.title = cursor.getString(3);
		this.amount = cursor.getDouble(4);
		this.description = cursor.getString(5);
		this.erpId = cursor.getString(6);
		this.typeId = cursor.getString(7);
		this.typeName = cursor.getString(8);
		this.number = cursor.isNull(9) ? 0 : cursor.getInt(9);
		this.issueDate = DateFormats.parseDate(cursor.getString(10), "yyyy-MM-dd");
	}

	protected DocumentRecord2(Parcel in) {
		this.id = in.readLong();
		this.erpId = in.readString();
		this.typeId = in.readString();
		this.typeName = in.readString();
		this.issueDate = (Date) in.readSerializable();
		this.number = in.readInt();
		this.documentUid = in.readLong();
		this.documentTypeUid = in.readLong();
		this.title = in.readString();
		this.amount = in.readDouble();
		this.description = in.readString();
	}
}
