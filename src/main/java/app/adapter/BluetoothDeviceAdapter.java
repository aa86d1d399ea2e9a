/*
 * Shows BluetoothDeviceInfo entries in a RecyclerView, one row per entry, with a two-part text of
 * name and address and two icons. onCreateViewHolder inflates a row and wraps it in a
 * BluetoothDeviceHolder, which looks up the child views once. onBindViewHolder then fills those
 * views from the entry at the given position. The constructor keeps the given list by reference,
 * so each bind reads the list's current contents.
 */
package app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import bluetooth.BluetoothDeviceInfo;

import com.mayer.esale3.R;

import java.util.ArrayList;

import widget.MultiTextView;

/**
 * Bluetooth devices to {@link RecyclerView}.
 *
 */
public final class BluetoothDeviceAdapter extends RecyclerListAdapter<BluetoothDeviceAdapter.BluetoothDeviceHolder>
{
  private ArrayList<BluetoothDeviceInfo> devices;
  private LayoutInflater inflater;

  /**
   * {@link RecyclerView} holder.
   */
  public static final class BluetoothDeviceHolder extends RecyclerView.ViewHolder
  {
    public final MultiTextView text;
    public final ImageView primaryIcon;
    public final ImageView secondaryIcon;

    public BluetoothDeviceHolder (View view)
    {
      super(view);
      text = (MultiTextView) view.findViewById(R.id.text);
      primaryIcon = (ImageView) view.findViewById(R.id.icon1);
      secondaryIcon = (ImageView) view.findViewById(R.id.icon2);
    }
  }

  /** Constructor. */
  public BluetoothDeviceAdapter (ArrayList<BluetoothDeviceInfo> devices)
  {
    this.devices = devices;
  }

  @Override
  public BluetoothDeviceInfo getItem (int position)
  {
    return devices != null ? devices.get(position) : null;
  }

  @Override
  public void onBindViewHolder (BluetoothDeviceHolder holder, int position)
  {
    // Unlike getItem, there is no null check here; binding only happens for positions below
    // getItemCount, which is zero for a null list.
    BluetoothDeviceInfo device = devices.get(position);
    holder.text.setTexts(device.getName(), device.getAddress());
    // setImageLevel takes the major device class for the first icon and the RSSI for the second,
    // so the drawables' level ranges decide which image each shows.
    holder.primaryIcon.setImageLevel(device.getMajorDeviceClass());
    holder.secondaryIcon.setImageLevel(device.getRssi());
  }

  @Override
  public BluetoothDeviceHolder onCreateViewHolder (ViewGroup parent, int viewType)
  {
    // The inflater is created from the first parent's context and reused for every later row.
    if (inflater == null)
      inflater = LayoutInflater.from(parent.getContext());
    View view = inflater.inflate(R.layout.listitem_bluetooth_device, parent, false);
    return new BluetoothDeviceHolder(view);
  }

  @Override
  public int getItemCount ()
  {
    return devices != null ? devices.size() : 0;
  }

}
