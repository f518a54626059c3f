/*
 * Animates a fit page whose glasses image can carry over from a TryThemOnAnimator page. On entry
 * the glasses start at the size and position the previous page reported, then grow into their own
 * layout place while the title, description and next button slide and fade in. When the glasses
 * arrive, a blinking nosepiece is shown and started; leaving the page stops and hides it.
 * prepareAnimateIn computes the start transform into initialScale and initialTranslateX, and
 * performAnimateOut reuses those values to send the glasses back the same way.
 */
package com.zalrafen.phone.ride.ui.initialsetup.animators;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.ui.BasePageAnimator;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.BlinkingImageView;

public class PersonalFitAnimator extends BasePageAnimator {

    public View titleText;
    public View descText;
    public View nextButton;
    public View glassesImage;

    public BlinkingImageView blinkingNosepiece;
    /**
     * Screen bounds taken from a previous TryThemOnAnimator page. It is read only while still
     * null, then kept for later visits.
     */
    public Rect glassesInitialRect;

    /**
     * Start transform of the glasses, written by prepareAnimateIn and reused by performAnimateOut.
     * initialScale is only computed on a right-side entry with a known rectangle; otherwise it
     * keeps its last stored value.
     */
    public float initialScale;
    public int initialTranslateX;

    public PersonalFitAnimator(ViewGroup container) {
        super(container);
    }

    @Override
    public void initViews() {
        titleText = findViewById(R.id.txtTitle);
        descText = findViewById(R.id.txtDescription);
        nextButton = findViewById(R.id.btnNext);
        glassesImage = findViewById(R.id.imgGlasses);
        blinkingNosepiece = (BlinkingImageView)findViewById(R.id.imgGlassesNosePiece);
    }


    /**
     * The glasses return to identity over 1.5 times the duration, after two item delays. The
     * returned time comes from the text stagger in performAnimation: the duration plus 3D.
     */
    @Override
    public int performAnimateIn(boolean isRightSide) {
        // Animate the glasses image
        UIUtils.animate(glassesImage).
                translationX(0).
                translationY(0).
                scaleX(1.0f).scaleY(1.0f).
                setDuration((long) (UIUtils.ANIMATION_DURATION * 1.5f)).
                setStartDelay(UIUtils.ANIMATION_ITEM_DELAY * 2).
                alpha(1.0f).
                setListener(new AnimatorListenerAdapter() {
                    // Runs when the glasses animation ends, so the nosepiece starts blinking only
                    // once the glasses are in place.
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        blinkingNosepiece.setAlpha(1.0f);
                        blinkingNosepiece.setVisibility(View.VISIBLE);
                        blinkingNosepiece.start();
                    }
                });

        // Animate the other items
        return UIUtils.ANIMATION_DURATION + performAnimation(1.0f, 0, 0);
    }

    @Override
    public int performAnimateOut(boolean isRightSide) {
        // Animate the glasses image
        int translateX = getOutOfScreenPositionX(true, false);

        // Toward the right side the glasses slide off at scale 1; otherwise they shrink and move
        // back to the start transform from prepareAnimateIn. setListener(null) drops the entry
        // listener, which this view's animator would otherwise keep and run again when this
        // animation ends, restarting the nosepiece.
        UIUtils.animate(glassesImage).
                translationX(isRightSide ? translateX : initialTranslateX).
                translationY(0).
                scaleX(isRightSide ? 1.0f : initialScale).scaleY(isRightSide ? 1.0f : initialScale).
                setDuration((long) (UIUtils.ANIMATION_DURATION * 1.5f)).
                setStartDelay(UIUtils.ANIMATION_ITEM_DELAY * 2).
                alpha(0.0f).
                setListener(null);
        blinkingNosepiece.setVisibility(View.INVISIBLE);
        blinkingNosepiece.stop();

        // Animate the other items
        return UIUtils.ANIMATION_DURATION + performAnimation(0, getOutOfScreenPositionX(isRightSide, false), 0);
    }

    /**
     * Moves the title, description and next button with item delay D, starting at D, 2D and 3D,
     * and returns 3D.
     */
    private int performAnimation(final float alpha, final int translationX, final int translationY) {
        final int duration = UIUtils.ANIMATION_DURATION;
        long delay = 0;

        // Text items animation
        UIUtils.animate(titleText).
                translationY(translationY).
                translationX(translationX).
                alpha(alpha).
                setDuration(duration).
                setStartDelay(delay += UIUtils.ANIMATION_ITEM_DELAY);

        UIUtils.animate(descText).
                translationY(translationY).
                translationX(translationX).
                alpha(alpha).
                setDuration(duration).
                setStartDelay(delay += UIUtils.ANIMATION_ITEM_DELAY);


        // Bottom items animation
        UIUtils.animate(nextButton).
                translationY(translationY).
                translationX(translationX).
                alpha(alpha).
                setDuration(duration).
                setStartDelay(delay += UIUtils.ANIMATION_ITEM_DELAY);


        return (int) delay;
    }

    @Override
    public void prepareAnimateIn(final BasePageAnimator previousAnimator, boolean isRightSide) {
        // The rectangle is captured once from a TryThemOnAnimator. Any other kind of previous page
        // leaves the cached rectangle in use.
        if(previousAnimator instanceof TryThemOnAnimator && glassesInitialRect == null){
            glassesInitialRect = ((TryThemOnAnimator) previousAnimator).getGlassesImageRect();
        }

        int[] location = new int[2];
        // The position is read before any translation is applied here, with any translation and
        // scale left over from a previous visit cleared first.
        glassesImage.setTranslationX(0);
        glassesImage.setTranslationY(0);
        glassesImage.setScaleX(1.0f);
        glassesImage.setScaleY(1.0f);
        glassesImage.getLocationOnScreen(location);

        int animationTranslation = getOutOfScreenPositionX(isRightSide, true);

        titleText.setAlpha(0);
        titleText.setTranslationX(animationTranslation);

        blinkingNosepiece.setVisibility(View.INVISIBLE);
        blinkingNosepiece.setAlpha(0);
        glassesImage.setAlpha(0);

        descText.setAlpha(0);
        descText.setTranslationX(animationTranslation);

        // With a known rectangle, a right-side entry scales the glasses so their height matches
        // the previous page's image, and shifts them by the gap between the two left edges. For
        // example, a rect height of 200 and a measured height of 400 give scale 0.5; a rect left
        // of 100 and an on-screen x of 300 give translation -200. A left-side entry only replaces
        // the translation with the off-screen offset.
        if(glassesInitialRect != null){
            if(!isRightSide) {
                initialTranslateX = animationTranslation;
            } else {
                initialScale = glassesInitialRect.height() / (float)glassesImage.getMeasuredHeight();
                initialTranslateX = glassesInitialRect.left - location[0];
            }

            glassesImage.setTranslationX(initialTranslateX);
            glassesImage.setTranslationY(0);
            glassesImage.setScaleX(initialScale);
            glassesImage.setScaleY(initialScale);
        } else {
            // Without a rectangle the glasses simply slide in from the side at full scale.
            glassesImage.setTranslationX(animationTranslation);
        }

        nextButton.setAlpha(0);
        nextButton.setTranslationX(animationTranslation);
    }

    /**
     * @return Glasses image rectangle in screen coordinates.
     */
    public Rect getGlassesImageRect() {
        // Width and height come from the measured size, not from any scale applied to the view.
        Rect result = new Rect();
        int[] location = new int[2];
        glassesImage.getLocationOnScreen(location);
        result.left = location[0];
        result.top = location[1];
        result.right = location[0] + glassesImage.getMeasuredWidth();
        result.bottom = location[1] + glassesImage.getMeasuredHeight();
        return result;
    }
}
