/*
 * Holds Wi-Fi on/off and connection flags plus the SSID in public mutable fields, defaulting to
 * off, disconnected and null, and toString prints all three.
 */
package com.zalrafen.shared.wifi;

public class WifiConnectionStatus {
    public boolean isWifiOn = false;
    public boolean isConnected = false;
    public String SSID = null;

    @Override
    public String toString() {
        return "WifiConnectionStatus{" +
                "isWifiOn=" + isWifiOn +
                ", isConnected=" + isConnected +
                ", SSID='" + SSID + '\'' +
                '}';
    }
}
