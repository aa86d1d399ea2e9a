package app.text;

import java.util.Locale;

/**
 * Dize işlemleri için yardımcı metotlar.
 */
public final class StringUtils {

    /**
     * Only the first char goes to title case; the rest are lowered with the default locale.
     */
    public static String capitalize(String str) {

        if (str == null) {
            return null;
        }

        switch (str.length()) {
            case 0:
                return "";

            case 1:
                // Title case can differ from upper case for some chars, such as digraphs.
                return Character.toString(Character.toTitleCase(str.charAt(0)));

            default:
                return Character.toTitleCase(str.charAt(0)) + str.substring(1).toLowerCase(Locale
                    .getDefault());
        }
    }

    /**
     * Verilmiş olan dizeleri ayırıcı kullanmadan birleştirir; <tt>null</tt> öğeler atlanır.
     *
     * @param strings Birleştirilecek dizeler
     * @return Birleştirilmiş dize; dizi boşsa boş dize, dizi <tt>null</tt> ise <tt>null</tt>
     */
    public static String concat(String... strings) {
        if (strings == null) {
            return null;
        }

        if (strings.length == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder(60);
        for (String string : strings) {
            if (string != null) {
                builder.append(string);
            }
        }
        return builder.toString();
    }

    /**
     * İki dizeyi karşılaştırır; ikisi de <tt>null</tt> olabilir.
     *
     * @param s1         İlk dize
     * @param s2         İkinci dize
     * @param ignoreCase Büyük/küçük harf farkı yok sayılsın mı?
     * @return İki dize eşit ise <tt>true</tt> döndürür.
     */
    public static boolean equals(String s1, String s2, boolean ignoreCase) {

        // Two nulls are equal; null and non-null are not.
        return (s1 != null ? (ignoreCase ? s1.equalsIgnoreCase(s2) : s1.equals(s2)) :
            s2 == null);
    }

    public static String join(String[] array, String separator) {
        // A null array throws NullPointerException here before joinRange can check it.
        return joinRange(array, separator, 0, array.length);
    }

    public static String joinRange(String[] array, String separator, int index, int count) {

        if (array == null) {
            throw new IllegalArgumentException("Array is null");
        }

        if (index < 0) {
            throw new IllegalArgumentException("Index must be greater then or equal to zero");
        }

        if (count < 0) {
            throw new IllegalArgumentException("Count must be greater then or equal to zero");
        }

        // end is the last index used, e.g. index 2 and count 3 give 4.
        int length = array.length, end = (index + count) - 1;
        // With count 0 the check still needs index < length, so an empty array always throws.
        if (index >= length || end >= length) {
            throw new ArrayIndexOutOfBoundsException(index);
        }

        if (count == 0 || length == 0) {
            return "";
        }

        if (count == 1) {
            // A null single element comes back as null, while in a longer join it is written as
            // "null".
            return array[index];
        }

        StringBuilder builder = new StringBuilder(60);
        for (int i = index; i <= end; i++) {
            // Null elements and a null separator are appended as the text "null".
            builder.append(array[i]);

            if (i != end) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    public static String leftPad(String string, int length) {
        return leftPad(string, length, ' ');
    }

    public static String leftPad(String string, int length, char padChar) {

        if (length < 0) {
            throw new IllegalArgumentException("Size must be greater then or equal to zero");
        }

        if (string == null) {
            return null;
        }

        int current = string.length();
        // Longer strings are returned whole, never cut to length.
        if (current >= length) {
            return string;
        }

        // Eksik kalan miktar kadar doldurma karakteri başa eklenir.
        length -= current;
        char[] padding = new char[length];
        for (int i = 0; i < length; i++) {
            padding[i] = padChar;
        }
        return String.valueOf(padding).concat(string);
    }

    public static String rightPad(String string, int length) {
        return rightPad(string, length, ' ');
    }

    public static String rightPad(String string, int length, char padChar) {

        if (length < 0) {
            throw new IllegalArgumentException("Size must be greater then or equal to zero");
        }

        if (string == null) {
            return null;
        }

        int current = string.length();
        // Only ever adds; a longer string is returned unchanged.
        if (current >= length) {
            return string;
        }

        length -= current;
        char[] padding = new char[length];
        for (int i = 0; i < length; i++) {
            padding[i] = padChar;
        }
        return string.concat(String.valueOf(padding));
    }

    public static String[] splitByLength(String string, int size) {

        if (size < 1) {
            throw new IllegalArgumentException("Size must be greater then zero");
        }

        if (string == null) {
            return null;
        }

        int length = string.length();

        // Dize parça boyundan kısaysa tek parça döner.
        if (length <= size) {
            return new String[]{string};
        }

        // Rounds up so the last piece may be shorter, e.g. length 10, size 4 gives 3 pieces.
        int maxParts = (length + size - 1) / size;

        String[] devam = new String[maxParts];
        for (int i = 0, start = 0; i < maxParts; ++i, start += size) {
            devam[i] = string.substring(start, Math.min(length, start + size));
        }
        return devam;
    }

    /**
     * Verilen dizinin başından ve sonundan belirtilmiş olan karakteri sıyırır.
     *
     * @param string  Sıyrılması gereken dizi
     * @param charToTrim Verilen dizinin başı ve sonundan sıyrılmak istenen karakter
     * @return Başlangıç ve sonuçlarından belirtilmiş olan karakter silindikten sonra dize.
     * Eğer dize verilmemişse <tt>null</tt> döner.
     *
     * @see #trimLeading(String, char)
     * @see #trimTrailing(String, char)
     */
    public static String trimChar(String string, char charToTrim) {
        // Strips the start first, then the end; a string of only that char becomes empty.
        return trimTrailing(trimLeading(string, charToTrim), charToTrim);
    }

    /**
     * Verilen dizinin başından belirtilmiş olan karakteri sıyırır.
     *
     * @param string  Sıyrılması gereken dizi
     * @param charToTrim Verilen dizinin başından sıyrılmak istenen karakter
     * @return Başından belirtilmiş olan karakter silindikten sonra dize. Eğer dize verilmemişse
     * <tt>null</tt> döner.
     *
     * @see #trimChar(String, char)
     * @see #trimTrailing(String, char)
     */
    public static String trimLeading(String string, char charToTrim) {

        if (string == null) {
            return null;
        }

        final int length = string.length();
        for (int i = 0; i < length; i++) {
            if (string.charAt(i) != charToTrim) {
                return string.substring(i);
            }
        }
        // Every char matched, so nothing is left.
        return "";
    }

    /**
     * Verilen dizinin sonundan belirtilmiş olan karakteri sıyırır.
     *
     * @param string  Sıyrılması gereken dizi
     * @param charToTrim Verilen dizinin sonundan sıyrılmak istenen karakter
     * @return Sonundan belirtilmiş olan karakter silindikten sonra dize. Eğer dize verilmemişse
     * <tt>null</tt> döner.
     *
     * @see #trimLeading(String, char)
     * @see #trimChar(String, char)
     */
    public static String trimTrailing(String string, char charToTrim) {

        if (string == null) {
            return null;
        }

        for (int i = string.length() - 1; i >= 0; i--) {
            if (string.charAt(i) != charToTrim) {
                return string.substring(0, i + 1);
            }
        }
        // Every char matched, including the empty string case.
        return "";
    }
}
