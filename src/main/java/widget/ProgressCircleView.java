/*
 * Shows an indeterminate progress spinner on a raised circle filled with the theme's floating
 * background color. The spinner drawable is built and set indeterminate in the constructor.
 * setBackgroundColor recolors that circle's paint instead of replacing the background.
 */
package widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.mayer.esale3.R;

import content.ThemeUtils;
import graphics.ProgressSpinnerDrawable;

public final class ProgressCircleView extends ProgressBar {
    public ProgressCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize(context, attrs, defStyleAttr, 0);
    }

    /**
     * A 4 dip elevation raises the oval background. White is passed as the fallback fill when the
     * theme color cannot be read. indicatorWidth is 3.5 dip converted to pixels.
     */
    private void initialize(Context context, AttributeSet attrs, int defStyleAttr,
                            int defStyleRes) {
        final float density = getContext().getResources().getDisplayMetrics().density;

        indicatorWidth = (int) (3.5f * density);

        // Oval background
        final ShapeDrawable circleBackground = new ShapeDrawable(new OvalShape());
        ViewCompat.setElevation(this, 4f * density);

        circleBackground.getPaint().setColor(ThemeUtils.getThemeColor(context,
                R.attr.colorBackgroundFloating,
                Color.WHITE));
        ViewCompat.setBackground(this, circleBackground);

        indeterminateDrawable = new ProgressSpinnerDrawable(context, this);
        indeterminateDrawable.setAlpha(255);
        setIndeterminateDrawable(indeterminateDrawable);
        setIndeterminate(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Only a ShapeDrawable background is recolored, and the base implementation is never called,
     * so with any other background the call has no effect.
     */
    @Override
    public void setBackgroundColor(int color) {
        if (getBackground() instanceof ShapeDrawable) {
            ((ShapeDrawable) getBackground()).getPaint().setColor(color);
        }
    }

    private int indicatorWidth;
    private ProgressSpinnerDrawable indeterminateDrawable;
}
