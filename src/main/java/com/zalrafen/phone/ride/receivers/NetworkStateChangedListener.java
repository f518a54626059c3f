/*
 * Callbacks for Wi-Fi connect and disconnect, internet reachability with signal level, and
 * authentication errors.
 */
package com.zalrafen.phone.ride.receivers;

public interface NetworkStateChangedListener {
  void wifiNetworkDisconnected(String ssid);
  void wifiNetworkConnected(String ssid);
  void internetConnectionChanged(boolean on, int signalLevel);
  void networkConnectionTimedOut(String ssid);
  void errorAuthenticating(String ssid);
}
