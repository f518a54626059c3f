/*
 * Turns screen streaming on the glasses on or off. mStreamIsOn is the only state; both the
 * constructor and the setter write it, and getStreamScreenRequired reads it.
 */
package com.zalrafen.shared.events.toGlasses;

import com.zalrafen.utilities.Keep;

public class ScreenStreamRequestEvent extends Event {

    public boolean mStreamIsOn;

    @Keep
    @SuppressWarnings("unused")
    public ScreenStreamRequestEvent() {
        super();
    }

    public boolean getStreamScreenRequired() {
        return mStreamIsOn;
    }

    public void setStreamScreenRequired(boolean streamIsOn) {
        mStreamIsOn = streamIsOn;
    }

    public ScreenStreamRequestEvent(boolean streamIsOn) {
        mStreamIsOn = streamIsOn;
    }
}
