/*
 * Callbacks a dialog fragment sends to its owner for item taps, creation and button presses. The
 * fragment itself is passed in, so one listener can serve several dialogs.
 */
package app.dialog;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;

public
interface DialogListener {
    void onItemClick2(final DialogFragment dialog, final AdapterView<?> parent,
                      final View view, final int position, final long id);
    void onDialogCreated(final DialogFragment dialog);
    void onButtonClick(final DialogFragment dialog, final int which);

    interface ShowListener {
        void onShow(DialogFragment dialog);
    }
    interface DismissListener {
        void onDismiss(DialogFragment dialog);
    }
}
