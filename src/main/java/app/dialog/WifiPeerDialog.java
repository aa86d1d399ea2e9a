/*
 * Shows a dialog listing nearby Wi-Fi Direct peers and passes a tapped row to a DialogListener.
 * onCreate restores or creates the device list, and the adapter is built on that same list.
 * onResume registers a receiver and starts peer discovery, and it tries to switch Wi-Fi on first
 * if it is off. The receiver sends P2P state changes to handleStateChanged and peer changes to
 * handleDeviceList. Both paths end in onPeersAvailable, which refills the shared list in place so
 * the adapter shows the new peers.
 */
package app.dialog;

import app.adapter.WifiDeviceAdapter;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mayer.esale3.R;

import java.util.ArrayList;

public final class WifiPeerDialog extends BaseAgendaDialog
    implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
        WifiP2pManager.PeerListListener {

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts arrive only while the
     * dialog is resumed.
     */
    private WifiStateReceiver receiver;
    private WifiManager wifiManager;
    private WifiP2pManager p2pManager;
    /**
     * Created on first need in onResume or handleStateChanged. It is reset to null when P2P is
     * disabled, so the next enable creates a fresh channel.
     */
    private WifiP2pManager.Channel channel;

    private ListView listView;
    private View divider;

    /**
     * The adapter holds this same list instance. It must be changed in place after onCreate,
     * because assigning a new list would leave the adapter showing the old one.
     */
    private ArrayList<WifiP2pDevice> devices;
    private WifiDeviceAdapter adapter;

    /**
     * Saved and restored with the instance state. While it is true, resuming and P2P enable do not
     * start discovery, and P2P disable does not try to turn Wi-Fi on.
     */
    private boolean discoveryFinished;

    private DialogListener listener;

    @Override
    public void onCreate(Bundle savedState) {
        // After recreation, the peers found earlier are shown again before any new discovery
        // result arrives.
        if(savedState != null) {
            devices = savedState.getParcelableArrayList("esale:devices");
            discoveryFinished = savedState.getBoolean("esale:discoveryFinished");
        } else {
            devices = new ArrayList<>(6);
        }
        final Context context = getContext();
        receiver = new WifiStateReceiver();
        adapter = new WifiDeviceAdapter(devices);
        wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        p2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // All fields, including the adapter, are set before the base class onCreate runs.
        super.onCreate(savedState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        final View root = inflater.inflate(R.layout.dialog_list, container, false);
        divider = root.findViewById(R.id.divider);
        listView = (ListView) root.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        listView.setAdapter(adapter);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter = null;
        listener = null;
    }

    /**
     * Detaches the list's listeners and adapter before dropping the views, so onScroll cannot run
     * against a null divider.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView.setOnItemClickListener(null);
        listView.setOnScrollListener(null);
        listView.setAdapter(null);
        listView = null;
        divider = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Discovery is stopped only if a channel was ever
        // created.
        getContext().unregisterReceiver(receiver);
        if(channel != null)
            p2pManager.stopPeerDiscovery(channel, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        final Context context = getContext();
        context.registerReceiver(receiver, receiver.filter);
        // If Wi-Fi is on, discovery starts at once. If it is off, a successful
        // setWifiEnabled(true) leads to a WIFI_P2P_STATE_ENABLED broadcast, and handleStateChanged
        // starts discovery from there. If enabling fails, the dialog is dismissed.
        if(!discoveryFinished) {
            if(wifiManager.isWifiEnabled()) {
                if(channel == null)
                    channel = p2pManager.initialize(getContext(), Looper.getMainLooper(), null);
                // The channel is checked again because the value from initialize is not assumed to
                // be non-null.
                if(channel != null)
                    p2pManager.discoverPeers(channel, null);
            } else if(!wifiManager.setWifiEnabled(true))
                dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("esale:devices", devices);
        outState.putBoolean("esale:discoveryFinished", discoveryFinished);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        final Dialog dialog = super.onCreateDialog(savedState);
        final Window window = dialog.getWindow();
        if(window != null) {
            // Inverts how the dialog window relates to the input method, compared with the default
            // for a focusable window.
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes this dialog along so the listener can tell which dialog the click came from, for
        // example by its tag.
        if(listener != null)
            listener.onItemClick2(this, parent, view, position, id);
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList deviceList) {
        devices.clear();
        devices.addAll(deviceList.getDeviceList());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The divider is hidden only when the list is at its very top. Because && short-circuits,
        // getChildAt is reached only when firstVisibleItem is 0, so child 0 is the first row. A
        // first row at top -12 makes it visible, and top 0 hides it. setVisibility is called only
        // on a change.
        if(visibleItemCount > 0) {
            final int visibility = firstVisibleItem == 0 && view.getChildAt(firstVisibleItem).getTop() == 0?
                    View.INVISIBLE : View.VISIBLE;
            if(visibility != divider.getVisibility())
                divider.setVisibility(visibility);
        }
    }

    /**
     * Uses the list carried by the broadcast when present. Otherwise it asks the manager, which
     * answers through onPeersAvailable because this class is the PeerListListener. With no
     * channel, nothing happens.
     */
    protected void handleDeviceList(WifiP2pDeviceList deviceList) {
        if(deviceList != null)
            onPeersAvailable(deviceList);
        else if(channel != null)
            p2pManager.requestPeers(channel, this);
    }

    /**
     * Any other state, including the -1 used when the extra is missing, is ignored.
     */
    protected void handleStateChanged(int state) {
        switch(state) {
            case WifiP2pManager.WIFI_P2P_STATE_ENABLED:
                if(!discoveryFinished) {
                    if(channel == null)
                        channel = p2pManager.initialize(getContext(), Looper.getMainLooper(), null);
                    if(channel != null)
                        p2pManager.discoverPeers(channel, null);
                }
                break;
            case WifiP2pManager.WIFI_P2P_STATE_DISABLED:
                // P2P is off, so the old channel is dropped. The enable case will call initialize
                // again.
                channel = null;
                if(!discoveryFinished
                        && !wifiManager.setWifiEnabled(true))
                    dismiss();
                break;
        }
    }

    /**
     * The listener is cleared in onDestroy, so it must be set again for a new instance.
     */
    public void setItemClickListener(DialogListener listener) {
        this.listener = listener;
    }

//	--------------------------------------------------------------------------------------------------------------------------
//	WifiStateReceiver
//	--------------------------------------------------------------------------------------------------------------------------

    @TargetApi(18)
    private final class WifiStateReceiver extends BroadcastReceiver {

        /**
         * Used both to register the receiver and to reject other actions in onReceive.
         */
        public final IntentFilter filter;

        public WifiStateReceiver() {
            filter = new IntentFilter();
            filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null)
                return;
            final String action = intent.getAction();
            // The switch below is reached only for one of the two actions added in the
            // constructor.
            if(!filter.hasAction(action))
                return;
            switch(action) {
                case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION:
                    // Defaults to -1 when the extra is missing, which matches no case in
                    // handleStateChanged.
                    final int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                    handleStateChanged(state);
                    break;
                case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
                    final WifiP2pDeviceList deviceList =
                        intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
                    handleDeviceList(deviceList);
                    break;
            }
        }
    }
}
