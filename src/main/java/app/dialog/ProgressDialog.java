/*
 * Shows a message, either a spinner or a horizontal progress bar, and an optional button whose
 * click reaches a DialogListener as positive. Each setter stores its value in a field and pushes
 * it to the view if one exists, so callers may use setters before the view is created.
 * onCreateView then replays every field through the same setters, and onSaveInstanceState and
 * onCreate carry the fields across recreation. style selects the widget, and either the spinner
 * style or the indeterminate flag makes the progress setters ignore their values.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mayer.esale3.R;

import graphics.ProgressSpinnerDrawable;

public final class ProgressDialog extends BaseAgendaDialog
	implements OnClickListener
{
	/**
	 * A null buttonText hides the button.
	 */
	private CharSequence message, buttonText;

	private int max = 100;

	private int progress, secondaryProgress;

	// 0 = spinner, 1 = horizontal bar, anything else hides both
	private int style;

	private boolean indeterminate;

	private DialogListener listener;

	private Button button;

	private TextView messageView;

	private boolean buttonEnabled = true;

	private ProgressBar spinnerBar, progressBar;

	@Override
	public void onClick(View v)
	{
		if (listener == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.button1:
			{
				listener.onButtonClick(this, DialogInterface.BUTTON_POSITIVE);
				break;
			}
		}
	}

	/**
	 * The spinner style always counts as indeterminate, so progress values are ignored while it is
	 * in use.
	 */
	public boolean isIndeterminate()
	{
		return ((style == 0) || indeterminate);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Restores the fields that onCreateView replays; without saved state, the defaults or
		// values set before showing remain.
		if (savedInstanceState != null) {
			message = savedInstanceState.getCharSequence("esale:message");
			style = savedInstanceState.getInt("esale:style");
			max = savedInstanceState.getInt("esale:max");
			progress = savedInstanceState.getInt("esale:progress");
			secondaryProgress = savedInstanceState.getInt("esale:secondaryProgress");
			indeterminate = savedInstanceState.getBoolean("esale:indeterminate");
			buttonEnabled = savedInstanceState.getBoolean("esale:buttonEnabled", true);
			buttonText = savedInstanceState.getCharSequence("esale:buttonText");
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.dialog_progress, container, false);

		messageView = rootView.findViewById(R.id.text1);
		spinnerBar = rootView.findViewById(R.id.progress1);
		progressBar = rootView.findViewById(R.id.progress2);
		button = rootView.findViewById(R.id.button1);

		ProgressSpinnerDrawable drawable = new ProgressSpinnerDrawable(spinnerBar.getContext(), spinnerBar);
		drawable.setAlpha(255);
		spinnerBar.setIndeterminateDrawable(drawable);
		// setStyle must run before setIndeterminate, which forwards the flag only when style is 1.
		// setMax runs before the progress setters so the bar does not clamp them to its previous
		// max.
		setStyle(style);
		setIndeterminate(indeterminate);
		setMax(max);
		setProgress(progress);
		setSecondaryProgress(secondaryProgress);
		setMessage(message);
		setButtonText(buttonText);
		setButtonEnabled(buttonEnabled);

		button.setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		listener = null;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		button.setOnClickListener(null);
		button = null;
		messageView = null;
		spinnerBar = null;
		progressBar = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putCharSequence("esale:message", message);
		outState.putInt("esale:style", style);
		outState.putInt("esale:max", max);
		outState.putInt("esale:progress", progress);
		outState.putInt("esale:secondaryProgress", secondaryProgress);
		outState.putBoolean("esale:indeterminate", indeterminate);
		outState.putBoolean("esale:buttonEnabled", buttonEnabled);
		outState.putCharSequence("esale:buttonText", buttonText);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		Window window = dialog.getWindow();
		if (window != null) {
			// Sets the input-method flag on the window so the dialog does not take the soft
			// keyboard.
			window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}
		return dialog;
	}

	public synchronized void setButtonEnabled(boolean enabled)
	{
		buttonEnabled = enabled;
		if (button != null) {
			button.setEnabled(enabled);
		}
	}

	public synchronized void setButtonText(@StringRes int stringResourceId)
	{
		setButtonText(getText(stringResourceId));
	}

	public synchronized void setButtonText(CharSequence buttonText)
	{
		this.buttonText = buttonText;
		if (button != null) {
			button.setText(buttonText);
			// A null text hides the button entirely rather than showing it empty.
			button.setVisibility(buttonText != null ? View.VISIBLE : View.GONE);
		}
	}

	public synchronized void setIndeterminate(boolean indeterminate)
	{
		this.indeterminate = indeterminate;
		// Only the horizontal bar receives the flag; the spinner style is treated as indeterminate
		// anyway.
		if (style == 1) {
			if (progressBar != null) {
				progressBar.setIndeterminate(indeterminate);
			}
		}
	}

	public synchronized void setMax(int max)
	{
		// A negative max becomes 0, and a stored progress above the new max drops to it, so
		// progress 80 with max 50 becomes 50.
		if (max < 0) {
			max = 0;
		}
		this.max = max;
		if (progress > max) {
			progress = max;
		}
		if (progressBar != null) {
			progressBar.setMax(max);
		}
	}

	public synchronized void setMessage(int messageResourceId)
	{
		setMessage(getText(messageResourceId));
	}

	public synchronized void setMessage(CharSequence message)
	{
		this.message = message;
		if (messageView != null) {
			messageView.setText(message);
		}
	}

	public void setListener(DialogListener listener)
	{
		this.listener = listener;
	}

	public synchronized void setProgress(int progress)
	{
		// In indeterminate mode the call is ignored and the field keeps its old value; otherwise
		// the value is clamped to 0..max, so -5 becomes 0.
		if (isIndeterminate()) {
			return;
		}

		if (progress < 0) {
			progress = 0;
		}

		if (progress > max) {
			progress = max;
		}

		this.progress = progress;
		if (progressBar != null) {
			progressBar.setProgress(progress);
		}
	}

	public synchronized void setSecondaryProgress(int secondaryProgress)
	{
		if (isIndeterminate()) {
			return;
		}

		if (secondaryProgress < 0) {
			secondaryProgress = 0;
		}

		if (secondaryProgress > max) {
			secondaryProgress = max;
		}

		this.secondaryProgress = secondaryProgress;
		if (progressBar != null) {
			progressBar.setSecondaryProgress(secondaryProgress);
		}
	}

	public synchronized void setStyle(int style)
	{
		this.style = style;
		// Visibility changes only once both bars exist; until then onCreateView applies the stored
		// style.
		if ((spinnerBar != null) && (progressBar != null)) {
			switch (style) {
				case 1: {
					// horizontal bar
					spinnerBar.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
					break;
				}

				case 0: {
					// spinner
					spinnerBar.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					break;
				}

				default: {
					spinnerBar.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					break;
				}
			}
		}
	}
}
