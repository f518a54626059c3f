/*
 * Base class for the slide animators that move wizard pages on and off screen. The wizard calls
 * animateIn on the incoming page's animator and animateOut on the outgoing page's animator, and
 * passes each the other's animator. Each call runs a subclass prepare step and then a perform
 * step. The perform step returns the animation length in milliseconds, and the wizard waits that
 * long before its lifecycle calls. Screen width and layout direction decide the off-screen
 * offsets.
 */
package com.zalrafen.phone.ride.ui;

import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.zalrafen.phone.ride.managers.PhoneLog;

public abstract class BasePageAnimator {
	public static final String TAG = "PageAnimator";
	public final DisplayMetrics displayMetrics;
    public final ViewGroup container;
    /**
     * Set on every animateIn or animateOut call to the other page's animator, or to null for the
     * first page, so perform steps can read it.
     */
    public BasePageAnimator otherAnimator;

    public BasePageAnimator(@NonNull ViewGroup container) {
        this.container = container;

        displayMetrics = container.getResources().getDisplayMetrics();

        // This call runs inside the base constructor, before any subclass constructor body, so
        // fields a subclass assigns in its own constructor are still unset here.
        initViews();
    }

    public final void setHidden() {
        container.setVisibility(View.INVISIBLE);
    }

    public <T extends View> T findViewById(int id) {
        return container.findViewById(id);
    }

    /**
     * Returns an offset of one full screen width in pixels. On a 1080-pixel-wide left-to-right
     * screen, a forward move gives +1080 for entering and -1080 for leaving, and a backward move
     * gives the reverse. Right-to-left layouts flip every sign.
     */
    public int getOutOfScreenPositionX(boolean moveForward, boolean animateIn) {
        boolean isRightToLeft = isRightToLeftApplication();

        int sign = 1;
        if (animateIn) {
            sign = moveForward ? 1 : -1;
            sign *= displayMetrics.widthPixels;
        } else {
            sign = moveForward ? -1 : 1;
            sign *= displayMetrics.widthPixels;
        }
        sign *= isRightToLeft ? -1 : 1;

        return sign;
    }


    public final int animateIn(BasePageAnimator outAnimator, boolean moveForward) {
        otherAnimator = outAnimator;
        PhoneLog.d(container.getContext(), TAG, getClass().getSimpleName() + " animateIn outAnimator=" + (outAnimator != null ? outAnimator.getClass().getSimpleName() : "N/A") + " moveForward=" + moveForward, null);
        prepareAnimateIn(outAnimator, moveForward);
        container.setVisibility(View.VISIBLE);
        return performAnimateIn(moveForward);
    }

    public final int animateOut(BasePageAnimator inAnimator, boolean moveForward) {
        otherAnimator = inAnimator;
        PhoneLog.d(container.getContext(), TAG, getClass().getSimpleName() + " animateOut inAnimator=" + (inAnimator != null ? inAnimator.getClass().getSimpleName() : "N/A") + " moveForward=" + moveForward, null);
        prepareAnimateOut(inAnimator, moveForward);
        return performAnimateOut(moveForward);
    }

    public boolean isRightToLeftApplication() {
        return container.getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public abstract void initViews();
    public abstract int performAnimateIn(boolean moveForward);
    public abstract int performAnimateOut(boolean moveForward);
    public abstract void prepareAnimateIn(BasePageAnimator outAnimator, boolean moveForward);
    public void prepareAnimateOut(BasePageAnimator inAnimator, boolean moveForward) {}
}
