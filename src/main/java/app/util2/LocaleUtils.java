package app.util2;

import android.content.res.Resources;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import content.ConfigurationUtil;

/**
 * Static helpers for reading the current locale, parsing locale strings and sorting locales by
 * their display names.
 */
public final class LocaleUtils {

	/**
	 * Gets the current locale.
	 *
	 * @param resources The resources
	 * @return The current locale
	 */
	public static Locale getLocale(Resources resources) {
		return ConfigurationUtil.getLocale(resources.getConfiguration());
	}

	/**
	 * Returns the country code for a language as defined in ISO 639
	 *
	 * @param language The language defined in ISO 639
	 * @return The country code or null if the country was not known
	 */
	public static String countryForLanguage(String language) {
		// A null language yields null, the same as any language other than "en" or "pl".
		if (language == null) {
			return null;
		}

		switch (language) {
			case "en":
				return "US";
			case "pl":
				return "PL";
		}
		return null;
	}

	/**
	 * Parses a String representation of a locale, returning the parsed value
	 *
	 * @param locale The string to parse
	 * @return The parsed locale
	 */
	public static Locale parseLocale(String locale) {
		// A null string parses to Locale.ROOT rather than null, so callers always get a usable
		// locale.
		if (locale == null) {
			return Locale.ROOT;
		}
		// Split the string into its parts
		String[] parts = locale.split("_", -1);
		switch (parts.length) {
			case 1:
				return new Locale(parts[0]);
			case 2:
				return new Locale(parts[0], parts[1]);
			default:
				// A third part starting with '#' is not used as a variant
				if (parts[2].startsWith("#")) {
					return new Locale(parts[0], parts[1]);
				} else {
					return new Locale(parts[0], parts[1], parts[2]);
				}
		}
	}

	/**
	 * Comparator for Locale objects
	 */
	public static final class LocaleNameComparator implements Comparator<Locale> {
		private Locale locale;
		private int displayType;
		private Collator collator;

		/**
		 * The collator is built once for the given locale; a null locale uses the collator of
		 * the default locale.
		 */
		private LocaleNameComparator(Locale locale, int displayType) {
			this.displayType = displayType;
			this.locale = locale;
			this.collator = locale == null ? Collator.getInstance() : Collator.getInstance(locale);
		}

		/**
		 * Creates a comparator for the default locale
		 *
		 * @param displayType The type of string to sort by
		 * @return The created object
		 */
		public static LocaleNameComparator createDefault(int displayType) {
			return create(Locale.getDefault(), displayType);
		}

		/**
		 * Creates the instance
		 *
		 * @param locale      The locale string to sort in
		 * @param displayType The type of display string to sort by
		 * @return The created instance
		 */
		public static LocaleNameComparator create(Locale locale, int displayType) {
			return new LocaleNameComparator(locale, displayType);
		}

		/**
		 * @see java.util.Comparator#compare(Object, Object)
		 */
		@Override
		public int compare(Locale l1, Locale l2) {
			String name1;
			String name2;
			// Determine the strings to compare: 1 language, 2 country, 3 variant, else the full name
			switch (displayType) {
				case 1:
					// With no sort locale, each locale names itself, so two locales may be
					// compared by names in different languages.
					name1 = l1.getDisplayLanguage(locale == null ? l1 : locale);
					name2 = l2.getDisplayLanguage(locale == null ? l2 : locale);
					break;
				case 2:
					name1 = l1.getDisplayCountry(locale == null ? l1 : locale);
					name2 = l2.getDisplayCountry(locale == null ? l2 : locale);
					break;
				case 3:
					name1 = l1.getDisplayVariant(locale == null ? l1 : locale);
					name2 = l2.getDisplayVariant(locale == null ? l2 : locale);
					break;
				default:
					name1 = l1.getDisplayName(locale == null ? l1 : locale);
					name2 = l2.getDisplayName(locale == null ? l2 : locale);
			}

			return collator.compare(name1, name2);
		}
	}

}
