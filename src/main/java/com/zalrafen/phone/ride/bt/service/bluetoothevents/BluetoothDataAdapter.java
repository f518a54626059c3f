/*
 * Base for listeners that are bound to a single OutMsgType on the shared BluetoothEventBus.
 * register adds this adapter for its type, and unregister removes it. Subclasses use the
 * main-looper handler to move results onto the main thread.
 */
package com.zalrafen.phone.ride.bt.service.bluetoothevents;

import android.os.Handler;
import android.os.Looper;

import com.zalrafen.phone.ride.bt.service.BluetoothEventBus;
import com.zalrafen.shared.events.fromGlasses.OutMsgType;

public abstract class BluetoothDataAdapter<T> implements BluetoothEventBus.BluetoothDataListener {
    
    public Handler handler;
    public BluetoothEventBus eventBus;
    public final OutMsgType messageType;

    public BluetoothDataAdapter(OutMsgType messageType) {
        handler = new Handler(Looper.getMainLooper());
        eventBus = BluetoothEventBus.getInstance();
        this.messageType = messageType;
    }

    public void register(){
        eventBus.addBluetoothDataListener(this, messageType);
    }

    public void unregister(){
        eventBus.removeBluetoothDataListener(this);
    }

}
