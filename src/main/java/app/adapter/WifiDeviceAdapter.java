/*
 * Shows Wi-Fi Direct peers in a RecyclerView, one row per WifiP2pDevice with its name, address and
 * an icon. onCreateViewHolder inflates a row and wraps it in a WifiDeviceHolder that finds its
 * text and icon views once. onBindViewHolder fills those views from the peer at the position. The
 * constructor's list is held by reference, so binds read its current contents.
 */
package app.adapter;

import android.net.wifi.p2p.WifiP2pDevice;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mayer.esale3.R;

import java.util.ArrayList;

import net.wifi.DeviceIcons;
import widget.MultiTextView;

/**
 * Wi-Fi Direct peers to {@link RecyclerView}.
 *
 */
public final class WifiDeviceAdapter extends RecyclerListAdapter<WifiDeviceAdapter.WifiDeviceHolder>
{
  private ArrayList<WifiP2pDevice> devices;
  private LayoutInflater inflater;

  /**
   * {@link RecyclerView} holder.
   */
  public static final class WifiDeviceHolder extends RecyclerView.ViewHolder
  {
    public final MultiTextView text;
    public final ImageView icon;

    public WifiDeviceHolder (View view)
    {
      super(view);
      text = (MultiTextView) view.findViewById(R.id.text);
      icon = (ImageView) view.findViewById(R.id.icon1);
    }
  }

  /** Constructor. */
  public WifiDeviceAdapter (ArrayList<WifiP2pDevice> devices)
  {
    this.devices = devices;
  }

  @Override
  public WifiP2pDevice getItem (int position)
  {
    return devices != null ? devices.get(position) : null;
  }

  @Override
  public void onBindViewHolder (WifiDeviceHolder holder, int position)
  {
    // No null check is needed here, because a null list gives zero items and so no binds.
    WifiP2pDevice device = devices.get(position);
    holder.text.setTexts(device.deviceName, device.deviceAddress);
    // DeviceIcons maps the peer to a drawable level, which selects the icon image.
    holder.icon.setImageLevel(DeviceIcons.getImageLevel(device));
  }

  @Override
  public WifiDeviceHolder onCreateViewHolder (ViewGroup parent, int viewType)
  {
    // The inflater is created from the first parent's context and reused for every later row.
    if (inflater == null)
      inflater = LayoutInflater.from(parent.getContext());
    View view = inflater.inflate(R.layout.listitem_wifi_device, parent, false);
    return new WifiDeviceHolder(view);
  }

  @Override
  public int getItemCount ()
  {
    return devices != null ? devices.size() : 0;
  }

}
