/*
 * Carries one lastTimestamp value for a file-count request; it is 0 when built with no arguments,
 * and getLastTimestamp returns it unchanged.
 */
package com.zalrafen.shared.events.toGlasses;

import com.zalrafen.utilities.Keep;

public class FilesCountRequest extends Event{

    public long lastTimestamp;

    @Keep
    public FilesCountRequest() {
        lastTimestamp = 0;
    }

    public FilesCountRequest(long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

}
