/*
 * Offers the paired Bluetooth devices as a string list: each entry shows a device name, and its
 * stored value is that device's address. The default adapter is fetched at construction, and the
 * bonded list is loaded then only if Bluetooth is on. While attached, a receiver handles adapter
 * and bond changes. Turning the adapter on fills a list that is still empty, and a new or lost
 * bond reloads the list. Losing the bond of the selected device also clears the value. The
 * preference reports itself disabled whenever there is no adapter or it is off.
 */
package preference;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.mayer.esale3.R;

import java.util.Set;

public class BluetoothDevicePreference extends StringListPreference {

    private BluetoothAdapter adapter;

    private BluetoothStateReceiver receiver;

    public BluetoothDevicePreference(Context context) {
        this(context, null);
    }

    public BluetoothDevicePreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.support.v4.content.res.TypedArrayUtils.getAttr(context, R.attr.dialogPreferenceStyle,
                android.R.attr.dialogPreferenceStyle));
    }

    public BluetoothDevicePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public BluetoothDevicePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Ignores its parameters. The receiver is built here so that it already exists when onAttached
     * registers it.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.receiver = new BluetoothStateReceiver();
        if (adapter != null && adapter.isEnabled()) {
            loadBondedDevices();
        }
    }

    /**
     * Fills both arrays in the same iteration order, so entries[i] and entryValues[i] describe one
     * device; for example, two bonded devices give two names and their two addresses. A null set
     * clears both arrays.
     */
    private void loadBondedDevices() {
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (devices == null) {
            setEntries(null);
            setEntryValues(null);
            return;
        }

        CharSequence[] entries = new CharSequence[devices.size()];
        CharSequence[] entryValues = new CharSequence[devices.size()];

        int i = 0;
        for (BluetoothDevice device : devices) {
            entries[i] = device.getName();
            entryValues[i] = device.getAddress();
            ++i;
        }

        setEntries(entries);
        setEntryValues(entryValues);
    }

    @Override
    public boolean isEnabled() {
        // The preference is usable only while the normal enabled state holds and an adapter exists
        // and is switched on.
        return super.isEnabled() && adapter != null && adapter.isEnabled();
    }

    @Override
    public CharSequence getEntry() {
        CharSequence entry = getSelectedEntry();
        // Falls back to the stored address when it matches no loaded entry, for example while the
        // list is still empty because Bluetooth was off at construction.
        return (entry != null) ? entry : getValue();
    }

    @Override
    public void onAttached() {
        super.onAttached();
        // Registered while attached and unregistered in onDetached, so the receiver does not
        // outlive the preference's attachment.
        getContext().registerReceiver(receiver, receiver.filter);
    }

    @Override
    public void onDetached() {
        super.onDetached();
        getContext().unregisterReceiver(receiver);
    }

    protected void onAdapterStateChanged(int state) {
        // Loads only when both arrays are still null and the adapter has turned on, so later
        // on/off cycles keep the existing list. Every state change re-evaluates dependents and
        // redraws, because isEnabled depends on the adapter state.
        if (getEntries() == null && getEntryValues() == null && state == BluetoothAdapter.STATE_ON) {
            loadBondedDevices();
        }

        notifyDependencyChange(shouldDisableDependents());
        notifyChanged();
    }

    protected void onDeviceBonded(BluetoothDevice device) {
        loadBondedDevices();
    }

    protected void onDeviceUnbonded(BluetoothDevice device) {
        loadBondedDevices();
        // Reloads first. The value is cleared only if it is the address of the device that lost
        // its bond.
        if (TextUtils.equals(getValue(), device.getAddress())) {
            setValue(null);
        }
    }

    private final class BluetoothStateReceiver extends BroadcastReceiver {
        public final IntentFilter filter;

        public BluetoothStateReceiver() {
            filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            // Drops any action other than the two registered in the filter before switching on the
            // action string.
            if (!filter.hasAction(action)) {
                return;
            }

            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    onAdapterStateChanged(state);
                    break;

                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);

                    switch (bondState) {
                        case BluetoothDevice.BOND_BONDED:
                            onDeviceBonded(device);
                            break;

                        case BluetoothDevice.BOND_NONE:
                            // A bond state of none counts as an unbond only when the previous
                            // state was bonded, so a failed pairing that goes from bonding to none
                            // leaves the list and value untouched.
                            int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                                    BluetoothDevice.ERROR);
                            if (previousBondState == BluetoothDevice.BOND_BONDED) {
                                onDeviceUnbonded(device);
                            }
                            break;
                    }
                    break;
            }
        }
    }

}
