/*
 * Animates a tutorial start page: the image grows from zero while the title, start button and skip
 * button slide and fade in, and on exit they all shrink or slide away.
 * animateFollowTutorialOnGlasses stays on the page and swaps the start controls for a done button
 * and text. prepareAnimateIn sets the hidden start state that both paths rely on, including
 * keeping the done views invisible until that swap.
 */
package com.zalrafen.phone.ride.ui.initialsetup.animators;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.ui.BasePageAnimator;
import com.zalrafen.phone.ride.utils.UIUtils;

public class StartTutorialPageAnimator extends BasePageAnimator {

    public View startTutorialButton;
    public View skipButton;
    public View titleView;
    public View donebutton;
    public View doneText;
    public View imageView;

    public StartTutorialPageAnimator(ViewGroup container) {
        super(container);
    }

    @Override
    public void initViews() {
        imageView = findViewById(R.id.imgView);
        titleView = findViewById(R.id.txtTitle);
        startTutorialButton = findViewById(R.id.btnStartTutorial);
        doneText = findViewById(R.id.txtDone);
        donebutton = findViewById(R.id.btnDone);
        skipButton = findViewById(R.id.btnSkip);
    }

    /**
     * With item delay D, the title starts at once, the start button at D and the skip button at
     * 2D. The result, 2D plus the duration, is when the skip button finishes.
     */
    @Override
    public int performAnimateIn(boolean isRightSide) {
        long delay = 0;
        int duration = UIUtils.ANIMATION_DURATION;
        UIUtils.animate(imageView).scaleX(1).scaleY(1).setDuration(duration).setInterpolator(new DecelerateInterpolator());
        UIUtils.animate(titleView).translationX(0).alpha(1).setDuration(duration);
        UIUtils.animate(startTutorialButton).translationX(0).alpha(1).setDuration(duration).setStartDelay(delay+=UIUtils.ANIMATION_ITEM_DELAY);
        UIUtils.animate(skipButton).translationX(0).alpha(1).setDuration(duration).setStartDelay(delay+=UIUtils.ANIMATION_ITEM_DELAY);
        return (int) delay + duration;
    }

    @Override
    public int performAnimateOut(boolean isRightSide) {
        long delay = 0;
        int duration = UIUtils.ANIMATION_DURATION;
        int transition = getOutOfScreenPositionX(isRightSide, false);
        // setInterpolator(null) replaces the decelerate interpolator left on this view's animator
        // by performAnimateIn. The done views leave at D together with the start button, so the
        // exit is the same whether or not the swap happened.
        UIUtils.animate(imageView).scaleX(0).scaleY(0).setDuration(duration).setInterpolator(null);
        UIUtils.animate(startTutorialButton).translationX(transition).alpha(0).setDuration(duration).setStartDelay(delay+=UIUtils.ANIMATION_ITEM_DELAY);
        UIUtils.animate(titleView).translationX(transition).alpha(0).setDuration(duration);
        UIUtils.animate(donebutton).translationX(transition).alpha(0).setDuration(duration).setStartDelay(delay);
        UIUtils.animate(doneText).translationX(transition).alpha(0).setDuration(duration).setStartDelay(delay);
        UIUtils.animate(skipButton).translationX(transition).alpha(0).setDuration(duration).setStartDelay(delay+=UIUtils.ANIMATION_ITEM_DELAY);
        return (int) delay + duration;
    }

    /**
     * Sends the start button, title and skip button toward the position
     * getOutOfScreenPositionX(true, false) gives, staggered at 0, D and 2D, and brings the done
     * views from their prepared offset to 0. Visibility is set first because prepareAnimateIn left
     * the done views invisible, and an invisible view is not drawn while it animates.
     */
    public void animateFollowTutorialOnGlasses(){
        int transition = getOutOfScreenPositionX(true, false);
        donebutton.setVisibility(View.VISIBLE);
        doneText.setVisibility(View.VISIBLE);
        UIUtils.animate(startTutorialButton).translationX(transition).alpha(0).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(0);
        UIUtils.animate(titleView).translationX(transition).alpha(0).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(UIUtils.ANIMATION_ITEM_DELAY);
        UIUtils.animate(skipButton).translationX(transition).alpha(0).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(UIUtils.ANIMATION_ITEM_DELAY*2);
        UIUtils.animate(donebutton).translationX(0).alpha(1).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(0);
        UIUtils.animate(doneText).translationX(0).alpha(1).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(0);
    }


    @Override
    public void prepareAnimateIn(BasePageAnimator previousAnimator, boolean isRightSide) {
        // Unlike the other views, the done button and text are hidden by visibility rather than
        // alpha. They therefore stay out of sight through performAnimateIn, which never touches
        // them.
        imageView.setScaleX(0);
        imageView.setScaleY(0);
        int transition = getOutOfScreenPositionX(isRightSide, true);
        titleView.setTranslationX(transition);
        titleView.setAlpha(0);
        startTutorialButton.setTranslationX(transition);
        startTutorialButton.setAlpha(0);
        doneText.setTranslationX(transition);
        doneText.setVisibility(View.INVISIBLE);
        donebutton.setTranslationX(transition);
        donebutton.setVisibility(View.INVISIBLE);
        skipButton.setTranslationX(transition);
        skipButton.setAlpha(0);
    }
}
