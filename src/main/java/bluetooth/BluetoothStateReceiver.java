package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;

/**
 * Listens for changes in the adapter state.
 * @see BluetoothAdapter
 */
public final class BluetoothStateReceiver extends BroadcastReceiver
{
	/** The Bluetooth adapter.*/
	private BluetoothAdapter adapter;
	/** The program context.*/
	private Context context;
	/** The broadcasts listened by this receiver.*/
	private IntentFilter filter;
	/** The lock for the Bluetooth state change synchronization.*/
	private final Object lock = new Object();
	
	/**
	 * Creates a {@link BluetoothStateReceiver} with a default Bluetooth adapter or the one specified.
	 * @param context the application context
	 * @param adapter the Bluetooth adapter; if not specified, the default one is used
	 */
	public BluetoothStateReceiver(Context context, BluetoothAdapter adapter) {
		if (context == null) {
			throw new IllegalArgumentException("Context is null");
		}
		// The application context is kept so the receiver does not hold an activity or service.
		this.context = context.getApplicationContext();
		this.filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		this.adapter = adapter != null ? adapter : BluetoothAdapter.getDefaultAdapter();
	}
	/**
	 * Enables or disables Bluetooth, and waits up to 30 seconds for the operation to complete.
	 * @param enabled whether to enable the Bluetooth adapter or not
	 * @return {@code true} if the adapter is in the requested state, otherwise {@code false}
	 * @throws IOException Bluetooth not supported
	 * @throws InterruptedException thread interrupted while waiting for the state change
	 */
	public boolean setEnabled(boolean enabled) throws IOException, InterruptedException {
		// Get the required adapter state
		int newState = enabled ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
		// Check if the device has Bluetooth
		if (adapter == null) {
			// A null adapter means the device has no Bluetooth.
			throw new IOException("Bluetooth not supported");
		}
		// Check the new state
		if (adapter.getState() != newState) {
			// Register self to listen to transitions
			context.registerReceiver(this, filter);
			boolean error = false;
			
			try {
				// Request Bluetooth on/off
				error = !(enabled ? adapter.enable() : adapter.disable());
				
				if (!error) {
					synchronized (lock) {
						// Wait for the state change
						lock.wait(30000);
						// Check if the adapter is in the required state
						error = adapter.getState() != newState;
					}
				}
			} finally {
				// Always unregistered, including when the wait is interrupted.
				context.unregisterReceiver(this);
			}
			return !error;
		}
		// No change is required
		return true;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		// Check if this is a valid state change
		if (!filter.hasAction(action)) {
			return;
		}
		switch (action) {
		case BluetoothAdapter.ACTION_STATE_CHANGED:
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
			
			// Intermediate states such as turning on or off are ignored; only final states wake
			// the waiting thread.
			if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
				synchronized (lock) {
					lock.notify();
				}
			}
			break;
		}
	}
}
