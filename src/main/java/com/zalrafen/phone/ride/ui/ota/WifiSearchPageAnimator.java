/*
 * Drives the animations of a Wi-Fi search page: a pulsing scan area that can shrink into a
 * placeholder slot and grow back, a connect sequence started from a network list row, and a
 * failure panel. initViews binds every view field, and the other methods read those fields without
 * null checks, so it has to run before them. startScanning fades out any connect state and starts
 * the pulse, stopScanning stops it and offers a scan-again button, animateWifiSelected moves the
 * chosen name into the connecting label, and animateFailed and hideFailedError show and clear the
 * error panel. startScanning and stopScanning toggle animatingScan, which isAnimatingScan reports.
 */
package com.zalrafen.phone.ride.ui.ota;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.adapters.NetworkListRecyclerAdapter;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.ui.BasePageAnimator;
import com.zalrafen.phone.ride.ui.GenericPageAnimator;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.BlinkingTextView;
import com.zalrafen.phone.ride.widgets.CustomProgressBar;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public class WifiSearchPageAnimator extends GenericPageAnimator
{
    /**
     * Started by startScanning and stopped by stopScanning, together with searchBlinkingText.
     */
    public PulsatorLayout pulsator;
    public BlinkingTextView searchBlinkingText;

    public View scanLayout;
    public View scanPlaceholder;
    public View noNetworksText;
    public View scanAgainButton;

    public View errorLayout;

    public View connectingImage;
    public TextView connectingText;
    public CustomProgressBar connectingProgress;

    /**
     * True from startScanning until stopScanning; no other method in this class writes it.
     */
    public boolean animatingScan;

    public WifiSearchPageAnimator(ViewGroup layout, int[] ids)
    {
        super(layout, ids);
    }

    /**
     * Swaps the no-networks text for the error panel and fades out the connecting row. The
     * progress bar is hidden and stopped only when the slower connectingText fade ends, so it
     * keeps running while the text fades.
     */
    public void animateFailed()
    {
        PhoneLog.d(null, "OTA", "WifiSearchPageAnimator - animateFailed", null);
        // Setting alpha 0 before making the panel visible keeps it from flashing at full opacity
        // before the fade-in starts.
        errorLayout.setAlpha(0.0f);
        errorLayout.setVisibility(View.VISIBLE);
        UIUtils.animate(noNetworksText)
                .alpha(0.0f)
                .setDuration(UIUtils.ANIMATION_DURATION)
                .setListener(null);
        // Clearing the listener drops the end callback hideFailedError may have attached to
        // errorLayout, so that callback cannot hide the panel when this fade-in ends.
        UIUtils.animate(errorLayout)
                .alpha(1.0f)
                .setDuration(UIUtils.ANIMATION_DURATION)
                .setListener(null);
        UIUtils.animate(connectingImage)
                .setStartDelay(0)
                .alpha(0.0f)
                .setDuration(UIUtils.ANIMATION_DURATION);
        // This fade uses the slow duration, so its end callback runs after the connectingImage
        // fade; it then hides the image and progress bar that the earlier fades left transparent.
        UIUtils.animate(connectingText)
                .setStartDelay(0)
                .alpha(0.0f)
                .setDuration(UIUtils.ANIMATION_DURATION_SLOW)
                .setInterpolator(UIUtils.linearInterpolator)
                .setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        connectingImage.setVisibility(View.INVISIBLE);
                        connectingImage.setAlpha(0.0f);
                        connectingProgress.setVisibility(View.INVISIBLE);
                        connectingProgress.stop();
                    }
                });
    }

    /**
     * Returns the scan area to full size at its own position. Without fromMinimized it snaps there
     * at once and leaves the scanning text untouched; with it, the area grows back over 1.5 times
     * the slow duration and the scanning text, set to GONE by animateScanningToMinimizedState, is
     * made visible and faded back in.
     */
    public void animateScanningToCenter(boolean fromMinimized)
    {
        PhoneLog.d(null, "OTA", "WifiSearchPageAnimator - animateScanningToCenter", null);
        if (!fromMinimized) {
            scanLayout.setScaleX(1.0f);
            scanLayout.setScaleY(1.0f);
            scanLayout.setTranslationY(0);
            scanLayout.setTranslationX(0);
            return;
        }
        UIUtils.animate(scanLayout)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setStartDelay(0)
                .translationX(0)
                .translationY(0)
                .setInterpolator(UIUtils.decelerateInterpolator)
                .setDuration((long)(UIUtils.ANIMATION_DURATION_SLOW * 1.5f));
        searchBlinkingText.setVisibility(View.VISIBLE);
        UIUtils.animate(searchBlinkingText)
                .setStartDelay(0)
                .alpha(1.0f)
                .setListener(null);
    }

    /**
     * Shrinks the scan area into minimizedScanPlaceholder by scaling it to the placeholder's width
     * and moving it vertically until the two centers line up; horizontal translation goes back to
     * 0.
     */
    public void animateScanningToMinimizedState()
    {
        PhoneLog.d(null, "OTA", "WifiSearchPageAnimator - animateScanningToMinimizedState", null);
        // A scale below 1 means the area is already minimized or shrinking, so a repeated call
        // does nothing.
        if (scanLayout.getScaleX() < 1.0f) return;
        int[] sourceLocation = new int[2];
        scanLayout.getLocationOnScreen(sourceLocation);
        int[] targetLocation = new int[2];
        scanPlaceholder.getLocationOnScreen(targetLocation);
        // Ratio of measured widths, e.g. a 120 px placeholder and a 480 px scan area give 0.25.
        float targetScale = (float)scanPlaceholder.getMeasuredWidth() / scanLayout.getMeasuredWidth();
        // Each center is taken as the top edge plus half the measured width. Example: placeholder
        // top 100 and width 120 give 160, scan area top 400 and width 480 give 640, so
        // translationY is -480.
        float targetTranslateY = (targetLocation[1] + scanPlaceholder.getMeasuredWidth() / 2) -
                (sourceLocation[1] + scanLayout.getMeasuredWidth() / 2);
        UIUtils.animate(scanLayout)
                .scaleX(targetScale)
                .setStartDelay(0)
                .scaleY(targetScale)
                .translationX(0)
                .translationY(targetTranslateY)
                .setInterpolator(UIUtils.decelerateInterpolator)
                .setDuration((long)(UIUtils.ANIMATION_DURATION_SLOW * 1.5f));
        UIUtils.animate(searchBlinkingText)
                .setStartDelay(0)
                .alpha(0.0f)
                .setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // GONE rather than INVISIBLE, so the text also gives up its layout space
                        // until animateScanningToCenter shows it again.
                        searchBlinkingText.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Makes the selected network's name appear to travel from its list row to the connecting
     * label, then shows the Wi-Fi image and starts the progress bar. Any visible error panel is
     * faded out first.
     */
    public void animateWifiSelected(final NetworkListRecyclerAdapter.ViewHolder selectedHolder)
    {
        PhoneLog.d(null, "OTA", "WifiSearchPageAnimator - animateWifiSelected", null);
        hideFailedError();
        // Translations are cleared first so getLocationOnScreen below reports the label's resting
        // position rather than a leftover offset.
        connectingText.setVisibility(View.INVISIBLE);
        connectingText.setTranslationX(0);
        connectingText.setTranslationY(0);
        TextView selectedNetworkText = selectedHolder.getNetworkNameText();
        int[] selectedTextLocation = new int[2];
        selectedNetworkText.getLocationOnScreen(selectedTextLocation);
        int[] connectingTextLocation = new int[2];
        connectingText.getLocationOnScreen(connectingTextLocation);
        // The label is offset onto the row's text, e.g. row text at y 600 and label at y 200 give
        // translationY 400; animating translation back to 0 then carries it up to its own place.
        connectingText.setTranslationX(selectedTextLocation[0] - connectingTextLocation[0]);
        connectingText.setTranslationY(selectedTextLocation[1] - connectingTextLocation[1]);
        connectingText.setText(selectedHolder.getWifiResult().SSID);
        connectingText.setAlpha(1.0f);
        connectingText.setVisibility(View.VISIBLE);
        // The row's text is hidden so only the moving copy is seen during the flight.
        selectedNetworkText.setVisibility(View.INVISIBLE);
        UIUtils.animate(scanAgainButton)
                .alpha(0.0f)
                .setDuration(UIUtils.ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        scanAgainButton.setVisibility(View.INVISIBLE);
                    }
                });
        UIUtils.animate(connectingText)
                .setStartDelay(0)
                .translationX(0)
                .translationY(0)
                .setDuration(UIUtils.ANIMATION_DURATION_SLOW)
                .setInterpolator(UIUtils.decelerateInterpolator)
                .setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // The image and progress bar appear only after the label has landed, not
                        // in parallel with the move.
                        connectingImage.setVisibility(View.VISIBLE);
                        connectingImage.setAlpha(0.0f);
                        UIUtils.animate(connectingImage)
                                .setStartDelay(0)
                                .alpha(1.0f)
                                .setDuration(UIUtils.ANIMATION_DURATION);
                        connectingProgress.setAlpha(1.0f);
                        connectingProgress.setVisibility(View.VISIBLE);
                        connectingProgress.start();
                    }
                });
    }

    /**
     * Fades the error panel out and sets it INVISIBLE at the end; animateWifiSelected calls it so
     * a new connect attempt clears an earlier failure.
     */
    public void hideFailedError()
    {
        PhoneLog.d(null, "OTA", "WifiSearchPageAnimator - hideFailedError", null);
        UIUtils.animate(errorLayout)
                .alpha(0.0f)
                .setDuration(UIUtils.ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        errorLayout.setVisibility(View.INVISIBLE);
                    }
                });
    }

    @Override
    public void initViews()
    {
        pulsator = (PulsatorLayout)findViewById(R.id.pulsator);
        searchBlinkingText = (BlinkingTextView)findViewById(R.id.txtScanning);

        scanLayout = findViewById(R.id.layoutScan);
        scanPlaceholder = findViewById(R.id.minimizedScanPlaceholder);

        noNetworksText = findViewById(R.id.txtNoNetworksFound);
        scanAgainButton = findViewById(R.id.btnScanAgain);
        errorLayout = findViewById(R.id.layoutFailure);
        connectingImage = findViewById(R.id.imgWifi);
        connectingText = (TextView)findViewById(R.id.txtConnecting);
        connectingProgress = (CustomProgressBar) findViewById(R.id.progressConnecting);
    }

    public boolean isAnimatingScan()
    {
        return animatingScan;
    }

    /**
     * Stops the progress bar before the superclass animates the page out, so it does not keep
     * running afterwards; the superclass result is returned unchanged.
     */
    @Override
    public int performAnimateOut(boolean animate)
    {
        connectingProgress.stop();
        return super.performAnimateOut(animate);
    }

    /**
     * Resets the page to its idle look before the superclass runs: scan area at full size and
     * unmoved, and the connect row, scan-again button and error panel hidden, so nothing left from
     * an earlier connect attempt shows as the page enters.
     */
    @Override
    public void prepareAnimateIn(BasePageAnimator prevAnimator, boolean animated)
    {
        UIUtils.setScaleAndTranslate(scanLayout, 1.0f, 0, 0, false);
        connectingImage.setVisibility(View.INVISIBLE);
        connectingText.setVisibility(View.INVISIBLE);
        connectingProgress.setVisibility(View.INVISIBLE);
        scanAgainButton.setVisibility(View.INVISIBLE);
        errorLayout.setVisibility(View.INVISIBLE);
        super.prepareAnimateIn(prevAnimator, animated);
    }

    /**
     * Fades out everything from a connect attempt, fades the scan area in and the scan-again
     * button out, then starts the pulse and the blinking text.
     */
    public void startScanning()
    {
        PhoneLog.d(null, "OTA", "WifiSearchPageAnimator - startScanning", null);
        animatingScan = true;
        // The progress bar is stopped at once, while its fade below still runs.
        connectingProgress.stop();
        UIUtils.animate(connectingText)
                .setStartDelay(0)
                .alpha(0.0f)
                .setDuration(UIUtils.ANIMATION_DURATION)
                .setInterpolator(UIUtils.linearInterpolator)
                .setListener(null);
        UIUtils.animate(connectingImage)
                .setStartDelay(0)
                .alpha(0.0f)
                .setDuration(UIUtils.ANIMATION_DURATION)
                .setInterpolator(UIUtils.linearInterpolator)
                .setListener(null);
        UIUtils.animate(connectingProgress)
                .setStartDelay(0)
                .alpha(0.0f)
                .setDuration(UIUtils.ANIMATION_DURATION)
                .setInterpolator(UIUtils.linearInterpolator)
                .setListener(null);
        UIUtils.animate(scanLayout)
                .setStartDelay(0)
                .alpha(1.0f)
                .setDuration(UIUtils.ANIMATION_DURATION);
        // The button is hidden only when its fade ends, so it stays visible but fading until then.
        UIUtils.animate(scanAgainButton)
                .setStartDelay(0)
                .alpha(0.0f)
                .setDuration(UIUtils.ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        scanAgainButton.setVisibility(View.INVISIBLE);
                    }
                });
        pulsator.start();
        searchBlinkingText.start();
    }

    /**
     * Stops the pulse and blinking text, brings the scan-again button back and fades the scan area
     * out in both outcomes.
     */
    public void stopScanning(boolean noNetworksFound)
    {
        PhoneLog.d(null, "OTA", "WifiSearchPageAnimator - stopScanning", null);
        animatingScan = false;
        // Made visible before its fade-in starts; the fade runs from whatever alpha the button
        // currently has.
        scanAgainButton.setVisibility(View.VISIBLE);
        pulsator.stop();
        searchBlinkingText.stop();
        UIUtils.animate(scanAgainButton)
                .setStartDelay(0)
                .alpha(1.0f)
                .setDuration(UIUtils.ANIMATION_DURATION)
                .setListener(null);

        // The message appears only for an empty result; otherwise it is reset to transparent and
        // hidden, so a later fade-in starts from 0.
        if (noNetworksFound) {
            noNetworksText.setAlpha(0.0f);
            noNetworksText.setVisibility(View.VISIBLE);
            UIUtils.animate(noNetworksText)
                    .alpha(1.0f)
                    .setDuration(UIUtils.ANIMATION_DURATION);
        } else {
            noNetworksText.setAlpha(0.0f);
            noNetworksText.setVisibility(View.INVISIBLE);
        }
        UIUtils.animate(scanLayout)
                .setStartDelay(0)
                .alpha(0.0f)
                .setDuration(UIUtils.ANIMATION_DURATION);
    }
}
