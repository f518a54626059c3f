/*
 * Names one synced ride activity file on the glasses; getRideSyncedActivityFileName returns
 * fileName unchanged.
 */
package com.zalrafen.shared.events.toGlasses;

import com.zalrafen.utilities.Keep;

public class RideActivitySyncedRequestEvent extends Event {

    public String fileName;

    @Keep
    @SuppressWarnings("unused")
    public RideActivitySyncedRequestEvent(){ }

    public String getRideSyncedActivityFileName() { return fileName; }

    public RideActivitySyncedRequestEvent(String fName) { this.fileName = fName; }

}
