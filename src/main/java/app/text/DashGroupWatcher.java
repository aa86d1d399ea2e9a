package app.text;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

/**
 * Metni büyük harfli onaltılık karakterlere indirip dörder karakterlik gruplar arasına tire
 * koyan {@link TextWatcher} özelleştirmesi.
 */
public final class DashGroupWatcher implements TextWatcher {

    private boolean busy = false;

    // Tek bir tireyi silen düzenlemenin durumu; bu durumda tirenin yanındaki karakter silinir.
    private boolean dashRemoval = false, backspace = false;
    /**
     * Index of the deleted dash, the place where the neighbouring char is removed.
     */
    private int anchor;

    public DashGroupWatcher() {
    }

    // -----------------------------------------------------------------------------
    // T - TextWatcher
    // -----------------------------------------------------------------------------

    @Override
    public void beforeTextChanged(CharSequence text, int start, int removed, int added) {

        if (busy) {
            return;
        }

        int selEnd = Selection.getSelectionEnd(text);
        int selStart = Selection.getSelectionStart(text);

        // Seçim olmadan yalnızca bir tire mi siliniyor?
        if (text.length() > 1 && removed == 1 && text.charAt(start) == '-' && added == 0
            && selStart == selEnd) {
            dashRemoval = true;
            anchor = start;
            // The caret right after the dash means backspace; otherwise a forward delete.
            backspace = (selStart == start + 1);
        } else {
            dashRemoval = false;
        }
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int added) {
    }

    @Override
    public void afterTextChanged(Editable editable) {

        if (busy) {
            return;
        }

        // Every delete and insert below calls the watchers again; this flag stops re-entry.
        busy = true;

        // Tire silindiyse, silme yönüne göre yanındaki karakteri de sil.
        if (dashRemoval && anchor > 0) {
            if (backspace) {
                if (anchor - 1 < editable.length()) {
                    // Removes the char before the dash, since the dash itself would be put back.
                    editable.delete(anchor - 1, anchor);
                }
            } else {
                if (anchor < editable.length()) {
                    editable.delete(anchor, anchor + 1);
                }
            }
        }

        // Onaltılık olmayan karakterleri sil, kalanları büyük harfe çevir.
        for (int i = editable.length() - 1; i >= 0; i--) {

            char ch = editable.charAt(i);
            if ((ch < '0') || (ch > '9' && ch < 'A') || (ch > 'F' && ch < 'a') || (ch > 'f')) {
                editable.delete(i, i + 1);
            } else {
                editable.replace(i, i + 1, String.valueOf(Character.toUpperCase(ch)));
            }
        }

        // Her dört karakterden sonra tire ekle, en fazla dokuz tire.
        int groups = Math.min(editable.length() / 4, 9);
        for (int group = 1; group <= groups; group++) {
            // Each earlier dash moves later positions by one, so group g goes at 5g-1.
            editable.insert(group * 5 - 1, "-");
        }

        busy = false;
    }
}
