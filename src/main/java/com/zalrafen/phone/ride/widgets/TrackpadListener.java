/*
 * Callback contract through which TrackpadWidget reports running drag offsets and recognized taps
 * or swipes.
 */
package com.zalrafen.phone.ride.widgets;

public interface TrackpadListener
{
    /* Interface methods */

    void viewDragged(TrackpadWidget trackpadWidget, float distanceX, float distanceY);
    void buttonTapped(TrackpadWidget trackpadWidget, ControllerButtonType buttonType);
}
