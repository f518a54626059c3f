/*
 * Holds a device name and a device type as plain strings, without extending Event.
 */
package com.zalrafen.shared.events.toGlasses;

public class InitialSetupMessage {
    public String deviceName;
    public String deviceType;
}
