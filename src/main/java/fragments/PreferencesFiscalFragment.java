package fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import bluetooth.BluetoothDeviceInfo;
import bluetooth.BluetoothHelper;

import com.mayer.esale3.R;

import connection.ConnectionType;

import content.IntentFactory;

import app.dialog.BluetoothDeviceDialog;
import app.dialog.DialogListener;
import app.dialog.MessageDialog;

import preference.BluetoothDevicePreference;
import preference.CustomPreferenceDialogFragment;
import preference.IntegerPreference;
import preference.StringListPreference;
import preference.StringPreference;

import print.PrintFragment;
import print.PrinterType;
import print.PrintingService;

import app.util2.AppLog;

/**
 * Fragment used to control o set the application preferences related to fiscal printer
 * capabilities.
 */
public final class PreferencesFiscalFragment extends CustomPreferenceDialogFragment
	implements Preference.OnPreferenceChangeListener, DialogListener {
	
	// Variables and properties.
	private PreferencesFiscalFragment.BondStateReceiver bondStateReceiver;
	private StringListPreference interfacePref;
	private Preference addDevicePref;
	private Preference removeDevicePref;
	private BluetoothDevicePreference addressPref;
	private IntegerPreference channelPref;
	private SwitchPreferenceCompat securePref;
	private StringPreference networkAddressPref;
	private IntegerPreference portPref;
	private BluetoothAdapter adapter;
	private BluetoothDevice bondingDevice;

	/**
	 * Used in bundle instances.
	 */
	private static final String BONDING_DEVICE = "esale:bondingDevice";
	
	/**
	 * BroadcastReceiver used to monitor the bond state of Bluetooth devices.
	 */
	private final class BondStateReceiver extends BroadcastReceiver {
		/**
		 * Filter that describes which states the receiver can handle.
		 */
		public final IntentFilter filter = new IntentFilter();
		
		public BondStateReceiver() {
			// Add status that the receiver can handle.
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts can arrive without an intent object, so a null intent is ignored instead
			// of failing on getAction.
			if (intent == null)
				return;
			final String action = intent.getAction();
			
			// Only actions added to the filter in the constructor are processed; any other action
			// returns here before the switch.
			if (!filter.hasAction(action))
				return;
			
			switch (action) {
			case BluetoothDevice.ACTION_BOND_STATE_CHANGED: {
				final BluetoothDevice device = intent.getParcelableExtra(
						BluetoothDevice.EXTRA_DEVICE);
				// A missing bond state extra falls back to BluetoothDevice.ERROR, which matches no
				// case in onBondStateChanged, so only the pending device is cleared.
				final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
						BluetoothDevice.ERROR);
				onBondStateChanged(device, state);
				break;
			}
			}
		}
	}
	
	/**
	 * Shows only the preferences that apply to the given interface type.
	 * 
	 * @param type The type of interface.
	 */
	private void setInterfaceVisibility(ConnectionType type) {
		// Exactly one group is shown: Bluetooth preferences, network preferences, or neither for
		// NONE and any other type.
		switch (type) {
		case NETWORK: {
			addressPref.setVisible(false);
			addDevicePref.setVisible(false);
			removeDevicePref.setVisible(false);
			channelPref.setVisible(false);
			securePref.setVisible(false);
			networkAddressPref.setVisible(true);
			portPref.setVisible(true);
			break;
		}
		case BLUETOOTH: {
			addressPref.setVisible(true);
			addDevicePref.setVisible(true);
			removeDevicePref.setVisible(true);
			channelPref.setVisible(true);
			securePref.setVisible(true);
			networkAddressPref.setVisible(false);
			portPref.setVisible(false);
			break;
		}
		default: {
			addressPref.setVisible(false);
			addDevicePref.setVisible(false);
			removeDevicePref.setVisible(false);
			channelPref.setVisible(false);
			securePref.setVisible(false);
			networkAddressPref.setVisible(false);
			portPref.setVisible(false);
			break;
		}
		}
	}
	
	/**
	 * Begins the detection process of available bluetooth devices.
	 */
	private void startDiscovery() {
		if (adapter == null)
			return;
		
		final Context context = getContext();
		
		// Discovery needs the fine location permission; without it the permission is requested
		// with code 1 and discovery restarts from onRequestPermissionsResult.
		if (android.support.v4.content.PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
			== PackageManager.PERMISSION_GRANTED)
			new BluetoothDeviceDialog().show(getChildFragmentManager(), "dialog:deviceDiscovery");
		else
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
	}
	
	/**
	 * Sends a test print to the paired device or printer configured at network level.
	 */
	private void sendTestPage() {
		android.support.v4.app.FragmentManager manager = getChildFragmentManager();
		
		// The print fragment is added only when none exists under this tag, so repeated test pages
		// never stack duplicate fragments.
		if (manager.findFragmentByTag("fragment:fiscal-printing-service") == null) {
			PrintFragment printFragment = new PrintFragment();
			manager.beginTransaction().add(printFragment, "fragment:fiscal-printing-service").commitNow();
		}
		
		// Start printing service to handle the print.
		final Context context = getContext();
		final Intent intent = new Intent("esale.intent.action.printer.TEST_PAGE", null, context,
				PrintingService.class);
		// The printer type extra tells the service to print on the fiscal printer rather than any
		// other configured printer.
		intent.putExtra("esale.intent.extra.PRINTER_TYPE", PrinterType.FISCAL);
		context.startService(intent);
	}
	
	/**
	 * Asks whether the user really wishes to unpair the device.
	 */
	private void confirmDeviceRemoval() {
		if (adapter == null)
			return;
		
		final String address = addressPref.getValue();
		
		// A missing or malformed stored address makes removal a no-op, since getRemoteDevice would
		// reject an invalid address.
		if (!BluetoothAdapter.checkBluetoothAddress(address))
			return;
		
		Bundle data = new Bundle(1);
		// The device travels in the dialog arguments, so onButtonClick can still read it after the
		// dialog is recreated.
		data.putParcelable("device", adapter.getRemoteDevice(address));
		
		MessageDialog dialog = new MessageDialog();
		dialog.setArguments(data);
		dialog.show(getChildFragmentManager(), "dialog:deviceRemoval");
	}
	
	@Override
	public void onCreate(Bundle instance) {
		super.onCreate(instance);
		// Enables this fragment's options menu so the test page item gets inflated.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.preferences_fiscal_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_test_page: {
			sendTestPage();
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stop listening for bond state changes.
		getContext().unregisterReceiver(bondStateReceiver);
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		// Find the matching preference key.
		final String key = pref.getKey();

		switch (key) {
		case "fiscal:interface": {
			final ConnectionType type = ConnectionType.parse(
					(String) newValue, ConnectionType.NONE);
			
			// Returning false rejects the new value, so the stored interface and the visible
			// preferences stay as they were.
			if (!type.isAvailable(getContext())) {
				Snackbar.make(getListView(), R.string.toast_device_interface_unavailable,
						Snackbar.LENGTH_LONG).show();
				return false;
			}
			
			// Show interface preferences.
			setInterfaceVisibility(type);
			
			// Only a switch to Bluetooth prompts to enable the adapter; devices without an adapter
			// skip the prompt.
			if (type == ConnectionType.BLUETOOTH) {
				// Notify the user to turn on the bluetooth on the device, if it is not.
				if (adapter != null && !adapter.isEnabled())
					new MessageDialog().show(getChildFragmentManager(), "dialog:bluetoothEnable");
			}
			
			break;
		}
		}
		
		// Keys other than the interface are accepted unchanged.
		return true;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.menu_item_test_page);

		// Disable the test page menu button if no interface is set.
		final ConnectionType type = ConnectionType.parse(interfacePref.getValue(),
				ConnectionType.NONE);
		// A missing or unparsable interface value parses to NONE, which disables the test page
		// item.
		item.setEnabled(type != ConnectionType.NONE);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Code 1 is the one sent by startDiscovery; any other code goes to the superclass.
		if (requestCode == 1) {
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startDiscovery(); // Permission granted.
			else // Show a notification with the option to go into the application settings.
				Snackbar.make(getListView(), R.string.toast_no_permission, Snackbar.LENGTH_LONG)
						.setAction(R.string.button_settings, new
							View.OnClickListener() {
								@Override
								public void onClick(View view) {
									final Context context = getContext();
									final Intent intent = new Intent(
											Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
											Uri.fromParts("package", context.getPackageName(),
													null));
									intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
											.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
									
									// Some devices cannot resolve the settings screen, and
									// startActivity would then throw.
									if (IntentFactory.canResolve(context, intent))
										// Open the application settings only if they can be shown.
										startActivity(intent);
								}
							})
						.show();
		} else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		final Context context = getContext();
		// Register for bond state changes listener.
		context.registerReceiver(bondStateReceiver, bondStateReceiver.filter);
	}

	@Override
	public void onSaveInstanceState(Bundle instance) {
		super.onSaveInstanceState(instance);
		// Store the device being paired.
		instance.putParcelable(BONDING_DEVICE, bondingDevice);
	}

	@Override
	public void onCreatePreferences(Bundle instance, String key) {
		// Save settings in particular preferences file and mode.
		setSharedPreferences("preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		setPreferencesFromResource(R.xml.preferences_printer_fiscal, key);
		
		// On recreation the pending device is restored before any bond broadcast can come in after
		// the receiver is registered in onResume.
		if (instance != null)
			bondingDevice = instance.getParcelable(BONDING_DEVICE);
		// Obtain the default Bluetooth adapter.
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Initialize the receiver for bond state changes.
		bondStateReceiver = new PreferencesFiscalFragment.BondStateReceiver();
		
		// find the preferences of interest.
		interfacePref = (StringListPreference) findPreference("fiscal:interface");
		addDevicePref = findPreference("fiscal:device-add");
		removeDevicePref = findPreference("fiscal:device-remove");
		addressPref = (BluetoothDevicePreference) findPreference("fiscal:address");
		channelPref = (IntegerPreference) findPreference("fiscal:channel");
		securePref = (SwitchPreferenceCompat) findPreference("fiscal:secure");
		networkAddressPref = (StringPreference) findPreference("fiscal:network-address");
		portPref = (IntegerPreference) findPreference("fiscal:port");
		
		// Observe for changes to adjust the status of some preferences.
		interfacePref.setOnPreferenceChangeListener(this);
		
		// Show only the preferences of the selected interface.
		final ConnectionType type = ConnectionType.parse(
				interfacePref.getValue(), ConnectionType.NONE);
		// Must follow the lookups above, since every preference is touched when the visibility is
		// set.
		setInterfaceVisibility(type);
		
		// Allow the scan only if the device has bluetooth.
		addressPref.setEnabled(adapter != null);
		
		// Allow removal of the device only if the device is set (selected).
		removeDevicePref.setEnabled(addressPref.getValue() != null);
		
		// The enable prompt appears only on first creation, so rotation does not show it again.
		if (instance == null && type == ConnectionType.BLUETOOTH) {
			// Notify the user to turn on the bluetooth on the device, if it is not.
			if (adapter != null && !adapter.isEnabled())
				new MessageDialog().show(getChildFragmentManager(), "dialog:bluetoothEnable");
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void onItemClick2(android.support.v4.app.DialogFragment dialog, AdapterView<?> parent,
			View view, int position, long id) {
		switch (dialog.getTag()) {
		case "dialog:deviceDiscovery": {
			// The dialog is dismissed before the row is checked, so even an empty row closes it.
			dialog.dismiss(); 
			BluetoothDeviceInfo info = (BluetoothDeviceInfo) parent
					.getItemAtPosition(position);
			BluetoothDevice device = (info != null) ? info.getDevice()
					: null;
			
			if (device == null)
				return;
			// Stop all current device discovery.
			if (adapter.isDiscovering())
				adapter.cancelDiscovery();
			
			// Ready to pair the Bluetooth device.
			if (device.createBond())
				bondingDevice = device; // The pairing process is initiated. Remember this device to
							// obtain notification of the outcome.
			break;
		}
		}
	}

	@Override
	public boolean onPreferenceTreeClick(Preference pref) {
		// Disabled preferences go straight to the superclass, so removal cannot start without a
		// selected device.
		if (!pref.hasKey())
			return super.onPreferenceTreeClick(pref);
		
		// Find the matching preference key.
		final String key = pref.getKey();

		switch (key) {
		case "fiscal:device-add":
			startDiscovery();
			return true;
		case "fiscal:device-remove":
			confirmDeviceRemoval();
			return true;
		}
		
		return super.onPreferenceTreeClick(pref);
	}
	
	@Override
	public void onDialogCreated(android.support.v4.app.DialogFragment dialog) {
		switch (dialog.getTag()) {
		case "dialog:deviceDiscovery": {
			// onDialogCreated sets up each dialog by tag, including recreated ones, so titles and
			// listeners survive recreation.
			BluetoothDeviceDialog bluetoothDeviceDialog = (BluetoothDeviceDialog) dialog;
			bluetoothDeviceDialog.setTitleRes(R.string.title_discovery);
			bluetoothDeviceDialog.setCancelOnTouchOutside(true);
			bluetoothDeviceDialog.setListener(this);
			break;
		}
		case "dialog:deviceRemoval": {
			MessageDialog messageDialog = (MessageDialog) dialog;
			messageDialog.setTitleRes(R.string.title_question);
			messageDialog.setMessage(R.string.message_device_removal);
			messageDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
			messageDialog.setPositiveText(R.string.button_yes);
			messageDialog.setNegativeText(R.string.button_no);
			messageDialog.setCancelOnTouchOutside(true);
			messageDialog.setListener(this);
			break;
		}
		case "dialog:bluetoothEnable": {
			MessageDialog messageDialog = (MessageDialog) dialog;
			messageDialog.setTitleRes(R.string.title_question);
			messageDialog.setMessage(R.string.message_bluetooth_enable);
			messageDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
			messageDialog.setPositiveText(R.string.button_yes);
			messageDialog.setNegativeText(R.string.button_no);
			messageDialog.setCancelOnTouchOutside(true);
			// This case is last, so having no break does not fall into another case.
			messageDialog.setListener(this);
		}
		}
	}

	@Override
	public void onButtonClick(android.support.v4.app.DialogFragment dialog, int button) {
		switch (dialog.getTag()) {
		case "dialog:deviceRemoval": {
			if (button != DialogInterface.BUTTON_POSITIVE) {
				dialog.dismiss();
				return;
			}
			
			dialog.dismiss();
			
			// Obtain the device selected for removal.
			BluetoothDevice device = dialog.getArguments().getParcelable("device");
			
			if (device != null) {
				final String name = device.getName();
				final String address = device.getAddress();
				final boolean paired = device.getBondState() == BluetoothDevice.BOND_BONDED;
				
				// If paired, ask to unpair.
				if (!paired || BluetoothHelper.unpair(device)) {
					// Reset the value of the setting associated.
					addressPref.setValue(null);
					
					removeDevicePref.setEnabled(false);
					// Device removed correctly.
					AppLog.log("Bluetooth device removed; name = "
						+ name + ", address = " + address);
					Snackbar.make(getListView(), R.string.toast_device_removed,
							Snackbar.LENGTH_SHORT).show();
				}
			}
			
			break;
		}
		case "dialog:bluetoothEnable": {
			if (button != DialogInterface.BUTTON_POSITIVE) {
				dialog.dismiss();
				return;
			}
			
			dialog.dismiss();
			
			// Turn on the bluetooth adapter.
			if (adapter != null)
				adapter.enable();
			break;
		}
		}
	}

	/**
	 * Invoked whenever the pairing state of a Bluetooth device changes.
	 * 
	 * @param device The device whose pairing state changes.
	 * @param state The new pairing state.
	 */
	public void onBondStateChanged(BluetoothDevice device, int state) {
		// Only the device this fragment started pairing with is handled; other pairings in the
		// system are ignored.
		if (bondingDevice == null || !bondingDevice.equals(device))
			return;

		switch (state) {
		case BluetoothDevice.BOND_BONDED:
			addressPref.setValue(device.getAddress());
			// Devices have been successfully paired, so it can be removed.
			removeDevicePref.setEnabled(true);
			AppLog.log("Bluetooth device added; name = "
				+ device.getName() + ", address = " + device.getAddress());
			Snackbar.make(getListView(), R.string.toast_device_added,
					Snackbar.LENGTH_SHORT).show();
			break;
		}
		
		// BOND_BONDING is an intermediate state; any other state ends the attempt, whether it
		// succeeded or failed.
		if (state != BluetoothDevice.BOND_BONDING)
			// Process complete, whatever the outcome.
			bondingDevice = null;
	}
}
