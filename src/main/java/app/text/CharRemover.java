/*
 * Strips every occurrence of a given set of characters from editable text after each change.
 * afterTextChanged hands the work to the static removeChars, which can also be called on its own.
 * The busy flag stops the edits that removeChars makes from running the watcher again while it is
 * still working.
 */
package app.text;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

/**
 * Değişiklik sonrasında belirtilmiş olan karakterleri metinden silen {@link TextWatcher}
 * özelleştirmesi.<br>
 * <br>
 * <b>NOT: </b>Silinecek karakterler yapıcıya verilir.
 */
public final class CharRemover implements TextWatcher {

    public CharRemover(CharSequence chars) {
        this.chars = chars;
    }

    /**
     * Metinden silinecek karakterler.
     */
    private CharSequence chars;

    public static void removeChars(Editable editable, CharSequence chars) {

        if (TextUtils.isEmpty(editable) || TextUtils.isEmpty(chars)) {
            return;
        }

        // Walks from the end so that a deletion never shifts the indexes still to be visited. For
        // example, "a-b-" with chars "-" deletes index 3 and then index 1, giving "ab".
        for (int i = editable.length() - 1; i >= 0; i--) {
            char c = editable.charAt(i);

            if (TextUtils.indexOf(chars, c) != -1) {
                editable.replace(i, i + 1, "");
            }
        }
    }

    private boolean busy = false;

    // -----------------------------------------------------------------------------
    // T - TextWatcher
    // -----------------------------------------------------------------------------

    @Override
    public void beforeTextChanged(CharSequence text, int start, int removed, int added) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int cbefore, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (busy) {
            return;
        }

        // Set before editing because each replace made by removeChars notifies this same watcher,
        // and without the flag that call would recurse.
        busy = true;
        removeChars(editable, chars);
        busy = false;
    }
}
