/*
 * Draws a fast-scroll track and thumb for the RecyclerView it is built with, and lets a thumb drag
 * scroll that list. The drag maps the finger's Y to an adapter position. Its public draw,
 * onTouchEvent and onHoverEvent take that view's canvas and events. Visibility fades through the
 * alpha property and hides itself after a delay unless it is pinned or being dragged. Grabbing the
 * thumb animates the track width, the thumb width and the thumb color. Each setter repaints only
 * the strip or rectangle it changed. Nothing is drawn until setPosition gives non-negative
 * coordinates, and a ScrollLabel shows the current section while dragging.
 */
package widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.FloatProperty;
import android.util.IntProperty;
import android.util.Property;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

import com.mayer.esale3.R;

import content.ConfigurationUtil;
import content.ThemeUtils;
import graphics.ColorEvaluator;
import graphics.FastScrollPaint;

/**
 * Implements the update listener only to receive thumb color values from the color animator built
 * in animateWidths.
 */
final class FastScroller
        implements ValueAnimator.AnimatorUpdateListener {
    /**
     * Reads theme colors and converts dip sizes to pixels once, and no other method sets these
     * sizes. recyclerView must be assigned before the ScrollLabel is built, because the label's
     * constructor reads it back through getRecyclerView.
     */
    public FastScroller(RecyclerView recyclerView) {
        final Context context = recyclerView.getContext();
        final Resources résources = recyclerView.getResources();
        final DisplayMetrics metrics = résources.getDisplayMetrics();

        this.recyclerView = recyclerView;

        sectionLabel = new ScrollLabel(this);

        // Posted by scheduleHide. It fades out only if no drag is in progress, because
        // animateVisibility returns early while dragging.
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                animateVisibility(false);
            }
        };

        final Configuration config = résources.getConfiguration();
        rtl = ConfigurationUtil.isRtl(config);

        trackColor = ResourcesCompat.getColor(résources, R.color.fastscroll_track, null);
        normalColor = ThemeUtils.getThemeColor(context,
                R.attr.colorControlNormal,
                Color.DKGRAY);
        activeColor = ThemeUtils.getThemeColor(context,
                R.attr.colorControlActivated,
                Color.GRAY);
        // (-1, -1) marks the thumb position as unset, and draw skips until setPosition supplies
        // non-negative coordinates.
        position = new Point(-1, -1);
        thumbPath = new Path();
        invalidRect = new Rect();
        thumbRect = new Rect();

        trackPaint = new FastScrollPaint();
        trackPaint.setColor(trackColor);

        thumbPaint = new FastScrollPaint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(normalColor);
        thumbPaint.setStyle(Paint.Style.FILL);

        // At density 2.0 the normal width is 10 px, the active width 18 px and the thumb height
        // 144 px, so widthDiff starts at 8 px.
        normalWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                metrics);
        thumbWidth = normalWidth;
        activeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9,
                metrics);
        height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72,
                metrics);
        widthDiff = activeWidth - normalWidth;

        // The hit area grows 32 dip sideways but only 8 dip vertically, so the narrow thumb is
        // easier to grab from the side than to overshoot along the track.
        touchSlopX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32,
                metrics);
        touchSlopY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                metrics);
    }

    /**
     * While dragging, nothing changes. Showing re-arms the hide timer even when already shown, so
     * repeated calls keep the scroller up. A running fade is cancelled so the new one starts from
     * the current alpha, read through alphaProperty. The fade-in takes 150 ms and the fade-out 300
     * ms.
     */
    public void animateVisibility(boolean visible) {
        if (dragging) {
            return;
        }

        if (visible) {
            scheduleHide();
        }

        if (shown == visible) {
            return;
        }

        shown = visible;

        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }

        fadeAnimator = ObjectAnimator.ofFloat(FastScroller.this, alphaProperty,
                visible ? 1f : 0f);
        fadeAnimator.setDuration(visible ? 150 : 300);
        fadeAnimator.start();
    }

    /**
     * Repaints a full-height strip activeWidth wide on the scrollbar side: the left edge in RTL,
     * the right edge otherwise. For example, a 1080 px view with activeWidth 18 repaints x 1062 to
     * 1080.
     */
    protected void setAlpha(float alpha) {
        if (currentAlpha == alpha) {
            return;
        }

        currentAlpha = alpha;
        final int trackStartX = rtl ? 0 : (recyclerView.getWidth() - activeWidth);
        final int trackEndX = trackStartX + activeWidth;
        recyclerView.invalidate(trackStartX, 0, trackEndX, recyclerView.getHeight());
    }

    protected float getAlpha() {
        return currentAlpha;
    }

    /**
     * Captures the old thumb rectangle before the width and updatePath change it, then unions in
     * the new one so both are repainted. The left edge reaches back by widthDiff to cover the
     * curved bulge, and updatePath recomputes that bulge.
     */
    protected void setThumbWidth(int width) {
        invalidRect.set(position.x - widthDiff, position.y, position.x + thumbWidth,
                position.y + height);
        thumbWidth = width;
        updatePath();
        invalidRect.union(position.x - widthDiff, position.y, position.x + thumbWidth,
                position.y + height);
        recyclerView.invalidate(invalidRect);
    }

    protected int getThumbWidth() {
        return thumbWidth;
    }

    /**
     * Uses the same old-plus-new repaint as setThumbWidth, but over the full view height.
     */
    protected void setTrackWidth(int width) {
        invalidRect.set(position.x - widthDiff, 0, position.x + thumbWidth,
                recyclerView.getHeight());
        trackWidth = width;
        updatePath();
        invalidRect.union(position.x - widthDiff, 0, position.x + thumbWidth,
                recyclerView.getHeight());
        recyclerView.invalidate(invalidRect);
    }

    protected int getTrackWidth() {
        return trackWidth;
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }

        this.enabled = enabled;

        final int trackStartX = rtl ? 0 : (recyclerView.getWidth() - activeWidth);
        final int trackEndX = trackStartX + activeWidth;
        recyclerView.invalidate(trackStartX, 0, trackEndX, recyclerView.getHeight());
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public int getActiveWidth() {
        return activeWidth;
    }

    public int getThumbHeight() {
        return height;
    }

    /**
     * Pinning forces full alpha at once and shows the scroller, and scheduleHide then drops any
     * pending hide. Unpinning keeps the current shown state, and if the scroller is shown this
     * re-arms the hide timer.
     */
    public void setPinned(boolean pinned) {
        if (this.pinned == pinned) {
            return;
        }

        this.pinned = pinned;

        if (pinned) {
            currentAlpha = 1.0f;
        }

        animateVisibility(pinned || shown);
    }

    /**
     * Ignores unchanged coordinates. Otherwise it repaints the old and new thumb areas, including
     * the bulge that extends left by widthDiff.
     */
    public void setPosition(int x, int y) {
        if ((position.x == x) && (position.y == y)) {
            return;
        }

        invalidRect.set(position.x - widthDiff, position.y, position.x + thumbWidth,
                position.y + height);
        position.set(x, y);
        updatePath();
        invalidRect.union(position.x - widthDiff, position.y, position.x + thumbWidth,
                position.y + height);
        recyclerView.invalidate(invalidRect);
    }

    /**
     * Nothing is drawn while disabled, unpositioned or fully transparent. The track runs down from
     * the top padding, the thumb path goes over it, and the label bounds are recomputed each frame
     * from the thumb's top so the label follows the thumb.
     */
    public void draw(Canvas canvas) {
        if (!enabled || (position.x < 0) || (position.y < 0) || (currentAlpha <= 0f)) {
            return;
        }

        trackPaint.setAlpha(currentAlpha);
        thumbPaint.setAlpha(currentAlpha);

        canvas.drawRect(position.x, recyclerView.getPaddingTop(), position.x + thumbWidth,
                recyclerView.getHeight() - recyclerView.getPaddingTop()
                        - recyclerView.getPaddingBottom(), trackPaint);
        canvas.drawPath(thumbPath, thumbPaint);

        sectionLabel.computeBounds(position.y);
        sectionLabel.draw(canvas);
    }

    /**
     * Consumes an event only as part of a thumb drag. DOWN must hit the slop-expanded thumb while
     * it is shown, MOVE counts only during a drag, and UP or CANCEL end the drag. Returning false
     * leaves the event to the RecyclerView.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (!enabled) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Any release re-arms the hide timer, whether or not a drag was in progress.
                scheduleHide();
                if (dragging) {
                    dragOffset = 0;
                    dragging = false;
                    sectionLabel.setShown(false);
                    animateWidths(false);
                    return true;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                if (!shown) {
                    return false;
                }
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                if (isThumbHit(x, y)) {
                    // Keeps the finger's distance from the thumb top so the thumb does not jump
                    // under the finger; getPositionForY subtracts this offset.
                    dragOffset = y - position.y;
                    dragging = true;
                    // Stops ancestor views from intercepting the rest of the gesture while the
                    // thumb is held.
                    recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
                    animateWidths(true);
                    updateLabel();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return false;
                }

                final int position = getPositionForY((int) event.getY());
                final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // An offset of 0 places the chosen item at the top edge, while plain
                // scrollToPosition only brings it into view.
                if (layoutManager instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
                } else {
                    recyclerView.scrollToPosition(position);
                }
                updateLabel();
                return true;
        }

        return false;
    }

    /**
     * Hovering over the normal-width strip at the right edge shows the scroller. The event is
     * never consumed.
     */
    public boolean onHoverEvent(MotionEvent event) {
        if (!enabled) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_HOVER_ENTER:
                // Fall-through to move.
            case MotionEvent.ACTION_HOVER_MOVE:
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                if (isInTrackArea(x, y)) {
                    animateVisibility(true);
                }
        }

        return false;
    }

    /**
     * Receives ARGB values from the color animator, so only the thumb rectangle needs repainting.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        thumbPaint.setColor((Integer) animation.getAnimatedValue());
        recyclerView.invalidate(position.x, position.y, position.x + thumbWidth,
                position.y + height);
    }

    /**
     * Cancels a running width animation so that quick grab-and-release reverses from the current
     * widths. It then animates the track and thumb together to the target over 100 ms. The color
     * animation is added only when the two theme colors differ, and it starts from the paint's
     * current color.
     */
    private void animateWidths(boolean expanded) {
        if (widthAnimator != null) {
            widthAnimator.cancel();
        }

        final Animator trackAnimator = ObjectAnimator.ofInt(this, trackWidthProperty,
                expanded ? activeWidth : normalWidth);
        final Animator thumbAnimator = ObjectAnimator.ofInt(this, thumbWidthProperty,
                expanded ? activeWidth : normalWidth);
        widthAnimator = new AnimatorSet();
        widthAnimator.playTogether(trackAnimator, thumbAnimator);

        if (activeColor != normalColor) {
            final ValueAnimator colorAnimator = ValueAnimator.ofObject(
                    ColorEvaluator.getInstance(), thumbPaint.getColor(),
                    expanded ? activeColor : normalColor);
            colorAnimator.addUpdateListener(this);
            widthAnimator.play(colorAnimator);
        }

        widthAnimator.setDuration(100);
        widthAnimator.start();
    }

    /**
     * Clamps the thumb top (finger Y minus dragOffset) to [0, viewHeight - thumbHeight] and maps
     * it linearly onto [0, itemCount - 1]. Example: view 1000 px and thumb 144 px give a track of
     * 856. A finger at 500 with offset 72 gives top 428, which is 0.5 of the track, so 101 items
     * yield position 50. Returns -1 with no adapter or no items.
     */
    private int getPositionForY(int y) {
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        final int itemCount = (adapter != null) ? adapter.getItemCount() : 0;
        if (itemCount == 0) {
            return -1;
        }

        final int trackHeight = recyclerView.getHeight() - height;
        final int top = Math.max(0, Math.min(trackHeight, y - dragOffset));
        final float percentage = (float) top / trackHeight;

        return (int) (percentage * (itemCount - 1));
    }

    /**
     * Reuses thumbRect as scratch, growing the thumb bounds by the touch slop on every side.
     */
    private boolean isThumbHit(int x, int y) {
        thumbRect.set(position.x, position.y, position.x + thumbWidth,
                position.y + height);
        thumbRect.inset(-touchSlopX, -touchSlopY);
        return thumbRect.contains(x, y);
    }

    /**
     * Tests a full-height strip normalWidth wide at the right edge, again reusing thumbRect.
     */
    private boolean isInTrackArea(int x, int y) {
        thumbRect.set(recyclerView.getWidth() - normalWidth, 0, recyclerView.getWidth(),
                recyclerView.getHeight());
        return thumbRect.contains(x, y);
    }

    /**
     * Removing first leaves at most one pending hide, so each call restarts the 1.5 s countdown.
     */
    private void scheduleHide() {
        recyclerView.removeCallbacks(hideRunnable);
        // A pinned scroller never auto-hides, and pinning drops a hide already scheduled.
        if (pinned) {
            return;
        }

        recyclerView.postDelayed(hideRunnable, 1500);
    }

    /**
     * Rebuilds the thumb outline from straight right and bottom edges and a cubic curve from
     * bottom-left back to top-left. The curve's second control point sits widthDiff left of the
     * edge at mid-height, so the left bulge flattens to a straight line once thumbWidth reaches
     * activeWidth. widthDiff is refreshed here, so the repaint rectangles that follow use the new
     * bulge.
     */
    private void updatePath() {
        widthDiff = activeWidth - thumbWidth;
        thumbPath.reset();
        thumbPath.moveTo(position.x + thumbWidth, position.y);
        thumbPath.lineTo(position.x + thumbWidth, position.y + height);
        thumbPath.lineTo(position.x, position.y + height);
        thumbPath.cubicTo(position.x, position.y + height, position.x - widthDiff,
                position.y + (height / 2), position.x, position.y);
        thumbPath.close();
    }

    /**
     * Finds the section of the top visible item, through SectionProvider if the adapter implements
     * it and otherwise through SectionIndexer. SectionProvider wins when both are present. A null
     * section or a negative index hides the label; otherwise the union of the old and new label
     * bounds is repainted.
     */
    private void updateLabel() {
        final int position = getLastVisiblePosition();
        if (position < 0) {
            sectionLabel.setShown(false);
            return;
        }

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

        Object item = null;
        if (adapter instanceof SectionProvider) {
            item = ((SectionProvider) adapter).getSectionForPosition(position);
        } else if (adapter instanceof SectionIndexer) {
            final SectionIndexer indexer = (SectionIndexer) adapter;

            final int sectionIndex = indexer.getSectionForPosition(position);
            if (sectionIndex > -1) {
                final Object[] sections = indexer.getSections();
                item = sections[sectionIndex];
            }
        }

        if (item != null) {
            sectionLabel.setText(item.toString());
            sectionLabel.setShown(true);
            // this.position is the thumb Point; the local position shadows it with the adapter
            // index.
            recyclerView.invalidate(sectionLabel.computeBounds(this.position.y));
        } else {
            sectionLabel.setShown(false);
        }
    }

    /**
     * Returns the first visible adapter position for linear layouts, otherwise the adapter
     * position of the first attached child.
     */
    private int getLastVisiblePosition() {
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        }

        return recyclerView.getChildAdapterPosition(layoutManager.getChildAt(0));
    }

    /**
     * Property wrappers let ObjectAnimator call the setters directly and read start values from
     * the getters.
     */
    private static final Property<FastScroller, Float> alphaProperty
            = new FloatProperty<FastScroller>("alpha") {
        @Override
        public Float get(FastScroller object) {
            return object.getAlpha();
        }

        @Override
        public void setValue(FastScroller object, float value) {
            object.setAlpha(value);
        }
    };

    private static final Property<FastScroller, Integer> trackWidthProperty
            = new IntProperty<FastScroller>("trackWidth") {
        @Override
        public Integer get(FastScroller object) {
            return object.getTrackWidth();
        }

        @Override
        public void setValue(FastScroller object, int value) {
            object.setTrackWidth(value);
        }
    };

    private static final Property<FastScroller, Integer> thumbWidthProperty
            = new IntProperty<FastScroller>("thumbWidth") {
        @Override
        public Integer get(FastScroller object) {
            return object.getThumbWidth();
        }

        @Override
        public void setValue(FastScroller object, int value) {
            object.setThumbWidth(value);
        }
    };

    private int normalColor;
    private int activeColor;
    private boolean pinned;
    private boolean shown;
    private int dragOffset;
    private boolean rtl;
    private boolean dragging;

    private boolean enabled = true;
    private int normalWidth;
    private int thumbWidth;
    private int trackWidth;
    private int activeWidth;
    private int height;
    /**
     * Horizontal reach of the thumb's bulge, equal to activeWidth minus thumbWidth, and zero when
     * fully expanded.
     */
    private int widthDiff;
    private Point position;
    private Path thumbPath;
    /**
     * Scratch rectangle for every old-plus-new repaint, so animation frames allocate nothing.
     */
    private Rect invalidRect;
    private Rect thumbRect;

    private int trackColor;

    private int touchSlopX;
    private int touchSlopY;

    /**
     * Fade level in [0, 1]. It starts at 0, so the scroller stays invisible until shown or pinned.
     */
    private float currentAlpha;
    private FastScrollPaint trackPaint;
    private FastScrollPaint thumbPaint;
    private ScrollLabel sectionLabel;

    private RecyclerView recyclerView;
    private Runnable hideRunnable;

    private AnimatorSet widthAnimator;
    private Animator fadeAnimator;
}
