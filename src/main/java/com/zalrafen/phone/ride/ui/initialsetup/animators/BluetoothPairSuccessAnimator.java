/*
 * Animates a pairing-success page. initViews finds the views, prepareAnimateIn makes them visible
 * and sets their start offsets, and both performAnimateIn and performAnimateOut run through
 * performAnimation with target values for alpha, translation, scale and interpolator. On the way
 * in, the progress bar fills to 100, and only when it reports finished do the success image and
 * bar scale up with a bounce. On the way out, the texts fade or slide, the image and bar shrink,
 * and the bar empties to 0.
 */
package com.zalrafen.phone.ride.ui.initialsetup.animators;

import android.animation.TimeInterpolator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.ui.BasePageAnimator;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.CustomProgressBar;

public class BluetoothPairSuccessAnimator extends BasePageAnimator {

    public CustomProgressBar progressBar;
    public ImageView successImage;
    public TextView connectedText;
    public TextView glassesNameText;
    public TextView connectedDescText;
    public Button nextButton;

    public BluetoothPairSuccessAnimator(ViewGroup rootView) {
        super(rootView);
    }

    @Override
    public void initViews() {
        progressBar = (CustomProgressBar) UIUtils.findViewById(container, R.id.progressBar);
        successImage = (ImageView) UIUtils.findViewById(container, R.id.imgSuccess);
        connectedText = (TextView) UIUtils.findViewById(container, R.id.txtConnected);
        glassesNameText = (TextView)UIUtils.findViewById(container, R.id.txtGlassesSuccessName);
        connectedDescText = (TextView) UIUtils.findViewById(container, R.id.txtConnectedDescription);
        nextButton = (Button)UIUtils.findViewById(container, R.id.btnNext);

    }

    @Override
    public void prepareAnimateIn(BasePageAnimator previous, boolean slide) {

        // The success image starts at scale 0 and grows only in the progress bar's finish
        // callback. The next button and the connected description start at the off-screen X.
        int outScreenPosition = getOutOfScreenPositionX(true, true);

        connectedDescText.setVisibility(View.VISIBLE);
        connectedText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        successImage.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        glassesNameText.setVisibility(View.VISIBLE);

        successImage.setScaleX(0f);
        successImage.setScaleY(0f);
        connectedText.setAlpha(0f);
        glassesNameText.setAlpha(0f);
        nextButton.setTranslationX(outScreenPosition);
        connectedText.setTranslationY(connectedText.getMeasuredHeight());
        connectedDescText.setAlpha(0f);
        connectedDescText.setTranslationX(outScreenPosition);
    }

    @Override
    public int performAnimateIn(boolean fromRight) {
        // Targets alpha 1, no translation and scale 1, with a bounce for the image scale-up.
        return performAnimation(true, 1f, 0, 0, 1, 1, new BounceInterpolator());
    }

    @Override
    public int performAnimateOut(boolean fromRight) {
        // Targets alpha 0, scale 0 and no interpolator, and slides the description and next button
        // to getOutOfScreenPositionX(true, false).
        return performAnimation(false, 0f, getOutOfScreenPositionX(true, false), 0, 0, 0, null);
    }

    public void setGlassesName(String name) {
        glassesNameText.setText(name);
    }

    /**
     * translationY moves only connectedText. The returned time is always ANIMATION_DURATION and
     * does not wait for the progress bar or the scale animations that follow it.
     */
    private int performAnimation(boolean animateIn, float alpha, int translationX, int translationY, final int scaleX, final int scaleY, final TimeInterpolator interpolator) {
        int timeAccumulator = 0;
        UIUtils.animate(connectedDescText).alpha(alpha).translationX(translationX).setDuration(UIUtils.ANIMATION_DURATION);
        UIUtils.animate(nextButton).translationX(translationX);
        UIUtils.animate(connectedText).alpha(alpha).translationY(translationY);
        UIUtils.animate(glassesNameText).alpha(alpha);

        final int imageDuration = 100;

        // 100 is passed to the progress bar's own setDuration, which times its fill or empty
        // animation.
        progressBar.setDuration(imageDuration);

        CustomProgressBar.AnimationFinishedListener listener = null;

        // On entry the scale-up waits for the bar's finish callback, so the image appears after
        // the fill. On exit no listener is used and the scale-down starts after one
        // ANIMATION_ITEM_DELAY.
        if(animateIn) {
            listener = new CustomProgressBar.AnimationFinishedListener() {
                @Override
                public void onFinish() {
                    UIUtils.animate(successImage).scaleX(scaleX).scaleY(scaleY).setInterpolator(interpolator).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(0);
                    UIUtils.animate(progressBar).scaleX(scaleX).scaleY(scaleY).setInterpolator(interpolator).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(0);
                }
            };
        } else {
            UIUtils.animate(successImage).scaleX(scaleX).scaleY(scaleY).setInterpolator(interpolator).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(UIUtils.ANIMATION_ITEM_DELAY);
            UIUtils.animate(progressBar).scaleX(scaleX).scaleY(scaleY).setInterpolator(interpolator).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(UIUtils.ANIMATION_ITEM_DELAY);
        }

        // Fills the bar to 100 on entry and empties it to 0 on exit, where listener is null.
        progressBar.setProgress(animateIn ? 100 : 0, true, listener);


        timeAccumulator = UIUtils.ANIMATION_DURATION;

        return timeAccumulator;
    }
}
