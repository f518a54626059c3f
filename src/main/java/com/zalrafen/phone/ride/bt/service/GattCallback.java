/*
 * Receives GATT events for one connection attempt and applies them to the shared
 * GATTCentralService state. Each handler finds the device's DeviceStatus by address, and most
 * ignore events from a gatt other than the device's current one. Link and discovery events move
 * the connected and connecting flags the service worker polls, descriptor writes and notifications
 * refresh keepalive timestamps, and received values are copied and passed to the endpoint's
 * IDataCallback on the service's callback thread. Only the disconnect branch takes __lock; the
 * other handlers change the maps without it.
 */
package com.zalrafen.phone.ride.bt.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.zalrafen.phone.ride.managers.PhoneLog;

import java.util.UUID;

public class GattCallback extends BluetoothGattCallback {

    /**
     * Shared service whose mac2status, callback executor and lock these handlers use.
     */
    private final GATTCentralService service;

    GattCallback(GATTCentralService service) {
        this.service = service;
    }

    /**
     * Delivers a successful read to the endpoint's callback once the link is ready; failed, null
     * or empty values, keys without a callback and reads while still connecting are logged or
     * dropped.
     */
    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        if ((null == characteristic) || (null == characteristic.getService())) {
            return;
        }

        final String mac = gatt.getDevice().getAddress();
        final GATTCentralService.DeviceStatus ds = service.mac2status.get(mac);
        // Events from a gatt that is not the device's current one are ignored, so an older
        // connection cannot change the device's state.
        if ((null == ds) || (ds.gatt != gatt)) {
            PhoneLog.e(service.mCtx, GATTCentralService.TAG, "onCharacteristicRead ERROR *********************");
            return;
        }

        if (BluetoothGatt.GATT_SUCCESS != status) {
            PhoneLog.e(service.mCtx, GATTCentralService.TAG, " onCharacteristicRead status "+ds.name+" status="+status);
            return;
        }

        if ((false == ds.connected) || (true == ds.connecting)) {
            PhoneLog.e(service.mCtx, GATTCentralService.TAG, "onCharacteristicRead callback race");
            return;
        }

        final String ServiceUUID = characteristic.getService().getUuid().toString();
        final String CharUUID = characteristic.getUuid().toString();
        final String key = ds.makeKey(ServiceUUID, CharUUID);
        final GATTCentralService.IDataCallback callback = ds.uuid2callback.get(key);
        if (null == callback) {
            return;
        }

        // A mismatch with the resolved characteristic is logged, and the value is still delivered.
        if (!characteristic.equals(ds.uuid2char.get(key))) {
            // still call the client. this might be for notifications.
            PhoneLog.e(service.mCtx, GATTCentralService.TAG,  " onCharacteristicRead NOT same characteristic? bug?");
        }

        final byte[] value = characteristic.getValue();

        if (null == value) {
            PhoneLog.e(service.mCtx, GATTCentralService.TAG,  " onCharacteristicRead null char values? "+key);
            return;
        }

        if (value.length < 1) {
            PhoneLog.e(service.mCtx, GATTCentralService.TAG,  " onCharacteristicRead zero len? "+key + " " + value.length);
            return;
        }

        // The copy gives the callback its own array, independent of the characteristic object.
        final byte[] value2 = value.clone();
        service.callbackThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.DataReady(mac, ServiceUUID, CharUUID, value2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Write results are only checked and logged; sendData does not wait for them and paces chunks
     * with WRITE_SLEEP_MS instead.
     */
    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {

        final String mac = gatt.getDevice().getAddress();
        final GATTCentralService.DeviceStatus ds = service.mac2status.get(mac);
        if ((null == ds) || (ds.gatt != gatt)) {
            PhoneLog.e(service.mCtx, GATTCentralService.TAG, "onCharacteristicWrite ERROR *********************");
            return;
        }

        if (BluetoothGatt.GATT_SUCCESS != status) {
            PhoneLog.e(service.mCtx, GATTCentralService.TAG, " onCharacteristicWrite status "+ds.name+" status="+status);
            return;
        }
    }

    /**
     * Handles notifications: stores the arrival time as the endpoint's last sign of life, which
     * the keepalive in mainLoopLogic and the timed isConnected read, then delivers a copy of the
     * value.
     */
    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        if ((null == characteristic) || (null == characteristic.getService())) {
            return;
        }

        final String mac = gatt.getDevice().getAddress();
        GATTCentralService.DeviceStatus ds = service.mac2status.get(mac);
        if ((null == ds) || (ds.gatt != gatt)) {
            PhoneLog.e(service.mCtx, GATTCentralService.TAG, "onCharacteristicChanged ERROR ********************* ");
            return;
        }

        final String ServiceUUID = characteristic.getService().getUuid().toString();
        final String CharUUID = characteristic.getUuid().toString();
        final String key = ds.makeKey(ServiceUUID, CharUUID);

        // Notifications that arrive before the link is ready or before the enable is confirmed are
        // logged, but still timestamped and delivered.
        if ((false == ds.connected) || (true == ds.connecting)
                || ((true == ds.uuid2notificationEnabled.containsKey(key)) && (false == ds.uuid2notificationEnabled.get(key)))) {
            PhoneLog.e(service.mCtx, GATTCentralService.TAG, "onCharacteristicChanged callback race");
        }

        // mark up the connection time
        ds.uuid2connected.put(key, System.currentTimeMillis());

        final GATTCentralService.IDataCallback callback = ds.uuid2callback.get(key);
        if (null == callback) {
            return;
        }

        final byte[] value = characteristic.getValue();

        if (null == value) {
            PhoneLog.e(service.mCtx, GATTCentralService.TAG, " onCharacteristicChanged null char values? "+key);
            return;
        }

        if (value.length < 1) {
            PhoneLog.e(service.mCtx, GATTCentralService.TAG, " onCharacteristicChanged zero len? "+key + " " + value.length);
            return;
        }

        final byte[] value2 = value.clone();
        service.callbackThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.DataReady(mac, ServiceUUID, CharUUID, value2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Records the negotiated size; clearing requestMTUTime below stops the 2 s MTU timeout in
     * mainLoopLogic.
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, final int mtu, int status) {
        final String mac = gatt.getDevice().getAddress();
        PhoneLog.i(service.mCtx, GATTCentralService.TAG, "onMtuChanged mac=" + mac + " mtu=" + mtu);
        GATTCentralService.DeviceStatus ds = service.mac2status.get(mac);
        if ((null == ds) || (ds.gatt != gatt)) {
            PhoneLog.e(service.mCtx, GATTCentralService.TAG, "onMtuChanged ERROR *********************");
            return;
        }

        if (BluetoothGatt.GATT_SUCCESS != status) {
            PhoneLog.e(service.mCtx, GATTCentralService.TAG, " onMtuChanged status "+ds.name+" status="+status);
            return;
        }

        ds.requestMTUTime = -1;
        // Keeps the larger of mtu - 3 and half the mtu: 23 gives max(20, 11) = 20, and 517 gives
        // 514.
        int selectedMTU = Math.max(mtu - 3, mtu / 2);
        PhoneLog.i(service.mCtx, GATTCentralService.TAG, "Selected MTU: " + selectedMTU);
        ds.MTU = selectedMTU;
    }

    /**
     * Checked and logged only; the RSSI is not stored.
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        final String mac = gatt.getDevice().getAddress();
        PhoneLog.i(service.mCtx, GATTCentralService.TAG, "onReadRemoteRssi mac=" + mac + " rssi=" + rssi);
        GATTCentralService.DeviceStatus ds = service.mac2status.get(mac);
        if ((null == ds) || (ds.gatt != gatt)) {
            PhoneLog.e(service.mCtx, GATTCentralService.TAG, "onReadRemoteRssi ERROR *********************");
            return;
        }

        if (BluetoothGatt.GATT_SUCCESS != status) {
            PhoneLog.e(service.mCtx, GATTCentralService.TAG, " onReadRemoteRssi status "+ds.name+" status="+status);
            return;
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        PhoneLog.i(service.mCtx, GATTCentralService.TAG, "onDescriptorRead");
    }

    /**
     * Confirms or rejects a notification enable queued by enableNotification.
     */
    @Override
    public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
        if ((null == descriptor) || (null == descriptor.getCharacteristic()) || (null == descriptor.getCharacteristic().getService())) {
            return;
        }
        final String mac = gatt.getDevice().getAddress();
        final GATTCentralService.DeviceStatus ds = service.mac2status.get(mac);
        if ((null == ds) || (ds.gatt != gatt)) {
            PhoneLog.e(service.mCtx, GATTCentralService.TAG, "onDescriptorWrite ERROR *********************");
            return;
        }

        final String ServiceUUID = descriptor.getCharacteristic().getService().getUuid().toString();
        final String CharUUID = descriptor.getCharacteristic().getUuid().toString();

        final String key = ds.makeKey(ServiceUUID, CharUUID);
        PhoneLog.i(service.mCtx, GATTCentralService.TAG, "onDescriptorWrite = " + ds.name + " " + ServiceUUID + " " + status);
        if (BluetoothGatt.GATT_SUCCESS != status) {
            PhoneLog.e(service.mCtx, GATTCentralService.TAG, " onDescriptorWrite status "+ds.name+" status="+status);
            // mark it for re-connection
            ds.uuid2connected.put(key, 0L);

            // The zeroed alive time makes the worker retry the enable, each try counting toward
            // the retry limit; only a permission error is also reported to the callback.
            if (BluetoothGatt.GATT_WRITE_NOT_PERMITTED == status) {
                final GATTCentralService.IDataCallback callback = ds.uuid2callback.get(key);
                if (null == callback) {
                    return;
                }

                service.callbackThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.EndPointError(mac, ServiceUUID, CharUUID, "onDescriptorWrite error");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            return;
        }

        // mark it for notification
        ds.uuid2connected.put(key, System.currentTimeMillis());
        // true stops the worker from re-enabling, and the keepalive counts silence from the time
        // stored above.
        ds.uuid2notificationEnabled.put(key, true);
    }

    /**
     * Drives the link flags. On connect it marks the link up but still connecting, so the worker
     * starts discovery on its next pass, and resets the backoff. On disconnect it clears the
     * per-connection state under __lock, grows the backoff and keeps the gatt for the worker to
     * reconnect with connect().
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
        final String mac = gatt.getDevice().getAddress();
        final GATTCentralService.DeviceStatus ds = service.mac2status.get(mac);
        if (null == ds) {
            return;
        }

        // A late disconnect from an older gatt only closes that gatt; it does not flag or report
        // the current connection.
        if ((ds.gatt != gatt) && (ds.gatt != null) && (newState == BluetoothProfile.STATE_DISCONNECTED)) {
            gatt.close();
            return;
        }

        // A non-success status flags the link for teardown and reports the status through
        // notifyCallbacksOnError before the state handling below.
        if (BluetoothGatt.GATT_SUCCESS != status) {
            PhoneLog.e(service.mCtx, GATTCentralService.TAG, " onConnectionStateChange status " + status);
            ds.pendingDisconnected = true;
            service.notifyCallbacksOnError(ds, status);
        }

        // Any other event from a different gatt makes that gatt the current one, closing the
        // previous gatt.
        if (ds.gatt != gatt) {
            PhoneLog.e(service.mCtx, GATTCentralService.TAG, "***************  onConnectionStateChange ds.gatt != gatt  *******************");
            if (ds.gatt != null) {
                ds.gatt.close();
            }
            ds.gatt = gatt;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            PhoneLog.i(service.mCtx, GATTCentralService.TAG, " onConnectionStateChange STATE_CONNECTED " + mac);
            ds.connected = true;

            // still connecting until the services are discovered
            ds.connecting = true;

            // The platform name replaces a name that is unset or equal to the address.
            if (null == ds.name || ds.name.equals(mac)) {
                ds.name = gatt.getDevice().getName();
            }

            ds.discoveryStartTime = 0;
            ds.pendingDisconnected = false;
            ds.reconnectTime = 2000;
            ds.lastDisconnectedTime = 0;
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            ds.lastDisconnectedTime = System.currentTimeMillis();
            PhoneLog.i(service.mCtx, GATTCentralService.TAG, " onConnectionStateChange STATE_DISCONNECTED " + ds.name + " " + mac);
            // This waits while a scan holds the lock, so disconnect handling can be delayed until
            // the scan ends.
            service.__lock.acquireUninterruptibly();
            if (ds.gatt != null) {
                try {
                    ds.gatt.disconnect();
                } catch (Exception e) {
                }
            }

            ds.connecting = false;
            ds.connected = false;
            ds.pendingDisconnected = false;
            ds.discoveryStartTime = 0;
            // Example: 2000 becomes 3000, then 4500, 6750 and so on up to 30000; the worker waits
            // this long after lastDisconnectedTime before reconnecting.
            ds.reconnectTime = Math.min(30000, (int)(1.5*ds.reconnectTime));

            for (String key : ds.uuid2callback.keySet()) {
                final GATTCentralService.IDataCallback callback = ds.uuid2callback.get(key);
                service.callbackThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.EndPointDisconnected(mac, ds.ServiceUUIDfromKey(key), ds.CharUUIDfromKey(key));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // Resetting notificationEnabled to false keeps the notify registrations, so a notify
            // key still counts as a notify endpoint after reconnect. Callbacks and timeouts are kept
            // for the reconnect.
            for (String key : ds.uuid2notificationEnabled.keySet()) {
                ds.uuid2notificationEnabled.put(key, false);
            }
            ds.uuid2connected.clear();
            ds.uuid2char.clear();
            ds.uuid2retries.clear();
            // keep other data structures
            service.__lock.release();
        }
    }

    /**
     * Resolves every registered characteristic on the new connection. Each one found gets retries
     * 0 and alive time 0, so the worker enables notify endpoints on its next pass, and non-notify
     * endpoints with a callback get EndPointConnected now. A missing service or characteristic
     * flags a pending disconnect. The link becomes ready if at least one characteristic was found;
     * otherwise callbacks get status -1 and, unless teardown was flagged, the worker repeats
     * discovery.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        final String mac = gatt.getDevice().getAddress();
        GATTCentralService.DeviceStatus ds = service.mac2status.get(mac);
        if ((null == ds) || (ds.gatt != gatt)) {
            PhoneLog.e(service.mCtx, GATTCentralService.TAG, "onServicesDiscovered ERROR *********************");
            return;
        }

        final GATTCentralService.DeviceStatus fds = ds;

        PhoneLog.i(service.mCtx, GATTCentralService.TAG, "onServicesDiscovered " + ds.name + " " + mac);
        // Set to 0 for every result, so a link left connecting makes the worker call
        // discoverServices again on its next pass rather than after 20 s.
        ds.discoveryStartTime = 0;

        if (BluetoothGatt.GATT_SUCCESS != status) {
            PhoneLog.e(service.mCtx, GATTCentralService.TAG, " onServicesDiscovered status "+status);
            ds.pendingDisconnected = true;
            return;
        }


        if (true != ds.connecting) {
            PhoneLog.e(service.mCtx, GATTCentralService.TAG, " onServicesDiscovered but not connecting?");
            return;
        }

        int characteristicsFound = 0;
        for (String ServiceUUID : ds.service2charUUIDS.keySet()) {
            BluetoothGattService s = gatt.getService(UUID.fromString(ServiceUUID));
            if (null == s) {
                PhoneLog.e(service.mCtx, GATTCentralService.TAG, "Service not found " + ds.name + " " + ServiceUUID);
                ds.pendingDisconnected = true;
                continue;
            }

            for (String CharUUID : ds.service2charUUIDS.get(ServiceUUID)) {
                final BluetoothGattCharacteristic c = s.getCharacteristic(UUID.fromString(CharUUID));
                if (null == c) {
                    PhoneLog.e(service.mCtx, GATTCentralService.TAG, "******************* Characteristic not found " + ds.name + " " + CharUUID);
                    ds.pendingDisconnected = true;
                    continue;
                }

                final String mac2 = mac;

                final String key = ds.makeKey(ServiceUUID, CharUUID);
                PhoneLog.e(service.mCtx, GATTCentralService.TAG, "Characteristic found " + ds.name + " " + CharUUID);
                characteristicsFound++;

                ds.uuid2char.put(key, c);
                ds.uuid2retries.put(key, 0L);
                ds.uuid2connected.put(key, 0L);
                // clear on disconnect
                final GATTCentralService.IDataCallback callback = ds.uuid2callback.get(key);
                if (null != callback) {
                    // Notify endpoints are reported connected later, when the worker queues their
                    // descriptor write.
                    if (false == ds.uuid2notificationEnabled.containsKey(key)) {
                        service.callbackThreadPool.submit(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    callback.EndPointConnected(mac2, ds.ServiceUUIDfromKey(key), ds.CharUUIDfromKey(key));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
        }

        if (characteristicsFound > 0) {
            ds.connecting = false;
        } else {
            PhoneLog.e(service.mCtx, GATTCentralService.TAG, "****************** Found NO characteristics we were looking for " + ds.name);
            service.notifyCallbacksOnError(fds, -1);
        }
    }
}
