/*
 * Lists the three link states of the glasses: connected, disconnected, and a connection still in
 * progress.
 */
package com.zalrafen.phone.ride.utils;

public enum GlassesConnectionStatus {
    CONNECTED,
    DISCONNECTED,
    CONNECTING
}
