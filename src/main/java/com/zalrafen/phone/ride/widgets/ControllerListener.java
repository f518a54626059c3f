/*
 * Callback that gets the widget and the type of button that was tapped.
 */
package com.zalrafen.phone.ride.widgets;

public interface ControllerListener {
    void buttonTapped (ControllerWidget widget, ControllerButtonType buttonType);
}
