/*
 * Phone side of configuring the glasses' Wi-Fi. Request methods send WiFiRequestEvent messages to
 * the glasses through AndroidBtManagerService. Replies come back as broadcasts on two actions, and
 * onReceive parses their JSON and hands the result to the listener. Registering immediately asks
 * for the connection status, so the listener gets an initial state, and the last status received
 * is kept for getWifiConnectionState.
 */
package com.zalrafen.phone.ride.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalrafen.phone.ride.bt.service.AndroidBtManagerService;
import com.zalrafen.shared.events.common.EvsMsg;
import com.zalrafen.shared.events.fromGlasses.EvsOutMsg;
import com.zalrafen.shared.events.toGlasses.WiFiRequestEvent;
import com.zalrafen.shared.wifi.WifiConnectionStatus;
import com.zalrafen.shared.wifi.WifiResult;

public class GlassesWifiReceiver extends EvsBroadcastReceiver {

    public static final String TAG = "ConnectivityFragment";
    public static final String WIFI_LIST_ACTION = "com.zalrafen.wifiListResult";
    public static final String WIFI_CONNECTION_ACTION = "com.zalrafen.wifiConnectionResult";
    /**
     * Last status from the glasses; null before any reply and after a reply with no data.
     */
    public WifiConnectionStatus wifiConnectionState;
    /**
     * Optional: every callback is guarded by a null check.
     */
    public GlassesWifiListener listener;
    public WifiResult[] mLastWiFiScanResults;

    public GlassesWifiReceiver(Activity activity) {
        super(activity, new String[]{WIFI_LIST_ACTION, WIFI_CONNECTION_ACTION});
    }

    /**
     * Two callbacks report replies from the glasses, and two report requests this class has just
     * sent.
     */
    public interface GlassesWifiListener{
        void onConnectionState(WifiConnectionStatus connectionState);
        void wifiListReceived(WifiResult[] wifiList);
        void wifiListRequested();
        void connectingToWifi(String ssid);
    }

    public void setListener(GlassesWifiListener listener) {
        this.listener = listener;
    }

    /**
     * The request is sent before connectingToWifi is called, so the listener hears of it only
     * after sending.
     */
    public void connectToWifi(String ssid, String password) {
        WiFiRequestEvent wiFiRequestEvent = new WiFiRequestEvent(WiFiRequestEvent.WiFiOperation.Connect, ssid, password);
        AndroidBtManagerService.sendMessageToGlasses(activity, wiFiRequestEvent);
        if (listener != null)
            listener.connectingToWifi(ssid);
    }

    public void disconnectWifi(String ssid) {
        // Disconnecting passes no password.
        WiFiRequestEvent wiFiRequestEvent = new WiFiRequestEvent(WiFiRequestEvent.WiFiOperation.Disconnect, ssid, null);
        AndroidBtManagerService.sendMessageToGlasses(activity, wiFiRequestEvent);
    }

    public WifiConnectionStatus getWifiConnectionState() {
        return wifiConnectionState;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs on the incoming intent before any payload is read from it.
        EvsMsg.createInIntent(intent);
        Log.d(TAG, "Got " + intent.getAction());
        WifiResult[] wifiList;
        if (intent.getAction().equals(WIFI_LIST_ACTION)) {
            byte[] wifiListData = EvsMsg.getJsonData(intent);
            try {
                // A null parse result becomes an empty array, so the listener never receives null;
                // parse errors are printed and the listener is not called.
                wifiList = EvsOutMsg.extractContentObject(wifiListData, WifiResult[].class);
                if (wifiList == null)
                    wifiList = new WifiResult[0];
                if (listener != null)
                    listener.wifiListReceived(wifiList);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (intent.getAction().equals(WIFI_CONNECTION_ACTION)) {
            try {
                byte[] jsonData = EvsMsg.getJsonData(intent);
                // Missing data clears the stored state and still notifies the listener, with null.
                if (jsonData == null){
                    wifiConnectionState = null;
                    if (listener != null)
                        listener.onConnectionState(wifiConnectionState);
                } else {
                    // A parse error here leaves the previous state in place and skips the
                    // listener.
                    wifiConnectionState = EvsOutMsg.extractContentObject(jsonData, WifiConnectionStatus.class);
                    if (listener != null)
                        listener.onConnectionState(wifiConnectionState);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
     }


    @Override
    public void registerReceivers() {
        super.registerReceivers();
        // The status query is sent only after registering, so the reply broadcast arrives once
        // this receiver can hear it.
        requestConnectionStatus();
    }

    public void requestConnectionStatus() {
        WiFiRequestEvent wiFiRequestEvent = new WiFiRequestEvent(WiFiRequestEvent.WiFiOperation.ConnectionStatus);
        AndroidBtManagerService.sendMessageToGlasses(activity, wiFiRequestEvent);
    }

    /**
     * Scan results arrive later on WIFI_LIST_ACTION.
     */
    public void requestWifiNetworks() {
        WiFiRequestEvent wiFiRequestEvent = new WiFiRequestEvent(WiFiRequestEvent.WiFiOperation.Scan);
        AndroidBtManagerService.sendMessageToGlasses(activity, wiFiRequestEvent);
        if (listener != null)
            listener.wifiListRequested();
    }
}
