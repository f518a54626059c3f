/*
 * Holds a raw JSON string of user data.
 */
package com.zalrafen.shared.events.toGlasses;

public class WebUserDataEvent extends Event {
    public String RawJsonUserData;
}
