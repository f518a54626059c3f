/*
 * Draws the box from two fields: checked holds the state, and fillFraction holds how far the fill
 * has grown, from 0 to 1. setChecked, called by the click listener or by other code, stores the
 * state at once. It then animates fillFraction toward the target or sets it directly, redrawing
 * each time. onDraw paints a dim disc, the fill scaled by fillFraction, a white ring, and the tick
 * only when the fill is complete.
 */
package com.zalrafen.phone.ride.utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round check box: a white ring when unchecked, a filled circle with a tick when checked. A tap
 * toggles it; the fill can grow in with an animation.
 */
public class SmoothCheckBox extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SmoothCheckBox checkBox, boolean isChecked);
    }

    public int checkedColor = Color.parseColor("#1E88E5");
    public boolean checked;
    // 0 shows the unchecked ring only, 1 the full checked state.
    public float fillFraction;
    public OnCheckedChangeListener listener;
    /**
     * The running animation, if any. setChecked cancels it first, so two animations never write
     * fillFraction at once.
     */
    public ValueAnimator animator;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path tickPath = new Path();

    public SmoothCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(!checked, true);
            }
        });
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Tells the listener only when the state changes.
     */
    public void setChecked(boolean checked, boolean animate) {
        if (animator != null) {
            animator.cancel();
        }
        boolean changed = this.checked != checked;
        this.checked = checked;
        float target = checked ? 1f : 0f;
        if (animate) {
            // The animation starts from the current fraction, so reversing midway continues from
            // where the fill stands, for example from 0.4 back to 0.
            animator = ValueAnimator.ofFloat(fillFraction, target);
            animator.setDuration(UIUtils.ANIMATION_DURATION);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    fillFraction = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            fillFraction = target;
            invalidate();
        }
        // The listener is told right away, before any animation finishes.
        if (changed && listener != null) {
            listener.onCheckedChanged(this, checked);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The ring stroke is 2 dp, and the radius leaves that margin inside the smaller half-side:
        // a 48 px view with a 4 px stroke gets radius 20.
        float stroke = UIUtils.dpToPixels(getContext(), 2);
        float radius = Math.min(cx, cy) - stroke;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(60, 0, 0, 0));
        // A translucent dark disc sits under the fill, so the unchecked box is not fully
        // see-through.
        canvas.drawCircle(cx, cy, radius, paint);
        if (fillFraction > 0) {
            paint.setColor(checkedColor);
            canvas.drawCircle(cx, cy, radius * fillFraction, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius, paint);
        // An exact comparison, so the tick appears only when fillFraction is exactly 1, as it is
        // after a non-animated set to checked.
        if (fillFraction == 1f) {
            tickPath.reset();
            // The tick points are fractions of the radius: from the left of centre, down to just
            // below the centre, then up to the upper right.
            tickPath.moveTo(cx - radius * 0.45f, cy);
            tickPath.lineTo(cx - radius * 0.1f, cy + radius * 0.35f);
            tickPath.lineTo(cx + radius * 0.45f, cy - radius * 0.3f);
            canvas.drawPath(tickPath, paint);
        }
    }
}
