/*
 * Turns two Wi-Fi broadcasts into abstract callbacks for subclasses. A network-state broadcast
 * passes its NetworkInfo to onWifiStateChanged, along with a WifiInfo only when connected. A
 * scan-results broadcast reads the current list from the WifiManager given to the constructor. Any
 * other action is only logged.
 */
package com.zalrafen.phone.ride.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

public abstract class WifiReceiver extends BroadcastReceiver {
    public static final String TAG = "EVS";
    public WifiManager mWifiManager;

    public WifiReceiver(WifiManager wifiManager) {
        mWifiManager = wifiManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "WifiReceiver: " + action);
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // wifiInfo is null whenever the network is not connected, so onWifiStateChanged
            // implementations must accept a null second argument.
            WifiInfo wifiInfo = networkInfo.isConnected() ? intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO) : null;
            onWifiStateChanged(networkInfo, wifiInfo);
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            // The scan-results broadcast carries no list, so the results are fetched from
            // mWifiManager at the time it arrives.
            onWifiScanResults(mWifiManager.getScanResults());
        }
    }

    public abstract void onWifiStateChanged(NetworkInfo networkInfo, WifiInfo wifiInfo);
    public abstract void onWifiScanResults(List<ScanResult> wifiList);
}
