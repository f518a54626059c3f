/*
 * Decodes AdjustmentState messages from the glasses and hands them to a subclass. Parsing runs on
 * the thread that delivers the message. On success onAdjustmentState is posted to the main-looper
 * handler. A parse failure calls onAdjustmentStateFailed directly on the delivering thread, not on
 * the main thread.
 */
package com.zalrafen.phone.ride.bt.service.bluetoothevents;

import com.zalrafen.shared.events.fromGlasses.AdjustmentState;
import com.zalrafen.shared.events.fromGlasses.EvsOutMsg;
import com.zalrafen.shared.events.fromGlasses.OutMsgType;

public abstract class AdjustmentStateDataAdapter extends BluetoothDataAdapter {

    public AdjustmentStateDataAdapter() {
        super(OutMsgType.AdjustmentState);
    }

    @Override
    public void onDataReceived(OutMsgType messageType, byte[] contentJson, byte[] contentBytes) {
        try {
            final AdjustmentState adjustmentState = EvsOutMsg.extractContentObject(contentJson, AdjustmentState.class);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onAdjustmentState(adjustmentState);
                }
            });
        } catch (Exception e) {
            onAdjustmentStateFailed(e.getMessage());
            e.printStackTrace();
        }
    }

    public abstract void onAdjustmentState(AdjustmentState adjustmentState);

    public abstract void onAdjustmentStateFailed(String errorMessage);
}
