/*
 * Describes one product entry of a bonus plan, with its code, quantity bounds and discount rate,
 * loaded from a cursor row or a Parcel. Equality and hashing cover group, category, code, code
 * type, kind, the quantity bounds and enabled. They leave out productName, unit and discountRate,
 * so two entries that differ only in rate are equal. writeToParcel and the Parcel constructor
 * share one field order.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.text.StringUtils;

import java.util.Locale;

public final class BonusProduct implements Parcelable {

	// ProductGroup, ProductCategory, ProductCode, ProductName, Unit, CodeType, Kind, MinQuantity, MaxQuantity, Enabled, CustomDiscount

	public String productGroup;
	public String productCategory;
	public String productCode;
	public String productName;
	public String unit;
	public int codeType;
	public int kind;
	public double minQuantity;
	public double maxQuantity;
	public boolean enabled;
	
	/**
	 * Set from cursor column 10 and parcelled, but not part of equals or hashCode.
	 */
	public double discountRate;
	

	@Override
	public boolean equals(Object o) {
		if(this == o) {
			return true;
		}
		if (o instanceof BonusProduct) {
			BonusProduct prod = (BonusProduct)o;
			// productCode is compared through StringUtils.equals with the flag true, while
			// hashCode lowercases the code. Any change to one comparison must be mirrored in the
			// other to keep equal objects hashing alike.
			return TextUtils.equals(productGroup, prod.productGroup)
					&& TextUtils.equals(productCategory, prod.productCategory)
					&& StringUtils.equals(productCode, prod.productCode, true)
					&& codeType == prod.codeType && kind == prod.kind
					&& minQuantity == prod.minQuantity && maxQuantity == prod.maxQuantity
					&& enabled == prod.enabled;
		}
		return false;
	}
	
	
	public int hashCode() {
		int hash = 31 + (productGroup == null? 0: productGroup.hashCode());
		hash = 31 * hash + (productCategory == null? 0: productCategory.hashCode());
		// Lowercasing with the default locale makes codes that differ only in letter case produce
		// the same hash.
		hash = 31 * hash + (productCode == null? 0: productCode.toLowerCase(Locale.getDefault()).hashCode());
		hash = 31 * hash + codeType;
		hash = 31 * hash + kind;
		// Each double is folded into an int by XOR-ing the upper and lower 32 bits of its bit
		// pattern, the same folding Double.hashCode uses.
		long val = Double.doubleToLongBits(minQuantity);
		hash = 31 * hash + (int)(val ^ (val >>> 32));
		val = Double.doubleToLongBits(maxQuantity);
		hash = 31 * hash + (int)(val ^ (val >>> 32));
		return 31 * hash + (enabled? 1: 0);
	}


	/**
	 * Expects columns 0 to 10 in this field order. Any non-zero value in column 9 reads as
	 * enabled.
	 */
	public BonusProduct(Cursor cursor) {
		productGroup = cursor.getString(0);
		productCategory = cursor.getString(1);
		productCode = cursor.getString(2);
		productName = cursor.getString(3);
		unit = cursor.getString(4);
		codeType = cursor.getInt(5);
		kind = cursor.getInt(6);
		minQuantity = cursor.getDouble(7);
		maxQuantity = cursor.getDouble(8);
		enabled = cursor.getInt(9) != 0;
		discountRate = cursor.getDouble(10);
	}


	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(productGroup);
		dest.writeString(productCategory);
		dest.writeString(productCode);
		dest.writeString(productName);
		dest.writeString(unit);
		dest.writeInt(codeType);
		dest.writeInt(kind);
		dest.writeDouble(minQuantity);
		dest.writeDouble(maxQuantity);
		dest.writeInt(enabled? 1: 0);
		dest.writeDouble(discountRate);
	}


	protected BonusProduct(Parcel in) {
		productGroup = in.readString();
		productCategory = in.readString();
		productCode = in.readString();
		productName = in.readString();
		unit = in.readString();
		codeType = in.readInt();
		kind = in.readInt();
		minQuantity = in.readDouble();
		maxQuantity = in.readDouble();
		enabled = in.readInt() != 0;
		discountRate = in.readDouble();
	}


	public static final Creator<BonusProduct> CREATOR = new Creator<BonusProduct>() {
		@Override
		public BonusProduct createFromParcel(Parcel source) {
			return new BonusProduct(source);
		}


		@Override
		public BonusProduct[] newArray(int size) {
			return new BonusProduct[size];
		}
	};
}
