/*
 * Preference screen where the user picks an exchange action and data type; it checks a series of
 * preconditions and then starts the exchange service. onCreatePreferences binds the preferences
 * and seeds the action from the exchange client's default. onViewStateRestored narrows the
 * data-type choices and attaches the change listener, and both runExchange and a tap on the start
 * preference go through validateAndStart. validateAndStart stops with a snackbar at the first
 * failed check, or on a metered network hands off to a confirmation dialog whose positive button
 * calls startExchange. startExchange attaches a headless ExchangeFragment under a fixed tag before
 * sending the service intent; the static idle and running flags report progress to other code.
 */
package fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v7.preference.Preference;
import android.view.View;
import android.widget.AdapterView;

import com.mayer.esale3.R;

import java.io.File;

import content.IntentFactory;
import data.AppDatabase;
import app.dialog.DialogListener;
import app.dialog.MessageDialog;
import app.io.FileNames;
import net.NetworkUtils;
import net.solsalio.ExchangeClient;
import net.solsalio.ExchangeFragment;
import net.solsalio.ExchangeService;
import preference.CustomPreferenceDialogFragment;
import preference.IntegerListPreference;
import preference.StringPreference;
import app.util2.Analytics;
import app.util2.LicenseManager;

public final class SyncPreferences extends CustomPreferenceDialogFragment implements DialogListener, Preference.OnPreferenceChangeListener
{
	private AppDatabase database;
	/**
	 * The preference references are valid only from onCreatePreferences until onDestroyView, which
	 * sets them back to null.
	 */
	private IntegerListPreference actionTypePref;
	private IntegerListPreference dataTypePref;
	private StringPreference tracePref;
	private StringPreference classPref;
	private StringPreference passwordPref;
	/**
	 * When true, onActivityCreated starts the exchange at once, the exchange fragment is set to
	 * finish on dismiss, the intent carries the AUTORUN extra, and validateAndStart may replace
	 * the chosen action.
	 */
	public boolean autoRun = false;

	private void startExchange(int actionType, int dataType, String trace, String matchPattern)
	{
		ExchangeFragment fragment;
		android.support.v4.app.FragmentManager fm;

		// An existing fragment under the tag is reused; if it reports an active exchange the
		// method returns without logging or starting anything, so a second start during an
		// exchange is ignored.
		fm = getFragmentManager();
		fragment = (ExchangeFragment)fm.findFragmentByTag("fragment:exchange-service");
		if (fragment == null)
		{
			fragment = new ExchangeFragment();
			fragment.finishOnDismiss = autoRun;

			// commitNow attaches the fragment synchronously, so it is already in place when the
			// service is started below.
			fm.beginTransaction()
					.add(fragment, "fragment:exchange-service")
					.commitNow();
		}
		else if (fragment.isActive())
			return;

		Bundle args;

		// Only the data type is logged, under an event named after the action; actionName throws
		// for a code outside -1..4 before the service is started.
		args = new Bundle(1);
		args.putInt("data_type", dataType);
		Analytics.getInstance().logEvent(actionName(actionType), args);

		Intent intent = new Intent("esale.intent.action.exchange.EXCHANGE", null, getContext(), ExchangeService.class);

		intent.putExtra("esale.intent.extra.ACTION", actionType)
				.putExtra("esale.intent.extra.CONTENT_TYPE", dataType)
				.putExtra("esale.intent.extra.TRACE", trace)
				.putExtra("esale.intent.extra.CLASS", matchPattern);

		// The AUTORUN extra is the string "true", not a boolean.
		if (autoRun)
			intent.putExtra("com.mayer.esale3.b2besale.intent.extra.AUTORUN", "true");

		getContext().startService(intent);
	}

	/**
	 * Maps action codes to analytics event names: -1 is the B2B exchange and 0 to 4 follow the
	 * action list noted in validateAndStart.
	 */
	private String actionName(int actionType)
	{
		switch (actionType)
		{
			case -1:
				return "exchange_b2b";

			case 0:
				return "exchange_send";

			case 1:
				return "exchange_receive";

			case 2:
				return "exchange_prepare";

			case 3:
				return "exchange_send_receive";

			case 4:
				return "exchange_send_prepare";
		}
		throw new IllegalArgumentException("Unknown action type: " + actionType);
	}

	/**
	 * Reads the sticky battery broadcast by registering a null receiver. It returns -1 when there
	 * is no broadcast or the status is unknown or charging, which lets validateAndStart skip the
	 * battery check, and 100 when full. Otherwise it returns level*100/scale: for example, level 3
	 * with scale 50 gives 6.0, which passes, while level 2 gives 4.0, which is blocked.
	 */
	private double batteryLevel()
	{
		Intent intent = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (intent == null)
			return -1L;

		switch (intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN))
		{
			case BatteryManager.BATTERY_STATUS_UNKNOWN:
			case BatteryManager.BATTERY_STATUS_CHARGING:
				return -1L;

			case BatteryManager.BATTERY_STATUS_FULL:
				return 100;
		}
		return ((double)(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
	}

	/**
	 * True while runExchange is on the stack or while ExchangeFragment reports an active exchange.
	 */
	public static boolean isExchangeActive()
	{
		return (running || ExchangeFragment.isActive());
	}

	/**
	 * Swaps the data-type entry arrays for each action. With initial false the value is reset to
	 * 0, because the old value may not exist in the new list. The B2B action (-1) keeps its value
	 * either way, actions 3 and 4 disable the list, and unknown codes only enable it.
	 */
	private void updateDataTypeOptions(int actionType, boolean initial)
	{
		switch (actionType)
		{
			case -1:
			{
				dataTypePref.setEnabled(true);
				dataTypePref.setEntriesResource(R.array.exchange_data_b2b_entries);
				dataTypePref.setEntryValuesResource(R.array.exchange_data_b2b_values);
			}
			break;

			case 0:
			{
				dataTypePref.setEnabled(true);
				dataTypePref.setEntriesResource(R.array.exchange_data_send_entries);
				dataTypePref.setEntryValuesResource(R.array.exchange_data_send_values);

				if (!initial)
					dataTypePref.setValue(0);
			}
			break;

			case 1:
			{
				dataTypePref.setEnabled(true);
				dataTypePref.setEntriesResource(R.array.exchange_data_receive_entries);
				dataTypePref.setEntryValuesResource(R.array.exchange_data_receive_values);

				if (!initial)
					dataTypePref.setValue(0);
			}
			break;

			case 2:
			{
				dataTypePref.setEnabled(true);
				dataTypePref.setEntriesResource(R.array.exchange_data_prepare_entries);
				dataTypePref.setEntryValuesResource(R.array.exchange_data_prepare_values);

				if (!initial)
					dataTypePref.setValue(0);
			}
			break;

			case 3:
			case 4:
			{
				dataTypePref.setEnabled(false);

				if (!initial)
					dataTypePref.setValue(0);
			}
			break;

			default:
				dataTypePref.setEnabled(true);
		}
	}

	public static boolean getIdle()
	{
		return idle;
	}

	/**
	 * Returns the value just assigned.
	 */
	public static boolean setIdle(boolean idle)
	{
        return SyncPreferences.idle = idle;
    }

	/**
	 * Set false when validateAndStart begins and back to true only after it calls startExchange,
	 * so it stays false after an early return or a pending metered-network dialog.
	 */
	public static boolean idle = true;
	private static boolean running;

	@Override
	public void onActivityCreated(Bundle state)
	{
		FloatingActionButton fab;

		super.onActivityCreated(state);

		// The floating action button is hidden on this screen.
		if ((fab = (FloatingActionButton)getActivity().findViewById(R.id.fab)) != null)
			fab.hide();

		if (autoRun)
		{
			// The navigation item is checked only when the layout has a secondary content pane.
			if (getActivity().findViewById(R.id.content_secondary) != null)
			{
				NavigationView navigation = (NavigationView)getActivity().findViewById(R.id.navigation);
				navigation.setCheckedItem(R.id.menu_item_modules_exchange);
			}
			runExchange();
		}
	}

	@Override
	public void onCreate(Bundle state)
	{
		// The database is opened before super.onCreate so it is ready when onCreatePreferences
		// reads its file name.
		database = AppDatabase.getInstance();
		database.openDefault(getContext());

		super.onCreate(state);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		actionTypePref = null;
		dataTypePref = null;
		tracePref = null;
		classPref = null;
		passwordPref = null;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object value)
	{
		// Always returns true, so every change is stored.
		switch (preference.getKey())
		{
			case "exchange:action-type":
			{
				updateDataTypeOptions(((Integer)value).intValue(), false);
			}
			break;

			case "exchange:password":
			{
				ExchangeClient client;
				String password;
				File okFile;

				// A new B2B password is written through an ExchangeClient for the current
				// database's base name, and the ok file under data/<base name> in the files
				// directory is deleted.
				password = (value == null ? null : value.toString());

				client = new ExchangeClient(getContext(), FileNames.getBaseName(database.getFileName()), false);
				client.setB2bPassword(password);

				okFile = new File(getContext().getFilesDir(), "data/" + FileNames.getBaseName(database.getFileName()) + "/ok");
				okFile.delete();
			}
			break;
		}
		return true;
	}

	@Override
	public void onViewStateRestored(Bundle state)
	{
		super.onViewStateRestored(state);

		// Passing initial true keeps the restored data type; the listeners are attached only after
		// the list has been adjusted.
		updateDataTypeOptions(actionTypePref.getValue(), true);

		actionTypePref.setOnPreferenceChangeListener(this);
		passwordPref.setOnPreferenceChangeListener(this);
	}

	@Override
	public void onCreatePreferences(Bundle state, String rootKey)
	{
		setPreferencesFromResource(R.xml.preferences_sync, rootKey);

		actionTypePref = (IntegerListPreference)findPreference("exchange:action-type");
		// The action is seeded from the client's defaultAction each time the preferences are
		// created.
		actionTypePref.setValue(new ExchangeClient(getContext(), FileNames.getBaseName(database.getFileName()), false).defaultAction);

		dataTypePref = (IntegerListPreference)findPreference("exchange:data-type");
		tracePref = (StringPreference)findPreference("exchange:trace");
		classPref = (StringPreference)findPreference("exchange:class");
		passwordPref = (StringPreference)findPreference("exchange:password");

		// License type 66 locks the screen to the B2B action (-1), disables the control, content,
		// trace and class entries, and enables the password, loading its stored value; for other
		// licenses the password stays disabled.
		if (LicenseManager.getInstance().isType(66))
		{
			actionTypePref.setValue(-1);
			actionTypePref.setEnabled(false);

			findPreference("exchange:control").setEnabled(false);
			findPreference("exchange:content").setEnabled(false);
			tracePref.setEnabled(false);
			classPref.setEnabled(false);

			passwordPref.setEnabled(true);
			passwordPref.setValue(new ExchangeClient(getContext(), FileNames.getBaseName(database.getFileName()), false).b2bPassword);
		}
		else
			passwordPref.setEnabled(false);
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference)
	{
		String key;

		// Disabled preferences and every key other than the start key go to the superclass; only
		// the start key runs the exchange and consumes the click.
		if (!preference.isEnabled())
			return super.onPreferenceTreeClick(preference);

		switch (key = preference.getKey())
		{
			case "exchange:start":
				runExchange();
				break;

			default:
				return super.onPreferenceTreeClick(preference);
		}
		return true;
	}

	@Override
	public void onDialogCreated(android.support.v4.app.DialogFragment dialog)
	{
		MessageDialog message;

		switch (dialog.getTag())
		{
			case "dialog:network-metered":
			{
				message = (MessageDialog)dialog;
				// No is the default button, and tapping outside cancels the dialog.
				message.setTitleRes(R.string.title_question);
				message.setMessage(R.string.message_network_metered);
				message.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
				message.setPositiveText(R.string.button_yes);
				message.setNegativeText(R.string.button_no);
				message.setCancelOnTouchOutside(true);
				message.setListener(this);
			}
			break;
		}
	}

	@Override
	public void onButtonClick(android.support.v4.app.DialogFragment dialog, int id)
	{
		switch (dialog.getTag())
		{
			case "dialog:network-metered":
			{
				switch (id)
				{
					case DialogInterface.BUTTON_POSITIVE:
						dialog.dismiss();
						// Starts the exchange with the values currently held by the preferences.
						startExchange(actionTypePref.getValue(), dataTypePref.getValue(), tracePref.getValue(), classPref.getValue());
						break;

					default:
						dialog.dismiss();
						break;
				}
			}
			break;
		}
	}

	@Override
	public void onItemClick2(android.support.v4.app.DialogFragment dialog, AdapterView<?> view, View child, int position, long id)
	{
	}

	/**
	 * Runs the checks in a fixed order, and each failed check shows a snackbar and returns.
	 */
	public void validateAndStart()
	{
		int actionType;
		int dataType;
		double level;

		idle = false;

		level = batteryLevel();
		// A level of 5% or lower stops the exchange; -1 from batteryLevel skips this check.
		if (level >= 0 && level <= 5.0f)
		{
			Snackbar.make(getView(), R.string.toast_battery_critical, Snackbar.LENGTH_LONG)
					.show();
			return;
		}

		actionType = actionTypePref.getValue();

		if (autoRun)
		{
			// With autoRun and the screen off, the client's backgroundAction replaces the selected
			// action.
			PowerManager pm = (PowerManager)getActivity().getSystemService(Context.POWER_SERVICE);
			if (!pm.isInteractive())
			{
				ExchangeClient client = new ExchangeClient(getContext(), FileNames.getBaseName(database.getFileName()), false);
				actionType = client.backgroundAction;
			}
		}

		// action types: 0 send, 1 receive, 2 prepare, 3 send + receive, 4 send + prepare
		if ((dataType = dataTypePref.getValue()) == 0)
		{
			// bit 4 locks sending, bit 2 locks receiving
			int lockType = database.queryInt("SELECT wartosc FROM admin WHERE klucz = ?", "lock_type");

			// Each lock bit that is set blocks the actions it locks.
			if ((lockType & 6) != 0)
			{
				// Both bits can be set: with lockType 6 and action 3 the send-locked message wins,
				// and with lockType 2 and action 3 the receive-locked message is shown. Action -1
				// matches no case and passes.
				switch (actionType)
				{
					case 1:
					case 2:
					{
						if ((lockType & 2) == 2)
						{
							Snackbar.make(getView(), R.string.toast_exchange_receive_locked, Snackbar.LENGTH_LONG)
									.show();
							return;
						}
					}
					break;

					case 0:
					{
						if ((lockType & 4) == 4)
						{
							Snackbar.make(getView(), R.string.toast_exchange_send_locked, Snackbar.LENGTH_LONG)
									.show();
							return;
						}
					}
					break;

					case 3:
					case 4:
					{
						if ((lockType & 4) == 4)
						{
							Snackbar.make(getView(), R.string.toast_exchange_send_locked, Snackbar.LENGTH_LONG)
									.show();
							return;
						}
						else if ((lockType & 2) == 2)
						{
							Snackbar.make(getView(), R.string.toast_exchange_receive_locked, Snackbar.LENGTH_LONG)
									.show();
							return;
						}
					}
					break;
				}
			}
		}
		else if (dataType == 1 || dataType == 2)
		{
			LicenseManager manager = LicenseManager.getInstance();

			// Data types 1 and 2 need this license feature bit.
			if (!manager.hasFeatureBit(262144))
			{
				Snackbar.make(getView(), R.string.toast_license_limited, Snackbar.LENGTH_LONG)
						.show();
				return;
			}
		}

		if (actionType == 1 && (dataType == 0 || dataType == 3))
		{
			// A receive of data type 0 or 3 is refused while both document queries report
			// documents in main, or while plans are pending.
			if (database.hasDocuments("main") && database.hasDocumentsFor("main"))
			{
				Snackbar.make(getView(), R.string.toast_document_unsent, Snackbar.LENGTH_LONG)
						.show();
				return;
			}

			if (database.hasPendingPlans())
			{
				Snackbar.make(getView(), R.string.toast_agenda_unsent, Snackbar.LENGTH_LONG)
						.show();
				return;
			}
		}

		// An autoRun send with no documents and no pending plans stops, while an autoRun
		// send-and-receive in the same state is reduced to a plain receive (1).
		if (autoRun && actionType == 0 && dataType == 0)
		{
			if (!database.hasDocuments("main") && !database.hasPendingPlans())
			{
				Snackbar.make(getView(), R.string.toast_no_documents, Snackbar.LENGTH_LONG)
						.show();
				return;
			}
		}
		else if (autoRun && actionType == 3 && dataType == 0 && !database.hasDocuments("main") && !database.hasPendingPlans())
		{
			actionType = 1;
		}

		// A recovery file named after the database with a .bin extension blocks the exchange.
		if ((new File(getContext().getFilesDir(), "recovery/" + FileNames.replaceExtension(database.getFileName(), ".bin"))).exists())
		{
			Snackbar.make(getView(), R.string.toast_document_unrecovered, Snackbar.LENGTH_LONG)
					.show();
			return;
		}

		if (!NetworkUtils.isNetworkAvailable(getContext()))
		{
			View.OnClickListener startSettings = new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Intent intent;

					intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
					intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

					// The settings screen opens only if some activity can handle the intent.
					if (IntentFactory.canResolve(getContext(), intent))
						startActivity(intent);
				}
			};

			Snackbar.make(getView(), R.string.toast_no_network_connection, Snackbar.LENGTH_LONG)
					.setAction(R.string.button_settings, startSettings)
					.show();

			return;
		}

		if (NetworkUtils.isNetworkMetered(getContext()))
		{
			// On a metered network only a receive of data types 1 or 2 asks for confirmation; the
			// dialog is configured in onDialogCreated and a positive answer starts the exchange in
			// onButtonClick instead of here.
			if (actionType == 1 && (dataType == 1 || dataType == 2))
			{
				MessageDialog message;

				message = new MessageDialog();
				message.show(getChildFragmentManager(), "dialog:network-metered");
				return;
			}
		}

		startExchange(actionType, dataType, tracePref.getValue(), classPref.getValue());

		idle = true;
	}

	/**
	 * running covers only the synchronous part of the call. If autoRun is set and idle is still
	 * false, because validation stopped or the dialog is pending, the exchange fragment is still
	 * attached with finishOnDismiss set.
	 */
	public void runExchange()
	{
		running = true;

		validateAndStart();
		if (autoRun && !idle)
		{
			android.support.v4.app.FragmentManager fm;
			ExchangeFragment fragment;

			fm = getFragmentManager();
			fragment = (ExchangeFragment)fm.findFragmentByTag("fragment:exchange-service");
			if (fragment == null)
			{
				fragment = new ExchangeFragment();
				fragment.finishOnDismiss = autoRun;

				fm.beginTransaction()
						.add(fragment, "fragment:exchange-service")
						.commitNow();
			}
		}
		running = false;
    }
}
