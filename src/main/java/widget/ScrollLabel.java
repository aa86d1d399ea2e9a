/*
 * Draws the section bubble beside a FastScroller's thumb while it is dragged. The scroller sets
 * its text, fades it with setShown, and calls computeBounds with the thumb top before each draw.
 * The bubble sits a fixed margin in from the side opposite RTL order, is vertically centered on
 * the thumb, and widens for long text. Text is ellipsized to half the list width.
 */
package widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.FloatProperty;
import android.util.Property;
import android.util.TypedValue;

import com.mayer.esale3.R;

import content.ConfigurationUtil;
import content.ThemeUtils;

final class ScrollLabel {
    /**
     * Sizes come from fixed dip and sp values. The background starts as a labelSize square, and
     * draw later resets it to the current bounds.
     */
    public ScrollLabel(FastScroller scroller) {
        this.scroller = scroller;
        recyclerView = scroller.getRecyclerView();
        final Context context = recyclerView.getContext();
        final Resources résources = recyclerView.getResources();
        final DisplayMetrics metrics = résources.getDisplayMetrics();
        final Configuration config = résources.getConfiguration();

        rtl = ConfigurationUtil.isRtl(config);

        labelSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                metrics);
        labelMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                48, metrics);
        background = ResourcesCompat.getDrawable(résources, R.drawable.fastscroll_label, null);

        if (background != null) {
            background.setBounds(0, 0, labelSize, labelSize);
        }

        final ColorStateList textColor = ThemeUtils.getThemeColorStateList(context,
                android.R.attr.fastScrollTextColor);

        textPaint = new TextPaint(Paint.FAKE_BOLD_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor != null ? textColor.getDefaultColor() :
                Color.WHITE);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                metrics));
        final Paint.FontMetricsInt metricsInt = textPaint.getFontMetricsInt();
        textWidth = 0;
        // ascent is negative and descent positive; draw subtracts their sum to center the glyphs.
        // For example, ascent -30, descent 8 and height 96 give a baseline at 59.
        textOffsetY = metricsInt.ascent + metricsInt.descent;
        bounds = new Rect();
        unionRect = new Rect();
    }

    /**
     * Translating to the label's top-left makes the text coordinates relative to the label. save
     * and restore undo that translation for the rest of the canvas.
     */
    public void draw(Canvas canvas) {
        if (!isShowing()) {
            return;
        }

        canvas.save();

        background.setBounds(bounds);
        background.setAlpha((int) (alpha * 255));
        background.draw(canvas);

        if ((text != null) && (text.length() > 0)) {
            textPaint.setAlpha((int) (alpha * 255));

            final int textX = (bounds.width() - textWidth) / 2;
            final int textY = (bounds.height() - textOffsetY) / 2;

            canvas.translate(bounds.left, bounds.top);
            canvas.drawText(text, textX, textY, textPaint);
        }
        canvas.restore();
    }

    /**
     * Showing needs both a nonzero alpha and non-null text, so a fade to 0 hides the label.
     */
    public boolean isShowing() {
        return (alpha > 0f) && (text != null);
    }

    /**
     * Repaints the current bounds on every animation frame.
     */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
        recyclerView.invalidate(bounds);
    }

    public float getAlpha() {
        return alpha;
    }

    /**
     * Text wider than half the RecyclerView is cut with an ending ellipsis, and textWidth is
     * clamped to that half. For example, 300 px of text in a 400 px list is limited to 200 px.
     */
    public void setText(String text) {
        if (TextUtils.equals(this.text, text)) {
            return;
        }

        this.text = text;
        this.textWidth = (text != null) ? (int) textPaint.measureText(text) : 0;
        final int maxWidth = recyclerView.getWidth() / 2;
        if (textWidth > maxWidth) {
            this.text = TextUtils.ellipsize(this.text, textPaint, maxWidth,
                    TextUtils.TruncateAt.END).toString();
            this.textWidth = maxWidth;
        }
    }

    /**
     * A running fade is cancelled so the new one starts from the current alpha. The fade-in takes
     * 200 ms and the fade-out 150 ms.
     */
    public void setShown(boolean shown) {
        if (this.shown == shown) {
            return;
        }

        this.shown = shown;

        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }

        fadeAnimator = ObjectAnimator.ofFloat(ScrollLabel.this, alphaProperty,
                shown ? 1f : 0f);
        fadeAnimator.setDuration(shown ? 200 : 150);
        fadeAnimator.start();
    }

    /**
     * Returns the union of the previous and new bounds so one repaint covers both; the returned
     * rectangle is reused on the next call. Width is the larger of labelSize and the text plus
     * activeWidth on each side: with activeWidth 18, 100 px of text gives 136, unless labelSize is
     * larger.
     */
    public Rect computeBounds(int top) {
        unionRect.set(bounds);

        final int trackWidth = scroller.getActiveWidth();
        final int labelWidth = Math.max(labelSize, textWidth + (2 * trackWidth));
        final int labelHeight = labelSize;

        if (!rtl) {
            bounds.right = recyclerView.getWidth() - labelMargin;
            bounds.left = bounds.right - labelWidth;
        } else {
            bounds.left = labelMargin;
            bounds.right = bounds.left + labelWidth;
        }

        final int thumbHeight = scroller.getThumbHeight();
        bounds.top = top + ((thumbHeight - labelHeight) / 2);
        bounds.bottom = bounds.top + labelHeight;

        unionRect.union(bounds);

        return unionRect;
    }

    private static final Property<ScrollLabel, Float> alphaProperty
            = new FloatProperty<ScrollLabel>("alpha") {
        @Override
        public Float get(ScrollLabel object) {
            return object.getAlpha();
        }

        @Override
        public void setValue(ScrollLabel object, float value) {
            object.setAlpha(value);
        }
    };

    private RecyclerView recyclerView;
    private FastScroller scroller;

    private Rect bounds;
    private Rect unionRect;
    private int textWidth;

    private float alpha;
    private Drawable background;
    private boolean rtl;
    private int textOffsetY;

    private TextPaint textPaint;
    private int labelSize;
    private int labelMargin;
    private boolean shown;
    private String text;
    private Animator fadeAnimator;
}
