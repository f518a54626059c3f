package com.zalrafen.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Link between a window or activity and the system part that owns the glasses controller. The
 * static methods tell the system when a component is created, destroyed, paused or resumed, so it
 * knows which id has the focus; the system then broadcasts each gesture with that focus id, and a
 * registered receiver hands it to its listener only when the listener has that id.
 */
public class ControllersHandlerReceiver extends BroadcastReceiver {

    /**
     * Both outgoing broadcasts pass this as the receiver permission, so only receivers holding it
     * learn of lifecycle and focus changes.
     */
    public static final String PERMISSION_SYSTEM = "com.zalrafen.permission.SYSTEM";

    public static final String ACTION_CONTROLLER_EVENT = "com.zalrafen.controller.event";
    public static final String ACTION_CREATE_DESTROY = "com.zalrafen.controller.createDestroy";
    public static final String ACTION_PAUSE_RESUME = "com.zalrafen.controller.pauseResume";

    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EVENT = "event";
    public static final String EXTRA_DESTROYED = "destroyed";
    public static final String EXTRA_PAUSED = "paused";
    public static final String EXTRA_HAS_ACTION = "hasAction";

    public static final String EVENT_TAP = "tap";
    public static final String EVENT_DOUBLE_TAP = "doubleTap";
    public static final String EVENT_LONG_TAP = "longTap";
    public static final String EVENT_DOWN = "down";
    public static final String EVENT_UP = "up";
    public static final String EVENT_FORWARD = "forward";
    public static final String EVENT_BACKWARD = "backward";

    public final ControllerEventsListener mListener;

    public ControllersHandlerReceiver(ControllerEventsListener listener) {
        mListener = listener;
    }

    /**
     * Matches the gesture action only; the create/destroy and pause/resume actions are sent from
     * here, never received.
     */
    public static IntentFilter getIntentFilter() {
        return new IntentFilter(ACTION_CONTROLLER_EVENT);
    }

    /**
     * destroyed is true when the component with this id goes away and false when it is created.
     */
    public static void onCreateDestroy(Context context, boolean destroyed, String id) {
        Intent intent = new Intent(ACTION_CREATE_DESTROY);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_DESTROYED, destroyed);
        context.sendBroadcast(intent, PERMISSION_SYSTEM);
    }

    /**
     * hasAction tells whether the component takes controller gestures at all.
     */
    public static void onPauseResume(Context context, boolean paused, String id, boolean hasAction) {
        Intent intent = new Intent(ACTION_PAUSE_RESUME);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_PAUSED, paused);
        intent.putExtra(EXTRA_HAS_ACTION, hasAction);
        context.sendBroadcast(intent, PERMISSION_SYSTEM);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra(EXTRA_ID);
        String event = intent.getStringExtra(EXTRA_EVENT);
        // A broadcast lacking either extra, or naming another id, is dropped, so each registered
        // receiver acts only on its own gestures.
        if (id == null || event == null || !mListener.isInFocus(id)) {
            return;
        }
        // The null check above keeps the string switch from throwing; names that match no case do
        // nothing.
        switch (event) {
            case EVENT_TAP: mListener.onTap(); break;
            case EVENT_DOUBLE_TAP: mListener.onDoubleTap(); break;
            case EVENT_LONG_TAP: mListener.onLongTap(); break;
            case EVENT_DOWN: mListener.onDown(); break;
            case EVENT_UP: mListener.onUp(); break;
            case EVENT_FORWARD: mListener.onForward(); break;
            case EVENT_BACKWARD: mListener.onBackward(); break;
        }
    }
}
