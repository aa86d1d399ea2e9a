package widget;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.mayer.esale3.R;

public final class ToastUtils {

	public static Toast makeToast(Context context, int resId, int duration) {
		return createToast(context, context.getText(resId), duration);
	}

	/**
	 * Helper function for creating a toast.
	 * @param context The Context
	 * @param text The text to show
	 * @param duration The toast display time
	 * @see Toast#LENGTH_SHORT
	 * @see Toast#LENGTH_LONG
	 */
	public static Toast createToast(Context context, CharSequence text, int duration) {
		View content = LayoutInflater.from(context).
			inflate(R.layout.view_toast, null);
		Toast toast = new Toast(context);
		// Custom toast views are only set up to Android Q; later versions show the plain text
		// toast.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
			toast.setView(content);
		}
		toast.setText(text);
		toast.setDuration(duration);
		return toast;
	}
}
