/*
 * Moves a ViewPager either by user swipes or by a scripted fake drag, and lets callers switch
 * swipe paging off. animatePagerTransition stores a page count and starts one fake drag per page.
 * Each drag animates an integer from 0 to the view width over 350 ms and passes the per-frame
 * difference to fakeDragBy. When a drag ends, the counter is decremented and the next drag starts,
 * until the counter reaches zero and the callback fires. The animationInProgress flag is held for
 * the whole chain, so a request made during a chain returns without effect.
 */
package com.zalrafen.phone.ride.widgets;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.zalrafen.phone.ride.utils.Callback;

public class CustomViewPager extends ViewPager {

    public boolean isPagingEnabled = true;
    public int animatePageCounter;
    public boolean animationInProgress ;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When paging is disabled, touches are neither handled nor intercepted here, so swipes do
        // not move pages.
        return this.isPagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.isPagingEnabled && super.onInterceptTouchEvent(event);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.isPagingEnabled = pagingEnabled;
    }


    public void animatePagerTransition(final boolean forward, final Callback callback) {
        animatePagerTransition( forward, callback, 1 );
    }


    public void animatePagerTransition(final boolean forward, final Callback callback, int amount) {

        if (animationInProgress) {
            return;
        }

        // The counter is shared with the end listener below, which decrements it once per finished
        // drag.
        animatePageCounter = amount;

        animatePageTransitionPerPage(forward,callback);

    }

    private void animatePageTransitionPerPage(final boolean forward, final Callback callback) {
        animationInProgress = true;
        beginFakeDrag();

        // Animating across exactly the pager width moves the pager by one full page per drag.
        ValueAnimator fakeDragAnimator = ValueAnimator.ofInt(0, getWidth());

        fakeDragAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (isFakeDragging()) {
                    endFakeDrag();
                }

                animatePageCounter -- ;

                // With amount 3, the drags end with the counter at 2, 1 and 0, and only the third
                // clears the flag and calls onSuccess(null).
                if ( animatePageCounter == 0 ) {

                    animationInProgress = false;
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    animatePageTransitionPerPage(forward,callback);
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {
                endFakeDrag();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // The counter is 1 only on the last drag of a chain, so only the final page decelerates
        // and earlier pages move at constant speed.
        if( animatePageCounter == 1 )
            fakeDragAnimator.setInterpolator(new DecelerateInterpolator());
        else
            fakeDragAnimator.setInterpolator(new LinearInterpolator());

        fakeDragAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // This field belongs to the listener created for this drag, so each new drag starts
            // counting from 0.
            private int oldDragPosition = 0;

            public void onAnimationUpdate(ValueAnimator animator) {
                int dragPosition = (int) animator.getAnimatedValue();
                // fakeDragBy takes relative offsets, so the absolute animated value is turned into
                // a delta; animated values 0, 40 and 100 give offsets 40 and 60.
                int dragOffset = dragPosition - oldDragPosition;
                oldDragPosition = dragPosition;

                if (isFakeDragging()) {

                    // A negative offset scrolls toward the next page, so a forward move drags by
                    // negative amounts.
                    int m = (forward == true )? (-1) : (1);
                    fakeDragBy(m * dragOffset);
                }
            }
        });

        fakeDragAnimator.setDuration(350);
        fakeDragAnimator.start(); // start dragging
    }

    public boolean isAnimationInProgress(){
        return animationInProgress;
    }

}
