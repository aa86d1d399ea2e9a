package app.dialog;

import android.support.v4.b.m_2;
import android.view.View;
import android.widget.AdapterView;

/**
 * Callbacks from the app's dialogs; the dialog instance is passed back so one listener can serve
 * several dialogs.
 */
public
interface DialogListener {
    void onItemClick2(final m_2 dialog, final AdapterView<?> parent,
                      final View view, final int position, final long id);
    void onCancel2(final m_2 dialog);
    void onButtonClick(final m_2 dialog, final int which);

    interface ShowListener {
        void onShow(m_2 dialog);
    }
    interface DismissListener {
        void onDismiss(m_2 dialog);
    }
}
