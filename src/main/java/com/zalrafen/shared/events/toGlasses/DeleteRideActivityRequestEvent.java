/*
 * Names one ride activity file to delete. getRideSyncedActivityFileName returns the stored
 * fileName, which stays null when the no-argument constructor is used.
 */
package com.zalrafen.shared.events.toGlasses;

import com.zalrafen.utilities.Keep;

public class DeleteRideActivityRequestEvent extends Event {

    @Keep
    public DeleteRideActivityRequestEvent() {
        super();
    }

    public String fileName;

    @Keep
    public DeleteRideActivityRequestEvent(String _fileName) {
        super();
        fileName = _fileName;
    }

    public String getRideSyncedActivityFileName(){
        return fileName;
    }
}
