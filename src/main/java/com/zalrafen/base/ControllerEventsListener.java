package com.zalrafen.base;

/**
 * Receives the gestures of the glasses controller while it has the focus.
 */
public interface ControllerEventsListener {

    /**
     * True when the listener is the one the focus id names.
     */
    boolean isInFocus(String id);

    /**
     * Each gesture callback runs only after isInFocus accepted the broadcast's id.
     */
    void onTap();

    void onDoubleTap();

    void onLongTap();

    void onDown();

    void onUp();

    void onForward();

    void onBackward();
}
