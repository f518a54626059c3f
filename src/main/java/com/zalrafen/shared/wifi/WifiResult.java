/*
 * Public mutable fields for an SSID, two security flags and an integer level.
 */
package com.zalrafen.shared.wifi;

public class WifiResult {
    public String SSID = null;
    public boolean passwordNeeded = false;
    public boolean networkSecured = false;
    public int level = 0;
}
