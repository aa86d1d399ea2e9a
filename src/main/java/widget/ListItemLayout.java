/*
 * A foreground linear layout that does not pass its pressed state on to its children, so rows
 * highlight as a whole.
 */
package widget;

import android.content.Context;
import android.support.design.internal.ForegroundLinearLayout;
import android.util.AttributeSet;

public final class ListItemLayout extends ForegroundLinearLayout {

    public ListItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        // Do nothing
    }
}
