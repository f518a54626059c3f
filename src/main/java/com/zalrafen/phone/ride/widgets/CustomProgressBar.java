/*
 * Draws a progress indicator as a horizontal bar, a ring, a filled pie, or a ring split into one
 * segment per unit, with an optional centered TextView child that shows the value. Determinate
 * progress moves value toward targetValue by valueChangeStep once per drawn frame: dispatchDraw
 * takes a step and posts invalidateRunnable, which refreshes the text, redraws, and fires the
 * one-shot finish listener once the target is reached. Indeterminate mode instead runs a repeating
 * ValueAnimator that moves startAngle and endAngle. start and stop post their work to the UI
 * thread; detaching from the window cancels the animator and re-attaching restarts it. All drawing
 * shares one lazily created Paint, so each draw path sets its own style, color, width and shader.
 */
package com.zalrafen.phone.ride.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.utils.UIUtils;

public class CustomProgressBar extends FrameLayout {
    /**
     * Values of style. dispatchDraw sends HORIZONTAL and FILL to their own helpers, and every
     * other value, including unlisted numbers, goes down the ring path.
     */
    public static final int HORIZONTAL = 0;
    public static final int CIRCLE = 1;
    public static final int FILL = 2;
    public static final int CIRCLE_FILL = 4;

    /**
     * ANIMATION_DURATION is the default for bars built in code; the layout attribute defaults to
     * 5000 instead. ANIMATION_PROGRESS is the delay in ms before each posted step, and setProgress
     * divides duration by 5 to match it.
     */
    public static final int ANIMATION_DURATION = 400;
    public static final int ANIMATION_PROGRESS = 5;

    /**
     * Called once when an animated setProgress lands on its target. invalidateRunnable clears the
     * reference after the call, so it never fires twice.
     */
    public interface AnimationFinishedListener {
        void onFinish();
    }

    public int circleColor = Color.DKGRAY;
    public int ringColor = Color.RED;

    public float ringThickness;
    public float circleThickness;
    public boolean circleVisible;

    /**
     * Displayed progress. During an animation it trails targetValue and is changed only in
     * dispatchDraw. While it is negative, the text is not updated.
     */
    public int value = 50;
    public boolean textVisible;
    public Paint paint;
    public TextView textView;
    public int textColor;
    public float textSize;
    public RectF rect;

    /**
     * Indeterminate arc ends, written by the animator on a 0..maxValue scale. Ring styles use them
     * as degrees, and HORIZONTAL scales them to pixel positions.
     */
    public float startAngle;
    public float endAngle;
    public boolean indeterminate;
    public int duration = ANIMATION_DURATION;
    public float progressMargin;
    public int style;
    public int backgroundColor;
    /**
     * Full-scale value: 100 after setIndeterminate(false), 360 when init sees HORIZONTAL, and 720
     * while indeterminate. For FILL it is also the number of segments drawn.
     */
    public float maxValue;
    public int angleGap; // gap between each sector of style FILL
    public int targetValue;
    public boolean gradientRing;
    public AnimationFinishedListener animationFinishedCallback;
    public ValueAnimator valueAnimator;
    /**
     * Set when detaching cancels a running animator, so onAttachedToWindow can start it again;
     * stop() clears it.
     */
    private boolean restartOnAttach;
    /**
     * Records that stop() turned a visible bar INVISIBLE; start() reads it and resets it.
     */
    private boolean hiddenByStop;
    /**
     * Animate the progress value change by silently adding/substracting the value change amount.
     */
    public float valueChangeStep;

    /**
     * dispatchDraw posts this on every animation step, including the step that lands on the
     * target. The listener therefore fires after that final frame, once targetValue == value.
     */
    public Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            if (textView != null && !indeterminate && value >= 0) {
                updateTextView();
            }
            invalidate();
            if (targetValue == value && animationFinishedCallback != null) {
                animationFinishedCallback.onFinish();
                animationFinishedCallback = null;
            }
        }
    };

    /**
     * Only the constructors that take attributes run init. With this one, both thicknesses stay 0,
     * no text view is created and style is 0 (HORIZONTAL).
     */
    public CustomProgressBar(Context context) {
        super(context);
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Each redraw posts the next step, so progress advances at most once per 5 ms plus one frame.
     */
    private void animateProgress() {
        postDelayed(invalidateRunnable, ANIMATION_PROGRESS);
    }

    public void setGradientRing(boolean gradientRing) {
        this.gradientRing = gradientRing;
    }

    /**
     * Converts using the display density. For example, 4 dp at density 2.0 gives 8 px.
     */
    private float dpToPixels(int dp) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }

    private float spToPixels(int sp) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                sp,
                getResources().getDisplayMetrics()
        );
    }

    /**
     * The thickness defaults are assigned before the attributes are read, so they still hold when
     * attrs is null.
     */
    private void init(Context context, AttributeSet attrs) {
        circleThickness = dpToPixels(2);
        ringThickness = dpToPixels(4);
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomProgressBar, 0, 0);
            try {
                circleColor = a.getColor(R.styleable.CustomProgressBar_circleColor, Color.LTGRAY);
                ringColor = a.getColor(R.styleable.CustomProgressBar_ringColor, Color.DKGRAY);
                textColor = a.getColor(R.styleable.CustomProgressBar_textColor, Color.DKGRAY);
                ringThickness = a.getDimension(R.styleable.CustomProgressBar_ringThickness, dpToPixels(4));
                circleThickness = a.getDimension(R.styleable.CustomProgressBar_circleThickness, dpToPixels(2));
                value = a.getInt(R.styleable.CustomProgressBar_value, 25);
                textVisible = a.getBoolean(R.styleable.CustomProgressBar_textVisible, true);
                textSize = a.getDimension(R.styleable.CustomProgressBar_textSize, spToPixels(14));
                circleVisible = a.getBoolean(R.styleable.CustomProgressBar_circleVisible, false);
                indeterminate = a.getBoolean(R.styleable.CustomProgressBar_indeterminate_progress, false);
                duration = a.getInt(R.styleable.CustomProgressBar_duration, 5000);
                progressMargin = a.getDimension(R.styleable.CustomProgressBar_progress_margin, 0);
                style = a.getInt(R.styleable.CustomProgressBar_style, CIRCLE);
                maxValue = a.getInt(R.styleable.CustomProgressBar_maxValue, 100);
                angleGap = a.getInt(R.styleable.CustomProgressBar_angleGap, 1);
            } catch (Exception e) {

            } finally {
                a.recycle();
            }
        }

        // Without textVisible, textView stays null and every text update is skipped.
        if (textVisible) {
            textView = new TextView(getContext());

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.gravity = Gravity.CENTER;
            textView.setLayoutParams(params);
            if (value >= 0) {
                updateTextView();
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            textView.setBackgroundColor(Color.TRANSPARENT);
            textView.setTextColor(textColor);

            textView.setGravity(Gravity.CENTER);
            textView.setAllCaps(true);
            addView(textView);
        }

        // For round styles, a ColorDrawable background's color is saved in backgroundColor and
        // painted as a filled circle in dispatchDraw. The view's rectangular background is then
        // cleared so that only the circle shows.
        switch (style) {
            case CIRCLE:
            case CIRCLE_FILL:
            case FILL:
                Drawable backgroundDrawable = getBackground();
                if (backgroundDrawable instanceof ColorDrawable) {
                    backgroundColor = ((ColorDrawable) backgroundDrawable).getColor();
                }
                setBackgroundColor(Color.TRANSPARENT);
                break;

            case HORIZONTAL:
                maxValue = 360;
                break;

            default:
                break;
        }

        // This runs after the switch, so 720 overrides the 360 set for HORIZONTAL. start() posts
        // its work, so the animator begins on a later UI-thread turn.
        if (indeterminate) {
            maxValue = 720;

            start();
        }
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Steps once per frame and clamps on overshoot. For example, with value 40, target 43 and
        // step 2, the value goes 42, then 44, which is clamped to 43.
        if (targetValue != value && !indeterminate) {
            value += valueChangeStep;
            if (value > targetValue && valueChangeStep > 0 || value < targetValue && valueChangeStep < 0) {
                value = targetValue;
            }
            animateProgress();
        }

        // HORIZONTAL returns without super.dispatchDraw, so the text child is not drawn. FILL
        // draws its segments and then the child.
        if (style == HORIZONTAL) {
            drawHorizontalProgress(canvas);
            return;
        } else if (style == FILL) {
            drawFillValue(canvas);
            super.dispatchDraw(canvas);
            return;
        }

        // Paints the background color saved by init as a disc of radius width/2.
        if (backgroundColor != 0) {
            paint = getPaint();
            paint.setColor(backgroundColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2, paint);
        }

        // Built on the first draw and reused while non-null. The oval is inset by half the ring
        // thickness plus the margin. For example, a 200x100 CIRCLE view with an 8 px ring and no
        // margin uses side 100: halfW = halfH = 46, center (100,50), rect (54,4,146,96).
        if (rect == null) {
            // For CIRCLE OR CIRCLE_FILL, use the smaller side as size
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();
            if (style == CIRCLE || style == CIRCLE_FILL) {
                w = h = Math.min(getMeasuredWidth(), getMeasuredHeight());
            }
            float radius = (float) w - ringThickness - (float) (2 * progressMargin);
            int halfW = (int) radius / 2;
            int halfH = (int) ((float) h - ringThickness - (float) (2 * progressMargin)) / 2;
            int centerX = getMeasuredWidth() / 2;
            int centerY = getMeasuredHeight() / 2;
            rect = new RectF(centerX - halfW, centerY - halfH, centerX + halfW, centerY + halfH);
        }

        if (indeterminate) {
            dispatchDrawIndeterminate(canvas);
        } else {
            dispatchDrawProgress(canvas);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * The radius is taken to the middle of the ring stroke, so the cap circles sit on the arc's
     * center line.
     */
    private void dispatchDrawIndeterminate(Canvas canvas) {
        float radius = getWidth() / 2 - ringThickness / 2 - progressMargin;
        float startX = (float) getX(getWidth() / 2, radius, (double) startAngle);
        float startY = (float) getY(getHeight() / 2, radius, (double) startAngle);
        Paint paint = getPaint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringThickness);
        paint.setColor(ringColor);
        // In the layout editor, a fixed arc from 0° to 235° is drawn instead of the animated
        // angles.
        if (isInEditMode()) {
            startAngle = 0;
            endAngle = 235;
        }
        // Canvas angles run clockwise from 3 o'clock. After the stroked arc, filled circles of
        // diameter ringThickness are drawn at both ends to round the caps.
        canvas.drawArc(rect, startAngle, endAngle - startAngle, false, paint);
        paint.setStrokeWidth(1.0f);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(startX, startY, ringThickness / 2, paint);
        canvas.drawCircle((float) getX(getWidth() / 2, radius, (double) this.endAngle), (float) getY(getHeight() / 2, radius, (double) this.endAngle), ringThickness / 2, paint);
    }

    private void dispatchDrawProgress(Canvas canvas) {
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;

        Paint paint = getPaint();
        // CIRCLE strokes the track ring. CIRCLE_FILL and other values fill it as a disc.
        paint.setStyle(style == CIRCLE ? Paint.Style.STROKE : Paint.Style.FILL);
        paint.setStrokeWidth(circleThickness);
        paint.setColor(circleColor);

        int w = getMeasuredWidth();
        int h = w;
        // For round styles h is forced to the width, so the gradient and full-circle center below
        // is (w/2, w/2).
        if (style != CIRCLE && style != CIRCLE_FILL) {
            h = getMeasuredHeight();
        }
        if (circleVisible) {
            paint.setShader(null);
            canvas.drawCircle(
                    centerX,
                    centerY,
                    getWidth() / 2 - ringThickness / 2 - progressMargin,
                    paint
            );
        }


        int halfW = w / 2;
        int halfH = h / 2;

        // The sweep gradient goes from ringColor to a color 20% lighter. It is rotated -90° about
        // the center so the color seam lies at the top, where the arc starts.
        if (gradientRing) {
            int[] colors = new int[]{ringColor, UIUtils.lighterColor(ringColor, 0.2f)};
            SweepGradient sweepGradient = new SweepGradient(halfW, halfH, colors, new float[]{0, 1});
            paint.setShader(sweepGradient);
            Matrix gradientMatrix = new Matrix();
            gradientMatrix.setRotate(-90, halfW, halfH);
            sweepGradient.setLocalMatrix(gradientMatrix);
        } else {
            paint.setColor(ringColor);
        }
        paint.setStrokeWidth(ringThickness);
        // For example, value 25 of maxValue 100 gives 90°: an arc from 270 (12 o'clock) to 0 (3
        // o'clock).
        float ringSweepAngle = (float) value * 360 / maxValue;

        // At full scale a whole circle is drawn instead of an arc. maxValue is rounded so that a
        // float max of 100.0 matches an int value of 100.
        if (Math.round(maxValue) == value) {
            canvas.drawCircle(halfW, halfH, (float) halfW - ringThickness / 2, paint);
        } else {
            // useCenter is true for CIRCLE_FILL, which turns the arc into a pie wedge.
            canvas.drawArc(rect, 270, ringSweepAngle, style == CIRCLE_FILL, paint);
        }
        // The Paint is shared, so the shader is removed here; otherwise later draws would keep the
        // gradient.
        paint.setShader(null);
    }

    /**
     * Draws maxValue equal arcs around the full view oval. For example, with maxValue 10 each
     * segment spans 36°; with angleGap 1, each segment starts 0.5° past its slot, leaving a 0.5°
     * gap.
     */
    private void drawFillValue(Canvas canvas) {
        float sweepAngle = 360f / maxValue;
        Paint paint = getPaint();
        paint.setStrokeWidth(ringThickness);
        paint.setColor(ringColor);
        paint.setStyle(Paint.Style.STROKE);

        // The oval spans the whole measured view inset by half the stroke.
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        float r = ringThickness / 2;
        float gap = angleGap / 2f;

        for (int i = 0; i < maxValue; i++) {
            // Because i only grows, the switch to circleColor sticks. For example, value 3 colors
            // segments 0..2 with ringColor and 3..9 with circleColor.
            if (value < i + 1) {
                paint.setColor(circleColor);
            }
            // The drawArc overload that takes float bounds exists from API 21; older builds
            // allocate a RectF on each pass.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                canvas.drawArc(
                        r, r,
                        width - r, height - r,
                        i * sweepAngle - 90 + gap,
                        sweepAngle - gap,
                        false, paint);
            } else {
                RectF rect = new RectF(
                        r, r,
                        width - r, height - r);
                canvas.drawArc(rect, i * sweepAngle - 90 + gap, sweepAngle - gap, false, paint);
            }
        }
    }

    private void drawHorizontalProgress(Canvas canvas) {
        // Maps the animated angles onto the width. For example, with width 300, maxValue 720,
        // start 180 and end 365, the bar fills x = 75 to about 152.
        if (indeterminate) {
            int width = getWidth();
            float sweepAngle = ((float) width) * startAngle / maxValue;
            float progressAngle = ((float) width) * endAngle / maxValue;
            Paint paint = getPaint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ringColor);
            canvas.drawRect(sweepAngle, 0, progressAngle, getHeight(), paint);
        } else {
            // Integer math that treats value as a percent of the width, whatever maxValue is. For
            // example, width 300 and value 40 give 120 px.
            int value = getWidth() * this.value / 100;
            Paint paint = getPaint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ringColor);
            canvas.drawRect(0, 0, value, getHeight(), paint);
        }
    }

    /**
     * Converts polar to canvas coordinates. Angles are in degrees and y grows downward, so 90°
     * lies directly below the center.
     */
    private double getX(float centreX, float radius, double angle) {
        return ((double) centreX) + (double) radius * Math.cos(Math.toRadians(angle));
    }

    private double getY(float centreY, float radius, double angle) {
        double y = (double) centreY;
        return y + (((double) radius) * Math.sin(Math.toRadians(angle)));
    }

    public Paint getPaint() {
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
        }
        return paint;
    }

    public void setCircleVisible(boolean circleVisible) {
        if (this.circleVisible == circleVisible) {
            return;
        }
        this.circleVisible = circleVisible;
        invalidate();
    }

    /**
     * Turning the mode on does not start the animator; start() does. When turning it off, stop's
     * posted task sees indeterminate already false, so it cancels the animator without hiding the
     * bar.
     */
    public void setIndeterminate(boolean in) {
        if (this.indeterminate == in) {
            return;
        }
        this.indeterminate = in;
        this.maxValue = indeterminate ? 720 : 100;
        if (!this.indeterminate) {
            stop();
        }
        invalidate();
    }

    /**
     * Only the text and drawing are refreshed; value is left unchanged.
     */
    public void setMaxValue(float value) {
        this.maxValue = value;
        post(new Runnable() {
            @Override
            public void run() {
                setProgressOnMainThread();
            }
        });
    }

    public void setProgress(int value) {
        setProgress(value, false);
    }

    public void setProgress(int value, boolean withAnimation) {
        setProgress(value, withAnimation, null);
    }

    /**
     * The listener is stored even without animation; it is only invoked from invalidateRunnable.
     */
    public void setProgress(int value, boolean withAnimation, AnimationFinishedListener listener) {
        animationFinishedCallback = listener;
        if (withAnimation) {
            targetValue = value;
            int iterations = duration / 5;
            // A negative current value counts as 0 when sizing the step.
            int diff = targetValue - Math.max(this.value, 0);
            valueChangeStep = (float) Math.round((float) diff / iterations);
            // The step rounds to 0 when diff is under half the iteration count. In that case it
            // falls back to ±1 per frame. For example, with duration 5000 (1000 iterations), diff
            // 2600 gives step 3, while diff 80 gives 0 and then 1.
            if (valueChangeStep == 0) {
                valueChangeStep = targetValue < this.value ? -1 : 1;
            }
        } else {
            // With value equal to targetValue, dispatchDraw takes no step.
            this.value = value;
            targetValue = value;
            valueChangeStep = 0;
        }

        // The text update and redraw run in a posted task on the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                setProgressOnMainThread();
            }
        });
    }

    /**
     * Makes the text visible again after start() hid it, then redraws.
     */
    private void setProgressOnMainThread() {
        if (textView != null && !indeterminate) {
            textView.setVisibility(VISIBLE);
            if (value >= 0) {
                updateTextView();
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }
        invalidate();
    }

    /**
     * FILL shows "value / max" and clamps value to maxValue in place. For example, value 12 with
     * max 10 becomes 10 and shows "10 / 10". Other styles show "value%".
     */
    private void updateTextView() {
        if (style != FILL) {
            textView.setText(new StringBuilder().append("").append(value).append("%").toString());
        } else {
            if (value > maxValue)
                value = (int) maxValue;
            textView.setText(value + " / " + (int) maxValue);
        }
    }

    public void setRingThickness(float ringThickness) {
        this.ringThickness = ringThickness;
        invalidate();
    }

    public void setRingColor(int color) {
        this.ringColor = color;
        invalidate();
    }

    public void setStyle(int style) {
        this.style = style;
        invalidate();
    }

    public void start() {
        post(new Runnable() {
            @Override
            public void run() {
                setAlpha(1.0f);
                // Only a hide done by stop() is undone; a bar hidden by its layout or caller stays hidden.
                if (hiddenByStop) {
                    hiddenByStop = false;
                    setVisibility(VISIBLE);
                }
                if (textView != null) {
                    textView.setVisibility(GONE);
                }
                // This sets the flag directly and leaves maxValue unchanged. The null check keeps
                // a running animator from being restarted.
                indeterminate = true;
                if (valueAnimator == null) {
                    startAnimating();
                }
            }
        });
    }

    /**
     * The animated value t runs from 0 to duration and repeats indefinitely. endAngle grows
     * linearly from 5 to maxValue+5. startAngle starts slower and accelerates to reach maxValue at
     * t = duration, so the arc grows and shrinks back to 5°. With maxValue 720 it peaks at t =
     * duration/2 at 5 + 720/6 = 125°.
     */
    public void startAnimating() {
        final double degreePerTick = maxValue / this.duration;
        final double initialSpeed = maxValue / 3f / this.duration;
        ValueAnimator previousAnimator = this.valueAnimator;
        if (previousAnimator != null) {
            previousAnimator.cancel();
        }
        this.valueAnimator = ValueAnimator.ofFloat(0, (float) this.duration);
        this.valueAnimator.setRepeatCount(-1);
        this.valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float value = ((float) animator.getAnimatedValue());
                endAngle = (float) (degreePerTick * value) + 5;
                // This works out to (2/3 · maxValue) / duration², which brings startAngle from 0
                // to exactly maxValue over one cycle.
                float acceleration = (float) ((((double) maxValue) - (((double) duration) * initialSpeed)) / Math.pow((double) duration, 2.0d));
                startAngle = (float) (initialSpeed * value + Math.pow((double) value, 2.0d) * acceleration);
                invalidate();
                // An animation that keeps running while the view is hidden stops itself.
                if (getVisibility() != CustomProgressBar.VISIBLE) {
                    stop();
                }
            }
        });
        // HORIZONTAL replays each cycle backward, so the bar sweeps back and forth.
        if (style == HORIZONTAL) {
            this.valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
        }
        this.valueAnimator.setDuration((long) this.duration);
        this.valueAnimator.start();
    }

    public void stop() {
        post(new Runnable() {
            @Override
            public void run() {
                restartOnAttach = false;
                if (valueAnimator != null) {
                    valueAnimator.cancel();
                    valueAnimator = null;
                    if (indeterminate) {
                        // The bar is hidden only in indeterminate mode. hiddenByStop is set only
                        // if the bar was visible, so start() never reveals a bar hidden for
                        // another reason.
                        hiddenByStop = getVisibility() == VISIBLE;
                        setVisibility(INVISIBLE);
                    }
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (restartOnAttach) {
            restartOnAttach = false;
            if (valueAnimator == null) {
                startAnimating();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Remembers whether an animation was running before cancelling it, so attaching again can
        // resume it. A later stop() clears the flag.
        restartOnAttach = valueAnimator != null;
        if (valueAnimator != null) {
            valueAnimator.cancel();
            valueAnimator = null;
        }
        super.onDetachedFromWindow();
    }
}
