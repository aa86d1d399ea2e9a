/*
 * Models a bonus plan and measures how far a sales document reaches it. calculatePercent walks a
 * copy of the document's lines against a list of DiscountCriterion objects and writes running sums
 * into their total fields. It returns a whole-number percentage. findItem looks up products in one
 * of two lists, which are set through the package-private setters or restored from a Parcel.
 * Equality uses only code and name.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.util2.MoneyMath;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

@SuppressWarnings("unused")
public final class BonusPlan implements Parcelable {

	// Code, Name, Kind, TargetPrice

	public String code;
	public String name;
	public int mode;
	public int priority;
	public double target;

	public boolean isActive;

	private ArrayList<BonusProduct> items;
	private ArrayList<BonusProduct> secondaryItems;


	/**
	 * Compares only code and name, so plans that differ in mode, target or products are still
	 * equal. hashCode uses the same two fields to stay consistent.
	 */
	@Override
	public boolean equals(Object o) {
		if(this == o) {
			return true;
		}
		if (o instanceof BonusPlan) {
			BonusPlan plan = (BonusPlan)o;
			return TextUtils.equals(code, plan.code) && TextUtils.equals(name, plan.name);
		}
		return false;
	}


	public int hashCode() {
		int hash = 31 + (code == null? 0: code.hashCode());
		return 31 * hash + (name == null? 0: name.hashCode());
	}


	/**
	 * Returns 0 when the document has no lines, there are no criteria, or target is negative. A
	 * null document throws instead. Each line is consumed by the first criterion that matches it,
	 * so the order of the criteria decides where a shared line counts. Example: target 200, mode
	 * 1, matched net value 150 gives 75. A criterion with minAmount 10 and a quantity of 12 scores
	 * 120, so the result stays 75. The result can exceed 100.
	 */
	public int calculatePercent(SalesDocument document, ArrayList<DiscountCriterion> criteria, boolean inPackages) {
		if(document == null) {
			throw new IllegalArgumentException("Document is null");
		}
		ArrayList<DocumentLine> lines = document.getItems();
		if (lines == null || lines.isEmpty() || criteria == null || criteria.isEmpty()) {
			return 0;
		}
		if(target < 0) {
			return 0;
		}

		// Working on a copy lets lines be removed as they match while the document's own list
		// stays untouched.
		ArrayList<DocumentLine> linesCopy = new ArrayList<>(lines);
		BigDecimal total = BigDecimal.ZERO;

		for(DiscountCriterion crit: criteria) {
			// The totals live in the caller's criterion objects, so they are reset on every call
			// to drop sums left by an earlier call.
			crit.total = BigDecimal.ZERO;
		}

		for(DiscountCriterion crit: criteria) {
			for(Iterator<DocumentLine> i = linesCopy.iterator(); i.hasNext(); ) {
				DocumentLine line = i.next();
				// No promotions
				if(line.promotionId != null) {
					i.remove();
					continue;
				}
				// Check the items match the criterion
				if(crit.itemCode != null) {
					// matchMode 1 compares item ids, and any other value compares item groups. A
					// criterion with a null itemCode matches every remaining line.
					String code = (crit.matchMode == 1? line.itemId: line.itemGroup);
					if(!TextUtils.equals(code, crit.itemCode)) {
						continue;
					}
				}
				// Add up the criterion
				if(crit.minAmount > 0) {
					if(inPackages) {
						crit.total = crit.total.add(MoneyMath.toMoney3(line.quantity / line.packRatio));
					}
					else {
						crit.total = crit.total.add(MoneyMath.toMoney3(line.quantity));
					}
				}
				else {
					// Add up the target
					switch(mode) {
					// Mode 2 sums gross line values, mode 1 sums net line values, and mode 0 sums
					// quantities. Any other mode adds nothing, so total stays zero.
					case 2:
    					total = total.add(MoneyMath.lineTotal(line.grossPrice, line.quantity));
    					break;
					case 1:
    					total = total.add(MoneyMath.lineTotal(line.netPrice, line.quantity));
    					break;
					case 0:
						if(inPackages) {
							total = total.add(MoneyMath.toMoney3(line.quantity / line.packRatio));
						}
						else {
							total = total.add(MoneyMath.toMoney3(line.quantity));
						}
    					break;
					}
				}
				// Remove the line if matched
				i.remove();
			}
		}

		int value;
		// A zero target counts as fully met, which also avoids dividing by zero.
		if(target == 0) {
			value = 100;
		}
		else {
			// The cast truncates toward zero: a total of 149.99 against a target of 200 gives 74.
			value = (int)(total.doubleValue() * 100.0 / target);
		}

		for(DiscountCriterion crit: criteria) {
			if(crit.minAmount > 0) {
				// A single minimum that is not reached zeroes the whole result. Criteria with
				// minAmount of 0 or less never cap it.
				if(crit.total.doubleValue() < crit.minAmount) {
					return 0;
				}
				value = Math.min(value, (int)(crit.total.doubleValue() * 100 / crit.minAmount));
			}
		}
		return value;
	}


	/**
	 * Searches secondaryItems when discount is true and items otherwise, and returns the first
	 * match. A product with codeType 1 is matched on itemId, and any other codeType is matched on
	 * groupId. A null itemId returns null even for group-matched products.
	 */
	public BonusProduct findItem(String itemId, String groupId, boolean discount) {
		if(itemId == null) {
			return null;
		}
		ArrayList<BonusProduct> from = (discount? secondaryItems: items);
		if(from == null) {
			return null;
		}
		for(BonusProduct prod: from) {
			if(TextUtils.equals(prod.codeType == 1? itemId: groupId, prod.productCode)) {
				return prod;
			}
		}
		return null;
	}


	/**
	 * Returns the stored list itself, so changes made through it also change the plan.
	 */
	public ArrayList<BonusProduct> getItems() {
		return items;
	}

	public ArrayList<BonusProduct> getSecondaryItems() {
		return secondaryItems;
	}

	public boolean hasItems() {
		return items != null && !items.isEmpty();
	}

	public boolean hasSecondaryItems() {
		return secondaryItems != null && !secondaryItems.isEmpty();
	}

	void setItems(ArrayList<BonusProduct> from) {
		items = from;
	}

	void setSecondaryItems(ArrayList<BonusProduct> from) {
		secondaryItems = from;
	}

	/**
	 * Fills only code, name, mode and target. Priority stays 0, isActive false and both lists null
	 * until they are set.
	 */
	public BonusPlan(Cursor cursor) {
		code = cursor.getString(0);
		name = cursor.getString(1);
		mode = cursor.getInt(2);
		target = cursor.getDouble(3);
	}


	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(code);
		dest.writeString(name);
		dest.writeInt(mode);
		dest.writeInt(priority);
		dest.writeDouble(target);
		dest.writeInt(isActive? 1: 0);
		dest.writeTypedList(items);
		dest.writeTypedList(secondaryItems);
	}


	protected BonusPlan(Parcel in) {
		code = in.readString();
		name = in.readString();
		mode = in.readInt();
		priority = in.readInt();
		target = in.readDouble();
		isActive = in.readInt() != 0;
		items = in.createTypedArrayList(BonusProduct.CREATOR);
		secondaryItems = in.createTypedArrayList(BonusProduct.CREATOR);
	}


	public static final Creator<BonusPlan> CREATOR = new Creator<BonusPlan>() {
		@Override
		public BonusPlan createFromParcel(Parcel source) {
			return new BonusPlan(source);
		}


		@Override
		public BonusPlan[] newArray(int size) {
			return new BonusPlan[size];
		}
	};
}
