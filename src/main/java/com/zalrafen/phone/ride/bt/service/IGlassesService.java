package com.zalrafen.phone.ride.bt.service;

import android.bluetooth.BluetoothDevice;

import com.zalrafen.phone.ride.utils.Callback;
import com.zalrafen.phone.ride.utils.Res;
import com.zalrafen.shared.events.fromGlasses.SystemInformation;
import com.zalrafen.shared.events.toGlasses.Event;
import com.zalrafen.shared.events.toGlasses.EventType;

/**
 * Class represents the task of communication between the phone and glasses.
 */
public interface IGlassesService {

    /**
     * Add bluetooth callback listener.
     *
     * @param bc - The listener to add.
     */
    void addCallback(IBluetoothCallback bc);

    /**
     * Clear all the listeners.
     */
    void clearCallbacks();

    /**
     * Clear the configured/saved device.
     */
    void clearConfiguredDevice();

    /**
     * Get the connection status.
     *
     * @return The connection status.
     */
    AndroidBtRfClientChannel.eConnectionStatus getConnectionStatus();

    /**
     * Request all missing info since timestamp.
     *
     * @param sinceTimeStamp - The timestamp.
     * @return true/false
     */
    boolean reqListMedia(long sinceTimeStamp);

    /**
     * Get the name of the paired glasses..
     *
     * @return The glasses name.
     */
    String getPairedGlassesName();

    /**
     * Remove BT listener.
     *
     * @param bc - The listener to remove.
     */
    void removeCallback(IBluetoothCallback bc);

    /**
     * Send event to the glasses.
     *
     * @param event     - The event to send.
     */
    boolean sendEventToGlasses(Event event);

    /**
     * Send event to the glasses, and get a callback.
     *
     * @param event     - The event to send.
     * @param callback  - A callback to get in which the glasses received the data.
     */
    boolean sendEventToGlasses(Event event, Callback<Void> callback);

    /**
     * Send event to the glasses.
     *
     * @param jsonMsg - The json message to send.
     * @param data    - A byte chunk to send.
     * @param cb      - A callback to get in which the glasses received the data.
     */
    boolean sendDataToGlasses(EventType eventType, byte[] jsonMsg, byte[] data, Callback<Void> cb);

    /**
     * Send event to the glasses.
     *
     * @param event     - The event to send.
     * @param rawData   - A byte chunk to send.
     */
    boolean sendEventToGlasses(Event event, byte[] rawData);

    /**
     * Send event to the glasses, and get a callback.
     *
     * @param event     - The event to send.
     * @param rawData   - A byte chunk ot send.
     * @param callback  - A callback to get in which the glasses received the data.
     */
    boolean sendEventToGlasses(Event event, byte[] rawData, Callback<Void> callback);

    /**
     * Disconnect from glasses, and return the result.
     *
     * @return The disconnect result.
     */
    Res disconnectDevice();

    /**
     * Request a change of the glasses hotspot state.
     */
    boolean reqHotspotStatechange(boolean enableHotspot);

    /**
     * Set the retries attempts for reconnect to the default value.
     */
    void resetRetriesAttempt();

    /**
     * Notification update.
     */
    void updateNotification();

    /**
     * Get the last response SystemInformation received from the glasses.
     * @return The SystemInformation object or null if there is no SystemInformation object.
     */
    SystemInformation getGlassesInformation();

    /**
     * Get the connected BT device glasses.
     * @return The connected BT device or null if is not exist.
     */
    BluetoothDevice getConnectedDevice();

    /**
     *  Has connected BT device.
     * @return true if a BT device is connected, else false.
     */
    boolean hasConnectedDevice();


    /**
     * Upload route to glasses
     * @param className name of class
     * @param payload data json
     */
    Res uploadRoute(String className, String payload);
}
