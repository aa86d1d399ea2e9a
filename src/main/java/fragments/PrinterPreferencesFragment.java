/*
 * Edits the printer settings kept in the shared preferences file named preferences. The chosen
 * connection type decides which connection settings are visible, and a chosen printer model writes
 * its page and charset defaults. Bluetooth pairing runs from a location permission check to a
 * discovery dialog and then createBond. The result arrives through a bond state receiver, live
 * only from onResume to onPause, and is matched against bondingDevice. Tagged dialogs are set up
 * in onDialogCreated and answered in onButtonClick or onItemClick2, and the menu offers a test
 * page through PrintingService and the printer command screen.
 */
package fragments;

import activities.FragmentHostActivity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.PermissionChecker;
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
import app.dialog.WifiPeerDialog;

import preference.BluetoothDevicePreference;
import preference.CustomPreferenceDialogFragment;
import preference.IntegerListPreference;
import preference.IntegerPreference;
import preference.StringListPreference;
import preference.StringPreference;

import print.PrintFragment;
import print.PrinterModel;
import print.PrinterType;
import print.PrintingService;

import app.util2.AppLog;

/**
 * Printer-Einstellungen.
 */
public final class PrinterPreferencesFragment extends CustomPreferenceDialogFragment implements Preference.OnPreferenceChangeListener, DialogListener {

    private StringListPreference interfacePreference;
    private StringListPreference modelPreference;
    private Preference deviceAddPreference;
    private Preference deviceRemovePreference;
    private Preference deviceSelectPreference;
    private BluetoothDevicePreference addressPreference;
    private IntegerPreference channelPreference;
    private SwitchPreferenceCompat securePreference;
    private StringPreference networkAddressPreference;
    private StringPreference macAddressPreference;
    private IntegerPreference portPreference;
    private IntegerPreference usbInterfacePreference;
    private StringListPreference charsetPreference;
    private IntegerListPreference pageWidthPreference;
    private IntegerPreference pageHeightPreference;
    private IntegerPreference pageFeedPreference;

    /**
     * Null on devices without Bluetooth, so the Bluetooth paths check it first.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BondStateReceiver bondStateReceiver;

    /**
     * The device whose bond was requested; it is kept across recreation and cleared once its bond
     * state leaves BONDING.
     */
    private BluetoothDevice bondingDevice;
    /**
     * True when the activity has a secondary pane; it decides how the printer commands screen
     * opens.
     */
    private boolean twoPane;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        twoPane = getActivity().findViewById(R.id.content_secondary) != null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu would not be called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        menuInflater.inflate(R.menu.preferences_printer_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_test_page:
                printTestPage();
                return true;
            case R.id.menu_item_printer_commands:
                openPrinterCommands();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Must stay paired with the registration in onResume; unregistering a receiver that was
        // never registered throws.
        getContext().unregisterReceiver(bondStateReceiver);
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        switch (preference.getKey()) {
            case "printer:interface":
                final ConnectionType connectionType = ConnectionType.parse((String) newValue, ConnectionType.NONE);
                if (!connectionType.isAvailable(getContext())) {
                    Snackbar.make(getListView(), R.string.toast_device_interface_unavailable, Snackbar.LENGTH_LONG).show();
                    return false;
                }
                applyInterfaceVisibility(connectionType);

                if (connectionType == ConnectionType.BLUETOOTH) {
                    if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                        new MessageDialog().show(getChildFragmentManager(), "dialog:bluetoothEnable");
                    }
                }
                break;
            case "printer:model":
                applyModelDefaults(PrinterModel.parse(newValue.toString(), PrinterModel.USER_DEFINED));
                break;
            case "printer:address":
                deviceRemovePreference.setEnabled(newValue != null);
                break;
        }

        return true;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        final MenuItem testPageItem = menu.findItem(R.id.menu_item_test_page);
        // Empty or unparseable interface values parse to NONE, which leaves the test page
        // disabled.
        testPageItem.setEnabled(ConnectionType.parse(interfacePreference.getValue(), ConnectionType.NONE) != ConnectionType.NONE);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDeviceDiscovery();
                } else {
                    Snackbar.make(getListView(), R.string.toast_no_permission, Snackbar.LENGTH_LONG)
                        .setAction(R.string.button_settings, new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", getContext().getPackageName(), null));
                                intent
                                    .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                if (IntentFactory.canResolve(getContext(), intent)) {
                                    startActivity(intent);
                                }
                            }
                        })
                        .show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered while the fragment is resumed and unregistered in onPause, so
        // bond broadcasts are only processed while the screen is in the foreground.
        getContext().registerReceiver(bondStateReceiver, bondStateReceiver.intentFilter);
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Saves the pending pairing target so onCreatePreferences can restore it.
        bundle.putParcelable("esale:bondingDevice", bondingDevice);
    }

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        setSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);

        setPreferencesFromResource(R.xml.preferences_printer, rootKey);

        if (savedInstanceState != null) {
            // Restores the in-progress pairing target saved in onSaveInstanceState; without it a
            // bond completed across a rotation would not be recorded.
            bondingDevice = savedInstanceState.getParcelable("esale:bondingDevice");
        }

        // getDefaultAdapter returns null when the device has no Bluetooth.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bondStateReceiver = new BondStateReceiver();

        interfacePreference = (StringListPreference) findPreference("printer:interface");
        modelPreference = (StringListPreference) findPreference("printer:model");

        deviceAddPreference = findPreference("printer:device-add");
        deviceRemovePreference = findPreference("printer:device-remove");
        deviceSelectPreference = findPreference("printer:device-select");

        addressPreference = (BluetoothDevicePreference) findPreference("printer:address");
        channelPreference = (IntegerPreference) findPreference("printer:channel");
        securePreference = (SwitchPreferenceCompat) findPreference("printer:secure");

        networkAddressPreference = (StringPreference) findPreference("printer:network-address");
        macAddressPreference = (StringPreference) findPreference("printer:mac-address");
        portPreference = (IntegerPreference) findPreference("printer:port");

        usbInterfacePreference = (IntegerPreference) findPreference("printer:usb-interface");

        charsetPreference = (StringListPreference) findPreference("printer:charset");

        pageWidthPreference = (IntegerListPreference) findPreference("printer:page-width");
        pageHeightPreference = (IntegerPreference) findPreference("printer:page-height");
        pageFeedPreference = (IntegerPreference) findPreference("printer:page-feed");

        // Only these three keys report changes here, matching the cases in onPreferenceChange.
        interfacePreference.setOnPreferenceChangeListener(this);
        addressPreference.setOnPreferenceChangeListener(this);
        modelPreference.setOnPreferenceChangeListener(this);

        // Visibility is set from the stored interface before any change, so the screen opens
        // showing the right settings.
        final ConnectionType connectionType = ConnectionType.parse(interfacePreference.getValue(), ConnectionType.NONE);
        applyInterfaceVisibility(connectionType);

        // Without an adapter the address cannot be edited, and removal is offered only when an
        // address is stored.
        addressPreference.setEnabled(bluetoothAdapter != null);
        deviceRemovePreference.setEnabled(addressPreference.getValue() != null);

        final PrinterModel printerModel = PrinterModel.parse(modelPreference.getValue(), PrinterModel.USER_DEFINED);
        final String defaultCharset = printerModel.getDefaultCharset();
        // A model with a fixed charset forces and locks it, as applyModelDefaults does on later
        // changes; for other models the charset is left as it is here.
        if (defaultCharset != null) {
            charsetPreference.setValue(defaultCharset);
            charsetPreference.setEnabled(false);
        }

        // Without USB host support, the interface value is set to -1 and locked.
        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            usbInterfacePreference.setValue(-1);
            usbInterfacePreference.setEnabled(false);
        }

        // Prompts only on first creation, so a rotation does not ask again.
        if (savedInstanceState == null) {
            if (connectionType == ConnectionType.BLUETOOTH) {
                if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                    new MessageDialog().show(getChildFragmentManager(), "dialog:bluetoothEnable");
                }
            }
        }
    }

    /**
     * Marked for KitKat because createBond is used. A picked discovery result stops any running
     * scan and asks for a bond. When the request starts, the device is remembered so
     * onBondStateChanged can match the broadcast. A picked Wi-Fi Direct peer stores its address in
     * the MAC setting, and an empty pick just closes the dialog.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onItemClick2(final DialogFragment dialog, final AdapterView<?> parent, final View view, final int position, final long id) {
        switch (dialog.getTag()) {
            case "dialog:deviceDiscovery":
                dialog.dismiss();

                final BluetoothDeviceInfo item = (BluetoothDeviceInfo) parent.getItemAtPosition(position);
                final BluetoothDevice device = item != null ? item.getDevice() : null;

                if (device == null) {
                    return;
                }
                // Discovery is cancelled before bonding begins.
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }
                if (device.createBond()) {
                    bondingDevice = device;
                }

                break;
            case "dialog:deviceSelection":
                dialog.dismiss();

                final WifiP2pDevice device2 = (WifiP2pDevice) parent.getItemAtPosition(position);

                if (device2 == null) {
                    return;
                }

                macAddressPreference.setValue(device2.deviceAddress);

                break;
        }
    }

    @Override
    public boolean onPreferenceTreeClick(final Preference preference) {
        // Preferences without a key go straight to the default handling.
        if (!preference.hasKey()) {
            return super.onPreferenceTreeClick(preference);
        }

        switch (preference.getKey()) {
            case "printer:device-add":
                startDeviceDiscovery();
                return true;
            case "printer:device-select":
                showDeviceSelectionDialog();
                return true;
            case "printer:device-remove":
                confirmDeviceRemoval();
                return true;
        }

        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onDialogCreated(final DialogFragment fragment) {
        switch (fragment.getTag()) {
            case "dialog:bluetoothEnable":
                final MessageDialog bluetoothEnableDialog = (MessageDialog) fragment;
                bluetoothEnableDialog.setTitleRes(R.string.title_question);
                bluetoothEnableDialog.setMessage(R.string.message_bluetooth_enable);
                bluetoothEnableDialog.setDefaultButton(Dialog.BUTTON_NEGATIVE);
                bluetoothEnableDialog.setPositiveText(R.string.button_yes);
                bluetoothEnableDialog.setNegativeText(R.string.button_no);
                bluetoothEnableDialog.setCancelOnTouchOutside(true);
                bluetoothEnableDialog.setListener(this);

                break;
            case "dialog:deviceDiscovery":
                final BluetoothDeviceDialog deviceDiscoveryDialog = (BluetoothDeviceDialog) fragment;
                deviceDiscoveryDialog.setTitleRes(R.string.title_discovery);
                deviceDiscoveryDialog.setCancelOnTouchOutside(true);
                deviceDiscoveryDialog.setListener(this);

                break;
            case "dialog:deviceSelection":
                final WifiPeerDialog deviceSelectionDialog = (WifiPeerDialog) fragment;
                deviceSelectionDialog.setTitleRes(R.string.title_discovery);
                deviceSelectionDialog.setCancelOnTouchOutside(true);
                deviceSelectionDialog.setItemClickListener(this);

                break;
            case "dialog:deviceRemoval":
                final MessageDialog deviceRemovalDialog = (MessageDialog) fragment;
                deviceRemovalDialog.setTitleRes(R.string.title_question);
                deviceRemovalDialog.setMessage(R.string.message_device_removal);
                deviceRemovalDialog.setDefaultButton(Dialog.BUTTON_NEGATIVE);
                deviceRemovalDialog.setPositiveText(R.string.button_yes);
                deviceRemovalDialog.setNegativeText(R.string.button_no);
                deviceRemovalDialog.setCancelOnTouchOutside(true);
                deviceRemovalDialog.setListener(this);

                break;
        }
    }

    @Override
    public void onButtonClick(final DialogFragment dialog, final int button) {
        switch (dialog.getTag()) {
            case "dialog:bluetoothEnable":
                if (button == Dialog.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    if (bluetoothAdapter != null) {
                        bluetoothAdapter.enable();
                    }
                } else {
                    dialog.dismiss();
                }
                break;
            case "dialog:deviceRemoval":
                if (button == Dialog.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    final BluetoothDevice device = dialog.getArguments().getParcelable("device");
                    if (device == null) {
                        return;
                    }

                    final String name = device.getName();
                    final String address = device.getAddress();
                    final boolean bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;

                    // Example: a device already unpaired elsewhere is not bonded, so the address
                    // is cleared without calling unpair.
                    if (!bonded || BluetoothHelper.unpair(device)) {
                        addressPreference.setValue(null);
                        deviceRemovePreference.setEnabled(false);

                        Snackbar.make(getListView(), R.string.toast_device_removed, Snackbar.LENGTH_SHORT).show();
                        AppLog.log("Bluetooth device removed; name = " + name + ", address = " + address);
                    }
                } else {
                    dialog.dismiss();
                }
                break;
        }
    }

    private void showDeviceSelectionDialog() {
        final WifiPeerDialog deviceSelectionDialog = new WifiPeerDialog();
        deviceSelectionDialog.show(getChildFragmentManager(), "dialog:deviceSelection");
    }

    /**
     * In a two-pane layout, the commands screen replaces this fragment in its container and Back
     * returns here. Otherwise a host activity is started with the fragment class, tag, title and
     * the current intent as parent.
     */
    private void openPrinterCommands() {
        if (twoPane) {
            getFragmentManager().beginTransaction()
                .setBreadCrumbTitle(R.string.title_preferences_printer_commands)
                .replace(getId(), new PrinterCommandsFragment(), "fragment:prefs-printer-commands")
                .addToBackStack(null)
                .commitAllowingStateLoss();
        } else {
            final Intent intent = new Intent(getContext(), FragmentHostActivity.class);
            intent
                .putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_NAME", PrinterCommandsFragment.class.getName())
                .putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_TAG", "fragment:prefs-printer-commands")
                .putExtra("com.mayer.esale3.b2b.extra.TITLE", R.string.title_preferences_printer_commands)
                .putExtra("com.mayer.esale3.b2b.extra.PARENT_INTENT", getActivity().getIntent());
            startActivity(intent);
        }
    }

    /**
     * Each connection type shows only its own settings. Bluetooth shows address, add, remove,
     * channel and secure; USB shows the interface number; network shows address and port; Wi-Fi
     * Direct shows MAC, device select and port. Port is shared by network and Wi-Fi Direct, and
     * any other type hides all of these settings.
     */
    private void applyInterfaceVisibility(final ConnectionType connectionType) {
        switch (connectionType) {
            case BLUETOOTH:
                addressPreference.setVisible(true);
                deviceAddPreference.setVisible(true);
                deviceRemovePreference.setVisible(true);
                channelPreference.setVisible(true);
                securePreference.setVisible(true);

                macAddressPreference.setVisible(false);
                deviceSelectPreference.setVisible(false);
                networkAddressPreference.setVisible(false);
                portPreference.setVisible(false);

                usbInterfacePreference.setVisible(false);

                break;
            case USB:
                addressPreference.setVisible(false);
                deviceAddPreference.setVisible(false);
                deviceRemovePreference.setVisible(false);
                channelPreference.setVisible(false);
                securePreference.setVisible(false);

                macAddressPreference.setVisible(false);
                deviceSelectPreference.setVisible(false);
                networkAddressPreference.setVisible(false);
                portPreference.setVisible(false);

                usbInterfacePreference.setVisible(true);

                break;
            case NETWORK:
                addressPreference.setVisible(false);
                deviceAddPreference.setVisible(false);
                deviceRemovePreference.setVisible(false);
                channelPreference.setVisible(false);
                securePreference.setVisible(false);

                macAddressPreference.setVisible(false);
                deviceSelectPreference.setVisible(false);
                networkAddressPreference.setVisible(true);
                portPreference.setVisible(true);

                usbInterfacePreference.setVisible(false);

                break;
            case WIFI_DIRECT:
                addressPreference.setVisible(false);
                deviceAddPreference.setVisible(false);
                deviceRemovePreference.setVisible(false);
                channelPreference.setVisible(false);
                securePreference.setVisible(false);

                macAddressPreference.setVisible(true);
                deviceSelectPreference.setVisible(true);
                networkAddressPreference.setVisible(false);
                portPreference.setVisible(true);

                usbInterfacePreference.setVisible(false);

                break;
            default:
                addressPreference.setVisible(false);
                deviceAddPreference.setVisible(false);
                deviceRemovePreference.setVisible(false);
                channelPreference.setVisible(false);
                securePreference.setVisible(false);

                macAddressPreference.setVisible(false);
                deviceSelectPreference.setVisible(false);
                networkAddressPreference.setVisible(false);
                portPreference.setVisible(false);

                usbInterfacePreference.setVisible(false);

                break;
        }
    }

    /**
     * Page width, height and feeds are overwritten on every model change, replacing any values the
     * user entered. A model with a default charset sets and locks it; a model without one unlocks
     * the charset for editing.
     */
    private void applyModelDefaults(final PrinterModel printerModel) {
        pageWidthPreference.setValue(printerModel.getDefaultPageWidth());
        pageHeightPreference.setValue(printerModel.getDefaultPageHeight());
        pageFeedPreference.setValue(printerModel.getDefaultPageFeeds());

        final String defaultCharset = printerModel.getDefaultCharset();
        if (defaultCharset != null) {
            charsetPreference.setValue(defaultCharset);
            charsetPreference.setEnabled(false);
        } else {
            charsetPreference.setEnabled(true);
        }
    }

    /**
     * Discovery needs fine location permission. When it is missing, it is requested with code 1,
     * and the dialog opens from onRequestPermissionsResult after a grant.
     */
    private void startDeviceDiscovery() {
        if (bluetoothAdapter == null) {
            return;
        }
        if (PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            final BluetoothDeviceDialog deviceDiscoveryDialog = new BluetoothDeviceDialog();
            deviceDiscoveryDialog.show(getChildFragmentManager(), "dialog:deviceDiscovery");
        }
    }

    private void printTestPage() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        // A headless PrintFragment is added once under its tag; commitNow makes it present before
        // the service is started.
        if (fragmentManager.findFragmentByTag("fragment:printing-service") == null) {
            final PrintFragment printFragment = new PrintFragment();
            fragmentManager.beginTransaction().add(printFragment, "fragment:printing-service").commitNow();
        }

        // Asks the service for a test page on the main printer.
        final Intent intent = new Intent("esale.intent.action.printer.TEST_PAGE", null, getContext(), PrintingService.class);
        intent.putExtra("esale.intent.extra.PRINTER_TYPE", PrinterType.MAIN);
        getContext().startService(intent);
    }

    /**
     * Nothing happens without an adapter or with a missing or malformed stored address. The remote
     * device travels in the dialog arguments so onButtonClick can read it even after the dialog is
     * recreated.
     */
    private void confirmDeviceRemoval() {
        if (bluetoothAdapter == null) {
            return;
        }

        final String address = addressPreference.getValue();
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return;
        }

        final Bundle args = new Bundle(1);
        args.putParcelable("device", bluetoothAdapter.getRemoteDevice(address));

        final MessageDialog deviceRemovalDialog = new MessageDialog();
        deviceRemovalDialog.setArguments(args);
        deviceRemovalDialog.show(getChildFragmentManager(), "dialog:deviceRemoval");
    }

    /**
     * Only broadcasts for the device whose bond was requested are handled. BONDED stores its
     * address and enables removal. Any state other than BONDING ends tracking, so a failed bond
     * that goes back to NONE clears bondingDevice without saving anything.
     */
    public void onBondStateChanged(final BluetoothDevice device, final int bondState) {
        if (bondingDevice != null && bondingDevice.equals(device)) {
            if (bondState == BluetoothDevice.BOND_BONDED) {
                addressPreference.setValue(device.getAddress());
                deviceRemovePreference.setEnabled(true);

                AppLog.log("Bluetooth device added; name = " + device.getName() + ", address = " + device.getAddress());

                Snackbar.make(getListView(), R.string.toast_device_added, Snackbar.LENGTH_SHORT).show();
            }
            if (bondState != BluetoothDevice.BOND_BONDING) {
                bondingDevice = null;
            }
        }
    }

    private final class BondStateReceiver extends BroadcastReceiver {

        /**
         * The same filter both registers the receiver and screens actions in onReceive.
         */
        public final IntentFilter intentFilter = new IntentFilter();

        public BondStateReceiver() {
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null) {
                return;
            }

            final String action = intent.getAction();
            if (!intentFilter.hasAction(action)) {
                return;
            }

            switch (action) {
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // A missing state extra reads as Integer.MIN_VALUE, which is neither BONDED
                    // nor BONDING, so tracking of that device ends.
                    final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                    onBondStateChanged(device, bondState);
                    break;
            }
        }
    }

}
