/*
 * Describes a rule that selects document lines by item code and match mode, with optional quantity
 * bounds, loaded from a cursor row or a Parcel. The total field is working state:
 * BonusPlan.calculatePercent resets it and adds matched quantities into it. Equality uses only
 * category, item code and match mode.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.text.StringUtils;

import java.math.BigDecimal;
import java.util.Locale;

public final class DiscountCriterion implements Parcelable {

	public String category;
	public String itemCode;
	public String description;
	public String name;
	public int matchMode;
	public double minAmount;

	public double maxAmount;

	/**
	 * Neither constructor sets this field and it is not parcelled, so it stays null until
	 * calculatePercent resets it to zero.
	 */
	public BigDecimal total;

	@Override
	public boolean equals(Object o) {
		if(this == o) {
			return true;
		}
		if (o instanceof DiscountCriterion) {
			DiscountCriterion crit = (DiscountCriterion)o;
			// Description, name and both amounts are ignored, so rules that differ only in their
			// limits are equal.
			return TextUtils.equals(category, crit.category) && StringUtils.equals(itemCode,
					crit.itemCode, true)
					&& (matchMode == crit.matchMode);
		}
		return false;
	}
	
	
	public int hashCode() {
		int hash = 31 + (category == null? 0: category.hashCode());
		// Lowercasing with the default locale makes item codes that differ only in case hash
		// alike, in step with the flag passed in equals.
		hash = 31 * hash + (itemCode == null? 0: itemCode.toLowerCase(Locale.getDefault()).hashCode());
		return 31 * hash + matchMode;
	}


	/**
	 * Expects columns 0 to 6 in this order.
	 */
	public DiscountCriterion(Cursor cursor) {
		category = cursor.getString(0);
		itemCode = cursor.getString(1);
		description = cursor.getString(2);
		name = cursor.getString(3);
		matchMode = cursor.getInt(4);
		minAmount = cursor.getDouble(5);
		maxAmount = cursor.getDouble(6);
	}


	@Override
	public int describeContents() {
		return 0;
	}


	/**
	 * The field order must match the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(category);
		dest.writeString(itemCode);
		dest.writeString(description);
		dest.writeString(name);
		dest.writeInt(matchMode);
		dest.writeDouble(minAmount);
		dest.writeDouble(maxAmount);
	}


	protected DiscountCriterion(Parcel in) {
		category = in.readString();
		itemCode = in.readString();
		description = in.readString();
		name = in.readString();
		matchMode = in.readInt();
		minAmount = in.readDouble();
		maxAmount = in.readDouble();
	}


	public static final Creator<DiscountCriterion> CREATOR = new Creator<DiscountCriterion>() {
		@Override
		public DiscountCriterion createFromParcel(Parcel source) {
			return new DiscountCriterion(source);
		}


		@Override
		public DiscountCriterion[] newArray(int size) {
			return new DiscountCriterion[size];
		}
	};
}
