/*
 * One unit of sync work: syncNow is called on every service run and reports whether work was
 * started, and onDestroy is called when the service shuts down.
 */
package com.zalrafen.phone.ride.sync.handlers;

public interface ISyncHandler {
    boolean syncNow();
    void onDestroy();
}
