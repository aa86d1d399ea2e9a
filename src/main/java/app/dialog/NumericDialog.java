/*
 * Asks for a number within a range, with plus and minus buttons that step the value and repeat
 * while held. Setters clamp and store the value and, once the view exists, write it into the input
 * field. A TextWatcher parses every edit back into the value, using NaN for unreadable text. It
 * then enables OK only for an in-range number and each step button only while a step is possible.
 * Auto-repeat uses Handler messages 1 and 2, which reschedule every 50 ms until a bound, a release
 * or view destruction.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.text.DecimalSeparatorTransformation;
import app.util2.NumberFormatter;
import app.util2.TextConverter;
import com.mayer.esale3.R;
import content.PreferencesStore;

public final class NumericDialog extends BaseAgendaDialog
		implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener,
		View.OnKeyListener, TextView.OnEditorActionListener, TextWatcher, Handler.Callback {

	private DialogListener listener;
	/**
	 * Holds the last number that was set or parsed. It is NaN while the text cannot be parsed and
	 * may lie outside the range after typing, in which case OK is disabled.
	 */
	private double value;
	private double minValue;
	private double maxValue;
	private double step;
	private CharSequence message;
	private boolean decimal;
	private NumberFormatter formatter;
	private Handler handler;

	private EditText inputField;
	private TextView messageView;
	private Button positiveButton;
	private Button negativeButton;
	private ImageButton incrementButton;
	private ImageButton decrementButton;

	/**
	 * The signed flag is added only when a bound is negative, so the keyboard offers a minus sign.
	 * The current value is then clamped to the new range through setValue.
	 */
	public void setRange(double min, double max) {
		if (min > max) {
			throw new IllegalArgumentException(
					"Minimum value is greater then maximum value");
		}

		minValue = min;
		maxValue = max;

		if (inputField != null) {
			int inputType = inputField.getInputType();

			if (minValue < 0 || maxValue < 0) {
				inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
			} else {
				inputType &= ~InputType.TYPE_NUMBER_FLAG_SIGNED;
			}
			inputField.setInputType(inputType);
		}
		setValue(value);
	}

	public void setValue(double newValue) {
		// NaN fails both comparisons and passes through unchanged. Example: with range [0, 10],
		// 12.7 becomes 10.
		if (newValue < minValue) {
			newValue = minValue;
		}
		if (newValue > maxValue) {
			newValue = maxValue;
		}
		if (decimal) {
			value = newValue;
			if (inputField != null) {
				inputField.setText(formatter.formatDouble(newValue, -1));
			}
		} else {
			// Integer mode truncates toward zero, so 5.9 becomes 5 and -2.5 becomes -2. NaN
			// becomes 0, and an infinite bound such as the default -Infinity becomes
			// Integer.MIN_VALUE.
			value = (int) newValue;
			if (inputField != null) {
				String pattern = "%d";
				inputField.setText(formatter.formatPattern(pattern, (int) value));
			}
		}
		if (inputField != null) {
			// Selecting the whole text lets the next keystroke replace it.
			inputField.selectAll();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Defaults are set before super.onCreate and before any setter from the caller can run
		// only if those setters are called later; a caller must configure the dialog after this
		// point or the defaults overwrite its range, value and step.
		handler = new Handler(Looper.getMainLooper(), this);
		formatter = new NumberFormatter();
		// decimal and message are not reset here, so values given before onCreate survive. The
		// range returns to unbounded, the value to 0 and the step to 1.
		minValue = Double.NEGATIVE_INFINITY;
		maxValue = Double.POSITIVE_INFINITY;
		value = 0;
		step = 1;
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.dialog_numeric, container, false);

		messageView = (TextView) view.findViewById(R.id.lblMessage);
		inputField = (EditText) view.findViewById(R.id.txtInput);
		positiveButton = (Button) view.findViewById(R.id.button1);
		negativeButton = (Button) view.findViewById(R.id.button2);
		incrementButton = (ImageButton) view.findViewById(R.id.bIncrement);
		decrementButton = (ImageButton) view.findViewById(R.id.bDecrement);

		// State is restored here rather than in onCreate because onCreate resets all numeric
		// fields to defaults.
		if (savedInstanceState != null) {
			message = savedInstanceState.getCharSequence("esale:message");
			minValue = savedInstanceState.getDouble("esale:min");
			maxValue = savedInstanceState.getDouble("esale:max");
			value = savedInstanceState.getDouble("esale:value");
			step = savedInstanceState.getDouble("esale:delta");
			decimal = savedInstanceState.getBoolean("esale:decimal");
		}

		// setDecimal and setRange each rewrite the text through setValue. The text watcher is not
		// attached yet, so the button states are set directly below.
		setMessage(message);
		setDecimal(decimal);
		setRange(minValue, maxValue);

		positiveButton.setEnabled(!Double.isNaN(value) && value >= minValue
				&& value <= maxValue);

		incrementButton.setEnabled(canIncrement());
		decrementButton.setEnabled(canDecrement());

		positiveButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);
		incrementButton.setOnTouchListener(this);
		incrementButton.setOnLongClickListener(this);
		incrementButton.setOnKeyListener(this);
		decrementButton.setOnTouchListener(this);
		decrementButton.setOnLongClickListener(this);
		decrementButton.setOnKeyListener(this);
		inputField.addTextChangedListener(this);
		inputField.setOnEditorActionListener(this);
		inputField.setOnKeyListener(this);
		inputField.setTransformationMethod(new DecimalSeparatorTransformation(
				new PreferencesStore(this.getContext()).getLocale()));
		if (savedInstanceState == null) {
			inputField.selectAll();
		}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler = null;
		listener = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pending repeat messages are removed first, so handleMessage never reaches the buttons
		// after they are nulled below.
		handler.removeCallbacksAndMessages(null);
		positiveButton.setOnClickListener(null);
		negativeButton.setOnClickListener(null);
		incrementButton.setOnTouchListener(null);
		incrementButton.setOnLongClickListener(null);
		incrementButton.setOnKeyListener(null);
		decrementButton.setOnTouchListener(null);
		decrementButton.setOnLongClickListener(null);
		decrementButton.setOnKeyListener(null);
		inputField.removeTextChangedListener(this);
		inputField.setOnEditorActionListener(null);
		inputField.setOnKeyListener(null);
		messageView = null;
		inputField = null;
		positiveButton = null;
		negativeButton = null;
		incrementButton = null;
		decrementButton = null;
	}

	@Override
	public void afterTextChanged(Editable editable) {
		// Every edit, including text written by setValue, is parsed again. Unreadable text gives
		// NaN, which disables OK but leaves both step buttons enabled.
		value = TextConverter.parseDoubleOr(editable, Double.NaN);
		positiveButton.setEnabled(!Double.isNaN(value) && value >= minValue
				&& value <= maxValue);
		incrementButton.setEnabled(canIncrement());
		decrementButton.setEnabled(canDecrement());
		// Reaching either bound stops any running repeat, including one moving away from that
		// bound.
		if (!incrementButton.isEnabled() || !decrementButton.isEnabled()) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putCharSequence("esale:message", message);
		outState.putDouble("esale:min", minValue);
		outState.putDouble("esale:max", maxValue);
		outState.putDouble("esale:value", value);
		outState.putDouble("esale:delta", step);
		outState.putBoolean("esale:decimal", decimal);
	}

	@Override
	public boolean handleMessage(Message message) {
		// Message 1 steps up and message 2 steps down. Each handled message schedules the next one
		// 50 ms later until the bound is reached, and then clears the button's pressed state;
		// other codes are left to the handler.
		switch (message.what) {
		default:
			return false;
		case 1:
			increment();
			if (canIncrement()) {
				handler.sendEmptyMessageDelayed(1, 50L);
			} else {
				incrementButton.setPressed(false);
			}
			return true;
		case 2:
			decrement();
			if (canDecrement()) {
				handler.sendEmptyMessageDelayed(2, 50L);
			} else {
				decrementButton.setPressed(false);
			}
			return true;
		}
	}

	@Override
	public void onClick(View view) {
		if (listener == null) {
			return;
		}
		switch (view.getId()) {
		case R.id.button1:
			listener.onButtonClick(this, Dialog.BUTTON_POSITIVE);
			break;
		case R.id.button2:
			listener.onButtonClick(this, Dialog.BUTTON_NEGATIVE);
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId,
			KeyEvent keyEvent) {
		// An input method usually sends Done with a null event, while a hardware key sends down
		// and up. OK fires once, on null or up, and the action is consumed even when OK is
		// disabled.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_UP) {
				if (positiveButton.isEnabled()) {
					onClick(positiveButton);
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
		// Cancelled key events are ignored.
		if (keyEvent.isCanceled()) {
			return false;
		}
		switch (view.getId()) {
		case R.id.txtInput:
			switch (keyCode) {
			// Both down and up are consumed, so the field never handles Enter itself; OK fires on
			// the up event.
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
				if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
					if (positiveButton.isEnabled()) {
						onClick(positiveButton);
					}
				}
				return true;
			}
			break;
		case R.id.bIncrement:
			switch (keyCode) {
			case KeyEvent.KEYCODE_BUTTON_A:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// Steps happen on ACTION_DOWN, so the repeated down events of a held key keep
				// stepping.
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					if (incrementButton.isEnabled()) {
						increment();
					}
				}
				return true;
			}
			break;
		case R.id.bDecrement:
			switch (keyCode) {
			case KeyEvent.KEYCODE_BUTTON_A:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					if (decrementButton.isEnabled()) {
						decrement();
					}
				}
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onLongClick(View view) {
		switch (view.getId()) {
		case R.id.bIncrement:
			// A long press starts a repeat chain after 50 ms. Earlier messages are cleared first,
			// so only one chain runs.
			handler.removeCallbacksAndMessages(null);
			handler.sendEmptyMessageDelayed(1, 50L);
			return true;
		case R.id.bDecrement:
			handler.removeCallbacksAndMessages(null);
			handler.sendEmptyMessageDelayed(2, 50L);
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		view.performClick();
		// ACTION_DOWN steps once at once, and UP or CANCEL ends any repeat. Returning false lets
		// the button still handle the touch, which gives it the pressed state and the long-press
		// detection that starts auto-repeat.
		switch (view.getId()) {
		case R.id.bIncrement:
			int action = event.getActionMasked();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				increment();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				handler.removeCallbacksAndMessages(null);
				break;
			}
			break;
		case R.id.bDecrement:
			action = event.getActionMasked();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				decrement();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				handler.removeCallbacksAndMessages(null);
				break;
			}
			break;
		}
		return false;
	}

	public boolean canDecrement() {
		// NaN allows both directions, so the buttons can replace unreadable text with a bound.
		return Double.isNaN(value) || value > minValue;
	}

	public boolean canIncrement() {
		return Double.isNaN(value) || value < maxValue;
	}

	public void decrement() {
		if (!canDecrement()) {
			return;
		}
		// From NaN, decrement jumps to maxValue. Otherwise it subtracts step, and setValue clamps
		// the result to minValue.
		setValue(!Double.isNaN(value) ? value - step : maxValue);
	}

	public double getValue() {
		return value;
	}

	public void increment() {
		if (!canIncrement()) {
			return;
		}
		// From NaN, increment starts at minValue. Example: with range [0, 3], value 2.5 and step 1
		// in decimal mode, increment gives 3.5, which setValue clamps to 3.
		setValue(!Double.isNaN(value) ? value + step : minValue);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Sets or clears the decimal flag in the input type and rewrites the text; switching to
	 * integer mode truncates the value.
	 */
	public void setDecimal(boolean decimal) {
		this.decimal = decimal;
		if (inputField != null) {
			int inputType = inputField.getInputType();

			if (this.decimal) {
				inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
			} else {
				inputType &= ~InputType.TYPE_NUMBER_FLAG_DECIMAL;
			}
			inputField.setInputType(inputType);
		}
		setValue(value);
	}

	public void setStep(double right) {
		// The new step applies from the next increment or decrement; the button states are not
		// recomputed here.
		step = right;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void setMessage(CharSequence sequence) {
		message = sequence;
		if (messageView != null) {
			messageView.setText(sequence);
			// An empty or null message hides the label.
			messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE
					: View.VISIBLE);
		}
	}

	public void setListener(DialogListener listener) {
		this.listener = listener;
	}
}
