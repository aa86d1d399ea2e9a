/*
 * An image view that draws an extra foreground drawable over its content, placed within the view's
 * bounds by a gravity. Size changes and drawable swaps only set a flag, and the next draw
 * recomputes the placement with Gravity.apply. The state, hotspot, jump and verify overrides keep
 * the foreground in step with the view's pressed or focused state and let its animations and
 * invalidations reach the view.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.TintTypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.Gravity;

import com.mayer.esale3.R;

public class ForegroundImageView extends AppCompatImageView {

    private Drawable foreground;

    private Rect containerBounds;
    private Rect foregroundBounds;

    private int foregroundGravity;

    /**
     * Set whenever the size or the drawable changes; draw clears it after recomputing
     * foregroundBounds.
     */
    private boolean boundsChanged;

    public ForegroundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForegroundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle, 0);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        this.containerBounds = new Rect();
        this.foregroundBounds = new Rect();
        final TintTypedArray values = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.ForegroundImageView, defStyle, defStyleRes);
        try {
            // Gravity (index 1, default FILL) is read before the drawable (index 0) because
            // setForegroundDrawable checks the gravity.
            this.foregroundGravity = values.getInt(1, Gravity.FILL);
            this.setForegroundDrawable(values.getDrawable(0));
        } finally {
            values.recycle();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (this.foreground != null) {
            if (this.boundsChanged) {
                this.boundsChanged = false;
                // Example: CENTER gravity places a 24x24 drawable in a 100x100 view at 38,38 to
                // 62,62, while FILL stretches it over the full view.
                Gravity.apply(foregroundGravity,
                        foreground.getIntrinsicWidth(),
                        foreground.getIntrinsicHeight(),
                        containerBounds, foregroundBounds);
                foreground.setBounds(foregroundBounds);
            }
            this.foreground.draw(canvas);
        }
    }

    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        // Forwarding the touch point lets ripple-style foregrounds start from where the press
        // happened.
        if (foreground != null)
            foreground.setHotspot(x, y);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful drawables react to pressed, focused and similar states.
        if (foreground != null && foreground.isStateful())
            foreground.setState(getDrawableState());
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (foreground != null)
            foreground.jumpToCurrentState();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.containerBounds.set(0, 0, w, h);
        this.boundsChanged = true;
    }

    public void setForegroundDrawable(Drawable drawable) {
        if (foreground == drawable)
            return;
        if (foreground != null) {
            // The old drawable is detached and its pending animation frames are cancelled, so it
            // can no longer redraw this view.
            foreground.setCallback(null);
            unscheduleDrawable(foreground);
        }
        foreground = drawable;
        boundsChanged = true;
        if (foreground != null) {
            // With this view as the callback, the drawable's invalidate and scheduling requests
            // come back here, and verifyDrawable accepts them.
            foreground.setCallback(this);
            if (foreground.isStateful())
                foreground.setState(getDrawableState());
            if (foregroundGravity == Gravity.FILL) {
                Rect padding = new Rect();
                foreground.getPadding(padding);
            }
        }
        requestLayout();
        invalidate();
    }

    public void setForegroundResource(int id) {
        setForegroundDrawable(ResourcesCompat.getDrawable(getResources(), id, null));
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // If the foreground were not matched here, View would ignore invalidations coming from it.
        return super.verifyDrawable(who) || (who == foreground);
    }
}
