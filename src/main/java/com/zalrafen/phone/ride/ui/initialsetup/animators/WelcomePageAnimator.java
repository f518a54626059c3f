/*
 * Animates the welcome page: the title, subtitle, description and two buttons rise 25 dp into
 * place while fading in, and a glasses image grows from 0.6 scale and plays its frame animation
 * once. prepareAnimateIn sets that starting state. performAnimateIn and performAnimateOut then run
 * one shared routine with different targets; the out case fades everything and moves it sideways
 * to a position the base class computes. Both return the milliseconds until the last button
 * finishes.
 */
package com.zalrafen.phone.ride.ui.initialsetup.animators;

import android.graphics.drawable.AnimationDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.ui.BasePageAnimator;
import com.zalrafen.phone.ride.ui.BaseWizardPage;
import com.zalrafen.phone.ride.utils.UIUtils;

public class WelcomePageAnimator extends BasePageAnimator {

    public TextView titleText;
    public TextView subtitleText;
    public TextView descriptionText;
    public Button dontHaveGlassesButton;
    public Button connectButton;
    public ImageView imageView;

    public WelcomePageAnimator(final BaseWizardPage wizardPage) {
        // The page's view becomes the container that initViews searches.
        super(wizardPage.getView());
    }

    @Override
    public void initViews() {
        // Each lookup is cast to a concrete widget type, so the layout must use a TextView, Button
        // or ImageView for these ids, or the cast throws.
        titleText = (TextView) UIUtils.findViewById(container, R.id.txtTitle);
        subtitleText = (TextView) UIUtils.findViewById(container, R.id.txtSubtitle);
        descriptionText = (TextView) UIUtils.findViewById(container, R.id.txtDescription);
        dontHaveGlassesButton = (Button) UIUtils.findViewById(container, R.id.btnDontHaveGlasses);
        connectButton = (Button) UIUtils.findViewById(container, R.id.btnConnectGlasses);
        imageView = (ImageView) UIUtils.findViewById(container, R.id.imgGlasses);
    }

    @Override
    public void prepareAnimateIn(BasePageAnimator from, boolean next) {
        int offsetY = UIUtils.dpToPixels(container.getContext(), 25);

        titleText.setTranslationY((float) offsetY);
        subtitleText.setTranslationY((float) offsetY);
        descriptionText.setTranslationY((float) offsetY);
        dontHaveGlassesButton.setTranslationY((float) offsetY);
        connectButton.setTranslationY((float) offsetY);

        // Horizontal offsets are cleared here, since animating out leaves these views shifted
        // sideways.
        titleText.setTranslationX(0.f);
        subtitleText.setTranslationX(0.f);
        descriptionText.setTranslationX(0.f);
        dontHaveGlassesButton.setTranslationX(0.f);
        connectButton.setTranslationX(0.f);

        imageView.setTranslationX(0.f);
        //the image scale-animation begins as if it were far away
        imageView.setScaleX(0.6f);
        imageView.setScaleY(0.6f);

        titleText.setAlpha(0.f);
        subtitleText.setAlpha(0.f);
        descriptionText.setAlpha(0.f);
        dontHaveGlassesButton.setAlpha(0.f);
        connectButton.setAlpha(0.f);
        imageView.setAlpha(0.f);
    }

    @Override
    public int performAnimateIn(final boolean next) {
        return performAnimation(1.f, 0, 0);
    }

    @Override
    public int performAnimateOut(final boolean next) {
        // The direction argument is not used; the out position is always requested with true.
        return performAnimation(0.f, getOutOfScreenPositionX(true, false), 0);
    }

    /**
     * Start delays are staggered: the title at one item delay, the subtitle at two, the
     * description and connect button at three, and the other button at four. The returned value is
     * four item delays plus one duration.
     */
    private int performAnimation(float finalAlpha, int finalXMovePixels, int finalYMovePixels) {
        int totalDelay = 0;
        totalDelay += UIUtils.ANIMATION_ITEM_DELAY;
        UIUtils.animate(titleText)
               .translationY(finalYMovePixels)
               .translationX(finalXMovePixels)
               .alpha(finalAlpha)
               .setDuration(UIUtils.ANIMATION_DURATION)
               .setStartDelay(totalDelay);
        totalDelay += UIUtils.ANIMATION_ITEM_DELAY;
        UIUtils.animate(subtitleText)
               .translationY(finalYMovePixels)
               .translationX(finalXMovePixels)
               .alpha(finalAlpha)
               .setDuration(UIUtils.ANIMATION_DURATION)
               .setStartDelay(totalDelay);
        totalDelay += UIUtils.ANIMATION_ITEM_DELAY;
        UIUtils.animate(descriptionText)
               .translationY(finalYMovePixels)
               .translationX(finalXMovePixels)
               .alpha(finalAlpha)
               .setDuration(UIUtils.ANIMATION_DURATION)
               .setStartDelay(totalDelay);

        // No start delay is set for the image, and it always scales back to 1. It runs the normal
        // duration when moving sideways and 1200 ms when the X target is 0, as performAnimateIn
        // passes.
        UIUtils.animate(imageView)
               .translationX(finalXMovePixels)
               .alpha(finalAlpha)
               .scaleX(1.f)
               .scaleY(1.f)
               .setDuration(finalXMovePixels != 0 ? UIUtils.ANIMATION_DURATION : 1200);
        // The image's drawable must be an AnimationDrawable, or this cast fails. One-shot makes
        // the frames play once, and start is skipped while the animation is already running.
        AnimationDrawable animDrawable = (AnimationDrawable) imageView.getDrawable();
        animDrawable.setOneShot(true);
        if (!animDrawable.isRunning()) {
            animDrawable.start();
        }

        UIUtils.animate(connectButton)
               .translationY(finalYMovePixels)
               .translationX(finalXMovePixels)
               .alpha(finalAlpha)
               .setDuration(UIUtils.ANIMATION_DURATION)
               .setStartDelay(totalDelay);
        totalDelay += UIUtils.ANIMATION_ITEM_DELAY;
        UIUtils.animate(dontHaveGlassesButton)
               .translationY(finalYMovePixels)
               .translationX(finalXMovePixels)
               .alpha(finalAlpha)
               .setDuration(UIUtils.ANIMATION_DURATION)
               .setStartDelay(totalDelay);
        return totalDelay + UIUtils.ANIMATION_DURATION;
    }



}
