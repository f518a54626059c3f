/*
 * Carries one lastTimestamp for a media list request, 0 by default; getLastTimestamp returns it as
 * stored.
 */
package com.zalrafen.shared.events.toGlasses;

import com.zalrafen.utilities.Keep;

public class ListMediaEvent extends Event {

    public long lastTimestamp;

    @Keep
    public ListMediaEvent() {
        lastTimestamp = 0;
    }

    @Keep
    public ListMediaEvent(long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

}
