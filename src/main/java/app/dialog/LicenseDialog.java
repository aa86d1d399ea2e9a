/*
 * Shows the device's license details and takes a license key, or, when the license manager has no
 * info, only shows a registration message with a single OK button. The serial info is taken before
 * the base creation runs and kept across recreation, and both layout choice and window flags
 * branch on whether it is null. The OK button parses and saves the typed key; the third button
 * posts the display key through LicenseFetcher and closes. Enter and the keyboard's Done action
 * both route to the OK handler.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.AppApplication;
import app.selection.ViewUtils;
import app.util2.LicenseManager;
import content.PreferencesStore;
import net.LicenseFetcher;
import app.text.DashGroupWatcher;
import widget.ToastUtils;

import com.mayer.esale3.R;

public final class LicenseDialog extends BaseAgendaDialog implements
		View.OnClickListener, View.OnKeyListener, TextView.OnEditorActionListener, TextWatcher
{
	private Button okButton;
	private Button secondButton;
	private Button thirdButton;
	private TextInputLayout inputLayout;
	private TextView messageView;
	private TextView serialView;
	private EditText inputView;
	private LicenseManager licenseManager;
	/**
	 * Null means the manager had no license info, which switches the dialog into message-only
	 * mode.
	 */
	private LicenseManager.LicenseInfo serial;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		licenseManager = LicenseManager.getInstance();

		// A recreated dialog reuses the saved info instead of asking the manager again, and the
		// field is set before super.onCreate so later lifecycle callbacks can branch on it.
		if (savedInstanceState != null)
		{
			serial = savedInstanceState.getParcelable("esale:serial");
		}
		else
		{
			serial = licenseManager.getInfo();
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(serial != null
				? R.layout.dialog_license
				: R.layout.dialog_message, container, false);

		messageView = view.findViewById(R.id.txtField1);
		serialView = view.findViewById(R.id.lblSerialNumber);
		inputView = view.findViewById(R.id.txtInput);
		inputLayout = view.findViewById(R.id.txtInputLayout);
		okButton = view.findViewById(R.id.button1);
		secondButton = view.findViewById(R.id.button2);
		thirdButton = view.findViewById(R.id.button3);

		// A refresh is skipped only when the current license type is 'B'.
		if (licenseManager.getLicenseType() != 'B')
		{
			licenseManager.refreshLicense();
		}

		if (serial != null)
		{
			String string = LicenseManager.readSerialFile();

			// For display key "ABCD" and a serial file containing "ABCD", this shows "ABCD-X" plus
			// two blank lines. A file containing "WXYZ" also appends the message_registration3
			// text and "WXYZ".
			serialView.setText(
					serial.displayKey + "-X\r\n\r\n" +
					(string == null || serial.displayKey.equals(string)
						? ""
						: getContext().getResources().getString(R.string.message_registration3) + "\r\n" + string + "\r\n"
					)
			);

			// The grouping watcher is registered first, so it runs before this dialog's own
			// watcher on each edit.
			inputView.addTextChangedListener(new DashGroupWatcher());
			inputView.addTextChangedListener(this);
			inputView.setOnEditorActionListener(this);
			inputView.setOnKeyListener(this);
			// The stored key is filled in after the listeners are attached, so it passes through
			// the same watchers as typed text.
			inputView.setText(LicenseManager.readLicenseKey());
		}
		else
		{
			String string = LicenseManager.readSerialFile();

			messageView.setText(
					getContext().getResources().getString(R.string.message_registration2) + "\r\n\r\n" +
					(string == null
						? ""
						: getContext().getResources().getString(R.string.message_registration3) + "\r\n" + string + "\r\n"
					)
			);

			secondButton.setText(R.string.button_ok);
			secondButton.setVisibility(View.VISIBLE);
			secondButton.requestFocus();
		}

		okButton.setOnClickListener(this);
		secondButton.setOnClickListener(this);
		thirdButton.setOnClickListener(this);

		return view;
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
		// Any edit clears a previous "invalid license" error so it doesn't linger over new input.
		inputLayout.setError(null);
		inputLayout.setErrorEnabled(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putParcelable("esale:serial", serial);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Dialog dialog = super.onCreateDialog(savedInstanceState);

		if (serial == null)
		{
			final Window window = dialog.getWindow();

			if (window != null)
			{
				// Message-only mode has no text field, so the window is set apart from the soft
				// keyboard.
				window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			}
		}

		return dialog;
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.button1:
			{
				String string = ViewUtils.getTextOrNull(inputView);

				// A result of 0 means the key was rejected; any other value is the license type to
				// save.
				int licenseType = licenseManager.parseLicense(string, serial.deviceType, 0);

				if (licenseType == 0)
				{
					inputLayout.setError(getString(R.string.toast_license_invalid));
				}
				else
				{
					if (!licenseManager.saveLicense(string, serial.deviceType, licenseType, licenseManager.getFlags()))
					{
						ToastUtils.makeToast(getContext(), R.string.toast_license_error, Toast.LENGTH_LONG).show();
					}
					else
					{
						// After a type 'B' license is saved, the stored device preference is
						// cleared and the toast_enter_tin message is shown. Invalid keys and
						// failed saves keep the dialog open.
						if (licenseType == 'B')
						{
							new PreferencesStore(AppApplication.getInstance()).setDevice("");
							ToastUtils.makeToast(getContext(), R.string.toast_enter_tin, Toast.LENGTH_LONG).show();
						}

						dismiss();
					}
				}

				break;
			}

			case R.id.button2:
			{
				dismiss();
				break;
			}

			case R.id.button3:
			{
				// The sent toast appears only when the post succeeds, but the dialog closes either
				// way.
				if (serial != null &&
						LicenseFetcher.postForm("https://license.example/_license/_new/serial.new", serial.displayKey, "?key=YOUR_SERVICE_KEY"))
				{
					ToastUtils.makeToast(getContext(), R.string.toast_license_sent, Toast.LENGTH_LONG).show();
				}

				dismiss();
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
				// A null event comes from a soft keyboard; a hardware key reports down and up, and
				// only the up triggers OK. Done is consumed even when OK is disabled.
				if ((event == null || event.getAction() == KeyEvent.ACTION_UP)
						&& okButton.isEnabled())
				{
					onClick(okButton);
				}

				return true;
			}
		}

		return false;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event)
	{
		// Enter is consumed on both down and up but acts only on up, so one press submits once.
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
}
