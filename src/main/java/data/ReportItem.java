package data;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.mayer.esale3.R;

import java.util.Date;

import print.Printable;

/**
 * Record of a particular report data item.
 */
public final class ReportItem implements Parcelable, Printable {

	/** Id of the report document type */
	public final int type;

	/** Number of documents */
	public final int number;

	/** Total quantity */
	public final double quantity;

	/** Total value */
	public final double value;

	/** Total amount */
	public final double total;

	/** Start date */
	public final Date startDate;

	/** End date */
	public final Date endDate;

	/** Report label */
	private String label;


	/**
	 * Creates a new report item record by fetching values from the given cursor. Expects 5
	 * columns at positions 0 (type), 1 (number of objects), 2 (total quantity), 3 (total value),
	 * 4 (total amount).
	 * @param cursor the cursor with column data
	 * @param startDate the report's start date
	 * @param endDate the report's end date
	 */
	public ReportItem(Cursor cursor, Date startDate, Date endDate) {
		this.type = cursor.getInt(0);
		// A null count becomes -1, which hasNumber() reads as absent, so a real count must never
		// be negative.
		this.number = cursor.isNull(1) ? -1 : cursor.getInt(1);
		// Null sums become NaN rather than 0 so that a missing column can be told apart from a
		// genuine zero total.
		this.quantity = cursor.isNull(2) ? Double.NaN : cursor.getDouble(2);
		this.value = cursor.isNull(3) ? Double.NaN : cursor.getDouble(3);
		this.total = cursor.isNull(4) ? Double.NaN : cursor.getDouble(4);
		this.startDate = startDate;
		this.endDate = endDate;
	}

	/**
	 * Returns the name of the specified type of report document.
	 * @param res resources for string localization
	 * @return the name of the document type or {@code null} if the type is unknown
	 */
	public String getItemName(Resources res) {
		// Type codes 0 to 13 must stay in step with getCode() and with the query producing column
		// 0; any other value yields null.
		switch (type) {
			case 0: return res.getString(R.string.report_item_invoices);
			case 1: return res.getString(R.string.report_item_receipts);
			case 2: return res.getString(R.string.report_item_delivery_notes);
			case 3: return res.getString(R.string.report_item_return_notes);
			case 4: return res.getString(R.string.report_item_sales);
			case 5: return res.getString(R.string.report_item_orders);
			case 6: return res.getString(R.string.report_item_turnover);
			case 7: return res.getString(R.string.report_item_cash_receipts);
			case 8: return res.getString(R.string.report_item_cash_payments);
			case 9: return res.getString(R.string.report_item_cash);
			case 10: return res.getString(R.string.report_item_cash_total);
			case 11: return res.getString(R.string.report_item_inventory_receipts);
			case 12: return res.getString(R.string.report_item_inventory_transfers);
			case 13: return res.getString(R.string.report_item_inventory_operations);
			default: return null;
		}
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Returns a short code describing the document type.
	 * @param res resources for string localization
	 * @return the document type code or {@code null} if the type is unknown
	 */
	public String getCode(Resources res) {
		// Same type numbering as getItemName(); adding a type means adding a case to both
		// switches.
		switch (type) {
			case 0: return res.getString(R.string.reports_data_FK);
			case 1: return res.getString(R.string.reports_data_PR);
			case 2: return res.getString(R.string.reports_data_DD);
			case 3: return res.getString(R.string.reports_data_DZ);
			case 4: return res.getString(R.string.reports_data_SALES);
			case 5: return res.getString(R.string.reports_data_ZA);
			case 6: return res.getString(R.string.reports_data_TURNOVER);
			case 7: return res.getString(R.string.reports_data_KP);
			case 8: return res.getString(R.string.reports_data_KW);
			case 9: return res.getString(R.string.reports_data_CASH);
			case 10: return res.getString(R.string.reports_data_CASH_TOTAL);
			case 11: return res.getString(R.string.reports_data_MP);
			case 12: return res.getString(R.string.reports_data_MW);
			case 13: return res.getString(R.string.reports_data_WAREHOUSE_OPS);
			default: return null;
		}
	}

	/**
	 * Returns whether the total amount field is present.
	 * @return {@code true} if the {@link #total} field has a value, {@code false} otherwise
	 */
	public boolean hasTotal() {
		return !Double.isNaN(total);
	}

	/**
	 * Returns whether the number of documents field is present.
	 * @return {@code true} if the {@link #number} field has a value, {@code false} otherwise
	 */
	public boolean hasNumber() {
		// Only the -1 sentinel set for a null column is meant here; a count of 0 still counts as
		// present.
		return number >= 0;
	}

	/**
	 * Returns whether the total value field is present.
	 * @return {@code true} if the {@link #value} field has a value, {@code false} otherwise
	 */
	public boolean hasValue() {
		return !Double.isNaN(value);
	}

	/**
	 * Returns whether the total quantity field is present.
	 * @return {@code true} if the {@link #quantity} field has a value, {@code false} otherwise
	 */
	public boolean hasQuantity() {
		return !Double.isNaN(quantity);
	}

	/**
	 * Sets the label for this report.
	 * @param label the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	// Parcelable interface

	public static final Creator<ReportItem> CREATOR = new Creator<ReportItem>() {

		@Override
		public ReportItem createFromParcel(Parcel source) {
			return new ReportItem(source);
		}

		@Override
		public ReportItem[] newArray(int size) {
			return new ReportItem[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order must match the Parcel constructor exactly, since values are read back by
		// position, not by name.
		dest.writeInt(type);
		dest.writeInt(number);
		dest.writeDouble(quantity);
		dest.writeDouble(value);
		dest.writeDouble(total);
		dest.writeSerializable(startDate);
		dest.writeSerializable(endDate);
		// The label is not part of the cursor data but is carried through the parcel so a set
		// label survives recreation.
		dest.writeString(label);
	}

	/**
	 * Reads in the same order writeToParcel() writes; NaN and -1 markers pass through unchanged.
	 */
	protected ReportItem(Parcel in) {
		this.type = in.readInt();
		this.number = in.readInt();
		this.quantity = in.readDouble();
		this.value = in.readDouble();
		this.total = in.readDouble();
		this.startDate = (Date) in.readSerializable();
		this.endDate = (Date) in.readSerializable();
		this.label = in.readString();
	}
}
