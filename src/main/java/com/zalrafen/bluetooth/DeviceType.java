package com.zalrafen.bluetooth;

/**
 * Kind of a sensor or accessory known to the glasses. The glasses send it by constant name in
 * their sensor state messages.
 */
public enum DeviceType {
    /**
     * Names must match what the glasses send, so renaming one breaks the match.
     */
    Unknown,
    HeartRate,
    CadenceOnly,
    SpeedOnly,
    CadenceSpeed,
    Controller,
    PowerLeft,
    PowerRight,
    A2DP,
    CdA
}
