/*
 * Turns touches on a panel into controller input: drags become running offsets, and taps, double
 * taps, long presses and swipes become ControllerButtonType values. onTouch feeds each event to a
 * GestureDetector whose inner GestureListener classifies the gesture. Swipes and drags are
 * reported at once, while taps may wait in a Timer so that a following double tap can replace
 * them. Taps, double taps and long presses are posted through handler before gestureTriggered
 * vibrates and calls tapListener. When clickableParentView is set, a single tap is instead
 * replayed onto that view as a synthetic down and up.
 */
package com.zalrafen.phone.ride.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalrafen.phone.ride.managers.VibrateManager;

import java.util.Timer;
import java.util.TimerTask;

public class TrackpadWidget extends RelativeLayout implements View.OnTouchListener
{
    /**
     * An inner class, so it reads and writes the widget's listener, timer, handler and flags
     * directly.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        /* Constants */

        public static final int SWIPE_DISTANCE_THRESHOLD   = 100;
        public static final int SWIPE_VELOCITY_THRESHOLD   = 100;


        /* Attributes */

        public float startX, startY;


        /* Inherited methods */

        @Override
        /**
         * Canceling the single tap detection if doubleTap is enabled
         */
        public boolean onDoubleTap(MotionEvent e)
        {
            if (doubleTapEnabled)
            {
                // The detector calls this on the second tap of a quick pair; cancelling the timer
                // drops the CENTER queued by the first tap, so only CENTER_DOUBLE is reported.
                cancelTapDelayTimer();
                notifyOnMainThread(ControllerButtonType.CENTER_DOUBLE);
                return true;
            }
            else return false;
        }

        @Override
        public boolean onDown(MotionEvent event)
        {
            // Resetting on each touch-down makes every drag start from zero, so onScroll reports
            // the offset of the current gesture only.
            startX = 0;
            startY = 0;
            // Returning true marks the down event as handled, which keeps the following move and
            // up events coming through onTouch.
            return true;
        }

        @Override
        /**
         * Detects horizontal and vertical swipes
         */
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
        {
            boolean result = false;
            float diffY = event2.getY() - event1.getY();
            float diffX = event2.getX() - event1.getX();
            // The larger displacement picks the axis. Example: diffX 150, diffY 40 and velocityX
            // 500 give RIGHT; diffX -150 at the same speed gives LEFT; equal |diffX| and |diffY|
            // match neither branch and nothing fires.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        // Fling callbacks already run on the thread that delivers touches, so
                        // swipes call gestureTriggered directly without the handler.
                        gestureTriggered(ControllerButtonType.RIGHT);
                    } else {
                        gestureTriggered(ControllerButtonType.LEFT);
                    }
                    result = true;
                }
            } else if (Math.abs(diffY) > Math.abs(diffX) && Math.abs(diffY) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffY > 0) {
                    gestureTriggered(ControllerButtonType.DOWN);
                } else {
                    gestureTriggered(ControllerButtonType.UP);
                }
                result = true;
            }
            return result;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            // A long press is reported only in double-tap mode, where it waits through the same
            // TAP_DELAY timer as a single tap; otherwise it is ignored.
            if (doubleTapEnabled) {
                scheduleTapDelayTimer(ControllerButtonType.CENTER_LONG);
            }
        }

        @Override
        /**
         * Accumulates the drag offset and reports it to the listener
         */
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // distanceX and distanceY are the previous position minus the current one, so
            // subtracting accumulates displacement. Example: moving right by 10 px, then 5 px,
            // gives distanceX -10 and -5, and startX is reported as 10, then 15.
            startX -= distanceX;
            startY -= distanceY;

            if (tapListener != null) {
                tapListener.viewDragged(TrackpadWidget.this, startX, startY);
            }
            return true;
        }

        @Override
        /**
         * Forwards the tap to clickableParentView, or reports a center tap
         */
        public boolean onSingleTapUp(MotionEvent e)
        {
            // Tap forwarding comes before double-tap handling and the listener: this branch
            // reports no CENTER.
            if (clickableParentView != null)
            {
                /* Mocks a single tap on the clickable parent view */
                MotionEvent touchDown = MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis() + 5,
                        MotionEvent.ACTION_DOWN,
                        e.getX(),
                        e.getY(),
                        0
                );
                // The down event goes out now and the up 10 ms later on the parent's message
                // queue, so the parent sees a complete press and release at the tap's coordinates.
                clickableParentView.dispatchTouchEvent(touchDown);

                clickableParentView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MotionEvent touchUp = MotionEvent.obtain(
                                SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis() + 5,
                                MotionEvent.ACTION_UP,
                                e.getX(),
                                e.getY(),
                                0
                        );
                        clickableParentView.dispatchTouchEvent(touchUp);
                    }
                }, 10);
                return false;
            }
            else if (doubleTapEnabled) {
                // In double-tap mode the CENTER is held for TAP_DELAY so onDoubleTap can still
                // cancel it; otherwise it is posted right away.
                scheduleTapDelayTimer(ControllerButtonType.CENTER);
            }
            else {
                notifyOnMainThread(ControllerButtonType.CENTER);
            }
            return true;
        }


        /* Private methods */

        private void cancelTapDelayTimer()
        {
            // Nulling the reference lets later schedules and cancels see that nothing is pending.
            if (singleTapDelayTimer != null) {
                singleTapDelayTimer.cancel();
                singleTapDelayTimer = null;
            }
        }

        private void notifyOnMainThread(final ControllerButtonType buttonType)
        {
            // For delayed taps this runs on the Timer thread; the reference is cleared because
            // that timer has fired, and the post moves the listener call onto the thread that
            // created handler.
            singleTapDelayTimer = null;
            handler.post(new Runnable() {
                public void run() {
                    gestureTriggered(buttonType);
                }
            });
        }

        private void scheduleTapDelayTimer(final ControllerButtonType buttonType)
        {
            // Cancelling first keeps at most one pending tap, so a newer tap or long press
            // replaces one still waiting. Each call starts a new Timer with its own background
            // thread.
            cancelTapDelayTimer();
            singleTapDelayTimer = new Timer();
            singleTapDelayTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    notifyOnMainThread(buttonType);
                }
            }, TAP_DELAY /* 250 */ );
        }
    }


    /* Private constants */

    private static final int TAP_DELAY = 250;

    /* Attributes */

    public View clickableParentView;
    /**
     * These fields are public and read directly by GestureListener; clickableParentView,
     * tapListener and doubleTapEnabled are also set through the setters below.
     */
    public GestureDetector gestureDetector;
    public TrackpadListener tapListener;
    /**
     * Created only outside layout-editor preview, on the thread that constructs the view, and used
     * to bring tap results back to it.
     */
    public Handler handler;
    /**
     * Holds the pending delayed tap, or null when none is waiting; both the timer thread and the
     * touch thread change it.
     */
    public Timer singleTapDelayTimer;
    public boolean doubleTapEnabled;


    public TrackpadWidget(Context context)
    {
        super(context);
        init(context);
    }

    public TrackpadWidget(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public TrackpadWidget(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        // A SimpleOnGestureListener is also registered as the detector's double-tap listener,
        // which is what makes onDoubleTap fire.
        gestureDetector = new GestureDetector(context, new GestureListener());
        // The widget is its own touch listener, so touches reach onTouch before the view's own
        // onTouchEvent.
        setOnTouchListener(this);

        if (!isInEditMode()) {
            handler = new Handler();
        }
    }

    private void vibrateFeedback(ControllerButtonType buttonType)
    {
        long[] vibration = null;
        // CENTER_DOUBLE and CENTER_LONG get their own patterns; every other type, including swipes
        // and a plain CENTER, falls back to VIBRATE_SHORT.
        switch (buttonType)
        {
            case CENTER_DOUBLE:     vibration = VibrateManager.VIBRATE_DOUBLE;      break;
            case CENTER_LONG:       vibration = VibrateManager.VIBRATE_LONG;        break;

            default:                vibration = null;                               break;
        }
        if (vibration == null) {
            vibration = VibrateManager.VIBRATE_SHORT;
        }
        VibrateManager.vibrate(getContext(), vibration);
    }


    /* Public methods */

    public void gestureTriggered(ControllerButtonType buttonType)
    {
        // Vibration happens even when no listener is set.
        vibrateFeedback(buttonType);
        if (tapListener == null) return;
        tapListener.buttonTapped(this, buttonType);
    }

    public View getClickableParentView()
    {
        return clickableParentView;
    }

    public boolean isDoubleTapEnabled()
    {
        return doubleTapEnabled;
    }

    public void setClickableParentView(View clickableParentView)
    {
        this.clickableParentView = clickableParentView;
    }

    public void setDoubleTapEnabled(boolean enabled)
    {
        doubleTapEnabled = enabled;
    }

    public void setTapListener(TrackpadListener listener)
    {
        tapListener = listener;
    }


    /* Inherited methods */

    @Override
    /**
     * Overrides onTouch to receive events
     */
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        // Stops ancestors such as scroll containers from intercepting the rest of this gesture, so
        // drags stay on the trackpad.
        getParent().requestDisallowInterceptTouchEvent(true);
        // The detector's result is the touch-handled flag; the true from onDown on the down event
        // keeps later events arriving.
        return gestureDetector.onTouchEvent(motionEvent);
    }
}
