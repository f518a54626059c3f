/*
 * Animates a group of sine waves by redrawing itself on a timer. startAnimating posts
 * updateRunnable, which invalidates the view and reposts itself every 30 ms until stopAnimating
 * clears running and removes it. Each onDraw hands the canvas to SineWaveDrawer, which traces the
 * waves and then advances its phase, so the motion comes from successive redraws.
 */
package com.zalrafen.phone.ride.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.zalrafen.phone.ride.utils.UIUtils;

public class VoiceWaveView extends View
{
    /**
     * Created with the view, so the callbacks run on the thread that constructed it.
     */
    public Handler handler = new Handler();
    public Runnable updateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            VoiceWaveView.this.invalidate();
            // Checking running here ends the chain after stopAnimating, even for a callback that
            // was already executing.
            if (running) {
                handler.postDelayed(updateRunnable, 30);
            }
        }
    };
    public boolean running;
    public SineWaveDrawer drawer;


    public VoiceWaveView(Context context)
    {
        super(context);
        init(context);
    }

    public VoiceWaveView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public VoiceWaveView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        setLayerType(LAYER_TYPE_HARDWARE, null);
        // Color, an initial stroke width of 8 and 5 waves; the drawer keeps the view to read its
        // size and context.
        drawer = new SineWaveDrawer(this, Color.parseColor("#aabbdd"), 8, 5);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        drawer.drawWave(canvas);
    }

    public void startAnimating()
    {
        // Guarding against a second start keeps a single callback chain; two chains would double
        // the redraw rate.
        if (running) return;
        running = true;
        handler.postDelayed(updateRunnable, 30);
    }

    public void stopAnimating()
    {
        running = false;
        handler.removeCallbacks(updateRunnable);
    }


    /* Private classes */

    private static class SineWaveDrawer
    {
        /**
         * Defaults copied into the instance fields by the constructor; a frequency of 1.5 gives
         * one and a half sine cycles across the width, and phaseShift is added to phase after each
         * draw.
         */
        public static final float defaultFrequency = 1.5f;
        public static final float defaultAmplitude = 1.0f;
        public static final float defaultIdleAmplitude = 0.01f;
        public static final float defaultNumberOfWaves = 5;
        public static final float defaultPhaseShift = -0.15f;
        public static final float defaultDensity = 5.0f;
        public static float defaultPrimaryLineWidth = 5f;
        public static float defaultSecondaryLineWidth = 3f;
        /**
         * Horizontal offset kept within one width by addPadding; waveTop and waveTopOffset are
         * changed there only when they hold a single entry.
         */
        public int padding;
        public float phase;
        public float[] waveTop = new float[]{0, 0, 0};
        public float[] waveTopOffset = new float[]{2, -2, 2};
        public Path path = new Path();
        /**
         * Whether the sine waves are drawn; when false, flat lines are drawn instead
         */
        public boolean isStraightLine = true;

        public float frequency;
        public float amplitude;
        public float idleAmplitude;
        public float numberOfWaves;
        public float phaseShift;
        public float density;
        public float primaryWaveLineWidth;
        public float secondaryWaveLineWidth;
        public int color;
        public boolean initialized;
        public Rect rect;
        public Paint mPaintColor;
        public View parentView;

        public SineWaveDrawer(View parentView, int primaryColor, int primaryWaveLineWidth, int numberOfWaves)
        {
            super();
            this.parentView = parentView;
            setColor(primaryColor);
            // Overwrites the shared static default with 2 dp in pixels, which becomes
            // primaryWaveLineWidth; the stroke set from the parameter below is replaced per wave
            // whenever sine waves are drawn.
            defaultPrimaryLineWidth = UIUtils.dpToPixels(parentView.getContext(), 2);

            frequency = defaultFrequency;
            amplitude = defaultAmplitude;
            idleAmplitude = defaultIdleAmplitude;
            this.numberOfWaves = numberOfWaves;
            phaseShift = defaultPhaseShift;
            density = defaultDensity;

            this.primaryWaveLineWidth = defaultPrimaryLineWidth;
            this.secondaryWaveLineWidth = defaultSecondaryLineWidth;

            /* Init Paint */
            mPaintColor = new Paint();
            mPaintColor = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaintColor.setStyle(Paint.Style.STROKE);
            mPaintColor.setAntiAlias(true);

            mPaintColor.setStrokeWidth(primaryWaveLineWidth);
            mPaintColor.setColor(primaryColor);
        }

        public void setColor(int color)
        {
            this.color = color;
        }

        public void addPadding(int pad)
        {
            int width = parentView.getMeasuredWidth();
            padding += pad;

            // Padding still accumulates while the view is unmeasured; wrapping waits until a width
            // is known.
            if (width <= 0) return;

            // Example: with width 300 and three waveTop entries, w is 100, so a padding of 350
            // wraps to 50, and -350 wraps to -50 because Java integer division truncates toward
            // zero (-350 / 100 is -3).
            int w = waveTop.length > 1 ? width / waveTop.length : width;
            if (padding > width)
            {
                padding -= (padding / w) * w;
                if (waveTop.length == 1) {
                    waveTop[0] = parentView.getMeasuredHeight() - waveTop[0];
                    waveTopOffset[0] *= -1;
                }
            }
            if (padding < width * -1)
            {
                padding += Math.abs((padding / w) * w);
                if (waveTop.length == 1) {
                    waveTop[0] = parentView.getMeasuredHeight() - waveTop[0];
                }
            }
        }

        public void updateAmplitude(float amplitude, boolean isStraightLine)
        {
            // Floored at idleAmplitude, so an amplitude of 0 still yields 0.01 and the waves keep
            // a faint ripple.
            this.amplitude = Math.max(amplitude, idleAmplitude);
            this.isStraightLine = isStraightLine;
        }

        public void drawWave(Canvas canvas)
        {
            if (rect == null)
            {
                rect = new Rect(0, 0, canvas.getWidth(), canvas.getWidth());
            }
            // mid is half the width, with integer division done first; height is half the canvas
            // height minus 4 px and is the peak deflection at full amplitude.
            float mid = canvas.getWidth() / 2;
            float height = canvas.getHeight() / 2 - 4;
            float width = canvas.getWidth();

            // We draw multiple sinus waves, with equal phases but altered amplitudes, multiplied by a parable function.
            if (isStraightLine)
            {
                for (int i = 0; i < numberOfWaves; i++)
                {
                    // Line width falls linearly from primary toward secondary: with a primary of 6
                    // px, a secondary of 3 and 5 waves, the widths are 6, 5.4, 4.8, 4.2 and 3.6.
                    mPaintColor.setStrokeWidth(primaryWaveLineWidth - ((primaryWaveLineWidth - secondaryWaveLineWidth) / numberOfWaves) * i);

                    // For 5 waves at amplitude 1, the multipliers are 1.0, 0.7, 0.4, 0.1 and -0.2;
                    // the last one is negative, so that wave is drawn mirrored.
                    float multiplier = amplitude * ((1 - (float) i / numberOfWaves) * 1.5f - 0.5f);
                    float x;

                    path.reset();

                    // We use a parable to scale the sinus wave, that has its peak in the middle of the view.
                    for (x = 0f; x < width + density; x += density)
                    {
                        // scaling is 1 - ((x - mid) / mid)^2, which is 0 at both edges, so every
                        // wave is pinned flat at the sides. Example: at x = mid / 2 it is 0.75.
                        float scaling = (float)(-Math.pow(1 / mid * (x - mid), 2) + 1);
                        // Centered on the vertical midline; (x / width) * frequency sets the
                        // cycles across the view and phase shifts them between frames. The loop
                        // runs one step past width so the path reaches the right edge.
                        float y = (float)(scaling * height * multiplier * Math.sin(2 * Math.PI * (x / width) * frequency + phase) + canvas.getHeight() / 2);
                        // The first sample starts a new subpath; path.reset above cleared the
                        // previous wave.
                        if (x == 0f)
                            path.moveTo(x, y);
                        else
                            path.lineTo(x, y);
                    }
                    canvas.drawPath(path, mPaintColor);
                }
            }
            else
            {
                // Otherwise we draw straight lines
                canvas.drawLine(5, canvas.getHeight() / 2, canvas.getWidth(), canvas.getHeight() / 2, mPaintColor);
                canvas.drawLine(0, canvas.getHeight() / 2, canvas.getWidth(), canvas.getHeight() / 2, mPaintColor);
                canvas.drawLine(-5, canvas.getHeight() / 2, canvas.getWidth(), canvas.getHeight() / 2, mPaintColor);
            }

            // phase changes once per draw, so the speed follows the 30 ms redraw interval: 0.15
            // radians per frame.
            phase += phaseShift; // Move the wave
        }
    }
}
