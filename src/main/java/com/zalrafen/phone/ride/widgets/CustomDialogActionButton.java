/*
 * Wraps a centered, non-clickable Button in a frame that paints, in buttonColor, either a thin
 * line across its top edge or a rounded filled shape behind the button, chosen by fillBackground.
 * The text and drawable setters forward straight to the inner button. onDraw picks between the
 * float-coordinate and RectF round-rect calls by API level.
 */
package com.zalrafen.phone.ride.widgets;

import android.animation.StateListAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zalrafen.phone.ride.utils.UIUtils;

/**
 * Wraps a Button and draws either a top border line or a filled rounded background
 */

public class CustomDialogActionButton extends FrameLayout {

    public RectF rect;
    public Paint paint;

    public Button buttonView;
    public int buttonColor;
    public boolean fillBackground;

    public CustomDialogActionButton(Context context) {
        super(context);
        init(context, null);
    }

    public CustomDialogActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomDialogActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setBackgroundColor(Color.TRANSPARENT);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        buttonView = new Button(context);
        buttonView.setBackgroundColor(Color.TRANSPARENT);
        buttonView.setLayoutParams(params);
        // Not clickable, so touches pass through the button to this frame.
        buttonView.setClickable(false);
        // Dropping the button's default minimum height lets the frame wrap its text tightly.
        buttonView.setMinHeight(0);

        addView(buttonView);
    }

    @Override
    public void setStateListAnimator(StateListAnimator stateListAnimator) {
        super.setStateListAnimator(stateListAnimator);
        if (Build.VERSION.SDK_INT >= 21) {
            buttonView.setStateListAnimator(stateListAnimator);
        }
    }

    /**
     * Scales red, green and blue by factor and keeps alpha, capping each channel at 255; factor
     * 1.5 turns a channel of 128 into 192 and 200 into 255, while a factor under 1 darkens.
     */
    public static int manipulateColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a,
                Math.min(r, 255),
                Math.min(g, 255),
                Math.min(b, 255));
    }

    @Override
    public void onDraw(Canvas canvas) {
        Paint paint = getButtonPaint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(buttonColor);
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        // At density 2, lineHeight is 6 px and radius 12 px, so the filled shape is inset 6 px top
        // and bottom on API 21+, and radius/2, also 6 px, on older versions.
        int lineHeight = UIUtils.dpToPixels(getContext(), 3.f);
        int radius = UIUtils.dpToPixels(getContext(), 6.f);
        // The float-coordinate drawRoundRect overload exists only from API 21, so older versions
        // use a RectF built only while null, from the size at that draw.
        if (Build.VERSION.SDK_INT < 21 && rect == null) {
            rect = new RectF(0, radius / 2, width, height - radius / 2);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            if (fillBackground) {
                canvas.drawRoundRect(0, lineHeight, width, height - lineHeight, radius, radius, paint);
            } else {
                // Line thickness comes from the 2 dp stroke width set in getButtonPaint, since
                // drawLine ignores the fill style.
                canvas.drawLine(0, 0, width, 0, paint);
            }
        } else {
            if (fillBackground) {
                canvas.drawRoundRect(rect, radius, radius, paint);
            } else {
                canvas.drawLine(0, 0, width, 0, paint);
            }
        }
        // Children, including the inner button and its text, draw after this in dispatchDraw, so
        // they appear over the shape.
        super.onDraw(canvas);
    }

    private Paint getButtonPaint() {
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth((float) UIUtils.dpToPixels(getContext(), 2.f));
        }
        return paint;
    }

    public void setText(String text) {
        buttonView.setText(text);
    }

    public void setTextSize(float text) {
        buttonView.setTextSize(text);
    }

    public void setDrawablePadding(int padding) {
        buttonView.setCompoundDrawablePadding(padding);
    }

    public void setAllCaps(boolean caps) {
        buttonView.setAllCaps(caps);
    }

    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
        buttonView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    public void setMinHeight(int minHeight) {
        buttonView.setMinHeight(minHeight);
    }

    public void setText(int resId) {
        buttonView.setText(resId);
    }

    public void setFillBackground(boolean fillBackground) {
        this.fillBackground = fillBackground;
    }

    public void setTextColor(int color) {
        buttonView.setTextColor(color);
    }

    public void setTextSize(int units, float size) {
        buttonView.setTextSize(units, size);
    }

    public float getTextSize() {
        return buttonView.getTextSize();
    }
}
