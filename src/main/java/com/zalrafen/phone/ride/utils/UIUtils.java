package com.zalrafen.phone.ride.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.zalrafen.phone.ride.data.repository.IRideEntity;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shared UI helpers: animation timing and interpolators, view lookup and animation, colours, and
 * the text formats the screens show.
 */
public class UIUtils {

    // Not final: the simulator's "Slow animation" toggle in ManagerFactory reassigns them, and its
    // OFF branch restores these values.
    public static int ANIMATION_DURATION_FAST = 200;
    public static int ANIMATION_DURATION_SLOW = 400;
    public static int ANIMATION_DURATION = 250;
    public static int ANIMATION_ITEM_DELAY = 80;

    public static final Interpolator linearInterpolator = new LinearInterpolator();
    public static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
    public static final Interpolator accelerateInterpolator = new AccelerateInterpolator();
    public static final Interpolator overshootInterpolator = new OvershootInterpolator();

    /**
     * Handler for background work, on its own thread started when the class loads.
     */
    public static final Handler backgroundHandler;

    static {
        // One thread serves all callers. Posted tasks run one at a time in order, and the thread
        // is never quit.
        HandlerThread handlerThread = new HandlerThread("UIUtilsBackgroundThread");
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewById(View parent, int id) {
        // The cast is unchecked, so a wrong view type fails with ClassCastException where the
        // result is assigned, not here.
        return (T) parent.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewById(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    /**
     * The view's own animator, so settings such as the start delay carry over from its earlier
     * animations.
     */
    public static ViewPropertyAnimator animate(View view) {
        ViewPropertyAnimator animate = view.animate();
        // withLayer renders the view in a hardware layer for the length of the animation only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // withLayer exists only from API 16.
            animate.withLayer();
        }
        return animate;
    }

    /**
     * Sets both scales and the translation at once, or animates to them over ANIMATION_DURATION.
     */
    public static void setScaleAndTranslate(View view, float scale, float translationX, float translationY, boolean animate) {
        if (animate) {
            // The animator starts by itself on the next frame.
            animate(view).scaleX(scale).scaleY(scale).translationX(translationX).translationY(translationY)
                    .setDuration(ANIMATION_DURATION);
        } else {
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setTranslationX(translationX);
            view.setTranslationY(translationY);
        }
    }

    public static ViewProperties setViewProperties(View view) {
        return new ViewProperties(view);
    }

    /**
     * Applies each value to the view at once; every setter returns the same object for chaining.
     */
    public static class ViewProperties {
        public final View view;

        public ViewProperties(View view) {
            this.view = view;
        }

        public ViewProperties setAlpha(float alpha) {
            view.setAlpha(alpha);
            return this;
        }

        public ViewProperties setScaleX(float scaleX) {
            view.setScaleX(scaleX);
            return this;
        }

        public ViewProperties setScaleY(float scaleY) {
            view.setScaleY(scaleY);
            return this;
        }

        public ViewProperties setTranslationX(float translationX) {
            view.setTranslationX(translationX);
            return this;
        }

        public ViewProperties setTranslationY(float translationY) {
            view.setTranslationY(translationY);
            return this;
        }
    }

    /**
     * Lets the view be dragged around its parent. A touch that moves less than the touch slop
     * stays a tap and reaches the view's OnClickListener.
     */
    public static void attachDragableListenerForView(View view) {
        // The touch slop is in pixels for this device's density.
        final int touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        view.setOnTouchListener(new View.OnTouchListener() {
            float downX, downY, startTranslationX, startTranslationY;
            boolean dragging;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Raw screen coordinates are used because the view moves under the finger, and its
                // own coordinates would shift with it. dx and dy are not used on ACTION_DOWN.
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startTranslationX = v.getTranslationX();
                        startTranslationY = v.getTranslationY();
                        dragging = false;
                        // Returning false lets the view's own touch handling see the press, so a
                        // tap still becomes a click.
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                            dragging = true;
                            // Once dragging starts, the press state and any pending long press are
                            // cancelled so neither fires at the end.
                            v.setPressed(false);
                            v.cancelLongPress();
                        }
                        if (dragging) {
                            v.setTranslationX(startTranslationX + dx);
                            v.setTranslationY(startTranslationY + dy);
                        }
                        // While dragging, returning true keeps the moves from the view's own
                        // handling.
                        return dragging;
                    case MotionEvent.ACTION_UP:
                        // A drag ends here without a click.
                        return dragging;
                }
                return false;
            }
        });
    }

    /**
     * Converts dps to pixels, truncated toward zero.
     */
    public static int dpToPixels(Context context, float dp) {
        // For example, 2 dp at density 2.625 is 5.25 px, which gives 5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The height is 0 when the platform has no such resource.
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static boolean isRightToLeftApplication(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * The app's drawable of that name, or 0 when there is none.
     */
    public static int getDrawableResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Returns a darkened-by-ratio color.
     */
    public static int darkenColor(int color, float ratio) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only the value (brightness) is scaled, and hue and saturation stay. Ratio 0.2 keeps 80
        // percent.
        hsv[2] = hsv[2] * (1 - ratio);
        return Color.HSVToColor(hsv);
    }

    /**
     * Scales the RGB channels by 1 + ratio and keeps alpha; results above 255 are clamped.
     */
    public static int lighterColor(int color, float ratio) {
        float factor = 1 + ratio;
        // For example, ratio 0.5 turns 100 into 150 and 200 into 255. Black stays black.
        return Color.argb(Color.alpha(color),
                Math.min(Math.round(Color.red(color) * factor), 255),
                Math.min(Math.round(Color.green(color) * factor), 255),
                Math.min(Math.round(Color.blue(color) * factor), 255));
    }

    /**
     * A new bitmap holding the largest centred circle of the source, transparent outside it.
     */
    public static Bitmap circleCrop(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // This shifts the source so its centre falls on the output's. A 200x100 source gives size
        // 100 and a shift of 50 px to the left.
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    /**
     * Binary units, e.g. 1536 gives "1.5 KB"; below 1024 the count is given in bytes.
     */
    public static String humanReadableByteCount(double bytes) {
        int unit = 1024;
        if (bytes < unit) {
            return (long) bytes + " B";
        }
        // exp is the whole power of 1024 at or below the value. 1536 gives 1, and the unit letter
        // is at index exp - 1, here 'K'.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // The default locale may write the decimal with a comma.
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), "KMGTPE".charAt(exp - 1));
    }

    /**
     * The distance in km or miles with one decimal; shortText picks the short form of
     * FormattedDistance ("1.5km") over the long one ("1.5 km").
     */
    public static String formatDistance(double meters, DistanceUnits units, boolean shortText) {
        // There are 1609.344 meters in a mile, so 2414 m is about 1.5 mi.
        FormattedDistance distance = units == DistanceUnits.MILES
                ? new FormattedDistance((float) (meters / 1609.344), FormattedDistance.FLOAT_TYPE, "mi", "mi")
                : new FormattedDistance((float) (meters / 1000), FormattedDistance.FLOAT_TYPE, "km", "km");
        return shortText ? distance.getShortText() : distance.getLongText();
    }

    public static String speedToString(double kph, DistanceUnits units) {
        if (units == DistanceUnits.MILES) {
            // For example, 100 km/h gives "62.1 mph".
            return formatDec(kph / 1.609344, 1) + " mph";
        }
        return formatDec(kph, 1) + " km/h";
    }

    /**
     * Always hours, minutes and seconds, e.g. 3725 gives "01:02:05".
     */
    public static String secondsToString(long secs) {
        // Hours do not wrap at 24, so 90000 gives "25:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", secs / 3600, secs % 3600 / 60, secs % 60);
    }

    /**
     * The long text of FormattedTime, e.g. 125 gives "2:05 min".
     */
    public static String formatTime(long secs) {
        return new FormattedTime(secs).getLongFormat();
    }

    /**
     * A clock-style duration with hours only when there are any, e.g. 65 gives "1:05" and 3725
     * gives "1:02:05".
     */
    public static String formatHumanReadableTime(long secs) {
        if (secs >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", secs / 3600, secs % 3600 / 60, secs % 60);
        }
        return String.format(Locale.US, "%d:%02d", secs / 60, secs % 60);
    }

    public static String formatDec(double value, int decimals) {
        // The decimal separator follows the default locale.
        return String.format(Locale.getDefault(), "%." + decimals + "f", value);
    }

    /**
     * Parses with the pattern in the device's time zone; null when the text is null or does not
     * parse.
     */
    public static Date formatStringToDate(String text, String pattern) {
        return formatStringToDate(text, new String[]{pattern});
    }

    /**
     * Tries each pattern in turn and returns the first full parse, or null when none fits.
     */
    public static Date formatStringToDate(String text, String[] patterns) {
        if (text == null) {
            return null;
        }
        for (String pattern : patterns) {
            // A new format is made on each call because SimpleDateFormat is not thread-safe. The
            // US locale makes month and day names parse the same on every device.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // The end-index check rejects text with characters left after a valid prefix, which
            // parse alone would accept.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * The ride's start date and time in the device's formats; the entity's start time must be set
     * first.
     */
    public static String getDefaultRideName(Context context, IRideEntity ride) {
        Date start = new Date(ride.getRideStartLocalTime());
        // The date comes in medium form, then the time, both following the device's locale and its
        // 12/24-hour setting.
        return DateFormat.getMediumDateFormat(context).format(start) + " " + DateFormat.getTimeFormat(context).format(start);
    }

    /**
     * Strips every leading and trailing ch, e.g. the quotes around "\"Home\"" give "Home".
     */
    public static String trimChar(String ch, String s) {
        if (s == null) {
            return null;
        }
        // Repeated copies are stripped too: "\"\"Home\"" gives "Home".
        while (s.startsWith(ch)) {
            s = s.substring(ch.length());
        }
        while (s.endsWith(ch)) {
            s = s.substring(0, s.length() - ch.length());
        }
        return s;
    }

    public static boolean isNullOrEmptyString(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Null-safe equals: two nulls are equal.
     */
    public static boolean equal(Object a, Object b) {
        // When a is not null, a's equals decides the result.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean notEqual(Object a, Object b) {
        return !equal(a, b);
    }

    /**
     * Compares by value across number types: whole numbers exactly, and a Float against any
     * other number in float precision, since a stored Float comes back from the database as a
     * Double.
     */
    public static boolean isNumbersEqual(Number a, Number b) {
        if (isWhole(a) && isWhole(b)) {
            // Integer 5 and Long 5 are equal here, though Integer.equals(Long) is false.
            return a.longValue() == b.longValue();
        }
        if (a instanceof Float || b instanceof Float) {
            // Double 0.1 rounded to float equals Float 0.1f, though the two differ as doubles.
            return a.floatValue() == b.floatValue();
        }
        // A whole number and a decimal compare as doubles, so 5 and 5.0 are equal.
        return a.doubleValue() == b.doubleValue();
    }

    private static boolean isWhole(Number n) {
        // Any other Number type is not whole here and goes to the float or double comparison.
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }
}
