/*
 * Adds a fast-scroll thumb to a RecyclerView. Every draw pass and scroll callback recomputes the
 * thumb position from the first visible child, assuming all rows share its height, and the thumb
 * is then drawn over the children. Touch and hover events are offered to the FastScroller first,
 * and the view registers itself as its own item touch listener after inflation so the scroller can
 * claim drags. ScrollState is scratch storage that captureScrollState refills before each position
 * update.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mayer.esale3.R;

import content.ConfigurationUtil;

public final class FastScrollRecyclerView extends RecyclerView implements RecyclerView.OnItemTouchListener {

    private boolean rightToLeft;
    private ScrollState scrollState;
    private FastScroller fastScroller;

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initFastScroll(context, attrs, defStyle, 0);
    }

    private void initFastScroll(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        this.scrollState = new ScrollState();
        this.fastScroller = new FastScroller(this);
        this.rightToLeft = ConfigurationUtil.isRtl(getResources().getConfiguration());
        // Styleable index 0 sets whether fast scrolling is enabled (default true), and index 1
        // sets whether the thumb stays pinned visible (default false).
        final TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.FastScrollRecyclerView, defStyle, defStyleRes);
        try {
            setFastScrollEnabled(attributes.getBoolean(0, true));
            setFastScrollAlwaysVisible(attributes.getBoolean(1, false));
        } finally {
            attributes.recycle();
        }
        addOnScrollListener(new ScrollListener());
    }

    private void captureScrollState(int itemCount) {
        // -1 marks each field as unknown, and updateFastScroller stops if the position is still
        // negative.
        this.scrollState.firstVisiblePosition = -1;
        this.scrollState.childOffset = -1;
        this.scrollState.childHeight = -1;
        if (itemCount == 0) {
            return;
        }
        final View view = getChildAt(0);
        final RecyclerView.LayoutManager layoutManager = this.getLayoutManager();
        if (view == null || layoutManager == null) {
            return;
        }
        this.scrollState.firstVisiblePosition = getChildAdapterPosition(view);
        // The decorated top is negative once the first row is partly scrolled off, which later
        // adds to the scrolled distance.
        this.scrollState.childOffset = layoutManager.getDecoratedTop(view);
        this.scrollState.childHeight = view.getHeight();
    }

    private void updateScrollerPosition(int itemCount) {
        // Content height is estimated as one row's height times the item count, so it is exact
        // only when all rows are the same height.
        final int totalScrollableHeight = (this.scrollState.childHeight * itemCount);
        // Lists shorter than three viewport heights get no thumb position.
        if (totalScrollableHeight < 3 * getHeight()) {
            this.fastScroller.setPosition(RecyclerView.NO_POSITION, RecyclerView.NO_POSITION);
            return;
        }
        final int scrollableSize = (totalScrollableHeight + getPaddingTop() + getPaddingBottom()) - getHeight();
        if (scrollableSize <= 0) {
            this.fastScroller.setPosition(RecyclerView.NO_POSITION, RecyclerView.NO_POSITION);
            return;
        }
        final int totalScrollerSize = (getHeight() - getPaddingTop() - getPaddingBottom()) - this.fastScroller.getThumbHeight();
        // Example: with 50 px rows, 100 items, a 1000 px view, no padding and a 100 px thumb,
        // scrollableSize is 4000 and the track is 900. With row 20 first and offset -10,
        // scrolledSize is 1010, so top is 1010/4000*900 = 227.
        final int scrolledSize = getPaddingTop() + ((this.scrollState.firstVisiblePosition * this.scrollState.childHeight) - this.scrollState.childOffset);
        final int top = (int) ((scrolledSize / (float) scrollableSize) * totalScrollerSize);
        // The thumb sits at the left edge in right-to-left layouts and at the right edge
        // otherwise.
        final int left = this.rightToLeft ? 0 : (getWidth() - this.fastScroller.getThumbWidth());
        this.fastScroller.setPosition(left, top);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        this.fastScroller.onTouchEvent(e);
    }

    /**
     * Disallow-intercept requests from children have no effect on the scroller.
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Do nothing.
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Returning true claims the gesture, and RecyclerView then routes the rest of it to
        // onTouchEvent above.
        return this.fastScroller.onTouchEvent(e);
    }

    @Override
    protected void dispatchDraw(Canvas c) {
        super.dispatchDraw(c);
        // Positioning runs after the children are drawn, so the thumb paints on top and matches
        // this frame's layout.
        this.updateFastScroller();
        this.fastScroller.draw(c);
    }

    protected FastScroller getFastScroller() {
        return this.fastScroller;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The view listens to its own item touches, and it registers for them only once inflation
        // finishes.
        this.addOnItemTouchListener(this);
    }

    @Override
    public boolean onInterceptHoverEvent(MotionEvent event) {
        return this.fastScroller.onHoverEvent(event);
    }

    public void setFastScrollAlwaysVisible(boolean alwaysVisible) {
        this.fastScroller.setPinned(alwaysVisible);
    }

    public void setFastScrollEnabled(boolean enabled) {
        this.fastScroller.setEnabled(enabled);
    }

    protected void updateFastScroller() {
        final RecyclerView.Adapter adapter = getAdapter();
        // A missing adapter counts as zero items.
        final int itemCount = adapter != null ? adapter.getItemCount() : 0;
        if (itemCount == 0) {
            this.fastScroller.setPosition(RecyclerView.NO_POSITION, RecyclerView.NO_POSITION);
            return;
        }
        this.captureScrollState(itemCount);
        if (this.scrollState.firstVisiblePosition < 0) {
            this.fastScroller.setPosition(RecyclerView.NO_POSITION, RecyclerView.NO_POSITION);
            return;
        }
        this.updateScrollerPosition(itemCount);
    }

    private static final class ScrollState {
        public int firstVisiblePosition;
        public int childOffset;
        public int childHeight;
    }

    private final class ScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dx != 0 || dy != 0) {
                // Only real movement reveals the thumb. A zero-delta callback, such as the one
                // RecyclerView sends after layout, just repositions it.
                getFastScroller().animateVisibility(true);
            }
            updateFastScroller();
        }
    }
}
