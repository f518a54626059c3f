/*
 * Binds the generic adapter to glassesStorageState messages parsed as StorageState. Both result
 * hooks are empty, so subclasses override them to act on the state or the error.
 */
package com.zalrafen.phone.ride.bt.service.bluetoothevents;

import com.zalrafen.shared.events.fromGlasses.OutMsgType;
import com.zalrafen.shared.events.fromGlasses.StorageState;

public abstract class StorageStateDataAdapter extends GenericBluetoothDataAdapter<StorageState> {

    public StorageStateDataAdapter() {
        super(OutMsgType.glassesStorageState, StorageState.class);
    }

    @Override
    public void dataReceived(StorageState data) {
        // Do nothing
    }

    @Override
    public void errorReceived(String message) {
        // Do nothing
    }
}
