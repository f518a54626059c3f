/*
 * Drives the page transitions of a display-setup screen. performAnimateIn and performAnimateOut
 * both go through performAnimation, which slides the text, button and controller views sideways
 * while fading them, and moves the two zoom buttons in mirrored directions. On the way in,
 * prepareAnimateIn first places the views off screen so the in animation has a start point. All
 * fields are assigned in initViews and then read by the other methods.
 */
package com.zalrafen.phone.ride.ui.initialsetup.animators;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.ui.BasePageAnimator;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.ControllerWidget;

public class DisplayConfigurationAnimator extends BasePageAnimator {

    public Button nextButton;
    public TextView descriptionText;
    public TextView titleText;
    public ControllerWidget controlWidget;
    public View zoomOutButton;
    public View zoomInButton;
    public ViewGroup positionLayout;

    public DisplayConfigurationAnimator(ViewGroup container) {
        super(container);
    }

    @Override
    public void initViews() {
        controlWidget = (ControllerWidget) findViewById(R.id.controller_widget);
        positionLayout = (ViewGroup) findViewById(R.id.layoutPosition);
        nextButton = (Button) UIUtils.findViewById(container, R.id.btnNext);
        titleText = (TextView) UIUtils.findViewById(container, R.id.txtTitle);
        descriptionText = (TextView) UIUtils.findViewById(container, R.id.txtDescription);
        zoomInButton = UIUtils.findViewById(container, R.id.zoom_in_button);
        zoomOutButton = UIUtils.findViewById(container, R.id.zoom_out_button);
    }

    /**
     * Title, description and next button are staggered by one item delay each. With item delay D
     * they start at D, 2D and 3D, and 3D is returned. The controller, position layout and zoom
     * buttons get no stagger. On the way in the translation is 0, so every view returns to its
     * resting spot.
     */
    private int performAnimation(boolean animateIn, boolean isRightSide, final float endAlpha,
                                  final int translation, final float buttonsTranslation) {
        int delay = 0;

        // Text items animation
        long currentDelay = delay;
        UIUtils.animate(titleText).translationX(translation).alpha(endAlpha).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(currentDelay += UIUtils.ANIMATION_ITEM_DELAY);
        UIUtils.animate(descriptionText).translationX(translation).alpha(endAlpha).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(currentDelay += UIUtils.ANIMATION_ITEM_DELAY);
        UIUtils.animate(nextButton).translationX(translation).alpha(endAlpha).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(currentDelay += UIUtils.ANIMATION_ITEM_DELAY);
        UIUtils.animate(controlWidget).translationX(translation).alpha(endAlpha).setDuration(UIUtils.ANIMATION_DURATION);
        UIUtils.animate(positionLayout).alpha(endAlpha).setStartDelay(0).setDuration(UIUtils.ANIMATION_DURATION);
        // The zoom buttons move opposite ways: zoom in gets -translation and zoom out
        // +translation, except when leaving toward the right side, where the signs swap. With
        // translation 0 on the way in, both land at 0 whatever the side.
        UIUtils.animate(zoomInButton).translationX(((animateIn || !isRightSide) ? -1 * translation : translation)).alpha(endAlpha).setDuration(UIUtils.ANIMATION_DURATION);
        UIUtils.animate(zoomOutButton).translationX((animateIn || !isRightSide) ? translation : -1*translation).alpha(endAlpha).setDuration(UIUtils.ANIMATION_DURATION);

        return (int) currentDelay;
    }

    @Override
    public int performAnimateOut(boolean animateRight) {
        // The returned time is the duration plus the last stagger of 3D, which is when the next
        // button finishes its move.
        int translationX = getOutOfScreenPositionX(animateRight, false);
        // The end alpha is 0 on the way out, so every view fades while the controls slide off
        // screen.
        return UIUtils.ANIMATION_DURATION + performAnimation(false, animateRight, 0, translationX, 0);
    }

    @Override
    public int performAnimateIn(boolean isRightSide) {
        return UIUtils.ANIMATION_DURATION + performAnimation(true, isRightSide, 1, 0, 1);
    }

    @Override
    public void prepareAnimateIn(final BasePageAnimator previousAnimator, final boolean isRightSide) {
        // Only start positions are set here. The zoom buttons are offset to opposite sides to
        // match their mirrored moves in performAnimation. The position layout is never translated,
        // so it starts transparent and only fades in.
        int translationX = getOutOfScreenPositionX(isRightSide, true);

        titleText.setTranslationX(translationX);
        descriptionText.setTranslationX(translationX);
        nextButton.setTranslationX(translationX);
        zoomInButton.setTranslationX(-1 * translationX);
        zoomOutButton.setTranslationX(translationX);
        controlWidget.setTranslationX(translationX);

        positionLayout.setAlpha(0.0f);
    }

}
