/*
 * Static helpers that show or hide a view by sliding it along Y over 200 ms with a
 * fast-out-slow-in curve. Hiding moves the view down by its own height and makes it INVISIBLE when
 * the slide ends. Showing makes it VISIBLE when the slide starts and brings it back to a
 * translation of 0. A view not yet laid out gets its visibility at once, and its translation after
 * its first layout.
 */
package widget;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;

import app.selection.ViewUtils;

public final class ViewFader {

	public static final Interpolator interpolator = new android.support.v4.view.animation.FastOutSlowInInterpolator();

	// Shows the view by sliding it back to its resting vertical position
	public static void fadeIn(final View view) {
		// Stops any slide in progress so that its listener cannot overwrite the state set below.
		ViewCompat.animate(view).cancel();
		if (view.getVisibility() == View.VISIBLE) {
			return;
		}
		if (ViewCompat.isLaidOut(view)) {
			ViewCompat.animate(view).translationY(0).setDuration(200).
				setInterpolator(interpolator).setListener(new ViewPropertyAnimatorListener() {
				@Override
				public void onAnimationEnd(View v) {}

				@Override
				public void onAnimationStart(View v) {
					// Set at the start of the slide, so the view turns visible together with the
					// first frame.
					v.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationCancel(View v) {
					// A cancelled show snaps to its resting place.
					ViewCompat.setTranslationY(v, 0);
				}
			});
		}
		else {
			view.setVisibility(View.VISIBLE);
			view.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						ViewTreeObserver obs = view.getViewTreeObserver();
						if (obs != null && obs.isAlive()) {
							// Removing the listener makes it run only once; the check skips an
							// observer that is no longer alive.
							ViewUtils.removeLayoutListener(obs, this);
						}
						ViewCompat.setTranslationY(view, 0);
					}
				});
		}
	}

	// Hides the view by sliding it down by its own height
	public static void fadeOut(final View view) {
		ViewCompat.animate(view).cancel();
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (ViewCompat.isLaidOut(view)) {
			ViewCompat.animate(view).translationY(view.getHeight()).setDuration(
				200).setInterpolator(interpolator).setListener(new ViewPropertyAnimatorListener() {
				@Override
				public void onAnimationEnd(View v) {
					v.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationStart(View v) {}

				@Override
				public void onAnimationCancel(View v) {
					// A cancelled hide snaps to its fully lowered place.
					ViewCompat.setTranslationY(v, v.getHeight());
				}
			});
		}
		else {
			view.setVisibility(View.INVISIBLE);
			view.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						ViewTreeObserver obs = view.getViewTreeObserver();
						if (obs != null && obs.isAlive()) {
							ViewUtils.removeLayoutListener(obs, this);
						}
						// The height is known only after layout, so the lowered translation is set
						// here rather than at the call.
						ViewCompat.setTranslationY(view, view.getHeight());
					}
				});
		}
	}
}
