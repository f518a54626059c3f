/*
 * Animates a page with an image, a title and a done button in and out of view. prepareAnimateIn
 * must run first: it sets the image to zero scale, and the title and button to an off-screen X
 * offset from the base class and full transparency. performAnimateIn then brings all three back to
 * rest, and performAnimateOut reverses this. Both perform methods return how many milliseconds the
 * sequence lasts.
 */
package com.zalrafen.phone.ride.ui.initialsetup.animators;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.ui.BasePageAnimator;
import com.zalrafen.phone.ride.utils.UIUtils;

public class ThankYouPageAnimator extends BasePageAnimator {

    public View imageView;
    public View titleView;
    public View doneButton;

    public ThankYouPageAnimator(final ViewGroup container) {
        super(container);
    }

    @Override
    public void initViews() {
        imageView = findViewById(R.id.imgView);
        titleView = findViewById(R.id.txtTitle);
        doneButton = findViewById(R.id.btnDone);
    }

    @Override
    public int performAnimateIn(final boolean next) {
        UIUtils.animate(imageView)
               .scaleX(1.f)
               .scaleY(1.f)
               .setDuration(UIUtils.ANIMATION_DURATION)
               .setInterpolator(new DecelerateInterpolator());
        UIUtils.animate(titleView)
               .translationX(0.f)
               .alpha(1.f)
               .setDuration(UIUtils.ANIMATION_DURATION);
        UIUtils.animate(doneButton)
               .translationX(0.f)
               .alpha(1.f)
               .setDuration(UIUtils.ANIMATION_DURATION)
               .setStartDelay(UIUtils.ANIMATION_ITEM_DELAY);
        // The button starts one item delay after the other views, so the sequence ends at one
        // duration plus one item delay; for example, a 300 ms duration and a 100 ms delay would
        // give 400.
        return UIUtils.ANIMATION_DURATION + UIUtils.ANIMATION_ITEM_DELAY;
    }

    @Override
    public int performAnimateOut(final boolean next) {
        final int movePixels = getOutOfScreenPositionX(next, false);
        UIUtils.animate(imageView)
               .scaleX(0.f)
               .scaleY(0.f)
               .setDuration(UIUtils.ANIMATION_DURATION)
               .setInterpolator(null);
        UIUtils.animate(titleView)
               .translationX(movePixels)
               .alpha(0.f)
               .setDuration(UIUtils.ANIMATION_DURATION);
        UIUtils.animate(doneButton)
               .translationX(movePixels)
               .alpha(0.f)
               .setDuration(UIUtils.ANIMATION_DURATION)
               .setStartDelay(UIUtils.ANIMATION_ITEM_DELAY);
        return UIUtils.ANIMATION_DURATION + UIUtils.ANIMATION_ITEM_DELAY;
    }

    @Override
    public void prepareAnimateIn(BasePageAnimator from, boolean next) {
        imageView.setScaleX(0.f);
        imageView.setScaleY(0.f);

        final int movePixels = getOutOfScreenPositionX(next, true);
        // Title and button start at the off-screen offset and fully transparent, which
        // performAnimateIn brings back to zero and opaque.
        titleView.setTranslationX((float) movePixels);
        titleView.setAlpha(0.f);
        doneButton.setTranslationX((float) movePixels);
        doneButton.setAlpha(0.f);
    }
}
