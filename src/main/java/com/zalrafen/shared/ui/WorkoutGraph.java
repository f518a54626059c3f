/*
 * Draws a workout as a stepped intensity profile in a custom Android view. Each step becomes a
 * horizontal segment whose height comes from the upper bound of its intensity and whose width
 * comes from its duration, optionally with a filled bar below it coloured by intensity zone. The
 * setters store the workout, visible range or zone maximum and call updateGraph, which derives
 * totals, intensity bounds and zone thresholds and marks the pixel scales stale; onDraw then calls
 * calculateRealTimeProperties to turn those into pixels once the view is measured. While drawing,
 * a shared three-slot startPosition array carries the running x, the previous step's y and the
 * elapsed duration from step to step, so steps must be drawn in workout order. setValue scrolls
 * the profile so a progress point sits on the vertical centre line, and either a marker line or an
 * animated wedge is drawn there.
 */
package com.zalrafen.shared.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.zalrafen.shared.R;
import com.zalrafen.shared.data.training.Duration;
import com.zalrafen.shared.data.training.DurationTypeEnum;
import com.zalrafen.shared.data.training.IWorkout;
import com.zalrafen.shared.data.training.IntensityRange;
import com.zalrafen.shared.data.training.TrainingWorkout;
import com.zalrafen.shared.data.training.WorkoutIntensityEnum;
import com.zalrafen.shared.data.training.WorkoutStep;
import com.zalrafen.shared.data.training.WorkoutStepGroup;

public class WorkoutGraph extends View {


    public static final String TAG = "WorkoutGraph";
    public Path pacmanPath;
    public int strokeCompensation;
    public Paint paint;
    /**
     * Five colours indexed by getIntensityColorIndex, lowest zone first; they fill bars, colour
     * strokes and colour the zone labels.
     */
    public int[] zoneColor = new int[5];
    /**
     * Four percentages of zonesUserMaxValue, chosen per intensity type in
     * updateMaxPercentageValues; together they split intensity into five zones.
     */
    public int[] zonesRangePercentage;
    /**
     * Absolute zone thresholds derived from the percentages; all -1 when no user maximum is set,
     * which puts every step in the first zone.
     */
    public int[] zonesRangeValues = new int[4];

    /**
     * Total workout length in the workout's duration unit (seconds, meters, or step count in
     * manual mode), taken from getWorkoutDuration.
     */
    public float maxDuration;
    public float minStepWidth;
    public float barHeight;
    public float barMargin;
    public float barPadding;
    public int zonesUserMaxValue;
    public float maxIntensity;
    public float minIntensity;
    public int strokeColor;
    public float strokeWidth;
    public float centerLineStrokeWidth;
    public float dashGap;
    public int graphStyle;
    public int gradientBarColor;

    /**
     * Pixels per intensity unit; zero or negative means the view is too short for the margins and
     * bar, and onDraw then draws nothing.
     */
    public float heightPerIntensity;
    /**
     * Progress in duration units that is placed on the centre line; any negative value means no
     * progress, and the graph then starts at the left margin.
     */
    public float centerValue;
    /**
     * Set by updateGraph and cleared by calculateRealTimeProperties once the pixel scales have
     * been computed for non-manual workouts.
     */
    public boolean needsCalculations;
    /**
     * Span of duration that should fit across the view width; the whole workout when showAllGraph
     * is set.
     */
    public float maxVisibleDuration;
    public boolean showAllGraph;
    public float visibleRange;

    public int centerLineColor;
    public boolean drawPacman;
    public boolean drawAxis;
    public int centerLineX;
    public boolean outOfScreen;

    public boolean textVisible;
    /**
     * Start x used by the last onDraw; setValue compares against it so that small scroll changes
     * add up until they are worth a redraw.
     */
    public float lastDrawStartPositionX;
    public boolean mouthOpened;
    public boolean ignorePacmanDraw;


    /**
     * Only BAR and STROKE are tested directly: hasBar and hasStroke treat both other values as
     * drawing a bar and a stroke.
     */
    public static final int BAR = 0;
    public static final int STROKE = 1;
    public static final int STROKE_WITH_BAR_FILL = 3;
    public static final int STROKE_WITH_BAR = 2;

    public IWorkout workout;
    public float widthPerDuration;
    public float currentGraphMinStepWidth;
    /**
     * Running draw state: [0] x where the next step starts, [1] y of the previous step's level,
     * [2] duration elapsed before the next step.
     */
    public float[] startPosition = new float[3];
    /**
     * Level of the step that straddles centerValue, used as the vertical position of the wedge
     * marker.
     */
    public float centerPositionY;
    //START - init methods

    public WorkoutGraph(Context context) {
        super(context);
        init(context, null);
    }

    public WorkoutGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public WorkoutGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Converts durations and intensities into pixels; it only runs while needsCalculations is set
     * and the view has been measured.
     */
    private void calculateRealTimeProperties() {
        if (!needsCalculations || getMeasuredWidth() == 0 || getMeasuredHeight() == 0)
            return;
        int widthRoom = getMeasuredWidth();
        int heightRoom = getMeasuredHeight();
        // Example: height 200, barMargin 10, barHeight 20, strokeCompensation 1, intensity 12..20
        // gives (200 - 41) / 8 = 19.875 px per unit.
        heightPerIntensity = (heightRoom - (barMargin * 2 + barHeight + strokeCompensation)) / (maxIntensity - minIntensity);
        centerLineX = getMeasuredWidth() / 2;
        if (graphStyle == BAR) {
            barHeight = dpToPixels(15);
        }
        currentGraphMinStepWidth = minStepWidth;

        // In manual mode every step counts as one unit, and the method returns before clearing
        // needsCalculations, so this branch runs again on every draw.
        if (workout.getDurationType() == DurationTypeEnum.manual) {
            if (currentGraphMinStepWidth == 0) {
                currentGraphMinStepWidth = (getMeasuredWidth() / workout.getWorkoutDuration());
            }
            widthPerDuration = currentGraphMinStepWidth;
            // width / maxDuration acts as a lower bound, so the whole workout is never drawn
            // narrower than the view.
            widthPerDuration = Math.max(widthPerDuration, (widthRoom / maxDuration));
            return;
        }

        // Example: width 1000, no margin, maxVisibleDuration 900 gives 1.11 px per unit; the lower
        // bound 1000 / 1800 = 0.56 does not change it.
        widthPerDuration = ((widthRoom - (barMargin * 2)) / maxVisibleDuration);
        widthPerDuration = Math.max(widthPerDuration, (widthRoom / maxDuration));
        needsCalculations = false;
        if (currentGraphMinStepWidth == 0)
            return;
        /////////////CALCULATE MIN STEP DURATION  -  start
        float minDuration = 0;
        WorkoutStepGroup[] steps = workout.getSteps() != null ? workout.getSteps() : new WorkoutStepGroup[0];
        for (WorkoutStepGroup group : steps) {
            for (int i = 0; i < group.getRepeatCount(); i++) {
                for (WorkoutStep step : group.getWorkoutSteps()) {
                    float duration = getStepDuration(workout, step);
                    // Zero acts as "not set yet". A zero-length step that comes first is replaced
                    // by the next one, and a later zero is skipped so it never lowers the minimum.
                    if (minDuration == 0) {
                        minDuration = duration;
                    }
                    if (duration > 0) {
                        minDuration = Math.min(minDuration, duration);
                    }
                }
            }
        }
        /////////////CALCULATE MIN STEP DURATION  -  end
        if (minDuration > 0) {
            // Ensures the shortest non-zero step is at least currentGraphMinStepWidth wide: with a
            // minimum of 40 px and a shortest step of 10, the result is at least 4 px per unit.
            widthPerDuration = Math.max(widthPerDuration, (currentGraphMinStepWidth / minDuration));
        } else {
            // When every step has zero duration, every step gets zero width and nothing is drawn.
            widthPerDuration = 0;
        }

    }

    /**
     * Builds a fixed five-group workout so the layout editor has something to preview; onDraw
     * calls it only in edit mode.
     */
    private void createDemoWorkout() {
        workout = new TrainingWorkout();
        workout.setDurationType(DurationTypeEnum.timeSec);
        workout.setIntensityType(WorkoutIntensityEnum.hrBpm);

        WorkoutStepGroup groupWarmUp = new WorkoutStepGroup(1, new WorkoutStep[]{
                new WorkoutStep(new Duration(100, 0), new IntensityRange(12, 12)),
                new WorkoutStep(new Duration(100, 0), new IntensityRange(14, 14))
        });
        WorkoutStepGroup group5 = new WorkoutStepGroup(3, new WorkoutStep[]{
                new WorkoutStep(new Duration(100, 0), new IntensityRange(16, 16)),
                new WorkoutStep(new Duration(100, 0), new IntensityRange(12, 12))
        });

        WorkoutStepGroup group10 = new WorkoutStepGroup(2, new WorkoutStep[]{
                new WorkoutStep(new Duration(100, 0), new IntensityRange(17, 17)),
                new WorkoutStep(new Duration(100, 0), new IntensityRange(13, 13))
        });


        WorkoutStepGroup group15 = new WorkoutStepGroup(2, new WorkoutStep[]{
                new WorkoutStep(new Duration(100, 0), new IntensityRange(18, 18)),
                new WorkoutStep(new Duration(100, 0), new IntensityRange(14, 14))
        });

        WorkoutStepGroup groupCoolDown = new WorkoutStepGroup(1, new WorkoutStep[]{
                new WorkoutStep(new Duration(100, 0), new IntensityRange(20, 20)),
                new WorkoutStep(new Duration(100, 0), new IntensityRange(16, 16))
        });
        workout.setSteps(new WorkoutStepGroup[]{
                groupWarmUp, group5, group10, group15, groupCoolDown
        });
        setWorkout(workout);
    }

    private void init(Context context, AttributeSet attrs) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Reads the view's XML attributes with no default style attribute or resource, so the
        // fallback values below apply when an attribute is absent.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.WorkoutGraph,
                0, 0);

        try {
            strokeWidth = a.getDimension(R.styleable.WorkoutGraph_graphStrokeWidth, dpToPixels(1));
            zoneColor[0] = a.getColor(R.styleable.WorkoutGraph_zone1, Color.parseColor("#e1e1e1"));
            zoneColor[1] = a.getColor(R.styleable.WorkoutGraph_zone2, Color.parseColor("#b1b1b1"));
            zoneColor[2] = a.getColor(R.styleable.WorkoutGraph_zone3, Color.parseColor("#919191"));
            zoneColor[3] = a.getColor(R.styleable.WorkoutGraph_zone4, Color.parseColor("#616161"));
            zoneColor[4] = a.getColor(R.styleable.WorkoutGraph_zone5, Color.parseColor("#414141"));
            graphStyle = a.getInt(R.styleable.WorkoutGraph_graphStyle, STROKE_WITH_BAR);
            strokeColor = a.getColor(R.styleable.WorkoutGraph_graphStrokeColor, 0);
            drawPacman = a.getBoolean(R.styleable.WorkoutGraph_drawPacman, false);
            centerLineColor = a.getColor(R.styleable.WorkoutGraph_graphCenterLineColor, Color.parseColor("#000000"));
            centerLineStrokeWidth = a.getDimension(R.styleable.WorkoutGraph_graphCenterLineStrokeWidth, strokeWidth);
            dashGap = a.getDimension(R.styleable.WorkoutGraph_graphDashGap, dpToPixels(2));
            drawAxis = a.getBoolean(R.styleable.WorkoutGraph_graphDrawAxis, false);

            gradientBarColor = a.getColor(R.styleable.WorkoutGraph_graphGradientBarColor, 0);
            // The default of -1 starts the graph with no progress point, so no centre line or
            // wedge is drawn.
            centerValue = a.getInt(R.styleable.WorkoutGraph_graphValue, -1);
            minStepWidth = a.getDimension(R.styleable.WorkoutGraph_graphMinStepWidth, 0);
            visibleRange = a.getInt(R.styleable.WorkoutGraph_graphVisibleRange, -1);
            textVisible = a.getBoolean(R.styleable.WorkoutGraph_graphTextVisible, false);

            // A missing or negative visible range means the whole workout is fitted to the width.
            if (visibleRange < 0f) {
                showAllGraph = true;
            }
            barPadding = a.getDimension(R.styleable.WorkoutGraph_graphBarPadding, 0);
            barMargin = a.getDimension(R.styleable.WorkoutGraph_graphBarMargin, 0);
            barHeight = a.getDimension(R.styleable.WorkoutGraph_graphBarHeight, dpToPixels(8));
            // Half the stroke width, truncated: a 3 px stroke gives 1. Bars and segments are
            // shifted by this amount so that thick strokes meet the bars' edges.
            strokeCompensation = (int) (strokeWidth / 2f);
        } finally {
            // Done in finally so the TypedArray is returned even if reading an attribute throws.
            a.recycle();
        }
    }

    /**
     * Draws one step from the current startPosition and then advances all three slots, so the next
     * call continues where this step ended.
     */
    private void drawStepGroupAtPosition(Canvas canvas, WorkoutStep step, float[] startPosition) {
        int usedHeight = (int) (getMeasuredHeight() - (barMargin * 2));
        IntensityRange intensity = step.getIntensityRange();


        // y grows downward, so a higher intensity gives a smaller y. Continuing the example,
        // intensity 12 gives 160 + 10 = 170 and intensity 20 gives 170 - 159 = 11.
        float strokeHeightPosition = (usedHeight - barHeight) - (intensity.getTo() - minIntensity) * heightPerIntensity + barMargin;
        float duration = getStepDuration(workout, step);
        float stepWidth = workout.getDurationType() == DurationTypeEnum.manual ? widthPerDuration : (widthPerDuration * duration);
        // The start x is truncated to a whole pixel before the width is added.
        float stroke2PositionX = (int) startPosition[0] + stepWidth;
        // Steps of zero duration, or steps that end left of the view, are not drawn, but the
        // position and elapsed duration below still advance.
        if (duration != 0 && stroke2PositionX >= 0) {
            drawBar(canvas, startPosition, intensity, strokeHeightPosition, stroke2PositionX);
            drawStroke(canvas, startPosition, step, strokeHeightPosition, stroke2PositionX);
        }
        // Reaching past the right edge stops only the current group's loop in drawGroupSteps.
        outOfScreen = stroke2PositionX > getMeasuredWidth();
        startPosition[0] = stroke2PositionX;
        startPosition[1] = strokeHeightPosition;
        startPosition[2] = startPosition[2] + duration;
    }

    /**
     * Example: maximum 200 with heart-rate percentages gives thresholds 120, 140, 160, 180; a step
     * starting at 150 first falls below 160, so index 2; a step at 190 matches none and keeps
     * index 4.
     */
    public static int getIntensityColorIndex(int[] zoneColor, int[] zonesRangeValues, IntensityRange intensity) {
        int index;
        // The -1 sentinel from updateGraph means no zone maximum, so every step uses the first
        // colour.
        if (zonesRangeValues[0] == -1) {
            index = 0;
        } else {
            index = zoneColor.length - 1;
            for (int i = 0; i < zonesRangeValues.length; i++) {
                if (intensity.getFrom() < zonesRangeValues[i]) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Fills the area under one step in its zone colour; for BAR style the fill reaches the bottom
     * margin, otherwise it is a band barHeight tall just under the level.
     */
    private void drawBar(Canvas canvas, float[] startPosition, IntensityRange intensityRange, float strokeHeightPosition, float stroke2PositionX) {
        if (!hasBar()) {
            return;
        }
        int heightRoom = this.getMeasuredHeight();
        Paint paint = getPaint();
        int bottom = (int) (strokeHeightPosition + barPadding + barHeight);
        if (graphStyle == BAR) {
            bottom = (int) (heightRoom - barMargin);
            // Writes the field, so after the first bar drawn in BAR style every later offset,
            // including the start x in onDraw and setValue, uses zero compensation.
            strokeCompensation = 0;
        }
        int color = zoneColor[getIntensityColorIndex(zoneColor, zonesRangeValues, intensityRange)];
        int oldColor = paint.getColor();
        paint.setColor(color);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
        int left = (int) (startPosition[0] - strokeCompensation * 2 + barPadding);
        int right = (int) (stroke2PositionX - barPadding * 2 - strokeCompensation);
        int top = (int) (strokeHeightPosition + barPadding + strokeCompensation);
        // A rising step (smaller y than the previous level) moves its left edge right, clear of
        // the vertical stroke; otherwise the right edge is extended.
        if (strokeHeightPosition < startPosition[1]) {
            left += (strokeCompensation * 2);
        } else {
            right += strokeCompensation;
        }

        if (gradientBarColor != 0) {
            // The shader stays on the shared paint; drawStroke clears it before stroking.
            paint.setShader(new LinearGradient(left, top, left, bottom, color, gradientBarColor, Shader.TileMode.CLAMP));
        }
        canvas.drawRect(left,
                top,
                right,
                bottom, paint);
        // Restoring the colour means drawStroke's falling vertical edge keeps the previous step's
        // colour.
        paint.setColor(oldColor);
    }

    private void drawCenterLine(Canvas canvas) {
        // Skipped when there is no progress, no duration, or progress past the end.
        if (centerValue < 0.0f || maxDuration == 0f || centerValue > maxDuration)
            return;
        Paint paint = getPaint();
        paint.setColor(centerLineColor);
        paint.setStrokeWidth(centerLineStrokeWidth);
        canvas.drawLine(centerLineX, 0, centerLineX, getMeasuredHeight(), paint);
    }

    /**
     * Draws an already-passed step: a dashed vertical edge, then a dashed level line that stops at
     * the centre line.
     */
    private void drawDashedStrokeToPosition(Canvas canvas, float startX, float startY, float endX, float endY) {
        paint.setPathEffect(new DashPathEffect(new float[]{dashGap, dashGap}, 0));
        paint.setColor(strokeColor == 0 ? zoneColor[0] : strokeColor);
        // Half the normal width, with dash and gap both dashGap long.
        paint.setStrokeWidth(strokeWidth * 0.5f);
        canvas.drawLine(startX, startY, startX, endY, paint);
        canvas.drawLine(startX - strokeCompensation, endY, Math.min(endX, centerLineX) - strokeCompensation, endY, paint);
    }

    /**
     * Draws every repetition of the group's steps in order until one step reaches past the right
     * edge.
     */
    private void drawGroupSteps(Canvas canvas, WorkoutStepGroup stepGroup, float[] startPosition) {
        outOfScreen = false;
        for (int i = 0; i < stepGroup.getRepeatCount(); i++) {
            for (WorkoutStep step : stepGroup.getWorkoutSteps()) {
                drawStepGroupAtPosition(canvas, step, startPosition);
                if (outOfScreen) {
                    return;
                }
            }
        }
    }

    /**
     * Draws a step's vertical edge, its level line and an optional zone label, dashing the parts
     * before the progress point.
     */
    private void drawStroke(Canvas canvas, float[] startPosition, WorkoutStep step, float strokeHeightPosition, float stroke2PositionX) {
        if (!hasStroke())
            return;
        boolean stroke1Up = startPosition[1] > strokeHeightPosition;
        float duration = getStepDuration(workout, step);
        Paint paint = getPaint();
        paint.setShader(null);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
        paint.setTextSize(28);
        float stroke1PositionX = startPosition[0] - strokeCompensation;
        float stroke2StartPositionX = startPosition[0] - strokeWidth;


        // Example: centerValue 250 with steps of 100: the step 0-100 ends by 250, so it is before;
        // 200-300 starts by 250 but ends after it, so after; 300-400 matches neither and is drawn
        // solid.
        boolean hasDashedLineBefore = (startPosition[2] + duration <= centerValue) && dashGap > 0;
        boolean hasDashedLineAfter = !hasDashedLineBefore && startPosition[2] <= centerValue && dashGap > 0;

        IntensityRange intensityRange = step.getIntensityRange();
        int color1Index = getIntensityColorIndex(zoneColor, zonesRangeValues, intensityRange);
        String color1IndexText = color1Index + 1 + "";
        Rect zoneRect = new Rect();
        // Only the first character is measured; indices 0 to 4 always give a single digit.
        paint.getTextBounds(color1IndexText, 0, 1, zoneRect);
        float stepHalfWidth = ((stroke2PositionX - stroke2StartPositionX) / 2f);
        float zoneIndexX = stepHalfWidth + stroke2StartPositionX - zoneRect.width() / 2;
        float zoneIndexY = strokeHeightPosition + zoneRect.height() / 4;

        if (hasDashedLineBefore || hasDashedLineAfter) {
            drawDashedStrokeToPosition(canvas, stroke2StartPositionX, startPosition[1], stroke2PositionX, strokeHeightPosition);
            // For a straddling step the solid level line then starts at the centre line.
            stroke2StartPositionX = Math.min(stroke2PositionX, centerLineX);
        }
        int color = zoneColor[color1Index];
        paint.setStrokeWidth(strokeWidth);
        // A rising edge takes this step's colour before the vertical line is drawn; a falling edge
        // keeps the previous colour.
        if (stroke1Up) {
            paint.setColor(strokeColor == 0 ? color : strokeColor);
        }
        paint.setPathEffect(null);
        if (!hasDashedLineAfter && !hasDashedLineBefore) {
            // The vertical edge is drawn solid only for steps after the progress point, shortened
            // by barPadding at both ends.
            canvas.drawLine(stroke1PositionX, startPosition[1] < strokeHeightPosition ? startPosition[1] + barPadding : startPosition[1] - barPadding,
                    stroke1PositionX, strokeHeightPosition + (startPosition[1] < strokeHeightPosition ? -barPadding : barPadding), paint);
        }

        if (hasDashedLineAfter) {
            // Records the straddling step's level for drawPacman.
            centerPositionY = strokeHeightPosition;
        }
        if (!stroke1Up) {
            paint.setColor(strokeColor == 0 ? color : strokeColor);
        }
        if (!hasDashedLineBefore && stroke2StartPositionX < stroke2PositionX) {
            canvas.drawLine(stroke2StartPositionX,
                    strokeHeightPosition,
                    stroke2PositionX,
                    strokeHeightPosition, paint);
        }

        if (!stroke1Up) {
            paint.setColor(strokeColor == 0 ? color : strokeColor);
        }
        // Labels the zone number, one-based, centred in the step on a black disc 6 dp in radius.
        if (textVisible && !hasDashedLineBefore) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            canvas.drawCircle(zoneIndexX + zoneRect.width() / 2, strokeHeightPosition, dpToPixels(6), paint);
            paint.setColor(strokeColor == 0 ? color : strokeColor);
            canvas.drawText(color1IndexText, zoneIndexX, zoneIndexY, paint);
        }
    }

    /**
     * Returns a point at the given angle on a circle of the given radius; angles follow the
     * canvas, so -90 degrees points up.
     */
    private float getStartArcX(float startPoint, float radius, double degrees) {
        return (float) (startPoint + radius * Math.cos(Math.toRadians(degrees)));
    }

    private float getStartArcY(float startPoint, float radius, double degrees) {
        return (float) (startPoint + radius * Math.sin(Math.toRadians(degrees)));
    }

    /**
     * Returns a step's length in the graph's unit: 1 in manual mode, seconds for timeSec, and
     * meters for the other types.
     */
    private float getStepDuration(IWorkout workout, WorkoutStep workoutStep) {
        if (workout.getDurationType() == DurationTypeEnum.manual) {
            return 1f;
        }
        if (workoutStep.getDuration() == null)
            return currentGraphMinStepWidth;
        return workout.getDurationType() == DurationTypeEnum.timeSec ?
                workoutStep.getDuration().getTimeSec() : workoutStep.getDuration().getDistanceKm() * 1000; //meters
    }

    private float dpToPixels(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    /**
     * A single Paint is created lazily and shared by every draw method, so each one sets the
     * style, width, colour and effects it relies on.
     */
    private Paint getPaint() {
        if (paint == null) {
            paint = new Paint();
            paint.setColor(strokeColor);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(strokeWidth);
        }
        return paint;
    }

    private boolean hasBar() {
        return graphStyle != STROKE;
    }

    private boolean hasStroke() {
        return graphStyle != BAR;
    }

    /**
     * Draws a wedge on the centre line at the straddling step's level. Open: start 380 degrees
     * (20), sweep 320, leaving a 40 degree gap around 0 degrees; closed, the gap is 2 degrees.
     */
    private void drawPacman(Canvas canvas, boolean open, int startDegrees) {
        if (centerValue < 0.0f || maxDuration == 0f || centerValue > maxDuration)
            return;
        int px = centerLineX;
        float py = centerPositionY;
        float radius = dpToPixels(8);

        int mouthOpenValue = 1;
        if (open) {
            mouthOpenValue = 20;
        }
        float degrees = 360 + mouthOpenValue + startDegrees;
        float angle = 360 - mouthOpenValue * 2;
        Paint paint = getPaint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.YELLOW);
        if (pacmanPath == null) {
            pacmanPath = new Path();
        } else {
            pacmanPath.reset();
        }
        pacmanPath.moveTo(px, py);
        // moveTo the centre followed by arcTo links the centre to the arc, so filling gives a
        // wedge rather than an arc.
        pacmanPath.arcTo(new RectF(px - radius, py - radius, px + radius, py + radius), degrees, angle);
        canvas.drawPath(pacmanPath, paint);

        paint.setStrokeWidth(2f);

        paint.setColor(Color.BLACK);
        // A dot half a radius above the centre when startDegrees is 0.
        canvas.drawCircle(getStartArcX(px, radius / 2f, startDegrees - 90), getStartArcY(py, radius / 2f, startDegrees - 90), dpToPixels(2), paint);

        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(pacmanPath, paint);
        // Blocks the mouth toggle in onDraw until drawPacmanRunnable clears it, so redraws caused
        // by other reasons do not speed up the animation.
        ignorePacmanDraw = true;
    }

    /**
     * Posted 300 ms after each wedge draw; it allows one mouth toggle and requests the next frame.
     */
    public Runnable drawPacmanRunnable = new Runnable() {
        @Override
        public void run() {
            ignorePacmanDraw = false;
            invalidate();
        }
    };

    /**
     * Example: at 1.11 px per unit, moving the value by 1 shifts the graph by 1.11 px, so there is
     * no redraw; further changes redraw once the shift from the last drawn start x is more than 2
     * px.
     */
    public void setValue(float value) {
        if (Math.abs(centerValue - value) < 0.0001) {
            return;
        }
        centerValue = value;
        // Puts the point at centerValue under centerLineX by moving the graph start left by
        // centerValue pixel widths.
        float newDrawStartPositionX = centerValue < 0 ? (barMargin + strokeCompensation) : centerLineX - (centerValue * widthPerDuration);
        if (centerValue > 0 && centerValue <= maxDuration && Math.abs(newDrawStartPositionX - lastDrawStartPositionX) > 2) {
            invalidate();
        }
    }

    /**
     * Recomputes all values that depend only on the workout and settings, then flags the pixel
     * scales for recalculation on the next draw.
     */
    private void updateGraph() {
        if (workout == null) {
            return;
        }
        maxDuration = workout.getWorkoutDuration();

        needsCalculations = true;
        updateMaxPercentageValues();

        for (int i = 0; i < zonesRangePercentage.length; i++) {
            // Integer arithmetic: a maximum of 185 at 55 % gives 10175 / 100 = 101.
            zonesRangeValues[i] = zonesUserMaxValue > 0 ? zonesUserMaxValue * zonesRangePercentage[i] / 100 : -1;
        }
        if (showAllGraph) {
            // When the whole workout is shown, visibleRange is also set to half of it.
            visibleRange = maxDuration / 2f;
            maxVisibleDuration = maxDuration;
        } else {
            maxVisibleDuration = visibleRange < 0 ? maxDuration : visibleRange;
        }
        maxIntensity = workout.getWorkoutMaxIntensity();
        minIntensity = workout.getWorkoutMinIntensity();

        // A flat workout would make the intensity span zero and divide by zero in
        // calculateRealTimeProperties.
        if (maxIntensity == minIntensity) {
            maxIntensity += 1;
        }
    }

    private void updateMaxPercentageValues() {
        // Intensity types not listed keep whatever array zonesRangePercentage already holds.
        switch (workout.getIntensityType()) {
            case powerW:
            case powerPercentageFtp:
            case powerZones:
                zonesRangePercentage = new int[]{55, 75, 90, 105};
                break;
            case hrBpm:
            case hrZones:
                zonesRangePercentage = new int[]{60, 70, 80, 90};
                break;
            case speedKph:
                zonesRangePercentage = new int[]{55, 75, 90, 105};
                break;
            case cadenceRpm:
                zonesRangePercentage = new int[]{55, 75, 90, 105};
                break;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
            if (isInEditMode()) {
                // Rebuilds the demo workout on every draw in the editor, replacing any workout
                // that was set.
                createDemoWorkout();
            }
            if (workout == null || this.getVisibility() != View.VISIBLE) {
                return;
            }
            int heightRoom = this.getMeasuredHeight();
            calculateRealTimeProperties();
            if (heightPerIntensity <= 0) {
                return;
            }
            Paint paint = getPaint();
            // Same start x formula as setValue; it is stored so setValue can measure how far a new
            // value would scroll.
            lastDrawStartPositionX = centerValue < 0 ? (barMargin + strokeCompensation) : centerLineX - (centerValue * widthPerDuration);
            startPosition[0] = lastDrawStartPositionX;
            // The previous level starts at the bottom baseline, so the first step's vertical edge
            // rises from it.
            startPosition[1] = heightRoom - barMargin;
            startPosition[2] = 0;
            WorkoutStepGroup[] steps = this.workout.getSteps() != null ? this.workout.getSteps() : new WorkoutStepGroup[0];
            for (WorkoutStepGroup step : steps) {
                drawGroupSteps(canvas, step, startPosition);
            }
            // Closes the profile with a vertical line from the last level down to the baseline,
            // only if something advanced and the line is on screen.
            if (hasStroke() && startPosition[0] > lastDrawStartPositionX && startPosition[0] - (strokeWidth / 2f) > 0) {
                canvas.drawLine(startPosition[0] - (strokeWidth / 2f), startPosition[1], startPosition[0] - (strokeWidth / 2f), heightRoom - barMargin, paint);
            }

            if (drawAxis) {
                paint.setColor(Color.BLACK);
                paint.setStrokeWidth(1);
                paint.setStyle(Paint.Style.STROKE);
                // The axes sit half a margin in from the left and bottom edges.
                float axisWidth = barMargin / 2f;
                canvas.drawLine(axisWidth, axisWidth, axisWidth, this.getHeight() - axisWidth, paint);//left
                canvas.drawLine(axisWidth, this.getHeight() - axisWidth, this.getWidth() - axisWidth, this.getHeight() - axisWidth, paint);//bottom
            }
            if (drawPacman) {
                if (!ignorePacmanDraw) {
                    mouthOpened = !mouthOpened;
                }
                drawPacman(canvas, mouthOpened, 0);
                // Removing before posting keeps at most one pending animation frame.
                removeCallbacks(drawPacmanRunnable);
                postDelayed(drawPacmanRunnable, 300);
            } else {
                drawCenterLine(canvas);
            }
        } catch (Exception e) {
            // Any drawing error is printed and the frame is left partly drawn instead of crashing.
            e.printStackTrace();
        }
    }

    /**
     * Replaces the workout and recomputes everything derived from it before redrawing.
     */
    public void setWorkout(IWorkout workout) {
        this.workout = workout;
        updateGraph();
        invalidate();
    }

    public void setVisibleRange(float visibleRange) {
        this.visibleRange = visibleRange;
        // A negative range shows the whole workout; a non-negative one fits that much duration to
        // the width.
        showAllGraph = visibleRange < 0;
        updateGraph();
        invalidate();
    }

    /**
     * Zero or a negative value turns zone colouring off, so every step uses the first zone colour.
     */
    public void setZonesUserMaxValue(int zonesUserMaxValue) {
        this.zonesUserMaxValue = zonesUserMaxValue;
        updateGraph();
        invalidate();
    }
}
