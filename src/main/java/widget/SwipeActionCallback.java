/*
 * ItemTouchHelper callback that only allows swipes, forwards completed swipes to a listener and
 * paints the strip each swiping item uncovers. Dragging is off: the drag flags are zero, onMove
 * refuses, and long press starts nothing. For each direction it keeps an icon, tinted with
 * colorControlNormal by applyColorFilters, and a background. onChildDraw picks the pair by the
 * sign of the offset, clips to the strip and fades both in with distance. setSwipeEnabled blocks
 * swipes by making getSwipeDirs report no directions.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.mayer.esale3.R;

import content.ThemeUtils;

public final class SwipeActionCallback extends ItemTouchHelper.SimpleCallback {

	private Context context;
	private OnSwipeListener callback;
	/**
	 * Reused on every draw to hold the strip the item has uncovered.
	 */
	private RectF swipeBounds;

	private @ColorInt int tintColor;
	private Mode tintMode;
	/**
	 * Primary entries are icons drawn at a fixed spot beside the edge. Secondary entries are
	 * backgrounds stretched over the canvas and clipped.
	 */
	private Drawable[] primaryBackgrounds, secondaryBackgrounds;
	private int[] iconMargins;
	private boolean swipeEnabled;

	public SwipeActionCallback(Context context, OnSwipeListener callback, int swipeDirs) {
		super(0, swipeDirs);
		if (context == null) {
			throw new IllegalArgumentException("Context is null");
		}
		if (callback == null) {
			throw new IllegalArgumentException("Callback is null");
		}
		swipeBounds = new RectF();
		this.context = context;
		this.callback = callback;
		// Index 0 holds the left-to-right drawable and index 1 right-to-left, matching the sign of
		// the swipe offset in onChildDraw.
		primaryBackgrounds = new Drawable[2];
		secondaryBackgrounds = new Drawable[2];
		iconMargins = new int[2];
		final int iconMargin = context.getResources().
			getDimensionPixelOffset(R.dimen.space_item_swipe);
		iconMargins[0] = iconMargins[1] = iconMargin;
		tintColor = ThemeUtils.resolveColor(context, R.attr.colorControlNormal, Color.BLACK);
		tintMode = Mode.SRC_IN;
		swipeEnabled = true;
	}

	/**
	 * Only icons are tinted. A tintColor of 0 removes any filter, and a null mode falls back to
	 * SRC_IN.
	 */
	private void applyColorFilters() {
		if (tintMode == null) {
			tintMode = Mode.SRC_IN;
		}
		for (Drawable bg : primaryBackgrounds) {
			if (bg == null) {
				continue;
			}
			if (tintColor != 0) {
				bg.setColorFilter(tintColor, tintMode);
			}
			else bg.clearColorFilter();
		}
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		callback.onItemSwiped(viewHolder, direction);
	}

	@Override
	public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		if (!swipeEnabled) {
			return 0;
		}
		return super.getSwipeDirs(recyclerView, viewHolder);
	}

	/**
	 * Set the swipe background resources.
	 * @param resLeft Left-to-right background drawable
	 * @param resRight Right-to-left background drawable
	 * @see #setBackgrounds(Drawable, Drawable)
	 */
	public void setBackgroundResources(@DrawableRes int resLeft, @DrawableRes int resRight) {
		// mutate keeps the alpha set during drawing from reaching other users of the same
		// resource. An id of 0 clears that side.
		secondaryBackgrounds[0] = resLeft != 0 ? ContextCompat.getDrawable(
			context, resLeft).mutate() : null;
		secondaryBackgrounds[1] = resRight != 0 ? ContextCompat.getDrawable(
			context, resRight).mutate() : null;
	}

	/**
	 * Set the left-to-right and right-to-left swipe drawable resources.
	 * @param resNormal Left-to-right drawable
	 * @param resActive Right-to-left drawable
	 * @see #setBackgrounds(Drawable, Drawable)
	 */
	public void applyBackgroundResources(@DrawableRes int resNormal, @DrawableRes int resActive) {
		final Drawable normal = resNormal != 0 ? ContextCompat.getDrawable(
			context, resNormal).mutate() : null;
		final Drawable active = resActive != 0 ? ContextCompat.getDrawable(
			context, resActive).mutate() : null;
		setBackgrounds(normal, active);
	}

	/**
	 * Set the left-to-right and right-to-left swipe drawables, tinted with the control color.
	 * @param left Left-to-right drawable
	 * @param right Right-to-left drawable
	 * @see #setBackgroundResources(int, int)
	 */
	public void setBackgrounds(Drawable left, Drawable right) {
		primaryBackgrounds[0] = left;
		primaryBackgrounds[1] = right;
		applyColorFilters();
	}

	public void setSwipeEnabled(boolean swipeEnabled) {
		this.swipeEnabled = swipeEnabled;
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
		return false;
	}

	@Override
	public boolean isLongPressDragEnabled() {
		return false;
	}

	/**
	 * Draws the swipe drawables in the area uncovered by the item, fading them in
	 * with the swipe distance.
	 */
	@Override
	public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
							int actionState, boolean isCurrentlyActive) {
		final View itemView = viewHolder.itemView;
		// Alpha reaches full at the swipe threshold. With the default threshold of 0.5 and a 1000
		// px list, this is 500 px.
		final float totalDistance = getSwipeThreshold(viewHolder) * recyclerView.getWidth();
		final float finalDX;
		if (isCurrentlyActive) {
			finalDX = dX;
		}
		else {
			// When the finger is up, the item's actual translation is used instead of dX, so the
			// strip follows the item as it settles.
			finalDX = itemView.getTranslationX();
		}
		super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
		if (finalDX == 0) {
			return;
		}
		final boolean positive = finalDX > 0;
		final int drawableIndex = positive ? 0 : 1;
		final int alphaValue;
		final Drawable background;
		final Drawable primaryIcon;
		final Drawable secondaryIcon;
		final int iconMargin;
		primaryIcon = primaryBackgrounds[drawableIndex];
		secondaryIcon = secondaryBackgrounds[drawableIndex];
		iconMargin = iconMargins[drawableIndex];
		if (primaryIcon == null && secondaryIcon == null) {
			return;
		}
		if (positive) {
			// The extra 0.5 px widens the strip toward the item so rounding leaves no gap against
			// it; the right-hand case subtracts it instead.
			swipeBounds.set(itemView.getLeft(), itemView.getTop(),
				itemView.getLeft() + finalDX + 0.5f, itemView.getBottom());
			if (primaryIcon != null) {
				int left = itemView.getLeft() + iconMargin;
				int top = itemView.getTop() + (itemView.getHeight() -
					primaryIcon.getIntrinsicHeight()) / 2;
				primaryIcon.setBounds(left, top, left +
					primaryIcon.getIntrinsicWidth(), top + primaryIcon.getIntrinsicHeight());
			}
		}
		else {
			swipeBounds.set(itemView.getRight() + finalDX - 0.5f, itemView.getTop(),
				itemView.getRight(), itemView.getBottom());
			if (primaryIcon != null) {
				// The icon sits iconMargin in from the right edge, centred vertically, and is
				// revealed as the clip widens.
				int left = itemView.getRight() - primaryIcon.getIntrinsicWidth() - iconMargin;
				int top = itemView.getTop() + (itemView.getHeight() -
					primaryIcon.getIntrinsicHeight()) / 2;
				primaryIcon.setBounds(left, top, left +
					primaryIcon.getIntrinsicWidth(), top + primaryIcon.getIntrinsicHeight());
			}
		}
		background = secondaryIcon;
		// Continuing the example, 250 px gives 255 * 250 / 500 = 127, and anything past 500 px
		// stays at 255.
		alphaValue = (int) (255 * Math.min(Math.abs(finalDX), totalDistance) / totalDistance);
		canvas.save();
		canvas.clipRect(swipeBounds);
		if (background != null) {
			// The bounds span the whole canvas; the clip above limits what shows to the strip.
			background.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			background.setAlpha(alphaValue);
			background.draw(canvas);
		}
		if (primaryIcon != null) {
			primaryIcon.setAlpha(alphaValue);
			primaryIcon.draw(canvas);
		}
		canvas.restore();
	}

	public interface OnSwipeListener {
		void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction);
	}
}
