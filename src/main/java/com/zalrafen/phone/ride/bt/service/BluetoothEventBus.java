/*
 * Routes messages received from the glasses to listeners registered per OutMsgType, and runs each
 * callback on one background HandlerThread. Listeners are held through weak references inside
 * BluetoothDataWrapper entries, so registering a listener does not keep it alive. onReceived
 * checks each entry's type set and posts the matching callbacks. Listeners added through
 * addBluetoothDataListenerOnce are removed after their first matching delivery.
 * BluetoothDataAdapter registers and unregisters through the static instance.
 */
package com.zalrafen.phone.ride.bt.service;

import android.os.Handler;
import android.os.HandlerThread;

import com.zalrafen.shared.events.fromGlasses.OutMsgType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BluetoothEventBus {

    public static final BluetoothEventBus instance = new BluetoothEventBus();

    public static BluetoothEventBus getInstance() {
        return instance;
    }

    /**
     * Bound to the thread started in the constructor, so posted callbacks run there one at a time
     * in the order they were posted.
     */
    public Handler backgroundHandler;
    public final List<BluetoothDataWrapper> bluetoothDataListeners = new ArrayList<>();
    /**
     * Holds the listeners that are removed after their next matching delivery; membership goes by
     * equals and hashCode.
     */
    public Set<BluetoothDataListener> oneTimeListenersSet = new HashSet<>();

    public BluetoothEventBus() {
        // Each constructed bus starts its own looper thread, including the one behind the static
        // instance.
        HandlerThread handlerThread = new HandlerThread("BluetoothEventBus");
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());
    }

    public interface BluetoothDataListener {
        void onDataReceived(OutMsgType messageType, byte[] json, byte[] bytes);
    }

    /**
     * An entry whose listener was collected stays in the list and is skipped on delivery. It is
     * dropped only when removeBluetoothDataListener rebuilds the list.
     */
    private class BluetoothDataWrapper {
        public final WeakReference<BluetoothDataListener> weakRef;
        public Set<OutMsgType> messageTypeSet;

        public BluetoothDataWrapper(BluetoothDataListener listener, OutMsgType[] messageTypes) {
            weakRef = new WeakReference<>(listener);
            messageTypeSet = new HashSet<>(Arrays.asList(messageTypes));
        }

        public BluetoothDataListener get() {
            return weakRef.get();
        }

        public boolean notifyIfRequired(OutMsgType messageType, byte[] contentJson, byte[] contentBytes) {
            if (messageTypeSet.contains(messageType)) {
                // The captured local is a strong reference, so the listener stays alive until the
                // posted callback has run.
                final BluetoothDataListener bluetoothDataListener = get();
                if (bluetoothDataListener != null) {
                    backgroundHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            bluetoothDataListener.onDataReceived(messageType, contentJson, contentBytes);
                        }
                    });
                    // True means a callback was posted; false means either the type was not wanted
                    // or the listener was collected.
                    return true;
                }
            }

            return false;
        }
    }

    public void addBluetoothDataListener(BluetoothDataListener bluetoothDataListener, OutMsgType ... messageTypes) {
        // If a listener equal to this one is already present, it keeps its original type set and
        // the types passed now are ignored.
        boolean found = false;
        for (BluetoothDataWrapper wrapper : bluetoothDataListeners) {
            BluetoothDataListener listener = wrapper.get();
            if (listener != null) {
                if (listener.equals(bluetoothDataListener)) {
                    found = true;
                }
            }
        }

        if (!found) {
            bluetoothDataListeners.add(new BluetoothDataWrapper(bluetoothDataListener, messageTypes));
        }
    }

    public void addBluetoothDataListenerOnce(BluetoothDataListener bluetoothDataListener, OutMsgType messageType) {
        // The listener is marked before it is added, so it is removed after its next matching
        // delivery even if it was already registered.
        oneTimeListenersSet.add(bluetoothDataListener);
        addBluetoothDataListener(bluetoothDataListener, messageType);
    }

    public void onReceived(OutMsgType messageType, byte[] json,byte[] bytes) {
        // Iterate over a copy, one-time listeners are removed from the list while notifying
        for (BluetoothDataWrapper wrapper : new ArrayList<>(bluetoothDataListeners)) {
            if (wrapper.notifyIfRequired(messageType, json, bytes)) {
                BluetoothDataListener listener = wrapper.get();
                // Removal happens right after posting, before the callback runs. The set's remove
                // returns true only for one-time listeners, so only they trigger a rebuild of the
                // list.
                if (listener != null && oneTimeListenersSet.remove(listener)) {
                    removeBluetoothDataListener(listener);
                }
            }
        }
    }

    public void removeBluetoothDataListener(BluetoothDataListener bluetoothDataListener) {
        synchronized (bluetoothDataListeners) {
            // Rebuilds the list without any entry equal to the argument and without entries whose
            // listener was collected.
            List<BluetoothDataWrapper> bluetoothDataWrappers = new ArrayList<>();
            for (BluetoothDataWrapper wrapper : bluetoothDataListeners) {
                BluetoothDataListener listener = wrapper.get();
                if (listener != null) {
                    if (!listener.equals(bluetoothDataListener)) {
                        bluetoothDataWrappers.add(wrapper);
                    }
                }
            }
            bluetoothDataListeners.clear();
            bluetoothDataListeners.addAll(bluetoothDataWrappers);
        }
    }
}
