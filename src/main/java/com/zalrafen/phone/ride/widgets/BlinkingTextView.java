/*
 * A TextView that runs a one-second pulse from full opacity and size down to 0.3 opacity and 95%
 * size, with repeat count -1 and reverse mode. The pulse starts in every constructor and again
 * whenever the view is set VISIBLE; stop clears it.
 */
package com.zalrafen.phone.ride.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

public class BlinkingTextView extends TextView {
    public BlinkingTextView(Context context) {
        super(context);

        start();
    }

    public BlinkingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        start();
    }

    public BlinkingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        start();
    }

    @Override
    public void setVisibility(int visibility) {
        // Starting again on VISIBLE is needed because blinkImage returns early while the view is
        // hidden, so a text view created hidden would never pulse.
        super.setVisibility(visibility);

        if (visibility == VISIBLE) {
            start();
        }
    }

    public void start() {
        blinkImage();
    }

    public void stop() {
        clearAnimation();
    }

    ///region Blinking

    private void blinkImage() {
        if (getVisibility() != VISIBLE) {
            return;
        }
        // Clearing first means a call to start while a pulse is running restarts it from the
        // beginning.
        clearAnimation();
        AnimationSet s = new AnimationSet(true);
        s.setDuration(1000);
        s.setInterpolator(new LinearInterpolator());
        s.setRepeatCount(-1);
        s.setRepeatMode(Animation.REVERSE);
        s.addAnimation(new AlphaAnimation(1.0f, 0.3f));
        // A ScaleAnimation built without pivot values scales about the view's top-left corner, so
        // the text shrinks toward that corner.
        s.addAnimation(new ScaleAnimation(1f, 0.95f, 1f, 0.95f));
        startAnimation(s);
    }

    ///endregion
}
