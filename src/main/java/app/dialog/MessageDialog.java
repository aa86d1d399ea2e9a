/*
 * Shows a message with up to three buttons and reports the pressed one to a DialogListener as
 * Dialog.BUTTON_POSITIVE, BUTTON_NEUTRAL or BUTTON_NEGATIVE. Each text setter stores its value in
 * a field and also pushes it to the view when one exists, so setters work both before and after
 * onCreateView, which replays the stored values. The texts and default button are saved and
 * restored across recreation. When setPlaySound(true) is called before onCreate, the default
 * notification sound plays on start and stops on destroy.
 */
package app.dialog;

import android.app.Dialog;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.mayer.esale3.R;

public final class MessageDialog extends BaseAgendaDialog implements View.OnClickListener {

	/**
	 * The listener is not saved in the bundle, so after recreation clicks are ignored until
	 * setListener is called again.
	 */
	private DialogListener listener;
	private CharSequence message;
	private CharSequence positiveText;
	private CharSequence neutralText;
	private CharSequence negativeText;
	/**
	 * One of Dialog.BUTTON_POSITIVE (-1), BUTTON_NEGATIVE (-2) or BUTTON_NEUTRAL (-3); the default
	 * 0 matches none of them, so no button is given focus.
	 */
	private int defaultButton;
	/**
	 * Read only in onCreate and only for a new dialog, so it must be set before the dialog is
	 * created; a restored dialog stays silent.
	 */
	private boolean playSound;
	private Ringtone alarmRingtone;

	private TextView messageView;
	private Button positiveButton;
	private Button neutralButton;
	private Button negativeButton;

	public void setListener(DialogListener listener) {
		this.listener = listener;
	}

	public void setPositiveText(int textResource) {
		setPositiveText(getText(textResource));
	}

	public void setPositiveText(CharSequence sequence) {
		positiveText = sequence;
		// Null text removes the button from the layout with GONE rather than showing it empty.
		if (positiveButton != null) {
			positiveButton.setText(sequence);
			positiveButton.setVisibility(sequence != null ? View.VISIBLE
					: View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Saved texts are restored before super.onCreate, and the ringtone is prepared only when
		// there is no saved state.
		if (savedInstanceState != null) {
			message = savedInstanceState.getCharSequence("esale:message");
			positiveText = savedInstanceState
					.getCharSequence("esale:positiveText");
			neutralText = savedInstanceState
					.getCharSequence("esale:neutralText");
			negativeText = savedInstanceState
					.getCharSequence("esale:negativeText");
			defaultButton = savedInstanceState.getInt("esale:defaultButton");
		} else if (playSound) {
			alarmRingtone = RingtoneManager.getRingtone(this.getContext(),
					Settings.System.DEFAULT_NOTIFICATION_URI);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_message, container, false);

		messageView = (TextView) view.findViewById(R.id.txtField1);

		positiveButton = (Button) view.findViewById(R.id.button1);
		neutralButton = (Button) view.findViewById(R.id.button3);
		negativeButton = (Button) view.findViewById(R.id.button2);
		// Replays the values stored by setters that ran before the view existed.
		setMessage(message);
		setPositiveText(positiveText);
		setNeutralText(neutralText);
		setNegativeText(negativeText);

		// Focus goes to the default button only for a new dialog, not after restore.
		if (savedInstanceState == null) {
			switch (defaultButton) {
			case Dialog.BUTTON_POSITIVE:
				positiveButton.requestFocus();
				break;
			case Dialog.BUTTON_NEGATIVE:
				negativeButton.requestFocus();
				break;
			case Dialog.BUTTON_NEUTRAL:
				neutralButton.requestFocus();
				break;
			}
		}
		positiveButton.setOnClickListener(this);
		neutralButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stopping and dropping the ringtone here means a sound started in onStart never outlives
		// the dialog.
		if (alarmRingtone != null) {
			alarmRingtone.stop();
			alarmRingtone = null;
		}
		listener = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Views are released here, so every setter guards on a null view and only stores the value
		// until the next onCreateView.
		positiveButton.setOnClickListener(null);
		neutralButton.setOnClickListener(null);
		negativeButton.setOnClickListener(null);
		messageView = null;
		positiveButton = null;
		neutralButton = null;
		negativeButton = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putCharSequence("esale:message", message);
		outState.putCharSequence("esale:positiveText", positiveText);
		outState.putCharSequence("esale:neutralText", neutralText);
		outState.putCharSequence("esale:negativeText", negativeText);
		outState.putInt("esale:defaultButton", defaultButton);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The ringtone plays on every onStart while it exists, so a dialog that stops and starts
		// again plays the sound again.
		if (alarmRingtone != null) {
			alarmRingtone.play();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		Window window = dialog.getWindow();

		if (window != null) {
			window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}
		return dialog;
	}

	@Override
	public void onClick(View v) {
		// Clicks after onDestroy or before a listener is set are ignored.
		if (listener == null) {
			return;
		}
		// Button ids map to results as follows: button1 is positive, button3 neutral and button2
		// negative, matching the fields assigned in onCreateView.
		switch (v.getId()) {
		case R.id.button1:
			listener.onButtonClick(this, Dialog.BUTTON_POSITIVE);
			break;
		case R.id.button3:
			listener.onButtonClick(this, Dialog.BUTTON_NEUTRAL);
			break;
		case R.id.button2:
			listener.onButtonClick(this, Dialog.BUTTON_NEGATIVE);
			break;
		}
	}

	public void setDefaultButton(int whichButton) {
		defaultButton = whichButton;
	}

	public void setMessage(int messageResource) {
		setMessage(getText(messageResource));
	}

	public void setMessage(int messageResource, Object... args) {
		// getString formats the resource with the arguments, so the message becomes a plain String
		// without any styling the resource had.
		setMessage(getString(messageResource, args));
	}

	public void setMessage(CharSequence sequence) {
		message = sequence;
		if (messageView != null) {
			messageView.setText(sequence);
		}
	}

	public void setNegativeText(int textResource) {
		setNegativeText(getText(textResource));
	}

	public void setNegativeText(CharSequence sequence) {
		negativeText = sequence;
		if (negativeButton != null) {
			negativeButton.setText(sequence);
			negativeButton.setVisibility(sequence != null ? View.VISIBLE
					: View.GONE);
		}
	}

	public void setNeutralText(int textResource) {
		setNeutralText(getText(textResource));
	}

	public void setNeutralText(CharSequence sequence) {
		neutralText = sequence;
		if (neutralButton != null) {
			neutralButton.setText(sequence);
			neutralButton.setVisibility(sequence != null ? View.VISIBLE
					: View.GONE);
		}
	}

	/**
	 * The dismiss listener is told of every dismissal (BaseAgendaDialog.onDismiss), as the callers
	 * ask with true.
	 */
	public void setNotifyDismiss(boolean notify) {
	}

	public void setPlaySound(boolean value) {
		playSound = value;
	}
}
