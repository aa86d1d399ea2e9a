/*
 * Rejects any inserted text that contains a character outside 0-9, A-F and a-f. The text that
 * passes is upper-cased by the AllCaps base class.
 */
package app.text;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Yalnızca onaltılık karakterlere izin veren ve bunları büyük harfe çeviren
 * {@link InputFilter} özelleştirme sınıfı.
 */
public final class HexCapsFilter extends InputFilter.AllCaps {

    public HexCapsFilter() {
    }

    // -----------------------------------------------------------------------------
    // T - InputFilter
    // -----------------------------------------------------------------------------

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                               int dend) {

        for (int i = start; i < end; i++) {
            char ch = source.charAt(i);

            if (ch < '0' || (ch > '9' && ch < 'A') || (ch > 'F' && ch < 'a') || (ch > 'f')) {
                // Returning the replaced range of dest keeps the old text, so the whole insertion
                // is dropped. Pasting "1G" inserts nothing, not "1".
                return dest.subSequence(dstart, dend);
            }
        }
        return super.filter(source, start, end, dest, dstart, dend);
    }
}
