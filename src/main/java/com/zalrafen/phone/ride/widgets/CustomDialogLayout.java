/*
 * Paints a white rounded panel whose top strip, borderHeight pixels tall, shows tintColor behind
 * the RelativeLayout's children. It draws a full rounded rect in the tint, then a white one
 * starting borderHeight lower, so only the band above shows the tint. Border height, radius and
 * tint come from styled attributes with dp defaults and can be changed through the setters.
 */
package com.zalrafen.phone.ride.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.zalrafen.phone.ride.R;

/**
 * A dialog layout, with the intention of replacing the top border with a color variable
 */

public class CustomDialogLayout extends RelativeLayout {

    public RectF rect;
    public Paint paint;
    public int tintColor;

    public float borderHeight;
    public float borderRadius;

    public CustomDialogLayout(Context context) {
        super(context);
        init(context, null);
    }

    public CustomDialogLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomDialogLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        borderRadius = dpToPixels(getContext(), 6.f);
        // Indices 0, 1 and 2 of the styleable supply border height, radius and tint; each missing
        // attribute falls back to the default given here.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomDialogLayout, 0, 0);
        try {
            tintColor = a.getColor(2, Color.parseColor("#77333333"));
            borderHeight = a.getDimension(0, dpToPixels(context, 2));
            borderRadius = a.getDimension(1, dpToPixels(context, 6));
        } finally {
            a.recycle();
        }
    }

    /**
     * The cast truncates, so 6 dp at density 1.33 is about 7.98 and returns 7.
     */
    public static int dpToPixels(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    @Override public void dispatchDraw(Canvas canvas) {
        Paint paint = getPaint();
        paint.setColor(tintColor);

        if (Build.VERSION.SDK_INT >= 21) {
            // Example: with borderHeight 4 px, rows 0 to 4 show the tint and the white shape
            // covers the rest below.
            canvas.drawRoundRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), borderRadius, borderRadius, paint);
        } else {
            // The float-coordinate overload needs API 21, so older versions reuse the cached RectF
            // and set its top on each pass.
            RectF rect = getRect();
            rect.top = 0;
            canvas.drawRoundRect(rect, borderRadius, borderRadius, paint);
        }

        paint.setColor(Color.WHITE);
        if (Build.VERSION.SDK_INT >= 21) {
            canvas.drawRoundRect(0, borderHeight, getMeasuredWidth(), getMeasuredHeight(), borderRadius, borderRadius, paint);
        } else {
            RectF rect = getRect();
            rect.top = borderHeight;
            canvas.drawRoundRect(rect, borderRadius, borderRadius, paint);
        }
        // Children draw last, over both shapes.
        super.dispatchDraw(canvas);
    }

    /**
     * A paint object, generated as a class level variable to prevent allocations in draw methods
     */
    public Paint getPaint() {
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
        }
        return paint;
    }

    /**
     * A Rect object, generated as a class level variable to prevent allocations in draw methods
     */
    public RectF getRect() {
        // Each call resets all four edges to the measured size, so a top changed by the previous
        // pass never carries over.
        if (rect == null) {
            rect = new RectF();
        }
        rect.left = 0;
        rect.top = 0;
        rect.bottom = getMeasuredHeight();
        rect.right = getMeasuredWidth();
        return rect;
    }

    public void setBorderHeight(float borderHeight) {
        this.borderHeight = borderHeight;
    }

    public void setViewTintColor(int color) {
        this.tintColor = color;
    }

    public void setBorderRadius(float borderRadius) {
        this.borderRadius = borderRadius;
    }
}
