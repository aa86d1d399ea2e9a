package data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * European Vat number consisting of a two-letter country code and the national number.
 */
public final class VatNumber implements Parcelable {

	/** Vat number */
	public final String number;

	/** Country code */
	public final String countryCode;

	/**
	 * Creates a new Vat number instance.
	 * @param number the Vat number excluding the country code
	 * @param countryCode the Vat number country code
	 */
	protected VatNumber(String number, String countryCode) {
		this.number = number;
		this.countryCode = countryCode;
	}

	// Returns Regex pattern based on CountryCode
	private static String getPatternForCountry(CharSequence countryCode) {
		if (countryCode == null) {
			throw new IllegalArgumentException("CountryCode is null");
		}
		// Locale.US keeps upper-casing stable regardless of the device locale.
		String code = countryCode.toString().toUpperCase(Locale.US);
		switch (code) {
			case "AT": return "^(U[0-9]{8})$";
			case "BE": return "^(0[0-9]{9})$";
			case "BG": return "^([0-9]{9,10})$";
			case "CY": return "^([0-9]{8}[a-zA-Z])$";
			case "CZ": return "^([0-9]{8,10})$";
			case "DE": return "^([0-9]{9})$";
			case "DK": return "^([0-9]{8})$";
			case "EE": return "^([0-9]{9})$";
			case "EL": return "^([0-9]{9})$";
			// GR is accepted as input with the same pattern; parse() stores it as EL.
			case "GR": return "^([0-9]{9})$"; // alias for EL
			case "ES":
				return "^([a-zA-Z][0-9]{7}[0-9a-zA-Z]|[0-9a-zA-Z][0-9]{7}[a-zA-Z])$";
			case "FI": return "^([0-9]{8})$";
			case "FR": return "^([a-zA-Z]{2}[0-9]{9})$";
			case "GB": return "^([0-9]{9}|[0-9]{12}|GD[0-9]{3}|HA[0-9]{3})$";
			case "HR": return "^([0-9]{11})$";
			case "HU": return "^([0-9]{8})$";
			case "IE": return "^([0-9][0-9a-zA-Z\\+\\*][0-9]{5}[a-zA-Z])$";
			case "IT": return "^([0-9]{11})$";
			case "LT": return "^([0-9]{9}|[0-9]{12})$";
			case "LU": return "^([0-9]{8})$";
			case "LV": return "^([0-9]{11})$";
			case "MT": return "^([0-9]{8})$";
			case "NL": return "^([0-9]{9}B[0-9]{2})$";
			case "PL": return "^([0-9]{10})$";
			case "PT": return "^([0-9]{9})$";
			case "RO": return "^([0-9]{2,10})$";
			case "SE": return "^([0-9]{12})$";
			case "SI": return "^([0-9]{8})$";
			case "SK": return "^([0-9]{10})$";
			// Unknown codes throw rather than return false, so isValid() and parse() also throw
			// for them.
			default: throw new IllegalArgumentException("Unsupported country code: " + code);
		}
	}

	// Checks if VAT Number is valid based on Country Code
	public static boolean isValid(CharSequence number, CharSequence countryCode) {
		if (number == null) {
			throw new IllegalArgumentException("Number is null");
		}
		if (countryCode == null) {
			throw new IllegalArgumentException("CountryCode is null");
		}
		String pattern = getPatternForCountry(countryCode);
		// The number is normalized first, so spaces and dashes do not cause a mismatch, e.g.
		// "123-456-78-90" matches PL.
		return Pattern.matches(pattern, normalize(number));
	}

	/**
	 * Removes all but a set of allowed characters from the given string.
	 * @param number the number to normalize
	 * @return the string without disallowed characters or {@code null} if the argument was {@code null}
	 */
	public static String normalize(CharSequence number) {
		if (number == null) {
			return null;
		}
		// Keeps digits, Latin letters, '+' and '*'; the '+' and '*' are needed by the IE
		// pattern.
		return number.toString().replaceAll("[^0-9A-Za-z+*]", "");
	}

	/**
	 * Parses the given sequence of characters into a valid EU Vat number.
	 * @param number the character sequence to parse
	 * @param countryCode the country code
	 * @return a valid EU Vat number or {@code null}
	 */
	public static VatNumber parse(CharSequence number, CharSequence countryCode) {
		// Null arguments and unsupported country codes throw here rather than returning null.
		if (!isValid(number, countryCode)) {
			return null;
		}
		String numberNormalized = VatNumber.normalize(number);
		String countryCodeNormalized = countryCode.toString().toUpperCase(Locale.US);
		// Greek numbers use the EL prefix
		if ("GR".equals(countryCodeNormalized)) {
			countryCodeNormalized = "EL";
		}
		return new VatNumber(numberNormalized, countryCodeNormalized);
	}

	/**
	 * Parses the given sequence of characters into a valid EU Vat number with the given
	 * locale's country code.
	 * @param number the character sequence to parse
	 * @param locale the locale whose country code will be used
	 * @return a valid EU Vat number or {@code null}
	 */
	public static VatNumber parseWithLocale(CharSequence number, Locale locale) {
		// A null locale passes a null code to parse(), which throws IllegalArgumentException.
		return parse(number, locale != null ? locale.getCountry() : null);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o instanceof VatNumber) {
			VatNumber vatNumber = (VatNumber) o;
			return TextUtils.equals(number, vatNumber.number)
					&& TextUtils.equals(countryCode, vatNumber.countryCode);
		}
		return false;
	}

	@Override
	public int hashCode() {
		int result = 31 + (number == null ? 0 : number.hashCode());
		result = 31 * result + (countryCode == null ? 0 : countryCode.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// Prints the prefix and number joined, e.g. "PL" and "1234567890" give "PL1234567890".
		return countryCode + number;
	}


	// Parcelable interface

	public static final Parcelable.Creator<VatNumber> CREATOR = new Parcelable.Creator<VatNumber>() {

		@Override
		public VatNumber createFromParcel(Parcel source) {
			// Read order must match writeToParcel(): number first, then country code.
			return new VatNumber(source.readString(), source.readString());
		}

		@Override
		public VatNumber[] newArray(int size) {
			return new VatNumber[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(number);
		dest.writeString(countryCode);
	}
}
