/*
 * Makes a FrameLayout the anchor of a modal ListPopupWindow that lists the adapter's items. A
 * touch release, or any Enter or D-pad center key event, opens the popup at no less than the
 * layout's own width. Item clicks and long clicks dismiss the popup and are forwarded to listeners
 * set on this layout. A popup theme from the style wraps the context the popup is built with. The
 * content width is measured once per adapter and cached until setAdapter replaces the adapter.
 */
package widget;

import android.content.Context;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mayer.esale3.R;

public final class PopupLayout extends FrameLayout {
    private Context context;

    private ListPopupWindow popup;
    private ListAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;
    private AdapterView.OnItemLongClickListener itemLongClickListener;
    private ItemListener itemListener;

    /**
     * Dismisses the popup before notifying either listener. A click reports handled only when a
     * click listener exists. A long click reports what its listener returns, or false without one.
     */
    protected boolean dispatchItemEvent(
            AdapterView<?> parent, View view, int position, long id, boolean longClick) {
        popup.dismiss();

        if (!longClick) {
            if (itemClickListener == null) {
                return false;
            }

            itemClickListener.onItemClick(parent, view, position, id);
            return true;
        } else {
            return itemLongClickListener != null
                    && itemLongClickListener.onItemLongClick(parent, view, position, id);
        }
    }

    public PopupLayout(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.popupLayoutStyle);
    }

    public PopupLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPopup(context, attrs, defStyleAttr, 0);
    }

    /**
     * showPopup returns early while the popup is already showing, so a repeated or paired key
     * event opens it only once. The event is still passed on.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            showPopup();
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Opens only on release, then still passes the event on so the frame and its children handle
     * it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            showPopup();
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * The typed array is recycled in finally, so it is released even if building the popup throws.
     */
    private void initPopup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs,
                R.styleable.PopupLayout, defStyleAttr, defStyleRes);

        try {
            final int popupTheme = a.getResourceId(2, 0);
            if (popupTheme != 0) {
                this.context = new ContextThemeWrapper(context, popupTheme);
            } else {
                this.context = context;
            }

            itemListener = new ItemListener();

            // The popup gets the possibly themed context, but the same attrs and style attribute
            // as this layout.
            popup = new ListPopupWindow(this.context, attrs, defStyleAttr);
            popup.setInputMethodMode(2);
            popup.setOnItemClickListener(itemListener);
            popup.setAnchorView(this);
            popup.setModal(true);

        } finally {
            a.recycle();
        }
    }

    /**
     * Resetting the cached width makes the next showPopup measure the new items.
     */
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter == adapter) {
            return;
        }

        this.adapter = adapter;
        cachedWidth = -1;

        popup.setAdapter(adapter);
    }

    private void showPopup() {
        if (adapter == null || popup.isShowing()) {
            return;
        }

        if (!isEnabled()) {
            return;
        }

        // Width is the larger of this layout's measured width and the widest item, so a 300 px
        // anchor with items up to 420 px gives 420.
        if (cachedWidth < 0) {
            cachedWidth = Math.max(getMeasuredWidth(), measureContentWidth());
            popup.setContentWidth(cachedWidth);
        }

        popup.show();

        // The list view is reached only after show and is null-checked. It receives this layout's
        // id and the long-click listener, which the popup itself is not given.
        final ListView listView = popup.getListView();
        if (listView != null) {
            listView.setId(getId());
            listView.setOnItemLongClickListener(itemListener);
        }
    }

    /**
     * Measures every item unconstrained and returns the widest measured width, or 0 when the
     * adapter is empty. A convert view is reused across positions of the same view type and
     * dropped when the type changes. Items without layout params get WRAP_CONTENT ones before
     * measuring.
     */
    private int measureContentWidth() {
        if (adapter == null || adapter.getCount() == 0) {
            return 0;
        }

        int width = 0;
        View itemView = null;
        int itemType = 0;

        final ListAdapter adapter = this.adapter;
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int positionType = adapter.getItemViewType(i);
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }

            itemView = adapter.getView(i, itemView, this);

            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                itemView.setLayoutParams(layoutParams);
            }

            itemView.measure(widthMeasureSpec, heightMeasureSpec);
            width = Math.max(width, itemView.getMeasuredWidth());
        }

        return width;
    }

    /**
     * One listener serves both callbacks. Clicks are registered on the popup in initPopup, long
     * clicks on its list view in showPopup.
     */
    protected final class ItemListener
            implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            dispatchItemEvent(parent, view, position, id, false);
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            return dispatchItemEvent(parent, view, position, id, true);
        }

    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener l) {
        itemLongClickListener = l;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        itemClickListener = l;
    }

    /**
     * -1 means the content width has not been measured for the current adapter.
     */
    private int cachedWidth = -1;
}
