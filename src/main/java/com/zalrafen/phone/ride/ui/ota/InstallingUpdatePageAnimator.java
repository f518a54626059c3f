/*
 * Animates the result area of the install page. When the page animates in, the success layout,
 * failure layout and install-error text are set to scale 0. animateSuccess or animateFailure then
 * stops and hides the progress bar, grows one layout with an overshoot and shrinks the other
 * views. animateTimeoutText slides the error text in from below, at most once per entry, tracked
 * by errorTextVisible. initViews looks up the views these methods use.
 */
package com.zalrafen.phone.ride.ui.ota;

import android.view.View;
import android.view.ViewGroup;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.ui.BasePageAnimator;
import com.zalrafen.phone.ride.ui.GenericPageAnimator;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.CustomProgressBar;

public class InstallingUpdatePageAnimator extends GenericPageAnimator {

    /**
     * Cleared in prepareAnimateIn and set by animateTimeoutText, so the timeout text animates in
     * at most once each time the page is entered.
     */
    public boolean errorTextVisible;
    public View successLayout;
    public View failureLayout;
    public View installTimeoutText;
    public CustomProgressBar progressBar;

    public InstallingUpdatePageAnimator(ViewGroup container) {
        super(container);
    }

    public InstallingUpdatePageAnimator(ViewGroup container, int[] viewIds) {
        super(container, viewIds);
    }

    @Override
    public void initViews() {
        successLayout = findViewById(R.id.layoutSuccess);
        failureLayout = findViewById(R.id.layoutFailure);
        // This is the txtInstallError view that InstallingUpdatePage makes an underlined,
        // clickable link.
        installTimeoutText = findViewById(R.id.txtInstallError);
        progressBar = (CustomProgressBar) findViewById(R.id.progressBar);
    }

    @Override
    public int performAnimateOut(boolean othersVisible) {
        // All three result views shrink to scale 0 over the standard duration, alongside the base
        // class's own exit animation, whose value is returned.
        UIUtils.animate(successLayout)
                .scaleY(0)
                .scaleX(0)
                .setInterpolator(UIUtils.linearInterpolator)
                .setDuration(UIUtils.ANIMATION_DURATION);
        UIUtils.animate(failureLayout)
                .scaleY(0)
                .scaleX(0)
                .setInterpolator(UIUtils.linearInterpolator)
                .setDuration(UIUtils.ANIMATION_DURATION);
        UIUtils.animate(installTimeoutText)
                .scaleY(0)
                .scaleX(0)
                .setInterpolator(UIUtils.linearInterpolator)
                .setDuration(UIUtils.ANIMATION_DURATION);
        return super.performAnimateOut(othersVisible);
    }

    @Override
    public void prepareAnimateIn(BasePageAnimator aOlderPage, boolean aBack) {
        // Reset here so a page entered again can show the timeout text again.
        errorTextVisible = false;
        super.prepareAnimateIn(aOlderPage, aBack);
        // Every result view starts at scale 0, so it stays hidden until animateSuccess,
        // animateFailure or animateTimeoutText scales it up.
        UIUtils.setScaleAndTranslate(successLayout, 0, 0, 0, false);
        UIUtils.setScaleAndTranslate(failureLayout, 0, 0, 0, false);
        UIUtils.setScaleAndTranslate(installTimeoutText, 0, 0, 0, false);
    }

    public void animateSuccess(){
        PhoneLog.d(container.getContext(), "OTA","InstallingUpdatePageAnimator - animateSuccess" ,null);
        // The failure layout is snapped to scale 0 at once, not only animated down, so a failure
        // shown earlier does not linger behind the success layout.
        failureLayout.setScaleX(0);
        failureLayout.setScaleY(0);
        progressBar.stop();
        progressBar.setVisibility(View.INVISIBLE);
        // The page set this layout INVISIBLE, so scaling it up alone would not show it.
        successLayout.setVisibility(View.VISIBLE);
        UIUtils.animate(installTimeoutText)
                .scaleY(0)
                .scaleX(0)
                .setInterpolator(UIUtils.linearInterpolator)
                .setDuration(UIUtils.ANIMATION_DURATION);
        // The overshoot makes the layout grow slightly past full size before settling at 1.
        UIUtils.animate(successLayout)
                .scaleY(1)
                .scaleX(1)
                .setInterpolator(UIUtils.overshootInterpolator)
                .setDuration(UIUtils.ANIMATION_DURATION);
        UIUtils.animate(failureLayout)
                .scaleY(0)
                .scaleX(0)
                .setInterpolator(UIUtils.linearInterpolator)
                .setDuration(UIUtils.ANIMATION_DURATION);
    }

    public void animateFailure(){
        PhoneLog.d(container.getContext(), "OTA","InstallingUpdatePageAnimator - animateFailure" ,null);
        // Made visible and reset to scale 0 so it always grows from nothing, even if shown before.
        failureLayout.setVisibility(View.VISIBLE);
        failureLayout.setScaleX(0);
        failureLayout.setScaleY(0);
        progressBar.stop();
        progressBar.setVisibility(View.INVISIBLE);
        UIUtils.animate(installTimeoutText)
                .scaleY(0)
                .scaleX(0)
                .setInterpolator(UIUtils.linearInterpolator)
                .setDuration(UIUtils.ANIMATION_DURATION);
        UIUtils.animate(failureLayout)
                .scaleY(1)
                .scaleX(1)
                .setInterpolator(UIUtils.overshootInterpolator)
                .setDuration(UIUtils.ANIMATION_DURATION);
        UIUtils.animate(successLayout)
                .scaleY(0)
                .scaleX(0)
                .setInterpolator(UIUtils.linearInterpolator)
                .setDuration(UIUtils.ANIMATION_DURATION);

    }

    public void animateTimeoutText(){
        if(errorTextVisible){
            return;
        }
        PhoneLog.d(container.getContext(), "OTA","InstallingUpdatePageAnimator - animateTimeout" ,null);
        errorTextVisible = true;
        // Starts transparent at full scale, since prepareAnimateIn left it at scale 0, and one
        // view-height lower, then slides up while fading in. If the view has not been measured
        // yet, the offset is 0 and it only fades in.
        installTimeoutText.setAlpha(0);
        installTimeoutText.setScaleX(1);
        installTimeoutText.setScaleY(1);
        installTimeoutText.setVisibility(View.VISIBLE);
        installTimeoutText.setTranslationY(installTimeoutText.getMeasuredHeight());
        UIUtils.animate(installTimeoutText)
                .translationY(0)
                .alpha(1)
                .setDuration(UIUtils.ANIMATION_DURATION);
    }

}
