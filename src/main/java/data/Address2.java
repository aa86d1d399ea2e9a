/*
 * Holds one postal address with its contact details, loaded from a cursor row or rebuilt from a
 * Parcel, and turns it into display text. formatAddress and formatStreet build the street line
 * from street, house and apartment. getLines splits the record into separate lines, and toString
 * joins those lines again. The country name comes from the stored code through Locale. The cursor
 * constructor, writeToParcel and the Parcel constructor each depend on one fixed field order.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings("unused")
public final class Address2 implements Parcelable {

	public long rowId;
	public String kind;
	public String label;
	public int priority;
	public String recipient;
	public String street;
	public String houseNumber;
	public String apartmentNumber;
	public String postalCode;
	public String city;
	public String email;
	public String phone;
	public String fax;
	public String website;
	public String countryCode;
	
	
	/**
	 * Sets only label and priority. Every other field stays null or zero, so the formatters return
	 * empty text until the fields are filled.
	 */
	public Address2(String label, int priority) {
		this.label = label;
		this.priority = priority;
	}
	
	
	/**
	 * Builds the street line first. Postal code, city and country then go on a second line, which
	 * is preceded by '\n' only if the street line is not empty. Example: street "Main", house "5",
	 * apartment "2", city "Oslo" gives "Main 5 / 2\nOslo". The result is "" when every address
	 * field is null.
	 */
	public String formatAddress() {
		StringBuilder address = new StringBuilder(60);

		if(street != null) {
			address.append(street);
		}
		if(houseNumber != null) {
			address.append(street != null? " ": "").append(houseNumber);
		}
		if(apartmentNumber != null) {
			// The separator depends on houseNumber, not on street: " / " follows a house number,
			// and a single space is used otherwise.
			address.append(houseNumber != null? " / ": " ").append(apartmentNumber);
		}
		
		if(postalCode != null || city != null || countryCode != null) {
			if(address.length() > 0) {
				address.append('\n');
			}
			if(postalCode != null) {
				address.append(postalCode);
			}
			if(city != null) {
				address.append(address.length() > 0? ", ": "").append(city);
			}
			if(countryCode != null) {
				address.append(address.length() > 0? ", ": "").append(getCountryName());
			}
		}
		return address.toString();
	}
	
	
	/**
	 * Uses the same joining rules as the first line of formatAddress. It returns null, not "",
	 * when street, house and apartment are all null.
	 */
	public String formatStreet() {
		if(street == null && houseNumber == null && apartmentNumber == null) {
			return null;
		}

		StringBuilder address = new StringBuilder(60);
		if(street != null) {
			address.append(street);
		}
		if(houseNumber != null) {
			address.append(street != null? " ": "").append(houseNumber);
		}
		if(apartmentNumber != null) {
			address.append(houseNumber != null? " / ": " ").append(apartmentNumber);
		}
		return address.toString();
	}
	
	
	/**
	 * Builds a region-only Locale from the upper-cased code, so "de" and "DE" name the same
	 * country. The name is shown in the default locale's language.
	 */
	public String getCountryName() {
		if(countryCode == null) {
			return null;
		}
		Locale locale = new Locale("", countryCode.toUpperCase());
		return locale.getDisplayCountry();
	}
	
	
	/**
	 * Produces up to five lines, in this order: street, postal/city/country, email, phone and fax
	 * joined by ", ", and website. The street line is added only when it has text. The other
	 * combined lines are added whenever any of their parts is non-null.
	 */
	public ArrayList<String> getLines() {
		ArrayList<String> lines = new ArrayList<>(5);
		StringBuilder buffer = new StringBuilder(60);
		if(street != null) {
			buffer.append(street);
		}
		if(houseNumber != null) {
			buffer.append(street != null? " ": "").append(houseNumber);
		}
		if(apartmentNumber != null) {
			buffer.append(houseNumber != null? " / ": " ").append(apartmentNumber);
		}
		if(buffer.length() > 0) {
			lines.add(buffer.toString());
		}
		
		// Clearing the buffer here makes the ", " separators on the second line depend only on
		// that line's own parts, unlike formatAddress.
		buffer.setLength(0);
		if(postalCode != null || city != null || countryCode != null) {
			if(postalCode != null) {
				buffer.append(postalCode);
			}
			if(city != null) {
				buffer.append(buffer.length() > 0? ", ": "").append(city);
			}
			if(countryCode != null) {
				buffer.append(buffer.length() > 0? ", ": "").append(getCountryName());
			}
			lines.add(buffer.toString());
			buffer.setLength(0);
		}
		
		if(email != null) {
			lines.add(email);
		}
		if(phone != null || fax != null) {
			if(phone != null) {
				buffer.append(phone);
			}
			if(fax != null) {
				buffer.append(buffer.length() > 0? ", ": "").append(fax);
			}
			lines.add(buffer.toString());
			buffer.setLength(0);
		}
		
		if(website != null) {
			lines.add(website);
		}
		return lines;
	}
	

	public boolean hasStreetAndCity() {
		return street != null && city != null;
	}


	/**
	 * Joins getLines with '\n' and adds no trailing newline. Label, kind, recipient and priority
	 * never appear in this text.
	 */
	public String toString() {
		StringBuilder text = new StringBuilder(120);
		for(String line: getLines()) {
			if(text.length() != 0) {
				text.append('\n');
			}
			text.append(line);
		}
		return text.toString();
	}


	public int describeContents() {
		return 0;
	}


	/**
	 * Writes the fields in the exact order the Parcel constructor reads them. A new field must be
	 * added to both methods at the same position.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(rowId);
		dest.writeString(kind);
		dest.writeString(label);
		dest.writeInt(priority);
		dest.writeString(recipient);
		dest.writeString(street);
		dest.writeString(houseNumber);
		dest.writeString(apartmentNumber);
		dest.writeString(postalCode);
		dest.writeString(city);
		dest.writeString(email);
		dest.writeString(phone);
		dest.writeString(fax);
		dest.writeString(website);
		dest.writeString(countryCode);
	}


	/**
	 * Expects column 0 to be the row id and columns 1 to 14 to follow this field order. A query
	 * with a different projection fills the wrong fields without any error.
	 */
	public Address2(Cursor cursor) {
		rowId = cursor.getLong(0);
		kind = cursor.getString(1);
		label = cursor.getString(2);
		priority = cursor.getInt(3);
		recipient = cursor.getString(4);
		street = cursor.getString(5);
		houseNumber = cursor.getString(6);
		apartmentNumber = cursor.getString(7);
		postalCode = cursor.getString(8);
		city = cursor.getString(9);
		email = cursor.getString(10);
		phone = cursor.getString(11);
		fax = cursor.getString(12);
		website = cursor.getString(13);
		countryCode = cursor.getString(14);
	}


	protected Address2(Parcel in) {
		rowId = in.readLong();
		kind = in.readString();
		label = in.readString();
		priority = in.readInt();
		recipient = in.readString();
		street = in.readString();
		houseNumber = in.readString();
		apartmentNumber = in.readString();
		postalCode = in.readString();
		city = in.readString();
		email = in.readString();
		phone = in.readString();
		fax = in.readString();
		website = in.readString();
		countryCode = in.readString();
	}


	/**
	 * Android uses this factory to rebuild instances, and typed arrays of them, from a Parcel.
	 */
	public static final Creator<Address2> CREATOR = new Creator<Address2>() {
		@Override
		public Address2 createFromParcel(Parcel in) {
			return new Address2(in);
		}


		@Override
		public Address2[] newArray(int size) {
			return new Address2[size];
		}
	};
}
