/*
 * Stands in for the glasses link. connectionStatus alone decides every send and request, and they
 * succeed only while it is Connected. setConnectionState stores the new status and reports it to
 * each registered callback; it is reached from the simulator actions, clearConfiguredDevice and
 * disconnectDevice. The callback list is locked on itself for add, remove and clear, and it is
 * copied before notifying, so a callback may register or unregister while it is being told. OTA
 * request events go to the mock OTA manager found through ManagerFactory; other events are
 * accepted without any effect.
 */
package com.zalrafen.phone.ride.managers.mocks;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.bt.service.IBluetoothCallback;
import com.zalrafen.phone.ride.bt.service.IGlassesService;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.utils.Callback;
import com.zalrafen.phone.ride.utils.Res;
import com.zalrafen.phone.ride.widgets.CustomDialog;
import com.zalrafen.shared.events.fromGlasses.SystemInformation;
import com.zalrafen.shared.events.toGlasses.Event;
import com.zalrafen.shared.events.toGlasses.EventType;
import com.zalrafen.shared.events.toGlasses.OTARequestEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Glasses service for testing without glasses: the connection state is set from the simulator,
 * every callback hears of each change, and OTA requests go to the mock OTA manager as if the
 * glasses had received them.
 */
public class MockGlassesService implements IGlassesService, IMockManager {

    /**
     * Reported with every status change and by getPairedGlassesName.
     */
    public static final String MOCK_GLASSES_NAME = "Mock glasses";

    /**
     * Starts as Disconnected, so every send fails until the simulator sets Connected.
     */
    public AndroidBtRfClientChannel.eConnectionStatus connectionStatus = AndroidBtRfClientChannel.eConnectionStatus.Disconnected;
    /**
     * Locked on the list itself. addCallback keeps duplicates out by equals.
     */
    public final List<IBluetoothCallback> callbacks = new ArrayList<>();

    public MockGlassesService() {
        // Registers with ManagerFactory so the simulator can list this mock's actions and view.
        ManagerFactory.addActiveMockManager(this);
    }

    public void setConnectionState(AndroidBtRfClientChannel.eConnectionStatus status) {
        // Written before the callbacks run, so a callback that reads getConnectionStatus sees the
        // new value. Setting the same status again still notifies every callback.
        connectionStatus = status;
        List<IBluetoothCallback> copy;
        synchronized (callbacks) {
            // The snapshot is taken under the lock and used outside it, so no callback runs while
            // the lock is held.
            copy = new ArrayList<>(callbacks);
        }
        for (IBluetoothCallback callback : copy) {
            callback.StatusChanged(status, MOCK_GLASSES_NAME);
        }
    }

    // ===============================================
    // IMockManager
    // ===============================================

    @Override
    public List<MockAction> getActions() {
        List<MockAction> actions = new ArrayList<>();
        // One action per status value in enum order, each of which sets that status when tapped.
        for (final AndroidBtRfClientChannel.eConnectionStatus status : AndroidBtRfClientChannel.eConnectionStatus.values()) {
            actions.add(new MockAction("Set " + status.name(), CustomDialog.Action.ActionType.INFO,
                    new CustomDialog.DialogListener() {
                        @Override
                        public void buttonTapped(CustomDialog dialog, View view) {
                            setConnectionState(status);
                        }
                    }));
        }
        return actions;
    }

    @Override
    public View getCustomView(Context context) {
        TextView tv = new TextView(context);
        tv.setTextColor(Color.BLACK);
        // The text is set once, from the status at the moment the view is built.
        tv.setText("Connection: " + connectionStatus.name());
        return tv;
    }

    @Override
    public String getTitle() {
        return "Glasses service";
    }

    // ===============================================
    // IGlassesService
    // ===============================================

    @Override
    public void addCallback(IBluetoothCallback bc) {
        synchronized (callbacks) {
            if (!callbacks.contains(bc)) {
                callbacks.add(bc);
            }
        }
    }

    @Override
    public void clearCallbacks() {
        synchronized (callbacks) {
            callbacks.clear();
        }
    }

    @Override
    public void removeCallback(IBluetoothCallback bc) {
        synchronized (callbacks) {
            callbacks.remove(bc);
        }
    }

    @Override
    public void clearConfiguredDevice() {
        setConnectionState(AndroidBtRfClientChannel.eConnectionStatus.Disconnected);
    }

    @Override
    public AndroidBtRfClientChannel.eConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    @Override
    public boolean reqListMedia(long sinceTimeStamp) {
        return isConnected();
    }

    @Override
    public String getPairedGlassesName() {
        return MOCK_GLASSES_NAME;
    }

    @Override
    public boolean sendEventToGlasses(Event event) {
        // Nothing goes out while disconnected, OTA requests included.
        if (!isConnected()) {
            return false;
        }
        if (event instanceof OTARequestEvent) {
            // When no mock OTA manager is active this is null, and the event still counts as sent.
            MockOtaManager otaManager = ManagerFactory.getMockService(MockOtaManager.class);
            if (otaManager != null) {
                otaManager.sendOtaCommand(((OTARequestEvent) event).getOperation());
            }
        }
        return true;
    }

    @Override
    public boolean sendEventToGlasses(Event event, Callback<Void> callback) {
        boolean sent = sendEventToGlasses(event);
        // The callback succeeds synchronously, before this returns, and only when the send
        // succeeded; on failure it is never called.
        if (sent && callback != null) {
            callback.onSuccess(null);
        }
        return sent;
    }

    @Override
    public boolean sendDataToGlasses(EventType eventType, byte[] jsonMsg, byte[] data, Callback<Void> cb) {
        // The type and payloads are ignored; cb hears of success only while connected.
        if (isConnected() && cb != null) {
            cb.onSuccess(null);
        }
        return isConnected();
    }

    @Override
    public boolean sendEventToGlasses(Event event, byte[] rawData) {
        // Raw data is ignored, so the result equals sending the event alone.
        return sendEventToGlasses(event);
    }

    @Override
    public boolean sendEventToGlasses(Event event, byte[] rawData, Callback<Void> callback) {
        return sendEventToGlasses(event, callback);
    }

    @Override
    public Res disconnectDevice() {
        // Disconnecting always reports success and notifies the callbacks, even when the status
        // was already Disconnected.
        setConnectionState(AndroidBtRfClientChannel.eConnectionStatus.Disconnected);
        return Res.OK();
    }

    @Override
    public boolean reqHotspotStatechange(boolean enableHotspot) {
        return isConnected();
    }

    @Override
    public void resetRetriesAttempt() {
    }

    @Override
    public void updateNotification() {
    }

    @Override
    public SystemInformation getGlassesInformation() {
        // No system information or Bluetooth device exists for the mock, so this and
        // getConnectedDevice return null.
        return null;
    }

    @Override
    public BluetoothDevice getConnectedDevice() {
        return null;
    }

    @Override
    public boolean hasConnectedDevice() {
        return isConnected();
    }

    @Override
    public Res uploadRoute(String className, String payload) {
        // Reports success while connected and discards the route; otherwise it returns an error
        // with a fixed message.
        return isConnected() ? Res.OK() : Res.Error("Mock glasses not connected");
    }

    private boolean isConnected() {
        return connectionStatus == AndroidBtRfClientChannel.eConnectionStatus.Connected;
    }
}
