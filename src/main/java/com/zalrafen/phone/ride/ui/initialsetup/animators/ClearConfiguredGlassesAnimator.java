/*
 * Animates a page that shows a pulsing glasses image. prepareAnimateIn hides the icons, error
 * views and buttons, and performAnimateIn then brings in the title, description and glasses image
 * and starts the pulsator. Three methods then show outcomes. animateWhenBluetoothOff swaps the
 * glasses for a Bluetooth icon, animateWhenBluetoothOn swaps that icon for a check and shrinks and
 * stops the pulsator, and animateError replaces the description with failure text and raises two
 * buttons. performAnimateOut staggers the texts and buttons off screen and shrinks the images.
 */
package com.zalrafen.phone.ride.ui.initialsetup.animators;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.ui.BasePageAnimator;
import com.zalrafen.phone.ride.utils.UIUtils;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public class ClearConfiguredGlassesAnimator extends BasePageAnimator {
    public View titleText;
    public View errorImage;
    public View descriptionText;
    public View glassesImage;
    public View bluetoothImage;
    public View checkedImage;
    public View openBluetoothButton;
    public View exitSetupButton;
    public PulsatorLayout pulsator;
    public TextView failureDescription;

    public ClearConfiguredGlassesAnimator(ViewGroup contentView) {
        super(contentView);
    }

    /**
     * Cross-fades the glasses to the Bluetooth icon while both spin towards 1080 degrees, which is
     * three full turns from 0.
     */
    public void animateWhenBluetoothOff() {
        UIUtils.animate(glassesImage).alpha(0f).rotation(1080f).setDuration(UIUtils.ANIMATION_DURATION);
        UIUtils.animate(bluetoothImage).alpha(1f).rotation(1080f).setDuration(UIUtils.ANIMATION_DURATION);
    }

    public void animateWhenBluetoothOn() {
        UIUtils.animate(bluetoothImage).alpha(0f).rotation(1080f).setDuration(UIUtils.ANIMATION_DURATION);
        UIUtils.animate(checkedImage).alpha(1f).rotation(1080f).setDuration(UIUtils.ANIMATION_DURATION);
        // The pulsator is stopped only after it has shrunk to scale 0, so the pulse stays visible
        // while it shrinks.
        UIUtils.animate(pulsator).scaleX(0f).scaleY(0f).setDuration(UIUtils.ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                pulsator.stop();
            }
        });
    }

    public void animateError() {
        // Views are made VISIBLE first because prepareAnimateIn left them INVISIBLE with alpha 0.
        exitSetupButton.setVisibility(View.VISIBLE);
        openBluetoothButton.setVisibility(View.VISIBLE);
        errorImage.setVisibility(View.VISIBLE);
        failureDescription.setVisibility(View.VISIBLE);


        // The old description fades out upward by its own height while failureDescription rises
        // into its place from one height below.
        UIUtils.animate(descriptionText).alpha(0f).translationX(0).translationY(-1 * descriptionText.getMeasuredHeight()).setDuration(UIUtils.ANIMATION_DURATION);
        UIUtils.animate(failureDescription).alpha(1f).translationX(0).translationY(0).setDuration(UIUtils.ANIMATION_DURATION);

        UIUtils.animate(errorImage).alpha(1f).rotation(1080f).setDuration(UIUtils.ANIMATION_DURATION);
        // Both the Bluetooth and check icons fade, since either may be showing when the error
        // arrives.
        UIUtils.animate(bluetoothImage).alpha(0f).rotation(1080f).setDuration(UIUtils.ANIMATION_DURATION);
        UIUtils.animate(checkedImage).alpha(0f).rotation(1080f).setDuration(UIUtils.ANIMATION_DURATION);
        UIUtils.animate(pulsator).scaleX(0f).scaleY(0f).setDuration(UIUtils.ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                pulsator.stop();
            }
        });


        UIUtils.animate(openBluetoothButton).translationY(0).alpha(1f).setDuration(UIUtils.ANIMATION_DURATION);
        // The exit button follows the Bluetooth settings button by one ANIMATION_ITEM_DELAY.
        UIUtils.animate(exitSetupButton).translationY(0).alpha(1f).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(UIUtils.ANIMATION_ITEM_DELAY);
    }

    @Override
    public int performAnimateIn(boolean fromRight) {
        int timeAccumulator = 0;

        UIUtils.animate(titleText).alpha(1).translationY(0).setDuration(UIUtils.ANIMATION_DURATION);
        UIUtils.animate(descriptionText).alpha(1).translationY(0).setDuration(UIUtils.ANIMATION_DURATION);
        UIUtils.animate(glassesImage).scaleX(1).scaleY(1).setDuration(UIUtils.ANIMATION_DURATION);
        pulsator.start();

        timeAccumulator = UIUtils.ANIMATION_DURATION;
        return timeAccumulator;
    }

    @Override
    public int performAnimateOut(boolean fromRight) {
        int timeAccumulator = 0;

        timeAccumulator += UIUtils.ANIMATION_ITEM_DELAY;
        UIUtils.animate(titleText).alpha(0).setStartDelay(timeAccumulator).translationY(-1 * titleText.getMeasuredHeight()).setDuration(UIUtils.ANIMATION_DURATION);
        timeAccumulator += UIUtils.ANIMATION_ITEM_DELAY;
        UIUtils.animate(descriptionText).alpha(0).setStartDelay(timeAccumulator).translationY(-1 * descriptionText.getMeasuredHeight()).setDuration(UIUtils.ANIMATION_DURATION);

        UIUtils.animate(glassesImage).scaleX(0f).scaleY(0f).setDuration(UIUtils.ANIMATION_DURATION);
        UIUtils.animate(bluetoothImage).scaleX(0f).scaleY(0f).setDuration(UIUtils.ANIMATION_DURATION);
        UIUtils.animate(checkedImage).scaleX(0f).scaleY(0f).setDuration(UIUtils.ANIMATION_DURATION);

        int resX = getOutOfScreenPositionX(fromRight, false);

        timeAccumulator += UIUtils.ANIMATION_ITEM_DELAY;
        UIUtils.animate(openBluetoothButton).translationX(resX).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(timeAccumulator);
        timeAccumulator += UIUtils.ANIMATION_ITEM_DELAY;
        UIUtils.animate(exitSetupButton).translationX(resX).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(timeAccumulator);

        timeAccumulator += UIUtils.ANIMATION_DURATION;

        return timeAccumulator;
    }

    @Override
    public void initViews() {
        titleText = container.findViewById(R.id.txtTitle);
        descriptionText = container.findViewById(R.id.txtDescription);
        glassesImage = container.findViewById(R.id.imgGlassesPulse);
        bluetoothImage = container.findViewById(R.id.imgBluetooth);
        checkedImage = container.findViewById(R.id.imgChecked);
        errorImage = container.findViewById(R.id.imgError);
        openBluetoothButton = container.findViewById(R.id.btnBluetoothSettings);
        exitSetupButton = container.findViewById(R.id.btnExitSetup);
        pulsator = (PulsatorLayout)UIUtils.findViewById(container, R.id.pulsator);
        failureDescription = (TextView)UIUtils.findViewById(container, R.id.txtFailureDescription);
    }

    @Override
    public void prepareAnimateIn(BasePageAnimator previous, boolean slide) {
        titleText.setAlpha(0f);
        titleText.setTranslationY(titleText.getMeasuredHeight());

        descriptionText.setVisibility(View.VISIBLE);
        descriptionText.setAlpha(0f);
        descriptionText.setTranslationY(descriptionText.getMeasuredHeight());

        glassesImage.setScaleX(0f);
        glassesImage.setScaleY(0f);

        bluetoothImage.setAlpha(0f);
        bluetoothImage.setScaleX(1f);
        bluetoothImage.setScaleY(1f);
        checkedImage.setAlpha(0f);
        checkedImage.setScaleX(1f);
        checkedImage.setScaleY(1f);
        pulsator.setScaleX(1f);
        pulsator.setScaleY(1f);

        errorImage.setVisibility(View.INVISIBLE);
        errorImage.setAlpha(0f);

        openBluetoothButton.setVisibility(View.INVISIBLE);
        // Both buttons start one error-image height below their place, and animateError raises
        // them to 0 from there.
        openBluetoothButton.setTranslationY(errorImage.getMeasuredHeight());
        openBluetoothButton.setAlpha(0f);

        exitSetupButton.setVisibility(View.INVISIBLE);
        exitSetupButton.setTranslationY(errorImage.getMeasuredHeight());
        exitSetupButton.setAlpha(0f);

        failureDescription.setVisibility(View.INVISIBLE);
        failureDescription.setAlpha(0f);
        failureDescription.setTranslationY(failureDescription.getMeasuredHeight());
    }
}
