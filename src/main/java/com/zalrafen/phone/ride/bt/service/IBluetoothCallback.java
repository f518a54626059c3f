/*
 * Callback contract for connection status changes and repeated reconnection failures.
 */
package com.zalrafen.phone.ride.bt.service;

public interface IBluetoothCallback {
    void StatusChanged(final AndroidBtRfClientChannel.eConnectionStatus connectionStatus, final String msg);
    void deviceConnectionKeepFailing(final int attempt);
}
