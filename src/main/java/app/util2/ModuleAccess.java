/*
 * Reports whether a support fragment's host activity is in multi-window mode, answering false on
 * releases before Nougat.
 */
package app.util2;

import android.os.Build;

public final class ModuleAccess {
    public static boolean isInMultiWindow(android.support.v4.app.Fragment activity) {
        // Multi-window mode API requires Nougat or newer

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return activity.getActivity().isInMultiWindowMode();
        } else {
            return false;
        }
    }
}
