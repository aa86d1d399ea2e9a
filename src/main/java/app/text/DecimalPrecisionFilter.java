package app.text;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

/**
 * Metin girişi esnasında ondalık ayırıcıdan sonraki hane sayısının belirtilmiş olan değeri
 * aşmamasını sağlayan {@link InputFilter} özelleştirme sınıfı.
 */
public final class DecimalPrecisionFilter implements InputFilter {

    /**
     * Shared instances; they hold no per-field state, so many fields can use one.
     */
    public static final DecimalPrecisionFilter ONE_DECIMAL, TWO_DECIMALS, THREE_DECIMALS;

    static {
        ONE_DECIMAL = new DecimalPrecisionFilter(1);
        TWO_DECIMALS = new DecimalPrecisionFilter(2);
        THREE_DECIMALS = new DecimalPrecisionFilter(3);
    }

    public DecimalPrecisionFilter(int precision) {
        if (precision < 0) {
            throw new IllegalArgumentException("Precision must be greater then or equal to zero");
        }
        this.precision = precision;
    }

    private int precision;

    // -----------------------------------------------------------------------------
    // T - InputFilter
    // -----------------------------------------------------------------------------

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                               int dend) {

        // Returning null keeps the change as it was proposed.
        if (end < start) {
            return null;
        }

        // Değişiklik sonrası metni oluştur.
        CharSequence concat = TextUtils.concat(dest.subSequence(0, dstart),
            source.subSequence(start, end),
            dest.subSequence(dend, dest.length()));

        // Ondalık ayırıcı var mı?
        int separator = TextUtils.indexOf(concat, '.');
        // Text without a dot is always accepted, whatever the precision.
        if (separator < 0) {
            return null;
        }

        // Birden fazla ayırıcı varsa değişikliği reddet.
        if (TextUtils.indexOf(concat, '.', separator + 1) >= 0) {
            // Returning the replaced part of dest cancels the edit and keeps the old text.
            return dest.subSequence(dstart, dend);
        }

        // Ayırıcıdan sonraki hane sayısını denetle; hassasiyet sıfırsa ayırıcıya izin yoktur.
        if (precision <= 0 || (concat.length() - separator - 1) > precision) {
            return dest.subSequence(dstart, dend);
        }
        return null;
    }
}
