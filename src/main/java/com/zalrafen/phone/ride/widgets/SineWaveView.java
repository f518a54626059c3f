/*
 * Animates four overlapping wave strokes that scroll sideways and bob up and down, driven by a
 * Handler loop on the view. startAnimating posts updateRunnable. On each tick it shifts every
 * drawer's horizontal padding, steps its peak heights and invalidates, so onDraw has each drawer
 * rebuild and stroke its path. The runnable reposts itself every 20 ms while running is set, and
 * stopAnimating clears the flag and drops any queued tick. Each SineWaveDrawer keeps its own
 * padding, peak heights and per-peak steps, and reads the parent's measured size on every call, so
 * the sideways shift only builds up once the view has been measured.
 */
package com.zalrafen.phone.ride.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class SineWaveView extends View {

    /**
     * Set by startAnimating and cleared by stopAnimating. The tick reposts itself only while it is
     * true, and startAnimating checks it so a second loop is never queued.
     */
    public boolean running;
    /**
     * Created with no Looper argument, so it is bound to the thread that constructs the view and
     * every tick runs there.
     */
    public Handler handler = new Handler();
    public SineWaveDrawer drawer;
    public SineWaveDrawer drawer1;
    public SineWaveDrawer drawer2;
    public SineWaveDrawer drawer3;

    /**
     * One animation tick. The padding steps differ in sign and size: the first wave scrolls 20 px
     * per tick one way while the others scroll 20, 30 and 40 px the other way. The redraw is
     * requested before the repost so each tick produces a frame.
     */
    public Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            drawer.addPadding(20);
            drawer.changeWave();

            drawer1.addPadding(-20);
            drawer1.changeWave();

            drawer2.addPadding(-30);
            drawer2.changeWave();

            drawer3.addPadding(-40);
            drawer3.changeWave();

            invalidate();
            if (running) {
                handler.postDelayed(updateRunnable, 20);
            }
        }
    };

    public SineWaveView(Context context) {
        super(context);
        init(context);
    }

    public SineWaveView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SineWaveView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setLayerType(LAYER_TYPE_HARDWARE, null); //enable hw acceleration

        // Arguments are color, stroke width, peak step, number of peaks and inverse. With inverse
        // false the step is negated, so this peak starts moving up by 8.2 px per tick; drawer1
        // passes true and starts moving down by 5.4.
        drawer = new SineWaveDrawer(this, Color.parseColor("#aabbdd"), 8, 8.2f, 1, false);

        drawer1 = new SineWaveDrawer(this, Color.parseColor("#66aacc"), 6, 5.4f, 1, true);

        drawer2 = new SineWaveDrawer(this, Color.parseColor("#336699"), 4, 6.1f, 1, false);

        drawer3 = new SineWaveDrawer(this, Color.parseColor("#558899"), 3, 9.2f, 1, false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawers paint in this order, so where waves cross, later ones are drawn over earlier
        // ones.
        drawer.drawWave(canvas);

        drawer1.drawWave(canvas);

        drawer2.drawWave(canvas);

        drawer3.drawWave(canvas);

    }

    public void startAnimating() {
        if (running) return;
        running = true;
        // The first tick runs after 10 ms; the runnable itself spaces later ticks 20 ms apart.
        handler.postDelayed(updateRunnable, 10);
    }

    public void stopAnimating() {
        running = false;
        // Clearing the flag stops a tick that is already running from reposting, and removing
        // callbacks drops one that is still queued.
        handler.removeCallbacks(updateRunnable);
    }

    /**
     * Holds one wave's state and turns it into a Path. padding sets the horizontal shift, waveTop
     * holds each peak's y coordinate, and waveTopOffset holds the signed amount that peak moves
     * per changeWave call.
     */
    private static class SineWaveDrawer {
        /**
         * Horizontal shift in pixels. Once the view is measured, addPadding keeps it between minus
         * and plus the parent width, and its sign selects which branch of drawWave builds the
         * path.
         */
        public int padding;
        public int strokeWidth;
        public float waveTopOffset[] = new float[3];
        public float waveTop[] = new float[3];
        public Paint paint;
        public Path path = new Path();
        public int color;
        public View parentView;
        /**
         * False until changeWave first sees a nonzero height and seeds the peaks; setOffset resets
         * it.
         */
        public boolean initialized;

        /**
         * Create drawer with specifc color stroke width and wave height
         * @param parentView the parent view that defines the limits of the drawer
         * @param color the color to draw the wave with
         * @param strokeWidth the stroke width of the wave
         * @param offset the step by which the wave tops move
         * @param numWaves the number of wave tops
         * @param inverse whether the first wave top starts moving in the positive direction
         */
        public SineWaveDrawer(View parentView, int color, int strokeWidth, float offset, int numWaves, boolean inverse) {
            // setOffset replaces both arrays with ones sized by numWaves, so the three-element
            // arrays here are overwritten before any drawing.
            this.path = new Path();
            this.waveTop  = new float[3];
            this.waveTopOffset = new float[] {2, -2, 2};
            this.parentView = parentView;
            setColor(color);
            setStrokeWidth(strokeWidth);
            setOffset(offset, numWaves, inverse);
        }

        public void setStrokeWidth(int strokeWidth) {
            this.strokeWidth = strokeWidth;
        }

        public void setColor(int color) {
            this.color = color;
        }

        /**
         * The Paint is created once, but stroke width and color are reapplied on every call, so
         * setter changes show on the next draw.
         */
        private Paint getPaint() {
            if (null == paint) {
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(true);
            }
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(color);

            return paint;
        }

        /**
         * Steps alternate in sign, starting from inverse: offset 2, three peaks and inverse false
         * give -2, 2, -2. Reallocating waveTop zeroes every peak, which is why initialized is
         * cleared, so changeWave seeds them again.
         */
        public void setOffset(float offset, int numWaves, boolean inverse) {
            this.initialized = false;
            waveTopOffset = new float[numWaves];
            waveTop  = new float[numWaves];

            for (int i = 0; i < numWaves; i++) {
                waveTopOffset[i] = inverse ? offset : binTonFloat(offset);
                inverse = !inverse;
            }
        }

        private float binTonFloat(float val) {
            return -1 * val;
        }

        /**
         * Helper method that calculates and returns a new heigh for the wave
         * according to a recent value
         * @param recentValue the recent value of the current top value
         * @param offset the current offset to change the value by
         * @return new top value
         */
        private float getNewTop(float recentValue, float offset) {
            float newRecent;
            int viewHeight = parentView.getMeasuredHeight();
            // Steps shrink near the edge they head toward, easing the turn. With height 1000 and
            // step -8.2, a peak at 150 moves by 0.7 times the step to 144.26, one at 300 moves by
            // 0.9 times to 292.62, and one at 500 moves the full step to 491.8. Downward steps
            // ease the same way past 600 and 800.
            if (offset < 0 && recentValue < 0.2f * viewHeight) {
                newRecent = recentValue + 0.7f * offset;
            } else if (offset < 0 && recentValue < 0.4f * viewHeight) {
                newRecent = recentValue + 0.9f * offset;
            } else if (offset > 0 && recentValue > 0.8f * viewHeight) {
                newRecent = recentValue + 0.7f * offset;
            } else if (offset > 0 && recentValue > 0.6f * viewHeight) {
                newRecent = recentValue + 0.9f * offset;
            } else {
                newRecent = recentValue + offset;
            }
            return newRecent;
        }

        /**
         * Builds the wave as a chain of quadratic curves, each spanning width/numWaves pixels with
         * both ends on the vertical middle and its control point at a peak height, then strokes
         * the path.
         */
        public void drawWave(Canvas canvas) {
            Paint paint = getPaint();
            //create a sine wave -> drawing quadTo's
            int width = parentView.getMeasuredWidth();
            int height = parentView.getMeasuredHeight();
            int numOfHug;
            int numOfWaves = waveTop.length;
            // For one peak and width 1000, each curve spans 1000 px with its control point 500 px
            // from its start.
            int singlePoint = width/numOfWaves;
            int halfPoint = singlePoint / 2;
            float middle = height / 2;
            float y;
            path.reset();

            // Non-negative shift: start right of the view at width + padding and add curves
            // leftward until x passes 0.
            if (padding >= 0) {

                int x = width + padding;
                path.moveTo(x, middle);

                numOfHug = numOfWaves;
                while (x > 0) {
                    if (numOfWaves > 1) {
                        numOfHug--;
                        if (numOfHug < 0) {
                            // With several peaks the index counts down and wraps; for three peaks
                            // it runs 2, 1, 0, then 1, 0, 1 and so on.
                            numOfHug = waveTop.length - (1 + numOfWaves % 2);
                        }
                    }

                    // An index past the end is only reached with a single peak, on its first
                    // curve, and uses height - waveTop[0], the peak mirrored about the middle.
                    // With height 1000 and top 200 the curves alternate between control heights
                    // 800 and 200, giving one full up-and-down cycle.
                    y = numOfHug < waveTop.length ? waveTop[numOfHug]
                            : height - waveTop[0];

                    float controlX = x - halfPoint;
                    x -= singlePoint;
                    path.quadTo(
                            controlX,
                            y,
                            x,
                            middle);

                    // With one peak the index drops from 1 to 0 after the first curve. Since
                    // addPadding keeps padding at most width, x goes from width + padding to
                    // padding to at most 0, so at most two curves are added.
                    if (numOfWaves == 1) {
                        numOfHug--;
                    }
                }
            } else {
                // Negative shift: start at padding, left of the view, and add curves rightward
                // until x reaches the width. With one peak the first curve uses waveTop[0] and
                // later ones the mirrored height.
                int x = padding;
                path.moveTo(x, middle);

                numOfHug = 0;
                while (x  < width) {
                    if (numOfWaves > 1) {
                        numOfHug++;
                        if (numOfHug >= waveTop.length) {
                            numOfHug = numOfWaves % 2;
                        }
                    }
                    y = numOfHug < waveTop.length ? waveTop[numOfHug]
                            : height - waveTop[0];
                    int nextX = x + singlePoint;
                    if (nextX >= singlePoint * -1) {
                        path.quadTo(
                                x + halfPoint,
                                y,
                                nextX,
                                middle);
                    }

                    if (numOfWaves == 1) {
                        numOfHug++;
                    }
                    x = nextX;
                }
            }
            canvas.drawPath(path, paint);
        }

        /**
         * Calculate whether to change the diraction of the wave top
         * @param i index of wave part to change
         * @return true if needs to stop moving in this direction
         */
        private boolean changeTop(int i) {
            // A step that would leave the range 0 to the parent height is not applied; the peak
            // keeps its old value and the caller reverses direction.
            boolean stop = false;
            float prevTop = waveTop[i];
            float prevOffset = waveTopOffset[i];
            float recent = getNewTop(prevTop, prevOffset);
            if (recent < 0 || recent > parentView.getMeasuredHeight()) {
                stop = true;
            } else {
                waveTop[i] = recent;
                waveTopOffset[i] = prevOffset;
            }

            return stop;
        }

        /**
         * Add some padding to current offeset of wave
         * @param padding to add(or remove, if neg) to current pos
         */
        public void addPadding(int padding) {
            // Accumulates the horizontal shift and wraps it by whole curve widths once it passes
            // the parent width in either direction.
            int width = parentView.getMeasuredWidth();

            if (width <= 0) {
                // View not measured yet, can't do much: without a width to wrap by, the padding
                // is not accumulated
                return;
            }
            this.padding += padding;

            int afterWidth = waveTop.length > 1 ? width / waveTop.length  : width;

            if (this.padding > width) {
                // For one peak and width 1000, a padding of 1010 loses 1010 / 1000 * 1000 = 1000
                // and becomes 10. That moves the drawing by one curve and swaps which curve uses
                // waveTop[0] and which uses its mirror. So the top is mirrored and its step
                // negated, keeping the visible curve at the same height and moving the same way.
                this.padding -= this.padding / afterWidth * afterWidth;
                if (waveTop.length == 1) {
                    waveTop[0] = parentView.getMeasuredHeight() - waveTop[0];
                    waveTopOffset[0] *= -1;
                }
            } else if (this.padding < width * -1) {
                // Integer division truncates toward zero: -1010 / 1000 * 1000 is -1000, so a
                // padding of -1010 becomes -10. With one peak, only the height is mirrored here.
                this.padding += Math.abs(this.padding/afterWidth*afterWidth);
                if (waveTop.length == 1) {
                    waveTop[0] = parentView.getMeasuredHeight() - waveTop[0];
                }
            }
        }

        /**
         * Steps all peaks once per tick. When any step would leave the view, every step is
         * negated, so all peaks bounce together.
         */
        public void changeWave() {
            boolean change = false;
            int height = parentView.getMeasuredHeight();
            // The first time a height is known, even-index peaks are placed at the bottom edge.
            // With height 1000 and step -8.2 the single peak then rises from 1000; from 4, a step
            // to -1.74 is refused and the peak turns back down on the next tick.
            if (!initialized && height != 0) {
                initialized = true;
                for (int i = 0; i < waveTop.length; i+=2) {
                    waveTop[i] = height;
                }
            }

            for (int i = 0; i < waveTop.length; i++) {
                boolean stopMoving = changeTop(i);
                if (stopMoving) {
                    change = true;
                }
            }

            if (change) {
                for (int i = 0; i < waveTopOffset.length; i++) {
                    waveTopOffset[i] = binTonFloat(waveTopOffset[i]);
                }
            }
        }
    }
}
