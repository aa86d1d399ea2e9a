/*
 * Asks the user to retype a random eight-digit number, and reports a positive click to the
 * DialogListener only when the typed text matches it exactly. On a mismatch it shows an error
 * under the field instead. The number is drawn once in onCreate and saved with the message, so it
 * survives recreation. OK stays disabled while the field is empty, and Enter or the keyboard's
 * Done action press it.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.mayer.esale3.R;

import app.selection.ViewUtils;

import java.util.Random;

public final class RandomInputDialog extends BaseAgendaDialog implements OnClickListener, OnKeyListener,
		OnEditorActionListener, TextWatcher
{
	private EditText inputEdit;

	private Button okButton, cancelButton;

	private DialogListener listener;

	private CharSequence message, requiredInput;

	private TextView numberView, messageView;

	private TextInputLayout inputLayout;

	@Override
	public void afterTextChanged(Editable s)
	{
		// Any edit clears the error left by an earlier mismatch.
		inputLayout.setError(null);
		inputLayout.setErrorEnabled(false);
		okButton.setEnabled(!TextUtils.isEmpty(s));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	/* empty */
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (savedInstanceState != null) {
			message = savedInstanceState.getCharSequence("esale:message");
			requiredInput = savedInstanceState.getCharSequence("esale:requiredInput");
		}
		else {
			Random random = new Random();
			// nextInt gives 0 to 88888888, so adding 11111111 yields 11111111 to 99999999, always
			// eight digits, which matches the eight-character input limit.
			requiredInput = Integer.toString(random.nextInt(88888889) + 11111111);
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.dialog_input_random, container, false);

		messageView = rootView.findViewById(R.id.lblMessage);
		numberView = rootView.findViewById(R.id.lblNumber);
		inputEdit = rootView.findViewById(R.id.txtInput);
		inputLayout = rootView.findViewById(R.id.txtInputLayout);
		okButton = rootView.findViewById(R.id.button1);
		cancelButton = rootView.findViewById(R.id.button2);

		setMessage(message);
		numberView.setText(requiredInput);
		// The field accepts digits only, with at most eight characters, so the user cannot type
		// more digits than the number has.
		inputEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		ViewUtils.addFilter(inputEdit, new InputFilter.LengthFilter(8));

		inputEdit.addTextChangedListener(this);

		inputEdit.setOnEditorActionListener(this);
		inputEdit.setOnKeyListener(this);

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// OK starts enabled only if the field already holds text, such as text restored on
		// recreation.
		okButton.setEnabled(!TextUtils.isEmpty(inputEdit.getText()));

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

		inputEdit.removeTextChangedListener(this);

		inputEdit.setOnEditorActionListener(null);
		inputEdit = null;

		okButton.setOnClickListener(null);
		okButton = null;

		cancelButton.setOnClickListener(null);
		cancelButton = null;

		numberView = null;
		messageView = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putCharSequence("esale:requiredInput", requiredInput);
		outState.putCharSequence("esale:message", message);
	}

	@Override
	public void onClick(View v)
	{
		if (listener == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.button1:
			{
				String enteredInput = ViewUtils.getTextOrNull(inputEdit);

				// String.equals returns false for null, so an empty field also counts as a
				// mismatch; the dialog stays open for another try.
				if (!requiredInput.equals(enteredInput)) {
					inputLayout.setError(getString(R.string.toast_number_invalid));
				}
				else if (listener != null) {
					listener.onButtonClick(this, DialogInterface.BUTTON_POSITIVE);
				}

				break;
			}

			case R.id.button2:
			{
				listener.onButtonClick(this, DialogInterface.BUTTON_NEGATIVE);
				break;
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		boolean result = false;

		if (actionId == EditorInfo.IME_ACTION_DONE) {
			// A soft-keyboard action has a null event and a hardware key sends down and up events,
			// so OK is pressed only once.
			if ((event == null) || (event.getAction() == KeyEvent.ACTION_UP)) {
				if (okButton.isEnabled()) {
					onClick(okButton);
				}
			}

			result = true;
		}

		return result;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Canceled key events are passed on unhandled.
		if (event.isCanceled()) {
			return false;
		}

		boolean handled = false;
		int stage = event.getAction();
		switch (v.getId()) {
			case R.id.txtInput:
			{
				switch (keyCode) {
					case KeyEvent.KEYCODE_NUMPAD_ENTER:
					case KeyEvent.KEYCODE_ENTER:
					{
						if (stage == KeyEvent.ACTION_UP) {
							if (okButton.isEnabled()) {
								onClick(okButton);
							}
						}

						handled = true;
						break;
					}
				}
				break;
			}
		}

		return handled;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	/* empty */
	}

	public void setListener(DialogListener listener)
	{
		this.listener = listener;
	}

	public void setMessage(@StringRes int stringResourceId)
	{
		setMessage(getText(stringResourceId));
	}

	public void setMessage(CharSequence message)
	{
		this.message = message;

		if (messageView != null) {
			messageView.setText(message);
			// A null or empty message hides the label instead of leaving a blank line.
			messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
		}
	}
}
