/*
 * Shows a print dialog where the user picks a printout (a DocumentType), picks a configured
 * printer type and sets a copy count, then reports OK or cancel to a DialogListener. Callers fill
 * the printout list with setPrinters and set the fiscal flag with setSecondaryPrinter before the
 * view is created, because onCreateView reads those values once. After a positive click they read
 * getSelectedPrintout, getSelectedPrinter and getCopies. setCopies, afterTextChanged and the +/-
 * buttons keep the count between 1 and maxCopies. A press on a button steps once, and a long press
 * starts a 50 ms repeat driven by messages on the main-thread Handler.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.mayer.esale3.R;

import content.PreferencesStore;
import data.DocumentType;
import print.PrinterType;
import app.util2.LicenseManager;
import app.util2.NumberFormatter;
import app.util2.TextConverter;

import java.util.ArrayList;

public final class PrintDialog extends BaseAgendaDialog implements OnClickListener, OnLongClickListener,
		OnTouchListener, OnKeyListener, OnEditorActionListener, TextWatcher, Callback
{
	/**
	 * Lists the non-null printouts passed to its constructor in the order main, fiscal, pdf, so it
	 * holds 0 to 3 entries; each position also serves as the item id.
	 */
	private static final class PrinterAdapter extends BaseAdapter
	{
		private ArrayList<DocumentType> printers = new ArrayList<>(3);

		public PrinterAdapter(@NonNull Context context, @Nullable DocumentType main, @Nullable DocumentType fiscal,
							  @Nullable DocumentType pdf)
		{
			if (main != null) {
				printers.add(main);
			}
			if (fiscal != null) {
				printers.add(fiscal);
			}
			if (pdf != null) {
				printers.add(pdf);
			}
		}

		/**
		 * Shared by getView and getDropDownView; reuses convertView when one is given and casts
		 * the inflated root straight to TextView, so both layouts must have a TextView as root.
		 */
		private View bindView(int position, @Nullable View convertView, @NonNull ViewGroup parent,
							  @LayoutRes int layoutResourceId)
		{
			View view = convertView;

			if (view == null) {
				LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
				view = layoutInflater.inflate(layoutResourceId, parent, false);
			}

			TextView textView = (TextView) view;
			DocumentType printer = getItem(position);
			textView.setText(printer.toString());

			return view;
		}

		@Override
		public DocumentType getItem(int position)
		{
			return printers.get(position);
		}

		@Override
		public int getCount()
		{
			return printers.size();
		}

		@Override
		public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
		{
			return bindView(position, convertView, parent, R.layout.spinner_dropdown_item);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
		{
			return bindView(position, convertView, parent, R.layout.spinner_item);
		}
	}

	/**
	 * Offers MAIN, FISCAL and PDF only when the matching flag is set and PreferencesStore reports
	 * that printer's interface as configured, so the list can be empty; onCreateView keeps confirm
	 * disabled in that case.
	 */
	private static final class PrintTypeAdapter extends BaseAdapter
	{
		private ArrayList<PrinterType> types = new ArrayList<>(3);

		public PrintTypeAdapter(@NonNull Context context, boolean main, boolean secondary, boolean pdf)
		{
			final PreferencesStore storage = new PreferencesStore(context);

			if (main) {
				PrinterType type = PrinterType.MAIN;

				if (storage.isInterfaceConfigured(type)) {
					types.add(type);
				}
			}

			if (secondary) {
				PrinterType type = PrinterType.FISCAL;

				if (storage.isInterfaceConfigured(type)) {
					types.add(type);
				}
			}

			if (pdf) {
				PrinterType type = PrinterType.PDF;

				if (storage.isInterfaceConfigured(type)) {
					types.add(type);
				}
			}
		}

		private View bindView(int position, @Nullable View convertView, @NonNull ViewGroup parent,
							  @LayoutRes int layoutResourceId)
		{
			View view = convertView;

			if (view == null) {
				LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
				view = layoutInflater.inflate(layoutResourceId, parent, false);
			}

			TextView textView = (TextView) view;
			PrinterType printer = getItem(position);
			textView.setText(printer.getDescriptionRes());

			return view;
		}

		@Override
		public PrinterType getItem(int position)
		{
			return types.get(position);
		}

		@Override
		public int getCount()
		{
			return types.size();
		}

		@Override
		public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
		{
			return bindView(position, convertView, parent, R.layout.spinner_dropdown_item);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
		{
			return bindView(position, convertView, parent, R.layout.spinner_item);
		}
	}

	private Handler handler;
	/**
	 * Upper bound for copies; with 9, a typed 12 is replaced by 9 and the + button disables at 9.
	 */
	private int maxCopies = 9;

	/**
	 * Written by setCopies and afterTextChanged within 1..maxCopies, while onCreateView assigns it
	 * straight from settings or saved state and relies on the confirm button's enabled check for
	 * that value.
	 */
	private int copies = 1;

	/**
	 * These three flags choose which printer types PrintTypeAdapter offers; onSaveInstanceState
	 * saves them and onCreateView restores them.
	 */
	private boolean primaryPrinter = true;

	private boolean secondaryPrinter;

	/**
	 * Set from the license in onCreate, unless saved state overrides it.
	 */
	private boolean thirdPrinter;

	private EditText copiesInput;

	private Spinner printoutSpinner;

	private Button confirmButton, cancelButton;

	private ImageButton incrementButton, decrementButton;

	/**
	 * When true, onCreateView turns secondaryPrinter off, removing FISCAL from the choices; it
	 * only takes effect if set before the view is created.
	 */
	public boolean primaryDisabled = false;

	private NumberFormatter formatter;
	private PreferencesStore settings;
	/**
	 * Starts empty, so the spinner and getPrinterCount work even if setPrinters is never called.
	 */
	private PrinterAdapter printoutAdapter = new PrinterAdapter(getContext(), null, null, null);

	private DialogListener listener;

	private Spinner printerSpinner;

	/**
	 * Clamps to 1..maxCopies, so 0 becomes 1 and 12 becomes 9. It then rewrites the field, which
	 * runs afterTextChanged and refreshes the +/- buttons. Before the view exists only the field
	 * is set.
	 */
	private void setCopies(int copies)
	{
		if (copies < 1) {
			copies = 1;
		}
		if (copies > maxCopies) {
			copies = maxCopies;
		}
		this.copies = copies;

		if (copiesInput != null) {
			String text = formatter.formatPattern("%d", copies);
			copiesInput.setText(text);
			// Selecting the whole value makes the next typed digit replace it.
			copiesInput.selectAll();
		}
	}

	private boolean canDecrement()
	{
		return (copies > 1);
	}

	private boolean canIncrement()
	{
		return (copies < maxCopies);
	}

	/**
	 * Steps are refused at the bounds, so a repeated step never pushes the count outside
	 * 1..maxCopies.
	 */
	private void decrement()
	{
		if (!canDecrement()) {
			return;
		}
		setCopies(copies - 1);
	}

	private void increment()
	{
		if (!canIncrement()) {
			return;
		}
		setCopies(copies + 1);
	}

	/**
	 * The new adapter reaches the spinner only when onCreateView binds it, so call this before the
	 * view is created.
	 */
	public void setPrinters(@Nullable DocumentType agenda, @Nullable DocumentType invoice,
							@Nullable DocumentType total)
	{
		printoutAdapter = null;
		printoutAdapter = new PrinterAdapter(getContext(), agenda, invoice, total);
	}

	/**
	 * FISCAL is offered only if primaryDisabled is false when the view is created, and a restored
	 * state replaces this value.
	 */
	public void setSecondaryPrinter(boolean flag)
	{
		secondaryPrinter = flag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		settings = new PreferencesStore(getContext());
		// The Handler runs on the main looper with this dialog as Callback, so the long-press
		// repeat messages reach handleMessage on the UI thread.
		handler = new Handler(Looper.getMainLooper(), this);
		formatter = new NumberFormatter(settings.getLocale());
		// license feature bit that enables the PDF printer
		thirdPrinter = LicenseManager.getInstance().hasFeatureBit(4194304);
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_printing, container, false);

		printoutSpinner = view.findViewById(R.id.printouts);
		printerSpinner = view.findViewById(R.id.printers);
		copiesInput = view.findViewById(R.id.copies);
		incrementButton = view.findViewById(R.id.increment);
		decrementButton = view.findViewById(R.id.decrement);
		confirmButton = view.findViewById(R.id.button1);
		cancelButton = view.findViewById(R.id.button2);
		if (savedInstanceState != null) {
			// On recreation the saved count and printer flags take precedence over settings and
			// setter values; a missing count falls back to the stored default.
			copies = savedInstanceState.getInt("esale:numberOfCopies", settings.getCopies());
			primaryPrinter = savedInstanceState.getBoolean("esale:primaryPrinter", true);
			secondaryPrinter = savedInstanceState.getBoolean("esale:secondaryPrinter", false);
			thirdPrinter = savedInstanceState.getBoolean("esale:thirdPrinter", false);
		}
		else {
			copies = settings.getCopies();
		}

		secondaryPrinter = secondaryPrinter && !primaryDisabled;

		printoutSpinner.setAdapter(printoutAdapter);
		// The printout spinner and its label appear only when there are two or more printouts.
		printoutSpinner.setEnabled(printoutAdapter.getCount() > 1);
		printoutSpinner.setVisibility(printoutAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
		((TextView) view.findViewById(R.id.labelprintouts)).setEnabled(printoutSpinner.isEnabled());
		((TextView) view.findViewById(R.id.labelprintouts)).setVisibility(printoutSpinner.getVisibility());

		printerSpinner.setAdapter(new PrintTypeAdapter(getContext(), primaryPrinter, secondaryPrinter, thirdPrinter));

		// Confirm needs at least one offered printer type and a count in 1..maxCopies.
		confirmButton.setEnabled((printerSpinner.getCount() > 0) && (copies > 0) && (copies <= maxCopies));

		incrementButton.setEnabled(canIncrement());
		decrementButton.setEnabled(canDecrement());

		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// On each +/- button, touch steps once on press and stops the repeat on release, long
		// click starts the repeat, and keys step once.
		incrementButton.setOnTouchListener(this);
		incrementButton.setOnLongClickListener(this);
		incrementButton.setOnKeyListener(this);
		decrementButton.setOnTouchListener(this);
		decrementButton.setOnLongClickListener(this);
		decrementButton.setOnKeyListener(this);

		copiesInput.addTextChangedListener(this);
		copiesInput.setOnEditorActionListener(this);
		copiesInput.setOnKeyListener(this);
		// The watcher is already attached, so this setText runs afterTextChanged and sets the
		// buttons. After recreation, the EditText's own restored text triggers the same update.
		if (savedInstanceState == null) {
			copiesInput.setText(formatter.formatPattern("%d", copies));
			copiesInput.selectAll();
		}

		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		settings = null;
		handler = null;
		formatter = null;
		listener = null;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Drops pending repeat messages so none reach handleMessage after the buttons are set to
		// null below.
		handler.removeCallbacksAndMessages(null);

		confirmButton.setOnClickListener(null);
		cancelButton.setOnClickListener(null);

		incrementButton.setOnTouchListener(null);
		incrementButton.setOnLongClickListener(null);
		incrementButton.setOnKeyListener(null);
		decrementButton.setOnTouchListener(null);
		decrementButton.setOnLongClickListener(null);
		decrementButton.setOnKeyListener(null);

		copiesInput.removeTextChangedListener(this);
		copiesInput.setOnEditorActionListener(null);
		copiesInput.setOnKeyListener(null);

		copiesInput = null;
		confirmButton = null;
		cancelButton = null;
		incrementButton = null;
		decrementButton = null;
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Empty text maps to Integer.MIN_VALUE and unparsable text to Integer.MAX_VALUE, so both
		// fall into the clamping branches. Empty text becomes 1, and "99" becomes 9.
		int value = Integer.MIN_VALUE;
		if (s.length() > 0) {
			value = TextConverter.parseIntOr(s, Integer.MAX_VALUE);
		}

		if (value < 1) {
			copies = 1;
			// Stops any running repeat, then rewrites the text; that setText re-enters this method
			// with an in-range value, which takes the else branch and updates the buttons.
			handler.removeCallbacksAndMessages(null);
			copiesInput.setText(formatter.formatPattern("%d", copies));
			copiesInput.selectAll();
		}
		else if (value > maxCopies) {
			copies = maxCopies;
			handler.removeCallbacksAndMessages(null);
			copiesInput.setText(formatter.formatPattern("%d", copies));
			copiesInput.selectAll();
		}
		else {
			copies = value;

			incrementButton.setEnabled(canIncrement());
			decrementButton.setEnabled(canDecrement());

			// Stops the long-press repeat as soon as either bound is reached.
			if (!incrementButton.isEnabled() || !decrementButton.isEnabled()) {
				handler.removeCallbacksAndMessages(null);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	/* empty */
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// These keys match the ones onCreateView reads on recreation.
		outState.putInt("esale:numberOfCopies", copies);
		outState.putBoolean("esale:primaryPrinter", primaryPrinter);
		outState.putBoolean("esale:secondaryPrinter", secondaryPrinter);
		outState.putBoolean("esale:thirdPrinter", thirdPrinter);
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// Message 0x01 repeats increment and 0x02 repeats decrement. Each message steps once and
		// reposts itself 50 ms later until the bound is reached, where the button's pressed look
		// is cleared. onLongClick starts the chain, and touch release or afterTextChanged clears
		// it.
		switch (msg.what) {
		case 0x01:
			increment();
			if (canIncrement()) {
				Message message = handler.obtainMessage(msg.what);
				handler.sendMessageDelayed(message, 50L);
			}
			else {
				incrementButton.setPressed(false);
			}
			return true;
		case 0x02:
			decrement();
			if (canDecrement()) {
				Message message = handler.obtainMessage(msg.what);
				handler.sendMessageDelayed(message, 50L);
			}
			else {
				decrementButton.setPressed(false);
			}
			return true;
		}

		// Messages with other codes are left unhandled.
		return false;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);

		// Back press or a touch outside the dialog is reported to the listener as a negative
		// click.
		if (listener != null) {
			listener.onButtonClick(this, DialogInterface.BUTTON_NEGATIVE);
		}
	}

	@Override
	public void onClick(View v)
	{
		// Without a listener clicks do nothing, and the dialog is never dismissed here; the
		// listener decides that.
		if (listener == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.button1:
			{
				// Stores the confirmed count as the default that onCreateView reads next time.
				settings.setCopies(copies);
				listener.onButtonClick(this, DialogInterface.BUTTON_POSITIVE);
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
			// A soft-keyboard action arrives with a null event, and a hardware Enter sends down
			// and up events; only one of them confirms.
			if ((event == null) || (event.getAction() == KeyEvent.ACTION_UP)) {
				if (confirmButton.isEnabled()) {
					onClick(confirmButton);
				}
			}

			// DONE is consumed even when confirm is disabled.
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
			case R.id.copies:
			{
				switch (keyCode) {
					case KeyEvent.KEYCODE_NUMPAD_ENTER:
					case KeyEvent.KEYCODE_ENTER:
					{
						if (stage == KeyEvent.ACTION_UP) {
							if (confirmButton.isEnabled()) {
								onClick(confirmButton);
							}
						}

						handled = true;
						break;
					}
				}
				break;
			}

			case R.id.increment:
			{
				switch (keyCode) {
					case KeyEvent.KEYCODE_BUTTON_A:
					case KeyEvent.KEYCODE_ENTER:
					case KeyEvent.KEYCODE_DPAD_CENTER:
					{
						// Steps on key down, so a held key's repeated down events keep stepping,
						// while the up event is only consumed.
						if (stage == KeyEvent.ACTION_DOWN) {
							increment();
						}

						handled = true;
						break;
					}
				}
				break;
			}

			case R.id.decrement:
			{
				switch (keyCode) {
					case KeyEvent.KEYCODE_BUTTON_A:
					case KeyEvent.KEYCODE_ENTER:
					case KeyEvent.KEYCODE_DPAD_CENTER:
					{
						if (stage == KeyEvent.ACTION_DOWN) {
							decrement();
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
	public boolean onLongClick(View v)
	{
		boolean result = false;

		switch (v.getId()) {
			case R.id.increment:
			{
				// Clears any earlier chain so only one repeat runs at a time.
				handler.removeCallbacksAndMessages(null);

				Message message = handler.obtainMessage(0x01);
				handler.sendMessageDelayed(message, 50L);
				result = true;
				break;
			}

			case R.id.decrement:
			{
				handler.removeCallbacksAndMessages(null);

				Message message = handler.obtainMessage(0x02);
				handler.sendMessageDelayed(message, 50L);
				result = true;
				break;
			}
		}

		return result;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	/* empty */
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		v.performClick();
		switch (v.getId()) {
			case R.id.increment:
			{
				// ACTION_DOWN gives the single step of a tap; up or cancel stops a repeat started
				// by a long press.
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
					{
						increment();
						break;
					}

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					{
						handler.removeCallbacksAndMessages(null);
						break;
					}
				}
				break;
			}

			case R.id.decrement:
			{
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
					{
						decrement();
						break;
					}

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					{
						handler.removeCallbacksAndMessages(null);
						break;
					}
				}
				break;
			}
		}

		// Returning false lets the button run its own touch handling, which detects the long press
		// that calls onLongClick.
		return false;
	}

	public int getCopies()
	{
		return copies;
	}

	/**
	 * Returns null before the view exists or when no printer type is offered.
	 */
	public PrinterType getSelectedPrinter()
	{
		PrinterType result = null;

		if (printerSpinner != null) {
			result = (PrinterType) printerSpinner.getSelectedItem();
		}

		return result;
	}

	/**
	 * Counts printouts, not printer types.
	 */
	public int getPrinterCount()
	{
		return printoutAdapter.getCount();
	}

	public DocumentType getSelectedPrintout()
	{
		DocumentType result = null;

		if (printoutSpinner != null) {
			result = (DocumentType) printoutSpinner.getSelectedItem();
		}

		return result;
	}

	public void setListener(DialogListener listener)
	{
		this.listener = listener;
	}
}
