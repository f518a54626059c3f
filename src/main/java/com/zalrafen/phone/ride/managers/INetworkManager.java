/*
 * Wraps Wi‑Fi and cellular status: Wi‑Fi on/off, forgetting a saved network, the connected SSID,
 * internet availability and signal level. connectToWifi takes a handshake URL alongside the
 * credentials, and listeners receive NetworkStateChangedListener callbacks.
 */
package com.zalrafen.phone.ride.managers;

import android.content.Context;

import com.zalrafen.phone.ride.receivers.NetworkStateChangedListener;

public interface INetworkManager extends IBaseManager<NetworkStateChangedListener> {

    @Override
    void init(Context context);

    boolean isWifiOn();

    void setWifiEnabled(boolean isEnabled);

    void forgetNetwork(Context context, String ssidWifi);

    boolean isWifiSettingsVisible();

    String getCellularStrengthLevelString();

    int getCellularStrengthLevel();

    String getConnectedNetworkSSID();

    boolean isWifiConnected();

    boolean hasInternetConnection();

    StringBuilder dumpNetworkState(StringBuilder sb);

    void connectToWifi(String ssid, String password, String handshakeUrl);

    void cancelConnectionToWifi();

}
