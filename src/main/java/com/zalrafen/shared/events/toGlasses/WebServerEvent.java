/*
 * Switches a web server on the glasses on or off. reqBTState has no accessor and no constructor
 * sets it, so it stays false unless assigned directly.
 */
package com.zalrafen.shared.events.toGlasses;

import com.zalrafen.utilities.Keep;

public class WebServerEvent extends Event {

    public boolean webServerStateOn;
    public boolean reqBTState;

    @Keep
    @SuppressWarnings("unused")
    public WebServerEvent() {
        super();
    }

    public boolean isWebServerStateOn() {
        return webServerStateOn;
    }

    public void setWebServerStateOn(boolean webServerStateOn) {
        this.webServerStateOn = webServerStateOn;
    }

    public WebServerEvent(boolean webServerState) {
        this.webServerStateOn = webServerState;
    }
}
