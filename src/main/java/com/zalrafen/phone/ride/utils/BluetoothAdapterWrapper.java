/*
 * Forwards adapter state and discovery calls to the default BluetoothAdapter, looked up again on
 * every call, and gives fixed fallbacks when it is null, as on a device without Bluetooth: false
 * for the queries and discovery calls, no action for enable, and devicesSet for the bonded list.
 */
package com.zalrafen.phone.ride.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.HashSet;
import java.util.Set;

public class BluetoothAdapterWrapper
{
    /**
     * Returned as it is, not copied, by getBondedDevices when there is no adapter; nothing in this
     * class adds to it, so it stays empty unless a caller fills it.
     */
    public Set<BluetoothDevice> devicesSet = new HashSet<BluetoothDevice>();

    public void enable()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return;

        adapter.enable();
    }


    public boolean isEnabled()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return false;

        return adapter.isEnabled();
    }

    public boolean isDiscovering()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return false;

        return adapter.isDiscovering();
    }

    public Set<BluetoothDevice> getBondedDevices()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null)
            return adapter.getBondedDevices();
        else
            return devicesSet;
    }

    public boolean startDiscovery()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return false;

        return adapter.startDiscovery();
    }

    public boolean cancelDiscovery()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return false;

        return adapter.cancelDiscovery();
    }
}
