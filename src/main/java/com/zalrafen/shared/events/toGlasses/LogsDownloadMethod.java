/*
 * Lists the two ways logs can be moved, WiFi or Bluetooth; LogRequestEvent falls back to
 * BLUETOOTH.
 */
package com.zalrafen.shared.events.toGlasses;

public enum LogsDownloadMethod{
    WIFI,
    BLUETOOTH
}
