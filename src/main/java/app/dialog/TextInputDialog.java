/*
 * Prompts for one line or block of text with an optional message, hint, length limit, decimal
 * precision and a set of characters to strip. Each setting lives in a field that survives
 * recreation through the saved state and is pushed into the views by its setter, which
 * onCreateView calls in a fixed order. After every edit, ignored characters are removed and, if
 * empty input isn't allowed, OK is enabled only while text remains. OK and Cancel are forwarded to
 * the listener as positive and negative buttons, and Enter or Done trigger OK unless the input is
 * multi-line.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.selection.ViewUtils;
import app.text.CharRemover;
import app.text.DecimalPrecisionFilter;
import app.text.DecimalSeparatorTransformation;
import content.PreferencesStore;

import com.mayer.esale3.R;

public final class TextInputDialog extends BaseAgendaDialog implements
		View.OnClickListener, View.OnKeyListener, TextView.OnEditorActionListener, TextWatcher
{
	private CharSequence text;
	private CharSequence message;
	private CharSequence hint;
	private CharSequence ignoredChars;
	private boolean allowEmpty;
	private int digits;
	private int maxLength;
	private int maxLines;
	private int inputType;
	private TextView messageView;
	private EditText inputView;
	private TextInputLayout inputLayout;
	private Button okButton;
	private Button cancelButton;
	private DialogListener callback;
	/**
	 * Swaps the displayed decimal separator for the one of the locale stored in preferences.
	 */
	private DecimalSeparatorTransformation decimalTransformation;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The transformation is built again on each creation from the current preference locale,
		// not restored from state.
		decimalTransformation = new DecimalSeparatorTransformation(new PreferencesStore(getContext()).getLocale());

		if (savedInstanceState != null)
		{
			text = savedInstanceState.getCharSequence("esale:text");
			message = savedInstanceState.getCharSequence("esale:message");
			hint = savedInstanceState.getCharSequence("esale:hint");
			ignoredChars = savedInstanceState.getCharSequence("esale:ignoredChars");
			inputType = savedInstanceState.getInt("esale:inputType", InputType.TYPE_CLASS_TEXT);
			// -1 for maxLength and digits means no limit and no precision filter; maxLines is at
			// least 1.
			maxLength = savedInstanceState.getInt("esale:maxLength", -1);
			maxLines = savedInstanceState.getInt("esale:maxLines", 1);
			digits = savedInstanceState.getInt("esale:digits", -1);
			allowEmpty = savedInstanceState.getBoolean("esale:allowEmpty", true);
		}
		else
		{
			inputType = InputType.TYPE_CLASS_TEXT;
			maxLength = -1;
			maxLines = 1;
			digits = -1;
			allowEmpty = true;
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.dialog_input, container, false);

		messageView = view.findViewById(R.id.lblMessage);
		inputView = view.findViewById(R.id.txtInput);
		inputLayout = view.findViewById(R.id.txtInputLayout);
		okButton = view.findViewById(R.id.button1);
		cancelButton = view.findViewById(R.id.button2);

		// Text is set before the ignored characters so any existing text is stripped, input type
		// comes before the line settings so those aren't overridden, and allowEmpty comes last so
		// the OK state reflects the final text.
		setText(text);
		setMessage(message);
		setHint(hint);
		setInputType(inputType);
		setMaxLength(maxLength);
		setMaxLines(maxLines);
		setDigits(digits);
		setIgnoredChars(ignoredChars);
		setAllowEmpty(allowEmpty);

		// The watcher is attached after setup, so the initial setText doesn't pass through
		// afterTextChanged.
		inputView.addTextChangedListener(this);
		inputView.setOnEditorActionListener(this);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		callback = null;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		inputView.removeTextChangedListener(this);
		inputView.setOnEditorActionListener(null);
		inputView = null;
		okButton.setOnClickListener(null);
		okButton = null;
		cancelButton.setOnClickListener(null);
		cancelButton = null;
		messageView = null;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Characters are removed in place from the edited text, so what the user sees and what
		// getText returns both leave them out.
		CharRemover.removeChars(s, ignoredChars);

		if (!allowEmpty)
		{
			// With allowEmpty true, the OK state isn't changed here.
			okButton.setEnabled(!TextUtils.isEmpty(s));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putCharSequence("esale:text", text);
		outState.putCharSequence("esale:message", message);
		outState.putCharSequence("esale:hint", hint);
		outState.putCharSequence("esale:ignoredChars", ignoredChars);
		outState.putInt("esale:inputType", inputType);
		outState.putInt("esale:maxLength", maxLength);
		outState.putInt("esale:maxLines", maxLines);
		outState.putInt("esale:digits", digits);
		outState.putBoolean("esale:allowEmpty", allowEmpty);
	}

	@Override
	public void onClick(View view)
	{
		if (callback == null)
		{
			return;
		}

		switch (view.getId())
		{
			case R.id.button1:
			{
				callback.onButtonClick(this, DialogInterface.BUTTON_POSITIVE);
				break;
			}

			case R.id.button2:
			{
				callback.onButtonClick(this, DialogInterface.BUTTON_NEGATIVE);
				break;
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
	{
		switch (actionId)
		{
			case EditorInfo.IME_ACTION_DONE:
			{
				// A null event comes from a soft keyboard; a hardware key acts only on its up
				// event. Done is consumed whether or not OK runs, and other actions return false.
				if ((event == null || event.getAction() == KeyEvent.ACTION_UP)
						&& okButton.isEnabled())
				{
					onClick(okButton);
				}
			}

			return true;
		}

		return false;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event)
	{
		if (event.isCanceled())
		{
			return false;
		}

		switch (view.getId())
		{
			case R.id.txtInput:
			{
				switch (keyCode)
				{
					case KeyEvent.KEYCODE_ENTER:
					case KeyEvent.KEYCODE_NUMPAD_ENTER:
					{
						// Only single-line input gets this listener (see setInputType), so Enter
						// confirms instead of adding a line.
						if (event.getAction() == KeyEvent.ACTION_UP && okButton.isEnabled())
						{
							onClick(okButton);
						}

						return true;
					}
				}
			}
		}

		return false;
	}

	public void setListener(DialogListener listener)
	{
		callback = listener;
	}

	public String getText()
	{
		// The live field text wins when the view exists; otherwise the last value passed to
		// setText is returned, or null if there is none.
		return inputView != null
				? ViewUtils.getTextOrNull(inputView)
				: text != null
						? text.toString()
						: null;
	}

	public void setText(CharSequence charSequence)
	{
		text = charSequence;

		if (inputView != null)
		{
			inputView.setText(text);
			// Selecting all lets a typed value replace the preset one at once.
			inputView.selectAll();
		}
	}

	public void setMessage(CharSequence charSequence)
	{
		message = charSequence;

		if (messageView != null)
		{
			messageView.setText(charSequence);
			// An empty or null message hides the label, so it takes no space.
			messageView.setVisibility(TextUtils.isEmpty(charSequence)
					? View.GONE
					: View.VISIBLE);
		}
	}

	public void setAllowEmpty(boolean value)
	{
		allowEmpty = value;

		if (okButton != null)
		{
			if (allowEmpty)
			{
				okButton.setEnabled(true);
			}
			else
			{
				// Disallowing empty input takes effect immediately against the current text.
				okButton.setEnabled(!TextUtils.isEmpty(inputView.getText()));
			}
		}
	}

	public void setDigits(int digits)
	{
		this.digits = digits;

		if (inputView != null)
		{
			// A negative digit count removes the precision filter; zero or more installs one with
			// that count.
			if (this.digits > -1)
			{
				ViewUtils.addFilter(inputView, new DecimalPrecisionFilter(this.digits));
			}
			else
			{
				ViewUtils.removeFilter(inputView, DecimalPrecisionFilter.class);
			}
		}
	}

	public void setHintRes(int resId)
	{
		// This resolves through the fragment's resource lookup, not this dialog's getText(), so
		// the dialog must be attached.
		setHint(getText(resId));
	}

	public void setHint(CharSequence charSequence)
	{
		hint = charSequence;

		if (inputView != null)
		{
			inputView.setHint(hint);
		}
	}

	public void setIgnoredChars(CharSequence charSequence)
	{
		ignoredChars = charSequence;

		// Text already in the field is stripped immediately; later edits are stripped in
		// afterTextChanged.
		if (inputView != null && ignoredChars != null)
		{
			CharRemover.removeChars(inputView.getText(), ignoredChars);
		}
	}

	public void setInputType(int type)
	{
		inputType = type;

		if (inputView != null)
		{
			// The input type is applied before the transformation method is chosen, since a change
			// of single-line mode installs a transformation of its own.
			inputView.setInputType(inputType);

			// Decimal input shows the locale's decimal separator
			if ((inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0)
			{
				inputView.setTransformationMethod(decimalTransformation);
			}
			else
			{
				inputView.setTransformationMethod(null);
			}

			// Multi-line input keeps Enter for new lines instead of confirming
			if ((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0)
			{
				inputView.setOnKeyListener(null);
			}
			else
			{
				inputView.setOnKeyListener(this);
			}
		}
	}

	public void setMaxLength(int value)
	{
		maxLength = value;

		if (inputView == null || inputLayout == null)
		{
			return;
		}

		// A limit turns on the character counter and installs a length filter; -1 removes both.
		if (maxLength > -1)
		{
			inputLayout.setCounterEnabled(true);
			inputLayout.setCounterMaxLength(maxLength);
			ViewUtils.addFilter(inputView, new InputFilter.LengthFilter(maxLength));
		}
		else
		{
			inputLayout.setCounterEnabled(false);
			ViewUtils.removeFilter(inputView, InputFilter.LengthFilter.class);
		}
	}

	public void setMaxLines(int value)
	{
		// Values below 1 are raised to 1, so 0 yields a single scrolling line. Values above 1 wrap
		// text and allow that many lines.
		if (value < 1)
		{
			value = 1;
		}

		maxLines = value;

		if (inputView != null)
		{
			if (maxLines > 1)
			{
				inputView.setMaxLines(maxLines);
				inputView.setHorizontallyScrolling(false);
			}
			else
			{
				inputView.setMaxLines(1);
				inputView.setHorizontallyScrolling(true);
			}
		}
	}
}
