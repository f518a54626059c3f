/*
 * Takes the given service out of the foreground, removing its notification, and then stops it.
 */
package com.zalrafen.phone.ride.bt.service;

public class StopServiceRunnable implements Runnable {
    private final AndroidBtManagerService service;

    public StopServiceRunnable(AndroidBtManagerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.stopForeground(true);
        service.stopSelf();
    }
}
