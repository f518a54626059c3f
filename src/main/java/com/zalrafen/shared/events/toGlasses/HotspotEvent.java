/*
 * Carries the requested hotspot and Bluetooth states as two flags, both false by default.
 */
package com.zalrafen.shared.events.toGlasses;

import com.zalrafen.utilities.Keep;

public class HotspotEvent extends Event {

    public boolean reqHotspotState;
    public boolean reqBTState;

    @Keep
    public HotspotEvent() { }

    @Keep
    public HotspotEvent(boolean hotspot_state, boolean bt_state) {
        reqHotspotState = hotspot_state;
        reqBTState = bt_state;
    }

    /**
     * Returns only the hotspot flag; reqBTState has no getter and is read as a field.
     */
    public boolean getReqState() {
        return reqHotspotState;
    }
}
