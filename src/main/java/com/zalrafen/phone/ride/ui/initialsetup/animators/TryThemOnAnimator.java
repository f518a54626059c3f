/*
 * Animates a page that shows a glasses image above a title, a description and a next button,
 * sliding the texts horizontally with staggered starts. prepareAnimateIn puts the views one screen
 * width away and makes them transparent, and performAnimateIn then brings them back. When the page
 * being moved to is a PersonalFitAnimator, prepareAnimateOut records that page's glasses
 * rectangle. performAnimateOut then shrinks this page's glasses toward that rectangle instead of
 * sliding them away.
 */
package com.zalrafen.phone.ride.ui.initialsetup.animators;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.ui.BasePageAnimator;
import com.zalrafen.phone.ride.utils.UIUtils;

public class TryThemOnAnimator extends BasePageAnimator {

    public View titleText;
    public View descText;
    public View nextButton;
    public View glassesImage;

    public Rect glassesOutTargetRect;

    public TryThemOnAnimator(final ViewGroup container) {
        super(container);
    }

    @Override
    public void initViews() {
        titleText = findViewById(R.id.txtTitle);
        descText = findViewById(R.id.txtDescription);
        nextButton = findViewById(R.id.btnNext);
        glassesImage = findViewById(R.id.imgGlasses);
    }

    @Override
    public void prepareAnimateIn(BasePageAnimator from, boolean next) {
        // Going forward, the views start one screen width to the right (+width); going back, they
        // start one width to the left (-width).
        final int movePixels = (next ? 1 : -1) * displayMetrics.widthPixels;

        titleText.setAlpha(0.f);
        titleText.setTranslationX((float) movePixels);

        descText.setAlpha(0.f);
        descText.setTranslationX((float) movePixels);

        glassesImage.setAlpha(0.f);
        // When going back, the glasses are not pushed off screen, so they animate back from
        // wherever the last out-animation left them, including any shrink toward another page's
        // rectangle.
        if (next) {
            glassesImage.setTranslationX((float) movePixels);
        }

        nextButton.setAlpha(0.f);
        nextButton.setTranslationX((float) movePixels);
    }

    @Override
    public void prepareAnimateOut(BasePageAnimator to, boolean next) {
        // The rectangle is assigned only here, so for any other target page the field keeps
        // whatever value it already held.
        if (to instanceof PersonalFitAnimator) {
            glassesOutTargetRect = ((PersonalFitAnimator)to).getGlassesImageRect();
        }
    }

    @Override
    public int performAnimateIn(final boolean next) {
        // The glasses return to zero translation and full scale and opacity after two item delays,
        // taking 1.5 times the usual duration when coming back. The returned value counts only the
        // text items.
        UIUtils.animate(glassesImage)
               .translationY(0)
               .translationX(0)
               .alpha(1.f)
               .scaleX(1.f)
               .scaleY(1.f)
               .setDuration(next ? UIUtils.ANIMATION_DURATION : (long)(UIUtils.ANIMATION_DURATION*1.5f))
               .setStartDelay(UIUtils.ANIMATION_ITEM_DELAY * 2);

        //animate the rest of the elements
        return UIUtils.ANIMATION_DURATION + performAnimation(1.f, 0, 0);
    }

    @Override
    public int performAnimateOut(final boolean next) {
        float scaleX = 0;
        float scaleY = 0;
        int[] outPos = new int[2];
        float alpha = 0f;
        Rect finalRect = glassesOutTargetRect;
        if (finalRect != null) {
            glassesImage.getLocationOnScreen(outPos);
            // The scale comes from height alone and is used for both axes: a 100 px tall target
            // and a 400 px tall image give 0.25.
            scaleY = ((float) finalRect.height()) / glassesImage.getMeasuredHeight();
            scaleX = scaleY;
            int deltaX = finalRect.left - outPos[0];
            int deltaY = finalRect.top - outPos[1];
            // Continuing the example, a 200 px gap between the image's on-screen top and the
            // target's top gives (1 - 0.25) * 200 / 2 = 75 px of vertical translation.
            float tempHack = ((1.f - scaleY) * deltaY) / 2.0f;
            /*
            * When we want to animate the (scaled) image exactly, x to x, w to w, y to y, h to h, we must remember
            * that ImageView's still take up 'h' amount of vertical space even when the image is scaled down...
            * The tempHack is used as a 'simple' solution, but is actually an approximation given that the center of
            * the image is not congruent to the center that is used for the scale operation.
            */
            UIUtils.animate(glassesImage)
                   .translationX(deltaX)
                   .translationY(tempHack)
                   .scaleX(scaleX)
                   .scaleY(scaleY)
                   .setDuration((long)(UIUtils.ANIMATION_DURATION*1.5f))
                   .alpha(alpha)
                   .setStartDelay(UIUtils.ANIMATION_ITEM_DELAY * 2);
        } else {
            // Without a target rectangle, the glasses fade while sliding one screen width out:
            // left when going forward, right when going back.
            UIUtils.animate(glassesImage)
                   .translationX((next ? -1 : 1) * displayMetrics.widthPixels)
                   .setDuration((long)(UIUtils.ANIMATION_DURATION*1.5f))
                   .alpha(alpha)
                   .setStartDelay(UIUtils.ANIMATION_ITEM_DELAY * 2);
        }

        return UIUtils.ANIMATION_DURATION + performAnimation(0.f, (next ? -1 : 1) * displayMetrics.widthPixels, 0) ;
    }

    /**
     * Starts the title, the description and the button at one, two and three item delays, each for
     * the normal duration, and returns three item delays; callers add one duration to get the
     * moment the button finishes.
     */
    private int performAnimation(float finalAlpha, int finalTranslationX, int finalTranslationY) {
        int totalDelay = 0;
        totalDelay += UIUtils.ANIMATION_ITEM_DELAY;
        UIUtils.animate(titleText)
               .translationY(finalTranslationY)
               .translationX(finalTranslationX)
               .alpha(finalAlpha)
               .setDuration(UIUtils.ANIMATION_DURATION)
               .setStartDelay(totalDelay);
        totalDelay += UIUtils.ANIMATION_ITEM_DELAY;
        UIUtils.animate(descText)
               .translationY(finalTranslationY)
               .translationX(finalTranslationX)
               .alpha(finalAlpha)
               .setDuration(UIUtils.ANIMATION_DURATION)
               .setStartDelay(totalDelay);
        totalDelay += UIUtils.ANIMATION_ITEM_DELAY;
        UIUtils.animate(nextButton)
               .translationY(finalTranslationY)
               .translationX(finalTranslationX)
               .alpha(finalAlpha)
               .setDuration(UIUtils.ANIMATION_DURATION)
               .setStartDelay(totalDelay);
        return totalDelay;
    }

    /**
     * Builds screen-space bounds from getLocationOnScreen plus the measured size; an image at (40,
     * 300) measuring 200 by 100 yields left 40, top 300, right 240 and bottom 400.
     */
    public Rect getGlassesImageRect() {
        Rect out = new Rect();
        int[] outPos = new int[2];
        glassesImage.getLocationOnScreen(outPos);
        out.left = outPos[0];
        out.top = outPos[1];
        out.right = out.left + glassesImage.getMeasuredWidth();
        out.bottom = out.top + glassesImage.getMeasuredHeight();
        return out;
    }

}
