/*
 * Shows a list of nearby Bluetooth devices found by discovery, leaves out devices that are already
 * bonded, and passes taps on the list to a DialogListener. One ArrayList of BluetoothDeviceInfo is
 * shared by reference with the list adapter and is kept in the saved instance state. A
 * BroadcastReceiver is registered in onResume and unregistered in onPause, and it sends found
 * devices, name changes, adapter state changes and the end of discovery to the protected handlers.
 * Discovery starts in onResume, or once the adapter reports STATE_ON when Bluetooth first had to
 * be enabled, and it is cancelled on pause. After discovery finishes, a flag stops it from being
 * started again, and an empty result closes the dialog with a toast.
 */
package app.dialog;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.adapter.BluetoothDeviceAdapter;
import bluetooth.BluetoothDeviceInfo;
import com.mayer.esale3.R;
import widget.ToastUtils;

import java.util.ArrayList;

public final class BluetoothDeviceDialog extends BaseAgendaDialog implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener {

    private BluetoothAdapter bluetoothAdapter;
    /**
     * The same list instance backs deviceAdapter, so every change to it must be followed by
     * notifyDataSetChanged. It is replaced by the restored list on recreation.
     */
    private ArrayList<BluetoothDeviceInfo> devices;
    private BluetoothDeviceAdapter deviceAdapter;
    private DialogListener listener;
    private View divider;
    private ListView listView;
    private DeviceReceiver receiver;
    /**
     * Set once ACTION_DISCOVERY_FINISHED arrives and saved with the state, so neither onResume nor
     * a STATE_ON broadcast starts a new scan afterwards.
     */
    private boolean discoveryFinished;

    public BluetoothDeviceDialog() {
    }

    @Override
    public void onCreate(Bundle state) {
        // The list is restored before the adapter is built, because the adapter is constructed
        // over this exact list instance.
        if (state != null) {
            devices = state.getParcelableArrayList("esale:devices");
            discoveryFinished = state.getBoolean("esale:discoveryFinished");
        } else {
            devices = new ArrayList<BluetoothDeviceInfo>(6);
        }

        // The receiver is created once per fragment instance and registered with its own filter
        // each time the dialog resumes.
        receiver = new DeviceReceiver();
        deviceAdapter = new BluetoothDeviceAdapter(devices);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        super.onCreate(state);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle state) {

        View v = inflater.inflate(R.layout.dialog_list, container, false);
        divider = v.findViewById(R.id.divider);
        listView = (ListView) v.findViewById(R.id.list);

        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        listView.setAdapter(deviceAdapter);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        deviceAdapter = null;
        listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the listeners and the adapter keeps the ListView, which outlives nothing here,
        // from holding references back to this fragment.
        listView.setOnItemClickListener(null);
        listView.setOnScrollListener(null);
        listView.setAdapter(null);
        listView = null;
        divider = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume. Discovery is cancelled without setting
        // discoveryFinished, so the next onResume starts it again.
        getContext().unregisterReceiver(receiver);
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before discovery is started, so the first ACTION_FOUND broadcasts are not
        // missed.
        getContext().registerReceiver(receiver, receiver.filter);
        // don't start discovery when is already finished.
        if (!discoveryFinished) {
            // Make sure that Bluetotoh is enabled before starting the discovery process
            if (bluetoothAdapter.isEnabled()) {
                // Bluetooth is enabled - is it discovering ?
                if (!bluetoothAdapter.isDiscovering()) {
                    // no - start discovery
                    bluetoothAdapter.startDiscovery();
                }
            } else {
                // Make sure that Bluetooth is enabled:
                if (!bluetoothAdapter.enable()) {
                    // enable() returns false when the request is refused at once, and the dialog
                    // closes. When it succeeds, discovery starts later from the STATE_ON broadcast
                    // in onBluetoothStateChanged.
                    dismiss();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putParcelableArrayList("esale:devices", devices);
        state.putBoolean("esale:discoveryFinished", discoveryFinished);
    }

    @Override
    public Dialog onCreateDialog(Bundle state) {
        Dialog dialog = super.onCreateDialog(state);
        Window window = dialog.getWindow();
        // getWindow can return null, so the flag is only added when a window exists.
        if (window != null){
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        return dialog;
    }

    // |-------------------------------------------------------------------------
    // | CALLBACKS
    // |-------------------------------------------------------------------------
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // call listener
        if (listener != null) {
            // The dialog passes itself so one listener can tell its dialogs apart. Position
            // indexes the devices list, which is in adapter order.
            listener.onItemClick2(this, parent, view, position, id);
        }
    }

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
        // do nothing
    }

    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                   int totalItemCount) {
        // Shows the divider only when the list is scrolled away from its top. For example, first
        // item at position 0 with top 0 gives INVISIBLE, and the same item moved to top -12 gives
        // VISIBLE. The count check ensures getChildAt has a child; the child index equals
        // firstVisibleItem only because that is 0 in this branch.
        if (visibleItemCount > 0) {
            int visibility;

            if (firstVisibleItem == 0 &&
                    view.getChildAt(firstVisibleItem).getTop() == 0) {
                visibility = View.INVISIBLE;
            } else {
                visibility = View.VISIBLE;
            }

            // Skips setVisibility when nothing changed, since onScroll fires often during
            // scrolling.
            if (visibility != divider.getVisibility()) {
                divider.setVisibility(visibility);
            }
        }
    }

    /**
     * Only updates devices that are already listed; a name change for an unknown device does not
     * add it. indexOf relies on BluetoothDeviceInfo.equals. TextUtils.equals treats two nulls as
     * equal, so the adapter is refreshed only on a real name change.
     */
    protected void onDeviceNameChanged(BluetoothDeviceInfo newItem) {
        // check if device is already bonded
        if (newItem.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) return;

        int pos = devices.indexOf(newItem);
        if (pos > -1) {
            BluetoothDeviceInfo devInfo = devices.get(pos);
            if (!TextUtils.equals(devInfo.getName(), newItem.getName())) {
                devInfo.setName(newItem.getName());
                deviceAdapter.notifyDataSetChanged();
            }
        }
    }

    /** Adds a found device unless it is already listed or bonded */
    protected void onDeviceFound(BluetoothDeviceInfo newItem) {
        // Repeated ACTION_FOUND broadcasts for the same device are ignored through equals. The
        // bond check runs only for new entries.
        boolean alreadyFound = devices.contains(newItem);
        if (!alreadyFound) {
            // check if device is already bonded
            if (newItem.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) return;
            // device is valid - update adapter
            devices.add(newItem);
            deviceAdapter.notifyDataSetChanged();
        }
    }

    /** Takes action on a finished discovery process */
    protected void onDiscoveryFinished() {
        // Set first, so a resume or STATE_ON arriving later does not restart the scan.
        discoveryFinished = true;
        if (devices.isEmpty()) {
            // With nothing found the dialog is dismissed and the toast is shown afterwards, using
            // the fragment's context.
            dismiss();
            ToastUtils.makeToast(getContext(), R.string.toast_discovery_empty, Toast.LENGTH_LONG).show();
        } else {
            deviceAdapter.notifyDataSetChanged();
            ToastUtils.makeToast(getContext(), R.string.toast_discovery_finished, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only STATE_ON and STATE_OFF are handled. The transitional states and the ERROR fallback from
     * onReceive fall through the switch unchanged.
     */
    protected void onBluetoothStateChanged(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_ON:
                // adapter is now on - start discovery if it didn't finish
                if (!discoveryFinished) {
                    // check if adapter is discovering
                    if (!bluetoothAdapter.isDiscovering()) {
                        bluetoothAdapter.startDiscovery();
                    }
                }
                break;
            case BluetoothAdapter.STATE_OFF:
                if (!discoveryFinished) {
                    // Bluetooth adapter has stopped, but we need to keep the discovery active.
                    if (!bluetoothAdapter.enable()) {
                        // Same rule as in onResume: if Bluetooth cannot be turned back on while
                        // discovery is still pending, the dialog closes.
                        dismiss();
                    }
                }
                break;
        }
    }

    // |-------------------------------------------------------------------------
    // | METHODS
    // |-------------------------------------------------------------------------
    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    // |-------------------------------------------------------------------------
    // | INNER CLASSES
    // |-------------------------------------------------------------------------
    private final class DeviceReceiver extends BroadcastReceiver {
        /**
         * One filter is used both to register the receiver and to reject other actions in
         * onReceive.
         */
        public final IntentFilter filter = new IntentFilter();

        public DeviceReceiver() {
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            // IntentFilter.hasAction returns false for a null action, which also keeps null out of
            // the String switch, where it would throw a NullPointerException.
            if (!filter.hasAction(action)) return;

            switch (action) {
                case BluetoothDevice.ACTION_FOUND:
                    // get device parcelable
                    BluetoothDeviceInfo newItem = new BluetoothDeviceInfo(intent);
                    onDeviceFound(newItem);
                    break;
                case BluetoothDevice.ACTION_NAME_CHANGED:
                    // get device parcelable
                    {
                        BluetoothDeviceInfo devItem = new BluetoothDeviceInfo(intent);
                        onDeviceNameChanged(devItem);
                    }
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // get adapter's state
                    {
                        // ERROR is the default when the extra is missing. It matches neither case
                        // in onBluetoothStateChanged, so nothing happens.
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                BluetoothAdapter.ERROR);
                        onBluetoothStateChanged(state);
                    }
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    onDiscoveryFinished();
                    break;
            }
        }
    }
}
