/*
 * Shows a header above the first adapter item of a RecyclerView without making it an adapter row.
 * getItemOffsets pushes item 0 down by the header's measured height, and onDrawOver paints the
 * header into that gap. Both re-measure the header through layoutHeader when a layout was
 * requested or when its width no longer equals the list's width inside its padding. Views added
 * through addHeaderView stack inside one shared LinearLayout.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mayer.esale3.R;

public final class HeaderItemDecoration extends RecyclerView.ItemDecoration {

	private LayoutInflater inflater;
	/**
	 * This view is never attached to the window, so it is measured, laid out and drawn only by
	 * hand here.
	 */
	private LinearLayout header;

	public HeaderItemDecoration(Context context) {
		inflater = LayoutInflater.from(context);
		// Inflated with no parent, so the RecyclerView layout params set next give layoutHeader
		// the MATCH_PARENT width and WRAP_CONTENT height it reads.
		header = (LinearLayout) inflater.inflate(R.layout.view_header, null);
		header.setLayoutParams(new RecyclerView.LayoutParams(
			RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
	}

	public HeaderItemDecoration(Context context, int headerResId) {
		this(context);
		addHeaderView(headerResId);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView recyclerView, RecyclerView.State state) {
		// Cleared first so that every item other than adapter position 0 gets no offset.
		outRect.setEmpty();
		final int position = recyclerView.getChildAdapterPosition(view);
		if (position != 0) {
			return;
		}
		if (header.isLayoutRequested() || header.getWidth() != recyclerView.getWidth() -
			recyclerView.getPaddingLeft() - recyclerView.getPaddingRight()) {
			layoutHeader(recyclerView);
		}
		outRect.top = header.getMeasuredHeight();
	}

	@Override
	public void onDrawOver(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
		final View child = recyclerView.getChildAt(0);
		final int position = recyclerView.getChildAdapterPosition(child);
		if (position != 0) {
			return;
		}
		final int top = child.getTop();
		// Once the first item's top reaches the list's top edge the gap is gone, so nothing is
		// drawn.
		if (top <= 0) {
			return;
		}
		if (header.isLayoutRequested() || header.getWidth() != recyclerView.getWidth() -
			recyclerView.getPaddingLeft() - recyclerView.getPaddingRight()) {
			layoutHeader(recyclerView);
		}
		canvas.save();
		// Places the header's bottom on the first item's top. For a top of 120 and a header 80
		// high, the header is drawn from 40 down.
		canvas.translate(recyclerView.getPaddingLeft(), top - header.getHeight());
		header.draw(canvas);
		canvas.restore();
	}

	/**
	 * Returns the header child view at the specified position.
	 * @param position Position to return
	 * @return View
	 */
	public View getHeaderChildAt(int position) {
		return header.getChildAt(position);
	}

	/**
	 * Adds a header view inflated from a layout resource.
	 */
	public void addHeaderView(int resId) {
		header.addView(inflater.inflate(resId, header, false));
	}

	public void layoutHeader(RecyclerView recyclerView) {
		final ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
		final int widthSpec = View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth(), View.MeasureSpec.EXACTLY);
		final int heightSpec = View.MeasureSpec.makeMeasureSpec(recyclerView.getHeight(), View.MeasureSpec.UNSPECIFIED);
		// MATCH_PARENT against an exact parent yields the list width minus horizontal padding,
		// e.g. 1080 - 16 - 16 = 1048, which is the width the callers compare with. The unspecified
		// height lets WRAP_CONTENT take the header's natural height.
		final int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, recyclerView.getPaddingLeft() +
			recyclerView.getPaddingRight(), layoutParams.width);
		final int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, recyclerView.getPaddingTop() +
			recyclerView.getPaddingBottom(), layoutParams.height);
		header.measure(childWidthSpec, childHeightSpec);
		header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
	}
}
