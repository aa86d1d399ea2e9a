package app.text;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;

import java.math.BigDecimal;

import app.util2.TextConverter;

/**
 * Girilen sayının belirlenen aralıkta kalmasını sağlayan {@link TextWatcher} özelleştirmesi;
 * aralık dışındaki değer sınıra çekilir.
 */
public final class RangeWatcher implements TextWatcher {

    private double min, max;
    private boolean busy;

    public RangeWatcher(double max) {
        this(0, max);
    }

    public RangeWatcher(double min, double max) {
        setRange(min, max);
    }

    /**
     * Girdi miktarları için sınırlamaları ayarlar.
     *
     * @param min Girdi miktarının en küçük değeri
     * @param max Girdi miktarının en büyük değeri
     */
    public void setRange(double min, double max) {

        if (min > max) {
            throw new IllegalArgumentException("Min value is greater then max value");
        }

        this.min = min;
        this.max = max;
    }

    // -----------------------------------------------------------------------------
    // T - TextWatcher
    // -----------------------------------------------------------------------------

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {

        if (busy) {
            return;
        }

        // Replacing the text re-enters afterTextChanged; the flag stops a loop.
        busy = true;
        clamp(editable);
        busy = false;
    }

    // -----------------------------------------------------------------------------

    /**
     * Verilmiş metin girdisinin belirlenen {@link #min} ve {@link #max} değerleri aralığında
     * kalmasını sağlar. Aralık dışındaki değer sınıra çekilir; sınır negatif ve işaretli giriş
     * yoksa metin temizlenir.
     *
     * @param editable Kontrol edilmek istenen metin
     */
    public void clamp(Editable editable) {

        // Empty text is allowed so the user can delete everything and type again.
        if (TextUtils.isEmpty(editable)) {
            return;
        }

        // Sayıya çevrilemeyen girdiye dokunma.
        double amount = TextConverter.parseDoubleOr(editable, Double.NaN);
        // Text that does not parse as a number, such as a lone "-", is left for the user to
        // finish.
        if (Double.isNaN(amount)) {
            return;
        }

        if (amount > max || amount < min) {

            // Ondalık girişe izin var mı?
            boolean decimalPossible = false;

            // İşaretli miktarlara izin var mı?
            boolean signedNumbers = false;

            // Giriş türünü ilk DigitsKeyListener filtresinden edin.
            InputFilter[] filters = editable.getFilters();

            // Only the first DigitsKeyListener decides; with none, both flags stay false.
            filtersDispatch:
            for (InputFilter filter : filters) {

                if (!(filter instanceof DigitsKeyListener)) {
                    continue;
                }

                int type = ((DigitsKeyListener) filter).getInputType();

                decimalPossible = (type & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0;
                signedNumbers = (type & InputType.TYPE_NUMBER_FLAG_SIGNED) != 0;
                break filtersDispatch;
            }

            // Değeri sınıra çek.
            if (amount > max) {
                // A negative bound can't be typed without signed input, so the field is cleared.
                if (max < 0 && !signedNumbers) {
                    editable.clear();
                } else {
                    // Without decimal input the bound is cast to int, e.g. 9.9 becomes 9, which
                    // may then be inside the range.
                    editable.replace(0, editable.length(), decimalPossible ? BigDecimal.valueOf(max).toPlainString()
                        : Integer.toString((int) max));
                }
            } else if (amount < min) {
                if (min < 0 && !signedNumbers) {
                    editable.clear();
                } else {
                    editable.replace(0, editable.length(), decimalPossible ? BigDecimal.valueOf(min).toPlainString() :
                        Integer.toString((int) min));
                }
            }
        }
    }
}
