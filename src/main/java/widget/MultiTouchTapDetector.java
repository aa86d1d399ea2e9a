/*
 * Recognises a tap made with several fingers on one RecyclerView item. Each finger that goes down
 * on the first finger's item has its down point stored by pointer id, and a finger that lifts more
 * than the touch slop away on either axis is dropped. When the last finger lifts, the number still
 * stored is the finger count. If that count is above one, the listener is called, and its answer
 * decides whether the gesture is intercepted. The map and the item are reset at gesture end and on
 * cancel.
 */
package widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public final class MultiTouchTapDetector extends RecyclerView.SimpleOnItemTouchListener {

	private int touchSlop;
	/**
	 * Holds the adapter position chosen by the first finger, or NO_POSITION between gestures.
	 */
	private int activePosition;
	private SparseArray<PointF> pointerPositions;
	private OnMultiTapListener callback;

	public MultiTouchTapDetector(Context context, OnMultiTapListener callback) {
		if (context == null) {
			throw new IllegalArgumentException("Context is null");
		}
		if (callback == null) {
			throw new IllegalArgumentException("Callback is null");
		}
		this.callback = callback;
		pointerPositions = new SparseArray<>(10);
		activePosition = RecyclerView.NO_POSITION;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
		final int pointerIndex;
		final int position;
		final int pointerId;
		PointF downPos;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				pointerIndex = event.getActionIndex();
				pointerId = event.getPointerId(pointerIndex);
				position = recyclerView.getChildAdapterPosition(recyclerView.findChildViewUnder(event.getX(
					pointerIndex), event.getY(pointerIndex)));
				// Further pointers only count when they land on the first pointer's item
				if (pointerId != 0 &&
					activePosition != position) {
					break;
				}
				// Refreshed for the first pointer too, so each new gesture takes the item under
				// its first finger.
				activePosition = position;
				downPos = new PointF();
				downPos.x = event.getX(pointerIndex);
				downPos.y = event.getY(pointerIndex);
				pointerPositions.put(pointerId, downPos);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				pointerIndex = event.getActionIndex();
				pointerId = event.getPointerId(pointerIndex);
				downPos = pointerPositions.get(pointerId);
				if (downPos != null) {
					int deltaX = (int) Math.abs(downPos.x - event.getX(pointerIndex));
					int deltaY = (int) Math.abs(downPos.y - event.getY(pointerIndex));
					// The test is per axis. With a slop of 24 px, a finger lifting 30 px right of
					// its down point is dropped and no longer adds to the count.
					if (deltaX > touchSlop || deltaY > touchSlop) {
						pointerPositions.remove(pointerId);
					}
				}
				// The last finger ends the gesture, even one that was never recorded.
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					int count = pointerPositions.size();
					boolean handled = false;
					// Fingers that lifted within slop stay recorded. Two fingers tapping item 5
					// therefore give a count of 2, and onMultiTap receives the holder at position
					// 5.
					if (count > 1 && activePosition != RecyclerView.NO_POSITION) {
						handled = callback.onMultiTap(recyclerView, recyclerView.findViewHolderForAdapterPosition(
							activePosition), count);
					}
					pointerPositions.clear();
					activePosition = RecyclerView.NO_POSITION;
					return handled;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				// Cancel discards the gesture without calling the listener.
				pointerPositions.clear();
				activePosition = RecyclerView.NO_POSITION;
				break;
		}
		return false;
	}

	public interface OnMultiTapListener {
		boolean onMultiTap(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int pointerCount);
	}
}
