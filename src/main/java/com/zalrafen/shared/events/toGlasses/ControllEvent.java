/*
 * Carries one control input as a ControllType value, such as a direction, a tap variant, or a
 * picture or video trigger. The no-argument constructor leaves it null.
 */
package com.zalrafen.shared.events.toGlasses;

import com.zalrafen.shared.utils.SimpleGSON;
import com.zalrafen.utilities.Keep;

public class ControllEvent extends Event {
    public enum ControllType {
        LEFT, RIGHT, UP, DOWN, PIC, TAP, VID,LONG_TAP,DOUBLE_TAP,INVALID;
    }

    @SimpleGSON.NameOverride("ctrl")
    public ControllType  controllType;

    @Keep
    public ControllEvent() { }

    @Keep
    public ControllEvent(ControllType _controllType) {
        controllType = _controllType;
    }
}
