/*
 * Forces its measured size to a fixed width-to-height ratio, read from a fraction attribute or set
 * in code. Without a positive ratio it measures like a plain FrameLayout.
 */
package widget;

import android.content.Context;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mayer.esale3.R;

public final class FixedAspectRatioLayout extends FrameLayout {

    private float aspectRatio;
    private boolean specsSaved;
    private int savedWidthSpec;
    private int savedHeightSpec;

    public FixedAspectRatioLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FixedAspectRatioLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle, 0);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defaultStyle, int defaultStyleRes) {
        final TintTypedArray values = TintTypedArray.obtainStyledAttributes(
                context, attrs, R.styleable.FixedAspectRatioLayout, defaultStyle, defaultStyleRes);
        try {
            // getFraction with base 1 yields the ratio as a plain number. If the attribute is
            // absent it returns -1, which leaves the ratio unset and turns off enforcement in
            // onMeasure.
            this.aspectRatio = values.getFraction(0, 1, 1, -1);
        } finally {
            values.recycle();
        }
    }

    public float getAspectRatio() {
        return this.aspectRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.aspectRatio > 0) {
            if (!this.specsSaved) {
                this.savedWidthSpec = widthMeasureSpec;
                this.savedHeightSpec = heightMeasureSpec;
                this.specsSaved = true;
            }
            final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int width, height;
            // Width wins when it is known, so a 300 px width with ratio 1.5 gives a height of 200.
            // Only when the width size is 0 does the height drive, so a height of 200 gives a
            // width of 300.
            if (widthSize > 0) {
                width = widthSize;
                height = (int) (width / this.aspectRatio);
            } else if (heightSize > 0) {
                height = heightSize;
                width = (int) (height * this.aspectRatio);
            } else {
                // With neither size known, the layout collapses to 0x0.
                width = 0;
                height = 0;
            }
            // Both specs become EXACTLY, so children are measured against the computed box.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } else if (this.specsSaved) {
            widthMeasureSpec = this.savedWidthSpec;
            heightMeasureSpec = this.savedHeightSpec;
            this.specsSaved = false;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setAspectRatio(float aspectRatio) {
        // Only positive ratios are accepted, and setting the current value again skips the
        // relayout.
        if (aspectRatio <= 0) {
            throw new IllegalArgumentException("Aspect ratio must be greater then zero");
        }
        if (this.aspectRatio == aspectRatio) {
            return;
        }
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

}
