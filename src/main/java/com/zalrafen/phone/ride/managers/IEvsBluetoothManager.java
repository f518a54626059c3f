/*
 * Controls the phone's Bluetooth: on/off state, bonded glasses, connecting, disconnecting and
 * resetting devices, and starting or stopping BLE scans.
 */
package com.zalrafen.phone.ride.managers;

public interface IEvsBluetoothManager extends IBaseManager<EvsBluetoothManager.BluetoothListener> {

    void setEnabled(boolean enabled);
    boolean isBluetoothOn();

    boolean hasBondedGlasses();
    void connectToDevice(EvsBluetoothManager.BluetoothDeviceInfo deviceInfo);
    void disconnectBleDevices();

    void resetDevices();

    boolean isBleScanInProgress();
    void scanBleDevices();
    void stopBleScanning();

}
