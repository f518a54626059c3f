/*
 * Animates the views of the download page: title, description and stop button slide horizontally,
 * while the progress bar, failure views and timeout text grow and shrink through their scale.
 * prepareAnimateIn places each view at its starting position and clears errorTextVisible, then
 * performAnimateIn and performAnimateOut run staggered transitions and return their total length.
 * Between those, the page calls startDownloading, animateFailed and animateTimeoutText as the OTA
 * state changes, switching between the progress view and the failure view. initViews has to fill
 * in the view fields before any of these methods run.
 */
package com.zalrafen.phone.ride.ui.ota;

import android.view.View;
import android.view.ViewGroup;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.ui.BasePageAnimator;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.CustomProgressBar;

public class DownloadUpdatePageAnimator extends BasePageAnimator {
    public View titleText;
    public View descriptionText;

    public CustomProgressBar progressBar;
    public View installTimeoutText;
    public View failureText;
    public View failureImage;
    public View failureDescription;
    public View stopButton;
    /**
     * Makes animateTimeoutText run its reveal at most once per page entry; only prepareAnimateIn
     * clears it, so startDownloading and animateFailed shrink the timeout text without allowing it
     * to be revealed again.
     */
    public boolean errorTextVisible;

    public DownloadUpdatePageAnimator(ViewGroup container) {
        super(container);
    }

    @Override
    public void initViews() {
        // Looks up the same view ids the page uses, so both classes act on the same view
        // instances.
        titleText = container.findViewById(R.id.txtTitle);
        descriptionText = container.findViewById(R.id.txtDescription);
        progressBar = (CustomProgressBar) container.findViewById(R.id.progressBar);
        installTimeoutText = findViewById(R.id.txtInstallError);
        failureImage = container.findViewById(R.id.imgFailure);
        failureText = container.findViewById(R.id.txtFailure);
        failureDescription = container.findViewById(R.id.txtFailureDescription);
        stopButton = container.findViewById(R.id.btnClose);
    }

    @Override
    public int performAnimateIn(boolean forward) {
        // The progress bar starts running before it scales up from 0, which prepareAnimateIn set.
        progressBar.start();

        // Staggered entry: title at no delay, description and progress bar after one item delay,
        // stop button after two.
        UIUtils.animate(titleText)
                .setStartDelay(0)
                .translationX(0f)
                .setDuration(UIUtils.ANIMATION_DURATION);

        UIUtils.animate(descriptionText)
                .setStartDelay(UIUtils.ANIMATION_ITEM_DELAY)
                .translationX(0f)
                .setDuration(UIUtils.ANIMATION_DURATION);

        UIUtils.animate(stopButton)
                .setStartDelay(UIUtils.ANIMATION_ITEM_DELAY * 2)
                .translationX(0f)
                .setDuration(UIUtils.ANIMATION_DURATION);

        UIUtils.animate(progressBar)
                .scaleY(1.0f)
                .scaleX(1.0f)
                .setStartDelay(UIUtils.ANIMATION_ITEM_DELAY)
                .setDuration(UIUtils.ANIMATION_DURATION);

        // The total covers the latest-starting animation, the stop button at two item delays plus
        // one duration; with a duration of 300 and a delay of 50 this gives 400.
        return UIUtils.ANIMATION_DURATION + UIUtils.ANIMATION_ITEM_DELAY * 2;
    }

    @Override
    public int performAnimateOut(boolean forward) {
        // Stopping the progress bar before it shrinks keeps it from running while the page leaves.
        progressBar.stop();

        UIUtils.animate(titleText)
                .setStartDelay(0)
                .translationX(getOutOfScreenPositionX(forward, false))
                .setDuration(UIUtils.ANIMATION_DURATION);

        UIUtils.animate(descriptionText)
                .setStartDelay(UIUtils.ANIMATION_ITEM_DELAY)
                .translationX(getOutOfScreenPositionX(forward, false))
                .setDuration(UIUtils.ANIMATION_DURATION);

        UIUtils.animate(progressBar)
                .scaleY(0f)
                .scaleX(0f)
                .setStartDelay(UIUtils.ANIMATION_ITEM_DELAY)
                .setDuration(UIUtils.ANIMATION_DURATION);

        // No start delay is set here, so the timeout text starts shrinking at once, at a constant
        // rate.
        UIUtils.animate(installTimeoutText)
                .scaleY(0f)
                .scaleX(0f)
                .setInterpolator(UIUtils.linearInterpolator)
                .setDuration(UIUtils.ANIMATION_DURATION);

        UIUtils.animate(failureImage)
                .scaleY(0f)
                .scaleX(0f)
                .setStartDelay(UIUtils.ANIMATION_ITEM_DELAY)
                .setDuration(UIUtils.ANIMATION_DURATION);

        UIUtils.animate(failureText)
                .scaleY(0f)
                .scaleX(0f)
                .setStartDelay(UIUtils.ANIMATION_ITEM_DELAY)
                .setDuration(UIUtils.ANIMATION_DURATION);

        UIUtils.animate(failureDescription)
                .scaleY(0f)
                .scaleX(0f)
                .setStartDelay(UIUtils.ANIMATION_ITEM_DELAY)
                .setDuration(UIUtils.ANIMATION_DURATION);

        // Reports the same total as performAnimateIn, so the wizard waits equally long in both
        // directions.
        return UIUtils.ANIMATION_DURATION + UIUtils.ANIMATION_ITEM_DELAY * 2;
    }

    @Override
    public void prepareAnimateIn(BasePageAnimator previousPage, final boolean forward) {
        // Clearing the flag lets the timeout text be revealed again on this visit.
        errorTextVisible = false;

        // Title, description and stop button start off-screen and slide in; the stop button keeps
        // full scale, so only its position animates.
        titleText.setTranslationX(getOutOfScreenPositionX(forward, true));
        descriptionText.setTranslationX(getOutOfScreenPositionX(forward, true));
        UIUtils.setScaleAndTranslate(stopButton, 1.0f, getOutOfScreenPositionX(forward, true), 0, false);

        // Scale 0 keeps the progress bar and failure views invisible until startDownloading,
        // animateFailed or performAnimateIn grow them.
        UIUtils.setScaleAndTranslate(progressBar, 0.0f, 0, 0, false);
        UIUtils.setScaleAndTranslate(failureImage, 0.0f, 0, 0, false);
        UIUtils.setScaleAndTranslate(failureText, 0.0f, 0, 0, false);
        UIUtils.setScaleAndTranslate(failureDescription, 0.0f, 0, 0, false);
        // The timeout text starts at scale 0 and is scaled back to full size when
        // animateTimeoutText shows it. startDownloading and animateFailed set its scale to 0.
        UIUtils.setScaleAndTranslate(installTimeoutText, 0.0f, 0, 0, false);
    }

    public void animateTimeoutText() {
        if (errorTextVisible)
            return;

        PhoneLog.d(container.getContext(), "OTA", "InstallingUpdatePageAnimator - animateTimeout", null);

        errorTextVisible = true;

        // Starting transparent and shifted down by its measured height makes the text fade and
        // rise into place; if it has not been measured yet the height is 0 and it only fades and
        // scales.
        installTimeoutText.setAlpha(0f);
        installTimeoutText.setVisibility(View.VISIBLE);
        installTimeoutText.setTranslationY(installTimeoutText.getMeasuredHeight());
        UIUtils.animate(installTimeoutText)
                .scaleY(1f)
                .scaleX(1f)
                .translationY(0f)
                .alpha(1f)
                .setDuration(UIUtils.ANIMATION_DURATION);
    }

    public void startDownloading() {
        // Brings back the progress bar and stop button and shrinks the failure and timeout views,
        // undoing animateFailed when a download resumes.
        UIUtils.animate(progressBar)
                .scaleY(1f)
                .scaleX(1f)
                .setStartDelay(0)
                .setDuration(UIUtils.ANIMATION_DURATION);

        UIUtils.animate(stopButton)
                .scaleY(1f)
                .scaleX(1f)
                .setStartDelay(0)
                .setDuration(UIUtils.ANIMATION_DURATION);

        UIUtils.animate(failureImage)
                .scaleY(0f)
                .scaleX(0f)
                .setStartDelay(0)
                .setDuration(UIUtils.ANIMATION_DURATION);

        UIUtils.animate(failureText)
                .scaleY(0f)
                .scaleX(0f)
                .setStartDelay(0)
                .setDuration(UIUtils.ANIMATION_DURATION);

        UIUtils.animate(failureDescription)
                .scaleY(0f)
                .scaleX(0f)
                .setStartDelay(0)
                .setDuration(UIUtils.ANIMATION_DURATION);

        UIUtils.animate(installTimeoutText)
                .scaleY(0f)
                .scaleX(0f)
                .setInterpolator(UIUtils.linearInterpolator)
                .setDuration(UIUtils.ANIMATION_DURATION);

        // Made visible before starting, because the bar may still be scaled down from a failure.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.start();
    }

    public void animateFailed(String otaMessage) {
        // Stops the progress and shrinks it with the stop button, while the failure views grow in
        // their place.
        progressBar.stop();

        UIUtils.animate(progressBar)
                .scaleY(0f)
                .scaleX(0f)
                .setStartDelay(0)
                .setDuration(UIUtils.ANIMATION_DURATION);

        UIUtils.animate(stopButton)
                .scaleY(0f)
                .scaleX(0f)
                .setStartDelay(0)
                .setDuration(UIUtils.ANIMATION_DURATION);

        // Visibility is set before the scale animations because the page hid these views when it
        // was created; the description becomes GONE for a null or empty message, such as the empty
        // string showFailedState sets.
        failureImage.setVisibility(View.VISIBLE);
        failureText.setVisibility(View.VISIBLE);
        failureDescription.setVisibility(otaMessage != null && !otaMessage.isEmpty() ? View.VISIBLE : View.GONE);

        UIUtils.animate(installTimeoutText)
                .scaleY(0f)
                .scaleX(0f)
                .setInterpolator(UIUtils.linearInterpolator)
                .setDuration(UIUtils.ANIMATION_DURATION);

        // Image, text and description grow together with no delay.
        UIUtils.animate(failureImage)
                .scaleY(1f)
                .scaleX(1f)
                .setStartDelay(0)
                .setDuration(UIUtils.ANIMATION_DURATION);

        UIUtils.animate(failureText)
                .scaleY(1f)
                .scaleX(1f)
                .setStartDelay(0)
                .setDuration(UIUtils.ANIMATION_DURATION);

        UIUtils.animate(failureDescription)
                .scaleY(1f)
                .scaleX(1f)
                .setStartDelay(0)
                .setDuration(UIUtils.ANIMATION_DURATION);
    }
}
