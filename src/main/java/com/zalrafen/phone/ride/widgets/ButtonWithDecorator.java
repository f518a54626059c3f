/*
 * Wraps a Button in a ViewGroup and overlays a small badge, made of a background view and a
 * TextView, that straddles the button's top edge near its right corner. init reads the badge text
 * from index 0 of the styled attributes, builds the three children and hides the badge when that
 * text is empty. onMeasure sizes the group to the button plus 24dp of width and 12dp of height.
 * onLayout bottom-centres the button and places the badge, pulling it back inside the group's
 * right edge. setDecoratorText replaces the text and animates the badge in or out by scale, and
 * decoratorHiding records a hide that is still in progress.
 */
package com.zalrafen.phone.ride.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.utils.UIUtils;

/**
 * Custom button wrapper with a text decorator.
 */
public class ButtonWithDecorator extends ViewGroup {
    public Button button;
    public TextView decoratorText;
    public View decoratorBackground;
    public int decoratorHeight;
    public int textPadding;
    /**
     * Set when a hide animation starts and cleared when a show follows; the end listeners set GONE
     * only while it is still true, so a show that starts mid-hide keeps both views visible.
     */
    private boolean decoratorHiding;

    private void init (Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ButtonWithDecorator,
                0, 0);

        String label;

        try {
            label = a.getString(0);

        } finally {
            a.recycle();
        }

        // The button gets the same attrs as this group, so its text and style come from the same
        // XML element.
        button = new Button (context, attrs);
        decoratorBackground = new View(context);
        decoratorText = new TextView(context);

        button.setMinWidth(0);
        button.setMinimumWidth(0);
        decoratorHeight = UIUtils.dpToPixels(context, 22);
        textPadding = UIUtils.dpToPixels(context, 8);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST);
        // onMeasure never measures the button again, so this pre-measure against the screen size
        // supplies the button size that both onMeasure and onLayout use.
        button.measure(widthMeasureSpec, heightMeasureSpec);

        decoratorBackground.setBackgroundResource(R.drawable.bg_decoration);
        decoratorText.setTextColor(Color.WHITE);
        decoratorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        decoratorText.setText(label);
        if (label == null || label.isEmpty()) {
            decoratorText.setVisibility(GONE);
            decoratorBackground.setVisibility(GONE);
        }

        addView(button);
        addView(decoratorBackground);
        addView(decoratorText);

        // The inner button does not consume clicks, so touches fall through to this group.
        button.setClickable(false);

        setPadding(0,0,0,0);
    }

    public ButtonWithDecorator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init (context, attrs);
    }

    public ButtonWithDecorator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init (context, attrs);
    }

    public ButtonWithDecorator (Context context) {
        super(context);
        init(context, null);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(decoratorHeight, View.MeasureSpec.EXACTLY);
        decoratorBackground.measure(widthMeasureSpec, heightMeasureSpec);
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST);
        decoratorText.measure(widthMeasureSpec, heightMeasureSpec);
        decoratorText.setMinimumWidth(0);

        // The button is centred horizontally and aligned to the bottom, leaving the extra height
        // from onMeasure above it for the badge.
        int buttonL = (getMeasuredWidth() / 2) - (button.getMeasuredWidth() / 2);
        int buttonT = getMeasuredHeight() - button.getMeasuredHeight();
        int buttonR = buttonL + button.getMeasuredWidth();
        int buttonB = buttonT + button.getMeasuredHeight();
        button.layout(
                buttonL,
                buttonT,
                buttonR,
                buttonB);

        // The background is exactly decoratorHeight tall, and that height is also the badge's
        // minimum width. Example at density 2: the height is 44px, and text 20px wide plus 16px
        // padding makes 36px, which is widened to 44 for a circular badge.
        int decoratorBackgroundW = decoratorBackground.getMeasuredHeight();
        int decoratorTextW = decoratorText.getMeasuredWidth() + textPadding;
        if (decoratorTextW < decoratorBackgroundW) decoratorTextW = decoratorBackgroundW; //smaller than circle

        int decoratorOverflow = UIUtils.dpToPixels(getContext(), 6);

        // The badge starts a quarter of its width to the left of the button's right edge and is
        // centred vertically on the button's top edge.
        int decoratorL = (int)(buttonR - ((float)decoratorTextW * 0.25f));
        int decoratorT = buttonT - (decoratorBackgroundW / 2);
        int decoratorR = decoratorL + decoratorTextW;
        int decoratorB = decoratorT + decoratorBackgroundW;

        // If the badge would come within 6dp of the group's right edge, its right side is pinned
        // there and its width is kept, so it slides left.
        if (decoratorR > (right - left) - decoratorOverflow) { //pan in
            decoratorR = (right - left) - decoratorOverflow;
            decoratorL = decoratorR - decoratorTextW;
        }

        decoratorBackground.layout(decoratorL, decoratorT, decoratorR, decoratorB);
        int decoratorMidPoint = (decoratorR - decoratorL) / 2;
        decoratorMidPoint += decoratorL;
        // The text is centred horizontally on the badge and vertically on the button's top edge,
        // the same line the background is centred on.
        int decoratorTL = decoratorMidPoint - (decoratorText.getMeasuredWidth() / 2);
        int decoratorTB = decoratorText.getMeasuredHeight();
        int decoratorTR = decoratorTL + decoratorText.getMeasuredWidth();
        int decoratorTT = buttonT - (decoratorTB / 2);
        decoratorTB = decoratorTT + decoratorTB;

        decoratorText.layout(decoratorTL, decoratorTT, decoratorTR, decoratorTB);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //expand around the button to leave room for the decorator
        int btnExpand = UIUtils.dpToPixels(getContext(), 24);
        // Width is at least the button plus 24dp, and height is the button plus 12dp, the room the
        // badge rises above it; at density 2 a 200x96 button gives a 248x120 group.
        int width = Math.max(button.getMeasuredWidth() + btnExpand, getMeasuredWidth());
        int height = button.getMeasuredHeight();

        setMeasuredDimension(width, height + (btnExpand / 2));
    }

    public void setDecoratorText (String text)
    {
        boolean goVisible = (text != null) && !text.isEmpty();
        decoratorText.setText(text);

        int showDecorator = goVisible ? VISIBLE : GONE;
        // Returns early when visibility already matches and no hide is running; a running hide
        // falls through even when the new text is empty, so the hide is started again.
        if (showDecorator == decoratorText.getVisibility() && !decoratorHiding) return;
        decoratorHiding = !goVisible;

        // flop is the amount of shrink: 0 when showing, so the scale targets are 1, and 1 when
        // hiding, so the targets are 0.
        final float flop = goVisible ? 0 : 1;
        OvershootInterpolator overshootInterpolator = new OvershootInterpolator(1.2f);

        if (goVisible) {
            // A badge that is being shown starts from scale 0, so the overshoot interpolator grows
            // it from nothing past full size and back.
            decoratorText.setScaleX(0);
            decoratorText.setScaleY(0);
            decoratorBackground.setScaleX(0);
            decoratorBackground.setScaleY(0);
        }

        if (showDecorator == VISIBLE) {
            decoratorText.setVisibility(VISIBLE);
            UIUtils.animate(decoratorText)
                    .scaleX(1 - flop)
                    .scaleY(1 - flop)
                    .setInterpolator(overshootInterpolator)
                    .setListener(null);

            decoratorBackground.setVisibility(VISIBLE);
            UIUtils.animate(decoratorBackground)
                    .scaleX(1 - flop)
                    .scaleY(1 - flop)
                    .setInterpolator(overshootInterpolator)
                    .setListener(null);
        } else {
            UIUtils.animate(decoratorText)
                    .scaleX(1 - flop)
                    .scaleY(1 - flop)
                    .setInterpolator(null).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Checked again at the end because a show that started later clears the flag,
                    // and then the view must stay visible.
                    if (decoratorHiding) decoratorText.setVisibility(GONE);
                }
            });

            UIUtils.animate(decoratorBackground)
                    .scaleX(1 - flop)
                    .scaleY(1 - flop)
                    .setInterpolator(null).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (decoratorHiding) decoratorBackground.setVisibility(GONE);
                }
            });
        }
    }
}
