/*
 * Changes the shown text with an animation by keeping two stacked TextView children, one showing
 * the current text and one hidden. setText writes the new text into the hidden child, animates the
 * shown child out and the hidden child in, and when the outgoing animation ends, replaceViews
 * swaps the two references. The constructors add both children through addView, whose override
 * calls assignViews once there are two children. Text set before that point is only stored and is
 * applied when the views are assigned. Duration, animation type and horizontal offset are read
 * fresh for each animation.
 */
package com.zalrafen.phone.ride.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalrafen.phone.ride.utils.UIUtils;

/**
 * Custom view, holding two {@link android.widget.TextView}s, that allows changing text with a specific animation
 */
public class AnimatedTextView extends FrameLayout {
    /**
     * Neither field names a fixed child: the two trade places on every replaceViews.
     */
    public TextView visibleTextView;
    public TextView invisibleTextView;

    public AnimatedTextView.AnimationType animationType = AnimationType.SCROLL_VERTICAL;
    public int duration; // 0 means use default duration
    /**
     * The distance in pixels for horizontal scrolls. The incoming view starts this far to one
     * side, and the outgoing view leaves by the same distance to the other side.
     */
    public int scrollingTranslationX = 90;
    public String text;


    //region Constructors
    public AnimatedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public AnimatedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AnimatedTextView(Context context) {
        super(context);

        init(context, null);
    }
    //endregion

    @Override
    public void addView(View child) {
        super.addView(child);

        assignViews();
    }

    /**
     * Only the outgoing animations attach this listener, and the incoming ones pass a null
     * listener, so each text change swaps the references once, after the old text has left.
     */
    public Animator.AnimatorListener replaceViewsListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            replaceViews();
        }
    };

    /**
     * Puts the incoming view at its starting state, then animates it to rest at full opacity. For
     * example, with SCROLL_HORIZONTAL_RIGHT and an offset of 90, the new view moves from -90 to 0
     * while the old one moves from 0 to +90, so the text travels to the right. FADE_IN sets no
     * starting values and animates from whatever the view currently has.
     */
    private void animateViewIn(final TextView view) {
        int duration = this.duration != 0 ? this.duration : UIUtils.ANIMATION_DURATION;

        switch (animationType) {
            case SCROLL_HORIZONTAL_RIGHT:
                view.setAlpha(0);
                view.setTranslationX(scrollingTranslationX * -1);

                UIUtils.animate(view)
                        .translationX(0)
                        .alpha(1)
                        .setDuration(duration)
                        .setListener(null);

                break;
            case SCROLL_HORIZONTAL_LEFT:
                view.setAlpha(0);
                view.setTranslationX(scrollingTranslationX);

                UIUtils.animate(view)
                        .translationX(0)
                        .alpha(1)
                        .setDuration(duration)
                        .setListener(null);

                break;
            case SCROLL_VERTICAL:
                view.setAlpha(0);
                // The view starts one measured height below its resting place. If it has not been
                // measured yet, the height is 0 and only the fade shows.
                view.setTranslationY(view.getMeasuredHeight());

                UIUtils.animate(view)
                        .translationY(0)
                        .alpha(1)
                        .setDuration(duration)
                        .setListener(null);

                break;
            // The new text grows from scale 0 after UIUtils.ANIMATION_ITEM_DELAY, while the
            // outgoing view grows to five times its size and fades away.
            case FLY_IN:
                view.setAlpha(0);
                view.setScaleX(0);
                view.setScaleY(0);

                UIUtils.animate(view)
                        .scaleX(1)
                        .scaleY(1)
                        .alpha(1)
                        .setDuration(duration)
                        .setStartDelay(UIUtils.ANIMATION_ITEM_DELAY)
                        .setListener(null);
                break;
            case FADE_IN:
                // Translation and scale are also animated back to rest, which undoes any transform
                // left by another animation type.
                UIUtils.animate(view)
                        .translationX(0)
                        .translationY(0)
                        .scaleY(1)
                        .scaleX(1)
                        .alpha(1)
                        .setDuration(duration)
                        .setStartDelay(0)
                        .setListener(null);

                break;
        }
    }

    private void animateViewOut(final TextView view) {
        int duration =  this.duration != 0 ? this.duration : UIUtils.ANIMATION_DURATION;

        switch (animationType) {
            case SCROLL_HORIZONTAL_RIGHT:
                UIUtils.animate(view)
                        .translationX(scrollingTranslationX)
                        .alpha(0)
                        .setDuration(duration)
                        .setListener(replaceViewsListener);

                break;
            case SCROLL_HORIZONTAL_LEFT:
                UIUtils.animate(view)
                        .translationX(scrollingTranslationX * -1)
                        .alpha(0)
                        .setDuration(duration)
                        .setListener(replaceViewsListener);

                break;
            case SCROLL_VERTICAL:
                UIUtils.animate(view)
                        .translationY(view.getMeasuredHeight() * -1)
                        .alpha(0)
                        .setDuration(duration)
                        .setListener(replaceViewsListener);

                break;
            case FLY_IN:
                UIUtils.animate(view)
                        .scaleX(5)
                        .scaleY(5)
                        .alpha(0)
                        .setDuration(duration)
                        .setStartDelay(0)
                        .setListener(replaceViewsListener);
                break;
            case FADE_IN:
                UIUtils.animate(view)
                        .translationX(0)
                        .translationY(0)
                        .scaleY(1)
                        .scaleX(1)
                        .alpha(0)
                        .setDuration(duration)
                        .setStartDelay(0)
                        .setListener(replaceViewsListener);

                break;
        }
    }

    private void assignViews() {
        // Runs on every addView. Only when there are exactly two children are they taken as the
        // shown and hidden views, so the first addView from init returns here.
        if (getChildCount() != 2) {
            return;
        }

        visibleTextView = (TextView) getChildAt(0);
        invisibleTextView = (TextView) getChildAt(1);

        // Applies text that was set before the views existed, without animation, so it appears at
        // once.
        if (text != null) {
            setText(text, false);
        }

        // This is needed when no text was stored, because otherwise only replaceViews would hide
        // the second child.
        invisibleTextView.setVisibility(INVISIBLE);
    }

    private TextView createTextView(Context context, AttributeSet attrs) {
        TextView result;
        // Each child reads this layout's attrs, so text attributes from XML apply to both. Its
        // background is then forced to transparent, which overrides any background those attrs
        // carry.
        result = new TextView(context, attrs);

        result.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        result.setBackgroundColor(Color.TRANSPARENT);
        return result;
    }

    private void init(Context context, AttributeSet attrs) {
        addView(createTextView(context, attrs));
        addView(createTextView(context, attrs));
    }

    private void replaceViews() {
        TextView temp = this.visibleTextView;
        this.visibleTextView = this.invisibleTextView;
        this.invisibleTextView = temp;
        invisibleTextView.setVisibility(INVISIBLE);
    }

    public void setAnimationDuration(int ms) {
        duration = ms;
    }

    public void setAnimationType(AnimatedTextView.AnimationType type) {
        animationType = type;
    }

    public void setText(@StringRes int textResourceId) {
        setText(textResourceId, true);
    }

    public void setTextColor(@ColorInt int color) {
        if (visibleTextView != null) {
            visibleTextView.setTextColor(color);
        }
        if (invisibleTextView != null) {
            invisibleTextView.setTextColor(color);
        }
    }

    public void setText(@StringRes int textResourceId, boolean animated) {
        setText(getContext().getResources().getString(textResourceId), animated);
    }

    public void setText(String text) {
        setText(text, true);
    }

    public void setText(String text, boolean animated) {
        // An animated call with the text already shown is ignored, so the animation is not
        // replayed. A call without animation always reapplies the text.
        if (this.text != null && this.text.equals(text) && animated) {
            return;
        }

        this.text = text;

        // Until both children are assigned, only the text is kept, and assignViews applies it
        // later.
        if (invisibleTextView == null) {
            return;
        }

        if (invisibleTextView instanceof CustomTextView) {
            ((CustomTextView) invisibleTextView).setHtmlText(text);
        } else {
            invisibleTextView.setText(text);
        }
        // The hidden child is made visible before either branch, so it can be seen during the
        // animation or right after the immediate swap.
        invisibleTextView.setVisibility(VISIBLE);
        if (!animated) {
            // Translation, scale and alpha are reset, so no transform left by an earlier
            // animation remains on the shown text.
            invisibleTextView.setTranslationX(0);
            invisibleTextView.setScaleX(1);
            invisibleTextView.setScaleY(1);
            invisibleTextView.setTranslationY(0);
            invisibleTextView.setAlpha(1);
            replaceViews();
        } else {
            animateViewOut(visibleTextView);
            animateViewIn(invisibleTextView);
        }
    }

    public enum AnimationType {
        FLY_IN,
        SCROLL_HORIZONTAL_RIGHT,
        SCROLL_HORIZONTAL_LEFT,
        SCROLL_VERTICAL,
        FADE_IN
    }
}
