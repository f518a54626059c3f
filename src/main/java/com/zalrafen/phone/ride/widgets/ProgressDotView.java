/*
 * Draws a circular outline with an inner filled disc that grows to fill it or shrinks to nothing,
 * either at once or in small animated steps. setFilled picks the target and, when animated, a
 * signed step per tick, then posts invalidateRunnable. Each onDraw recomputes the radii from the
 * measured size, advances currentRadius by one step and posts the runnable again until the target
 * is reached, then clamps to it.
 */
package com.zalrafen.phone.ride.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.utils.UIUtils;

public class ProgressDotView extends View {

    public Paint strokePaint;
    public Paint fillPaint;

    public float strokeWidth;
    public float fillPadding;
    public boolean filled;

    // animation
    public boolean animationInProgress;
    public float currentRadius;
    /**
     * Signed pixel step added to currentRadius on each animated draw: positive while filling,
     * negative while emptying.
     */
    public int radiusFillProgress;
    /**
     * Set in onDraw from the measured size, so it is 0 until the first draw.
     */
    public float maxFilledRadius;

    public final static int DURATION = 200;
    public final static int TICK_DURATION = 16;

    /**
     * The flag check means a tick still queued after a non-animated setFilled, or after the
     * animation ended, causes no extra redraw.
     */
    public Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            if (animationInProgress) {
                invalidate();
            }
        }
    };

    //region Getters / Setters
    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    public void setFillPadding(float padding) {
        fillPadding = padding;
        invalidate();
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
        strokePaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    public void setFilled(boolean isFilled, boolean animated) {
        if (filled == isFilled) {
            return;
        }

        animationInProgress = animated;
        filled = isFilled;

        // DURATION / TICK_DURATION is integer division, 200 / 16 = 12 ticks; a maxFilledRadius of
        // 30 px gives (int)2.5 = 2 px, raised to 1 dp when that is larger. Before the first draw
        // the step is just 1 dp.
        if (animated) {
            // Fill animation,
            // calculate how much we need to add on each tick
            radiusFillProgress = Math.max((int)(maxFilledRadius / (float)(DURATION / TICK_DURATION)),
                    UIUtils.dpToPixels(getContext(), 1));

            // if we need to fill in, progress is positive, otherwise it's negative
            radiusFillProgress *= (filled) ? 1 : -1;

            // Only the first tick is posted here; onDraw posts every later one.
            postDelayed(invalidateRunnable, TICK_DURATION);
        } else {
            // We are not animating, just set it to max radius if filled is true
            currentRadius = filled ? maxFilledRadius : 0;
            invalidate();
        }
    }


    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ProgressDotView,
                0, 0
        );

        int fillColor;
        int strokeColor;
        try {
            // Attributes are read by index; when absent, padding is 0, both colors green, stroke 1
            // px and the dot starts empty.
            fillPadding = a.getDimension(2, 0);
            fillColor = a.getColor(1, Color.GREEN);
            strokeColor = a.getColor(3, Color.GREEN);
            strokeWidth = a.getDimension(4, 1);
            filled = a.getBoolean(0, false);
        } finally {
            a.recycle();
        }

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(strokeColor);
        strokePaint.setStrokeWidth(strokeWidth);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);
        fillPaint.setStrokeWidth(1);
    }

    //endregion



    public ProgressDotView(Context context) {
        super(context);
        init(context, null);
    }

    public ProgressDotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);

    }

    public ProgressDotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int centerX = getMeasuredWidth() / 2;
        int centerY = getMeasuredHeight() / 2;

        // Subtract half the stroke width so the stroke stays inside the view
        float radius = Math.min(getMeasuredWidth(), getMeasuredHeight()) / 2  - strokeWidth / 2f;

        // The halving is integer division: a 41 x 50 px view with a 2 px stroke gives 20 - 1 = 19
        // px, and 3 px padding leaves a full disc of 16 px.
        maxFilledRadius = radius - fillPadding;

        if (animationInProgress) {
            currentRadius += radiusFillProgress;
            // The step that reaches or passes the target ends the animation and clamps, so an
            // overshoot below 0 or beyond maxFilledRadius is never drawn.
            if ((filled && currentRadius < maxFilledRadius) || (!filled && currentRadius > 0)) {
                postDelayed(invalidateRunnable, TICK_DURATION);
            } else {
                animationInProgress = false;
                currentRadius = filled ? maxFilledRadius : 0;
            }
        } else {
            currentRadius = filled ? maxFilledRadius : 0;
        }

        canvas.drawCircle(centerX, centerY, radius, strokePaint);

        // An empty dot draws only the outline.
        if (currentRadius != 0) {
            canvas.drawCircle(centerX, centerY, currentRadius, fillPaint);
        }
    }
}
