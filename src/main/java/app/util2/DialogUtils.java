/*
 * Shows Android alert dialogs. The choice dialogs block the calling thread by running a nested
 * Looper.loop until a button press or a dismissal posts a message whose handler throws to leave
 * that loop. The answer passes through static fields that each call resets, so choice dialogs must
 * not overlap.
 */
package app.util2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mayer.esale3.R;

public final class DialogUtils {
	/**
	 * The handler reads this field to tell whether the dialog is still on screen.
	 */
	private static AlertDialog dialog;
	/**
	 * Set by any button so the dismiss listener does not post a second message.
	 */
	private static boolean clicked;
	/**
	 * True for the positive button. False for the negative button or a dismissal without any
	 * button. Null for the neutral button.
	 */
	private static Boolean result;

    public static void showAlert(Context context, String title, String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// Set up the builder
		builder.setMessage(text);
		builder.setTitle(title);
		builder.setPositiveButton(R.string.button_ok, null);

		builder.create().show();
	}

	/**
	 * Blank labels give only an OK button, so the result is true for OK and false for any other
	 * dismissal.
	 */
	public static Boolean confirm(Context context, String title, String text) {
		return showChoiceDialog(context, title, text, "", "", "");
	}

	public static Boolean confirmWithNegative(Context context, String title, String text, String yesLabel, String noLabel) {
		return showChoiceDialog(context, title, text, yesLabel, noLabel, "");
	}

	@SuppressLint("HandlerLeak")
	public static Boolean showChoiceDialog(Context context, String title, String text, String yesLabel,
	                                       String noLabel, String cancelLabel) {
		// Breaks out of the nested loop once the dialog is gone
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message m) {
				// The handler throws only once the dialog has closed. The exception unwinds the
				// Looper.loop call below, which is how the method returns.
				if (!dialog.isShowing()) {
					throw new RuntimeException();
				}
			}
		};
		result = false;
		clicked = false;
		dialog = null;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// Set up the builder
		builder.setTitle(title);
		builder.setMessage(text);
		// Labels are trimmed before the check, so a label of only spaces also falls back to the OK
		// string.
		builder.setPositiveButton(yesLabel.trim().equals("") ? context.getString(R.string.button_ok) : yesLabel, (dialogInterface, i) -> {
			clicked = true;
			result = true;
			handler.sendMessage(handler.obtainMessage());
		});
		if (! noLabel.trim().equals("")) {
			builder.setNegativeButton(noLabel, (dialogInterface, i) -> {
				clicked = true;
				result = false;
				handler.sendMessage(handler.obtainMessage());
			});
		}
		if (! cancelLabel.trim().equals("")) {
			builder.setNeutralButton(cancelLabel, (dialogInterface, i) -> {
				clicked = true;
				result = null;
				handler.sendMessage(handler.obtainMessage());
			});
		}
		// A back press or an outside tap closes the dialog without a click, so a message is posted
		// here and result stays false.
		builder.setOnDismissListener(dialogInterface -> {
			if (!clicked) {
				handler.sendMessage(handler.obtainMessage());
			}
		});

		// Create and show the dialog
		dialog = builder.create();
		dialog.show();

		// Wait for the dialog to return
		try {
			// Blocks here while dispatching the thread's events, including the dialog's own
			// clicks.
			Looper.loop();
		} catch (RuntimeException e) {
			// Dialog dismissed
		}
		return result;
	}

}
