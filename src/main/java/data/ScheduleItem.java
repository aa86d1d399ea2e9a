package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;

import app.util2.DateFormats;

/**
 * A schedule item with its subtasks, products and criteria.
 */
public final class ScheduleItem implements Parcelable
{
	/**
	 * The start date.
	 */
	public Date startDate;
	/**
	 * The end date.
	 */
	public Date endDate;
	/**
	 * The item ID.
	 */
	public String id;
	/**
	 * Whether the item is enabled or not.
	 */
	public boolean enabled;
	/**
	 * The count.
	 */
	public int count;
	/**
	 * Whether the progress of any subtask decreased on the last refresh.
	 */
	public boolean changed;
	/**
	 * The item title.
	 */
	public String title;
	/**
	 * The priority.
	 */
	public int priority;
	/**
	 * The status.
	 */
	public int status;
	/**
	 * The item type.
	 */
	public int type = 0;
	/**
	 * The products searched when prices are requested.
	 */
	private ArrayList<BonusProduct> aliases;
	/**
	 * The products searched otherwise.
	 */
	private ArrayList<BonusProduct> labels;
	/**
	 * The criteria passed to the subtask progress calculation.
	 */
	private ArrayList<DiscountCriterion> images;
	/**
	 * The subtasks.
	 */
	private ArrayList<BonusPlan> subtasks;

	/**
	 * Creates a schedule item with the data from the cursor.
	 *
	 * @param cursor the cursor object which is pointing to a table record
	 */
	public ScheduleItem(Cursor cursor) {
		// Column order: id, title, type, start, end, priority, status, enabled.
		this.id = cursor.getString(0);
		this.title = cursor.getString(1);
		this.type = cursor.getInt(2);
		// Dates may come with or without a time part.
		this.startDate = DateFormats.parseDate(cursor.getString(3), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
		this.endDate = DateFormats.parseDate(cursor.getString(4), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
		this.priority = cursor.getInt(5);
		this.status = cursor.getInt(6);
		// Whether this plan is active
		this.enabled = cursor.getInt(7) != 0;
	}
	/**
	 * Updates the progress values of the subtasks for this item.
	 *
	 * @param document the order data
	 */
	public void refreshProgress(SalesDocument document) {
		this.changed = false;

		// Only type 1 items have subtasks; setSubtasks leaves the list null for other types.
		if (this.type == 1) {
			int newPriority;

			// Process each subtask
			for (BonusPlan subtask : subtasks) {
				// Save the previous progress
				int oldPriority = subtask.priority;
				// Set the new progress
				newPriority = subtask.calculatePercent(document, images, enabled);
				// The subtask priority field holds the progress percent.
				subtask.priority = newPriority;
				// Check if the progress decreased
				this.changed = this.changed || (newPriority < oldPriority);
			}
		}
	}
	/**
	 * Gets the matching product.
	 *
	 * @param productId the product ID
	 * @param code      the product code
	 * @param priced    whether to search the priced list
	 * @return the product, or {@code null} if not found
	 */
	public BonusProduct findLabel(String productId, String code, boolean priced) {
		if (productId == null) {
			return null;
		}
		// Get the list to search
		ArrayList<BonusProduct> items = priced ? aliases : labels;

		if (items == null) {
			return null;
		}
		// Compare each item
		for (BonusProduct item : items) {
			// idType 1 matches the product ID; any other value matches the product code.
			String value = item.codeType == 1 ? productId : code;
			if (TextUtils.equals(value, item.productCode)) {
				return item;
			}
		}
		return null;
	}
	/**
	 * Gets the subtask with the specified code.
	 *
	 * @param code the subtask code
	 * @return the subtask, or {@code null} if not found
	 */
	public BonusPlan findSubtask(String code) {
		if (subtasks == null) {
			return null;
		} else {
			// Validate the code
			if (code == null) {
				return null;
			}
			// Compare each item
			for (BonusPlan subtask : subtasks) {
				if (code.equals(subtask.code)) {
					return subtask;
				}
			}
		}
		return null;
	}
	/**
	 * Gets the criteria.
	 *
	 * @return the criteria
	 */
	public ArrayList<DiscountCriterion> getImages() {
		return images;
	}
	/**
	 * Sets the criteria.
	 *
	 * @param items the criteria
	 */
	void setImages(ArrayList<DiscountCriterion> items) {
		this.images = items;
	}
	/**
	 * Gets the products searched when no prices are requested.
	 *
	 * @return the products
	 */
	public ArrayList<BonusProduct> getLabels() {
		return labels;
	}
	/**
	 * Sets the products searched when no prices are requested; only for type 0.
	 *
	 * @param items the products
	 */
	void setLabels(ArrayList<BonusProduct> items) {
		// Ignored for types other than 0, so those items keep null lists.
		if (type == 0) {
			this.labels = items;
		}
	}
	/**
	 * Gets the products searched when prices are requested.
	 *
	 * @return the products
	 */
	public ArrayList<BonusProduct> getAliases() {
		return aliases;
	}
	/**
	 * Sets the products searched when prices are requested; only for type 0.
	 *
	 * @param items the products
	 */
	void setAliases(ArrayList<BonusProduct> items) {
		if (type == 0) {
			this.aliases = items;
		}
	}
	/**
	 * Gets the subtasks of this item.
	 *
	 * @return the subtasks
	 */
	public ArrayList<BonusPlan> getSubtasks() {
		return subtasks;
	}
	/**
	 * Sets the subtasks of this item; only for type 1.
	 *
	 * @param items the subtasks
	 */
	void setSubtasks(ArrayList<BonusPlan> items) {
		if (type == 1) {
			this.subtasks = items;
		}
	}
	/**
	 * Compares the two schedule items.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o instanceof ScheduleItem) {
			ScheduleItem i = (ScheduleItem)o;
			
			// Equality and hashCode depend only on the id.
			return TextUtils.equals(id, i.id);
		}
		return false;
	}
	/**
	 * Checks whether the item has criteria.
	 *
	 * @return {@code true} if the list is not empty, otherwise {@code false}
	 */
	public boolean hasImages() {
		return images != null && !images.isEmpty();
	}
	/**
	 * Checks whether the item has products searched without prices.
	 *
	 * @return {@code true} if the list is not empty, otherwise {@code false}
	 */
	public boolean hasLabels() {
		return labels != null && !labels.isEmpty();
	}
	/**
	 * Checks whether the item has products searched with prices.
	 *
	 * @return {@code true} if the list is not empty, otherwise {@code false}
	 */
	public boolean hasAliases() {
		return aliases != null && !aliases.isEmpty();
	}
	/**
	 * Checks whether the item has subtasks.
	 *
	 * @return {@code true} if the item includes subtasks, otherwise {@code false}
	 */
	public boolean hasSubtasks() {
		return subtasks != null && !subtasks.isEmpty();
	}
	/**
	 * Checks whether the count is positive.
	 *
	 * @return {@code true} if the count is positive, otherwise {@code false}
	 */
	public boolean hasCount() {
		return count > 0;
	}
	/**
	 * Checks whether the item is complete; a type 1 item needs a subtask at 100 percent.
	 *
	 * @return {@code true} if the item is completed
	 */
	public boolean isComplete() {
		switch (type) {
			default:
				// Unknown types are never complete.
				return false;
			case 1:
				// Check if it has any subtasks
				if (subtasks == null) {
					return false;
				} else {
					// Check each one
					for (BonusPlan subtask : subtasks) {
						// A type 1 item is complete when any subtask reaches 100 percent.
						if (subtask.priority >= 100.0) {
							return true;
						}
					}
					return false;
				}
			case 0:
				return true;
		}
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		
		result = prime * result + (id == null ? 0 : id.hashCode());
		return result;
	}
	/**
	 * Gets the item title.
	 *
	 * @return the title
	 */
	public String toString() {
		return title;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order must match the Parcel constructor.
		dest.writeString(this.id);
		dest.writeString(this.title);
		dest.writeSerializable(this.startDate);
		dest.writeSerializable(this.endDate);
		dest.writeInt(this.type);
		dest.writeInt(this.count);
		dest.writeInt(this.priority);
		dest.writeInt(this.status);
		dest.writeInt(this.enabled ? 1 : 0);
		// Null lists are written as null and come back null.
		dest.writeTypedList(this.subtasks);
		dest.writeTypedList(this.labels);
		dest.writeTypedList(this.aliases);
		dest.writeTypedList(this.images);
	}

	protected ScheduleItem(Parcel in) {
		this.id = in.readString();
		this.title = in.readString();
		this.startDate = (Date) in.readSerializable();
		this.endDate = (Date) in.readSerializable();
		this.type = in.readInt();
		this.count = in.readInt();
		this.priority = in.readInt();
		this.status = in.readInt();
		this.enabled = in.readInt() != 0;
		this.subtasks = in.createTypedArrayList(BonusPlan.CREATOR);
		this.labels = in.createTypedArrayList(BonusProduct.CREATOR);
		this.aliases = in.createTypedArrayList(BonusProduct.CREATOR);
		this.images = in.createTypedArrayList(DiscountCriterion.CREATOR);
	}

	public static final Creator<ScheduleItem> CREATOR = new Creator<ScheduleItem>() {
		@Override
		public ScheduleItem createFromParcel(Parcel source) {
			return new ScheduleItem(source);
		}

		@Override
		public ScheduleItem[] newArray(int size) {
			return new ScheduleItem[size];
		}
	};
}
