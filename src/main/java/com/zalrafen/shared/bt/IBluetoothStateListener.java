/*
 * Callbacks reporting Bluetooth adapter state, discovery on or off, changes for a device keyed by
 * its address, and UUID strings received for a device.
 */
package com.zalrafen.shared.bt;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface IBluetoothStateListener {
    void onBluetoothStateChanged(int state);

    void onBluetoothDiscoveryStateChanged(boolean isDiscovering);

    void onBluetoothDeviceStateChanged(String address, BluetoothDevice device);

    void onBluetoothDeviceUuidRecevied(String address, BluetoothDevice device, List<String> uuidList);
}
