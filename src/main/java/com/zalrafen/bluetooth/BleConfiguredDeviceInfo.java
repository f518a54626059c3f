package com.zalrafen.bluetooth;

/**
 * A sensor configured on the glasses.
 */
public class BleConfiguredDeviceInfo {

    /**
     * The radio the configured device talks over; sent by constant name.
     */
    public enum ConfiguredDeviceType {
        /**
         * Renaming a constant changes the name that is sent.
         */
        UNKNOWN,
        ANT
    }
}
