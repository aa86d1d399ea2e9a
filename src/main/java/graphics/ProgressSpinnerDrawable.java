package graphics;

import android.content.Context;
import android.support.v4.widget.CircularProgressDrawable;
import android.view.View;

/**
 * The indeterminate spinner of the progress views: the support library's circular progress
 * drawable in its default size, tinted with the accent colour of the view's theme.
 */
public class ProgressSpinnerDrawable extends CircularProgressDrawable {

    public ProgressSpinnerDrawable(Context context, View parent) {
        super(context);
        setStyle(DEFAULT);
        // 0xFF000000, opaque black, is the fallback argument for the accent colour lookup.
        setColorSchemeColors(content.ThemeUtils.getThemeColor(context, com.mayer.esale3.R.attr.colorAccent, 0xFF000000));
    }
}
