package content;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;

/**
 * Reads colours from the current theme's attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Returns the colour the theme attribute points at, or defaultColor when it is not set.
     */
    public static int resolveColor(Context context, int attr, int defaultColor) {
        // The one-element array makes index 0 the requested attribute, resolved against the
        // context's theme.
        final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            // The colour is an int read before recycling, so it stays valid afterwards.
            a.recycle();
        }
    }

    public static int getThemeColor(Context context, int attr, int defaultColor) {
        // Same as resolveColor.
        return resolveColor(context, attr, defaultColor);
    }

    /**
     * Returns the colour state list of the theme attribute, or null when it is not set.
     */
    public static ColorStateList getThemeColorStateList(Context context, int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // The returned list is an object of its own and stays usable after recycle.
            return a.getColorStateList(0);
        } finally {
            a.recycle();
        }
    }

}
