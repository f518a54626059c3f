/*
 * Animates a permission-request page. A ring progress bar, a circle and icon views bounce in and
 * out by scale, while the progress text, title, description and two buttons fade and slide in a
 * staggered order. Once the request is answered, animateSuccess or animateError fills the ring and
 * swaps the icon for a check or failure image. isFirst and isLast, set through their setters,
 * decide whether the progress text moves with the page or stays put and only fades.
 * prepareAnimateIn resets every view to its hidden start state before performAnimateIn runs.
 */
package com.zalrafen.phone.ride.ui.initialsetup.animators;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.BounceInterpolator;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.ui.BasePageAnimator;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.CustomProgressBar;

public class PermissionPageAnimator extends BasePageAnimator {

    public View imageView;
    public View checkedView;
    public View failureImage;
    public CustomProgressBar progressBar;
    public View titleText;
    public View descriptionText;
    public View giveAccessButton;
    public View notNowButton;
    public View circleView;
    public View progressText;
    /**
     * Page position flags read by performAnimation and prepareAnimateIn; both are false until
     * their setters are called.
     */
    public boolean isFirst, isLast;

    public PermissionPageAnimator(ViewGroup container) {
        super(container);
    }

    @Override
    public void initViews() {
        imageView = UIUtils.findViewById(container, R.id.imgView);
        checkedView = UIUtils.findViewById(container, R.id.imgChecked);
        failureImage = UIUtils.findViewById(container, R.id.imgFailure);
        titleText = container.findViewById(R.id.txtTitle);
        descriptionText = container.findViewById(R.id.txtDescription);
        giveAccessButton = container.findViewById(R.id.btnGiveAccess);
        notNowButton = container.findViewById(R.id.btnNotNow);
        progressBar = (CustomProgressBar) UIUtils.findViewById(container, R.id.progressBar);
        circleView = UIUtils.findViewById(container, R.id.circleView);
        progressText = UIUtils.findViewById(container, R.id.txtProgress);
    }

    @Override
    public int performAnimateOut(boolean animateRight) {
        int transition = getOutOfScreenPositionX(animateRight, false);
        // The argument order here is (side, animateIn): animateRight goes in as the side, and
        // false marks the out direction.
        return UIUtils.ANIMATION_DURATION + performAnimation(animateRight, false, 0, transition, 0, 0);
    }

    @Override
    public int performAnimateIn(boolean isRightSide) {
        return UIUtils.ANIMATION_DURATION + performAnimation(isRightSide, true, 1, 0, 1, 1);
    }

    /**
     * Turns the ring green and runs it to 100 over half the usual duration. After 100 ms the plain
     * and failure icons shrink while the check mark bounces to full size. The check mark is made
     * visible at scale 0 first so that it grows from nothing.
     */
    public void animateSuccess(){
        progressBar.setRingColor(progressBar.getContext().getResources().getColor(R.color.phoneGreen));
        progressBar.setDuration(UIUtils.ANIMATION_DURATION / 2);
        progressBar.setProgress(100, true);
        checkedView.setScaleX(0);
        checkedView.setScaleY(0);
        checkedView.setVisibility(View.VISIBLE);

        // setInterpolator(null) replaces the bounce interpolator this view's animator received in
        // performAnimation, so the shrink does not bounce.
        UIUtils.animate(failureImage).scaleX(0).scaleY(0).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(100).setInterpolator(null);
        UIUtils.animate(imageView).scaleX(0).scaleY(0).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(100);
        UIUtils.animate(checkedView).scaleX(1).scaleY(1).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(100).setInterpolator(new BounceInterpolator());

    }

    /**
     * Same flow as animateSuccess, but with a red ring and the failure image taking the place of
     * the check mark.
     */
    public void animateError(){
        progressBar.setRingColor(progressBar.getContext().getResources().getColor(R.color.phoneRed));
        progressBar.setDuration(UIUtils.ANIMATION_DURATION / 2);
        progressBar.setProgress(100, true);
        failureImage.setScaleX(0);
        failureImage.setScaleY(0);
        failureImage.setVisibility(View.VISIBLE);

        UIUtils.animate(imageView).scaleX(0).scaleY(0).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(100);
        UIUtils.animate(failureImage).scaleX(1).scaleY(1).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(100).setInterpolator(new BounceInterpolator());
    }

    /**
     * The scaled views bounce together with no delay. The text column is staggered by item delay
     * D: progress text at D, title at 2D, description at 3D and both buttons at 4D, which is
     * returned.
     */
    private int performAnimation(boolean isRightSide, boolean animateIn, float alpha, int translation, float scale, float ringAlpha){
        int delay = 0;

        UIUtils.animate(progressBar).scaleX(scale).scaleY(scale).setDuration(UIUtils.ANIMATION_DURATION).setInterpolator(new BounceInterpolator());
        UIUtils.animate(circleView).scaleX(scale).scaleY(scale).setDuration(UIUtils.ANIMATION_DURATION).setInterpolator(new BounceInterpolator());
        UIUtils.animate(imageView).scaleX(scale).scaleY(scale).setDuration(UIUtils.ANIMATION_DURATION).setInterpolator(new BounceInterpolator());
        UIUtils.animate(failureImage).scaleX(scale).scaleY(scale).setDuration(UIUtils.ANIMATION_DURATION).setInterpolator(new BounceInterpolator());
        UIUtils.animate(checkedView).scaleX(scale).scaleY(scale).setDuration(UIUtils.ANIMATION_DURATION).setInterpolator(new BounceInterpolator());

        ViewPropertyAnimator animator = UIUtils.animate(progressText);
        // Only the first page coming in, or the last page leaving to the right, moves the progress
        // text. On every other page it stays at 0 and just fades, so it looks fixed across pages.
        // On the way in the translation is 0, so both branches give 0 then.
        if ((isFirst && animateIn) || (isLast && !animateIn && isRightSide))
            animator.translationX(translation);
        else
            animator.translationX(0);
        animator.alpha(alpha).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(delay += UIUtils.ANIMATION_ITEM_DELAY);
        UIUtils.animate(titleText).alpha(alpha).translationX(translation).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(delay += UIUtils.ANIMATION_ITEM_DELAY);
        UIUtils.animate(descriptionText).alpha(alpha).translationX(translation).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(delay += UIUtils.ANIMATION_ITEM_DELAY);
        UIUtils.animate(giveAccessButton).alpha(alpha).translationX(translation).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(delay += UIUtils.ANIMATION_ITEM_DELAY);
        UIUtils.animate(notNowButton).alpha(alpha).translationX(translation).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(delay);

        return delay;
    }

    @Override
    public void prepareAnimateIn(final BasePageAnimator previousAnimator, final boolean isRightSide) {
        // Every view the in animation scales is set to scale 0, and every view it fades is set to
        // alpha 0. The check and failure images are hidden and the ring is emptied, so a repeat
        // visit starts without the last result.
        int translation = getOutOfScreenPositionX(isRightSide, true);

        imageView.setScaleX(0);
        imageView.setScaleY(0);

        titleText.setAlpha(0);
        titleText.setTranslationX(translation);

        descriptionText.setAlpha(0);
        descriptionText.setTranslationX(translation);

        giveAccessButton.setTranslationX(translation);
        giveAccessButton.setAlpha(0);

        notNowButton.setTranslationX(translation);
        notNowButton.setAlpha(0);

        checkedView.setScaleX(0);
        checkedView.setScaleY(0);

        progressBar.setProgress(0);

        checkedView.setVisibility(View.INVISIBLE);
        failureImage.setVisibility(View.INVISIBLE);

        // Pairs with the progress text check in performAnimation: the text starts off screen only
        // on the first page entered from the right side, and otherwise keeps its spot.
        if (isFirst && isRightSide)
            progressText.setTranslationX(translation);
        progressText.setAlpha(0);


        circleView.setScaleX(0);
        circleView.setScaleY(0);

        failureImage.setScaleX(0);
        failureImage.setScaleY(0);

        progressBar.setScaleX(0);
        progressBar.setScaleY(0);
    }

    public void setIsFirst(boolean isFirst) {
        this.isFirst = isFirst;
    }

    public void setIsLast(boolean isLast) {
        this.isLast = isLast;
    }

}
