/*
 * Counts taps on one view, where a tap is a touch release, and reports each running count to a
 * listener. Once maxCount taps are reached it fires a completion callback and restarts from zero.
 */
package com.zalrafen.phone.ride.utils;

import android.view.MotionEvent;
import android.view.View;

public class TapCounter implements View.OnTouchListener {
    public View view;
    public int maxCount;
    public TapCounterListener tapCounterListener;
    public int counter;

    public TapCounter(View v, int maxCount, TapCounterListener listener) {
        this.view = v;
        this.maxCount = maxCount;
        this.tapCounterListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches on any other view clear the count and are left unconsumed.
        if (!v.equals(view)) {
            reset();
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                counter++;
                tapCounterListener.onTapCount(counter);
                // With maxCount 3, the third release reports 3, then completion, then resets; a
                // maxCount of zero or less completes on every tap.
                if (counter >= maxCount) {
                    tapCounterListener.onTapCountCompleted();
                    counter = 0;
                }
        }
        return true;
    }

    public void reset() {
        counter = 0;
    }

    public interface TapCounterListener {
        void onTapCount(int currentCount);

        void onTapCountCompleted();
    }
}
