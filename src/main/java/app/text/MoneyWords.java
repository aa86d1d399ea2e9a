package app.text;

import android.content.res.Resources;

import com.mayer.esale3.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Locale;

/**
 * Verilen miktarı, modelin döviz türüne göre kelimelerle yazılmış bir string biçiminde iade
 * eden sınıf.
 */
public final class MoneyWords {

    private StringBuilder buffer;
    private Currency currency;

    // Kaynaklardan yüklenen kelimeler
    private String zeroWord, minusWord;
    private String[] units; // Üçlü basamak grupları için birim adları
    private String[] ones;  // 1-9
    private String[] teens; // 10-19
    private String[] hundreds; // 100-900
    private String[] tens; // 10-90

    /**
     * A null currency falls back to the default locale's currency, which throws if the locale has
     * no country.
     */
    public MoneyWords(Resources resources, Currency currency) {

        if (resources == null) {
            throw new IllegalArgumentException("Resources is null");
        }

        if (currency == null) {
            currency = Currency.getInstance(Locale.getDefault());
        }

        buffer = new StringBuilder(120);
        this.currency = currency;

        // Kaynak metinlerini yükle.
        zeroWord = resources.getString(R.string.numbers_0);
        minusWord = resources.getString(R.string.numbers_minus_sign);

        units = resources.getStringArray(R.array.numbers_units);
        ones = resources.getStringArray(R.array.numbers_1_9);
        teens = resources.getStringArray(R.array.numbers_10_19);
        tens = resources.getStringArray(R.array.numbers_10_90);
        hundreds = resources.getStringArray(R.array.numbers_100_900);
    }

    /**
     * Verilmiş olan tam sayıyı kelimelere ayırır.
     *
     * @param amount Çevrilecek tam sayı; negatifse başa eksi kelimesi eklenir.
     * @return Sayının kelimeleri, en anlamlı basamaktan başlayarak; sıfır için tek kelime
     */
    private ArrayList<String> convertInteger(int amount) {

        int count = 1; // Üçlü grup içindeki basamak: 1 birler, 2 onlar, 3 yüzler
        ArrayList<String> words = new ArrayList<String>(16);

        // Zero is the only value that yields the zero word; other zero digits give no word.
        if (amount == 0) {
            words.add(zeroWord);
            return words;
        }

        boolean negative = (amount < 0);
        if (negative) {
            // Integer.MIN_VALUE stays negative here; convert never passes negatives.
            amount = -amount;
        }

        // Geçerli üçlü grubun birim dizini
        int unitPosition = 0;
        while (amount > 0) {

            int digit = amount % 10; // En sağdaki hane
            amount /= 10;

            if (count == 1) {

                // Grup tamamen sıfır değilse grubun birimini ekle.
                if (amount % 100 != 0 || digit != 0) {
                    // The unit is added before the digits because the list is reversed at the end.
                    words.add(units[unitPosition]);
                }
            }

            // Birler basamağı
            if (count == 1 && amount % 10 != 1) {
                words.add(ones[digit]);
            }

            // 10 - 19 arası tek kelimedir
            if (count == 1 && amount % 10 == 1) {

                words.add(teens[digit]);

                // Onlar basamağı da kullanıldı, sıradaki yüzlerdir.
                amount /= 10;
                // Skips past the consumed tens digit to the hundreds position.
                count += 2;
                continue;
            }

            // Onlar basamağı
            if (count == 2) {
                words.add(tens[digit]);
            }

            // Yüzler basamağı; grup tamamlandı.
            if (count == 3) {
                words.add(hundreds[digit]);
                unitPosition++;
                count = 0;
            }
            // After hundreds count becomes 1 again, so the next digit starts a new group.
            count++;
        }

        // Boş kelimeleri çıkar.
        for (int index = words.size() - 1; index >= 0; index--) {
            if (words.get(index).isEmpty()) {
                words.remove(index);
            }
        }

        if (negative) {
            words.add(minusWord);
        }

        // Kelimeler ters sırada toplandı.
        Collections.reverse(words);
        return words;
    }

    /**
     * Verilen listedeki kelimeleri birleştirir.
     *
     * @param list Birleştirilecek kelimeler
     * @return Kelimelerin aralarına boşluk konularak birleştirilmiş hali
     */
    private String join(ArrayList<String> list) {

        buffer.setLength(0);
        for (String word : list) {
            if (buffer.length() > 0) {
                buffer.append(' ');
            }
            buffer.append(word);
        }
        return buffer.toString();
    }

    /**
     * Verilen miktarı, modelin döviz türünü kullanarak kelimelere aktarır.
     *
     * @param amount Çevrilmesi istenen sayı
     * @return Kelimelerle yazılmış miktar ifadesi; sayı NaN veya sonsuz ise <tt>null</tt>
     */
    public String convert(double amount) {

        if (Double.isNaN(amount) || Double.isInfinite(amount)) {
            return null;
        }

        ArrayList<String> words = new ArrayList<String>(16);

        if (amount == 0) {
            words.add(zeroWord);
            words.add(currency.getCurrencyCode());
            return join(words);
        }

        if (amount < 0) {
            words.add(minusWord);
            amount = -amount;
        }

        // Dövizin kesir bölümünün çarpanı
        int fractionFactor = (int) Math.pow(10, currency.getDefaultFractionDigits());
        if (fractionFactor == 0) {
            fractionFactor = 1;
        }

        // Yuvarlanmış miktarı tam ve kesirli bölümlere ayır.
        long amountCents = (long) (amount * fractionFactor + 0.5);
        long fractionCents = amountCents % fractionFactor;

        // Amounts above Integer.MAX_VALUE units overflow in this cast.
        int integerPart = (int) (amountCents / fractionFactor);
        int fractionPart = (int) (fractionCents);

        if (integerPart > 0) {
            words.addAll(convertInteger(integerPart));
        }

        words.add(currency.getCurrencyCode());

        if (fractionPart > 0) {
            // The fraction is written as a ratio, e.g. 35/100, not in words.
            words.add(fractionPart + "/" + fractionFactor);
        }
        return join(words);
    }
}
