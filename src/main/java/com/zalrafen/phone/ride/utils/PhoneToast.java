/*
 * Shows custom toast-like banners one at a time inside an activity's content view, at the top or
 * bottom edge. A Builder collects the message, colors, icon, edge and duration, then posts the
 * toast to the main thread. The toast goes into a static queue that all toasts share.
 * showNextToaster takes the head of the queue when nothing is visible. show() adds and animates a
 * ToastTextView and schedules hide() after the chosen length. hide() animates the view out,
 * removes it and calls showNextToaster, so toasts chain one after another.
 */
package com.zalrafen.phone.ride.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PhoneToast
{
    /**
     * Type codes accepted by Builder.setType; any other value is treated as INFO.
     */
    public final static int INFO = 552;
    public final static int SUCCESS = 553;
    public final static int WARN = 554;
    public final static int ERROR = 555;

    public static boolean initialized = false;
    /**
     * Pending toasts shared by all instances; it is only changed inside synchronized blocks, from
     * main-thread code posted by Builder.show.
     */
    public final static List<PhoneToast> toasterQueue = new ArrayList<>();
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The toast most recently taken from the queue; it stays set after it hides, so checks also
     * look at its visible flag.
     */
    public static PhoneToast visibleToaster;

    public int drawableResourceId;
    public int drawableTintColor;
    public Length toasterLength;
    public String message;
    public int gravity;
    public int backgroundColor;
    public int textColor;

    public ToastTextView textView;
    public boolean visible;
    public boolean hiding;

    /**
     * Held weakly so a queued toast does not keep its activity alive; show() skips the toast once
     * the reference is cleared.
     */
    public final WeakReference<Context> weakContext;

    public PhoneToast(Context context)
    {
        weakContext = new WeakReference<Context>(context);
    }

    /**
     * Same as Builder.from: returns a builder already set to INFO colors.
     */
    public static Builder from(Context context)
    {
        Builder b = new Builder(context);
        b.setType(INFO);

        return b;
    }

    public static boolean isVisible(){
        return visibleToaster != null && visibleToaster.visible;
    }

    public static void addToasterToQueue(PhoneToast phoneToast)
    {
        synchronized (toasterQueue)
        {
            // Removing an equal entry first (equality compares content) collapses duplicates; for
            // example, the same message queued twice ends up queued once.
            toasterQueue.remove(phoneToast);

            // The toast is not re-queued when an equal toast is on screen right now, so an
            // identical toast is not repeated straight away.
            if ((visibleToaster == null) || (!visibleToaster.equals(phoneToast) ) || (!visibleToaster.visible))
            {
                toasterQueue.add(phoneToast);
            }
            // While the current toast is hiding, its visible flag is still true, so
            // showNextToaster returns at once; the delayed callback in hide() later shows the next
            // toast.
            if ((visibleToaster == null) || visibleToaster.hiding || (!visibleToaster.visible))
            {
                Log.d("TOAST","Add to queue visible is ["+(visibleToaster==null?"null":(visibleToaster.message+"] " + visibleToaster.hiding + ' ' + visibleToaster.visible))+" Showing: ["+phoneToast.message+"] "+toasterQueue.size());
                showNextToaster();
            }
        }
    }

    public static void showNextToaster()
    {
        // Only one toast is on screen at a time; the next one starts from hide()'s callback.
        if (visibleToaster != null && visibleToaster.visible)
        {
            return;
        }

        synchronized (toasterQueue)
        {
            if (toasterQueue.size() > 0)
            {
                visibleToaster = toasterQueue.remove(0);
                visibleToaster.show();
            }
        }
    }

    /**
     * Only a FrameLayout parent gets parameters, and null is returned otherwise. The toast is
     * centred horizontally on its edge, with a top margin twice the others.
     */
    private ViewGroup.LayoutParams getLayoutParamsForParent(ViewGroup viewParent)
    {
        ViewGroup.LayoutParams lp = null;
        if (viewParent instanceof FrameLayout)
        {
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            flp.gravity = this.gravity | Gravity.CENTER_HORIZONTAL;

            flp.bottomMargin = this.marginFromEdge;
            flp.topMargin = this.marginFromEdge*2;
            flp.leftMargin = this.marginFromEdge;
            flp.rightMargin = this.marginFromEdge;

            lp = flp;
        }

        return lp;
    }

    private void hide()
    {
        Context context = this.weakContext.get();
        // Repeated calls, from the timer and from a newer toast's show(), start only one exit
        // animation.
        if (hiding)
        {
            return;
        }

        this.hiding = true;

        long duration = 800;
        ViewPropertyAnimator va = textView.animate();
        int height = textView.getHeight();
        int height_m = textView.getHeight() * -1;
        // The view slides off toward its own edge by its height; for example, a 120px view at
        // BOTTOM moves +120 and a view at TOP moves −120.
        int ty = this.gravity == Gravity.BOTTOM ? height : height_m;
        va.alpha(0.f).translationY(ty).setDuration(duration).setInterpolator(new DecelerateInterpolator());

        // The delay matches the 800 ms animation, so the view is removed and the next toast starts
        // only after it has faded out.
        mainHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                visible = false;
                hiding = false;

                ViewGroup parent = (ViewGroup) textView.getParent();
                if (parent != null)
                {
                    parent.removeView(textView);
                }

                showNextToaster();
            }
        }, duration);
    }

    /**
     * Space from the screen edge in pixels, set by show() to 20dp.
     */
    public int marginFromEdge;

    private void show()
    {
        Log.d("TOAST","Show visible is ["+(visibleToaster==null?"null":(visibleToaster.message+"] " + visibleToaster.hiding + ' ' + visibleToaster.visible))+" Showing: ["+this.message+"]");
        // if another toaster is still showing, hide it first
        if (visibleToaster != null && visibleToaster.visible && !visibleToaster.hiding)
        {
            visibleToaster.hide();
        }

        final Context context = this.weakContext.get();
        // A cleared weak reference yields null, which fails the instanceof check; in that case
        // this toast is skipped and the queue moves on.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing())
        {
            showNextToaster();
            return;
        }
        this.visible = true;

        // For example, on a 2.0 density screen 20dp becomes 40px.
        this.marginFromEdge = PhoneToast.dpToPixels(context, 20);

        textView = new ToastTextView(context);
        int padding = PhoneToast.dpToPixels(context, 12);
        textView.setText(this.message);
        textView.setCompoundDrawablePadding(PhoneToast.dpToPixels(context, 4));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            textView.setElevation(PhoneToast.dpToPixels(context, 8));
        }

        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setPadding(padding, padding, padding, padding);

        // A resource ID of 0 means no icon, and a tint of 0 leaves the drawable uncolored;
        // MULTIPLY darkens the icon toward the tint.
        if (drawableResourceId != 0)
        {
            Drawable drawable = context.getResources().getDrawable(this.drawableResourceId);
            if (this.drawableTintColor != 0)
            {
                drawable.setColorFilter(this.drawableTintColor, PorterDuff.Mode.MULTIPLY);
            }
            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        textView.setTextColor(this.textColor);

        Activity activity = (Activity) context;
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);

        // start offset from the edge and transparent, then animate into place
        int top = this.textView.getHeight() + this.marginFromEdge;
        int top2 = this.textView.getHeight() - this.marginFromEdge;
        // The view has not been laid out yet, so its height reads 0; with a 40px margin it starts
        // 40px lower at BOTTOM or 40px higher at TOP.
        int trY = this.gravity == Gravity.BOTTOM ? top : top2;
        this.textView.setTranslationY(trY);
        this.textView.setAlpha(0.f);
        content.addView(textView);

        // onDraw reads this field to paint the rounded background; setBackgroundColor above only
        // clears the default background.
        textView.backgroundColor = this.backgroundColor;

        long duration = 600;
        ViewPropertyAnimator va = textView.animate();
        // Renders the view through a hardware layer while it animates.
        va = va.withLayer();

        // The overshoot tension of 2.5 makes the view pass its resting place and then settle back
        // to offset 0.
        va.alpha(1.f).translationY(0).setDuration(duration).setInterpolator(new OvershootInterpolator(2.5f));

        this.textView.setLayoutParams(getLayoutParamsForParent(content));

        // The timer starts now, so the 600 ms entry animation uses up part of the 2000 ms (SHORT)
        // or 4000 ms (LONG) display time.
        this.textView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                hide();
            }
        }, this.toasterLength.time);
    }

// -------------------------------------------------------------------

    /**
     * Converts dps to pixels.
     */
    public static int dpToPixels(Context context, float dps)
    {
        Resources r = context.getResources();
        // The result is truncated to an int; for example, 12dp at density 1.5 gives 18px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, r.getDisplayMetrics());
    }

    /**
     * Returns a darkened-by-ratio color.
     */
    public static int darkenColor(int color, float ratio)
    {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only brightness changes: ratio 0.2 turns a value of 1.0 into 0.8, and hue and saturation
        // stay the same. HSVToColor returns a fully opaque color.
        hsv[2] = hsv[2] * (1 - ratio);
        return Color.HSVToColor(hsv);
    }

    public enum Length
    {
        /**
         * Display times in milliseconds, used as the delay before hide().
         */
        LONG(4000), SHORT(2000);

        public long time;

        Length(long time)
        {
            this.time = time;
        }

    }

    /**
     * Draws its own rounded background: a darker full-size rectangle, then the fill inset by
     * strokeWidth on top of it, which leaves a 1dp rim.
     */
    private static class ToastTextView extends TextView
    {
        public RectF backgroundRect;
        public RectF strokeRect;
        public int backgroundColor;
        public int strokeWidth;

        public ToastTextView(Context context)
        {
            super(context);
            init(context);

        }

        private RectF getBackgroundRect()
        {
            // The rectangle is cached from the size at the first draw; later size changes do not
            // recompute it.
            if (backgroundRect != null)
            {
                return backgroundRect;
            }
            backgroundRect = new RectF(strokeWidth, strokeWidth, getWidth() - strokeWidth,
                    getHeight() - strokeWidth);

            return backgroundRect;
        }

        private RectF getStrokeRect()
        {
            if (strokeRect != null)
            {
                return strokeRect;
            }
            strokeRect = new RectF(0, 0, getWidth(), getHeight());

            return strokeRect;
        }

        private void init(Context context)
        {
            strokeWidth = dpToPixels(context, 1);
        }

        public Paint paint;

        public Paint getBackgroundPaint()
        {
            // onDraw stores the result in the paint field, so from the second draw on the same
            // Paint is reused and its color is reset each time.
            if (paint != null)
            {
                return paint;
            }

            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(backgroundColor);

            return p;
        }

        @Override
        public void onDraw(Canvas canvas)
        {
            paint = getBackgroundPaint();

            int cornerRadius = dpToPixels(getContext(), 4);

            // The rim is drawn first, 20% darker, and the fill is drawn over it; super.onDraw
            // draws the text and icon last so they sit on top.
            paint.setColor(darkenColor(backgroundColor, 0.2f));
            canvas.drawRoundRect(getStrokeRect(), cornerRadius, cornerRadius, paint);
            paint.setColor(backgroundColor);
            canvas.drawRoundRect(getBackgroundRect(), cornerRadius, cornerRadius, paint);
            super.onDraw(canvas);
        }
    }

    /**
     * Defaults are SHORT length, BOTTOM edge and, when built through from(), INFO colors; show()
     * copies the settings into a new PhoneToast.
     */
    public static class Builder
    {
        public final Context context;
        public String message;
        public int drawableResourceId;
        public int drawableTintColor;
        public Length length = Length.SHORT;
        public int gravity = Gravity.BOTTOM;
        public int type;

        public int backgroundColor;
        public int textColor;
        public boolean drawableTintAsText = true;

        private Builder(Context context)
        {
            this.context = context;
        }

        public static Builder from(Context context)
        {
            Builder b = new Builder(context);
            b.setType(INFO);

            return b;
        }

        public Builder setBackgroundColor(int backgroundColor)
        {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setDrawableResourceId(int drawableResourceId)
        {
            this.drawableResourceId = drawableResourceId;
            return this;
        }

        public Builder setDrawableTintColor(int drawableTintColor)
        {
            // An explicit tint turns off tinting the icon with the text color.
            drawableTintAsText = false;
            this.drawableTintColor = drawableTintColor;
            return this;
        }

        public Builder setGravity(int gravity)
        {
            this.gravity = gravity;
            // Any gravity other than TOP is stored as BOTTOM; for example, Gravity.CENTER becomes
            // BOTTOM.
            if (this.gravity != Gravity.TOP) this.gravity = Gravity.BOTTOM;

            return this;
        }

        public Builder setLength(Length length)
        {
            this.length = length;
            return this;
        }

        public Builder setMessage(int resId)
        {
            // Without a context the string cannot be looked up, so the message is left as it was.
            if (this.context == null)
            {
                return this;
            }
            String resString = this.context.getResources().getString(resId);
            return this.setMessage(resString);
        }

        public Builder setMessage(String message)
        {
            this.message = message;
            return this;
        }

        public Builder setTextColor(int textColor)
        {
            this.textColor = textColor;
            return this;
        }

        public Builder setType(int type)
        {
            // Unknown codes fall back to INFO.
            switch (type)
            {
                case INFO:
                case SUCCESS:
                case ERROR:
                case WARN:
                    this.type = type;
                    break;
                default:
                    this.type = INFO;
                    break;
            }

            // Overwrites both colors, so calling setType after setBackgroundColor or setTextColor
            // discards those choices.
            switch (this.type)
            {
                case INFO:
                    this.backgroundColor = Color.parseColor("#353535");
                    this.textColor = Color.WHITE;
                    break;

                case SUCCESS:
                    this.backgroundColor = Color.parseColor("#88d211");
                    this.textColor = Color.BLACK;
                    break;
                case WARN:
                    this.backgroundColor = Color.parseColor("#Ff8429");
                    this.textColor = Color.BLACK;
                    break;

                case ERROR:
                    this.backgroundColor = Color.parseColor("#e94625");
                    this.textColor = Color.WHITE;
                    break;
            }

            return this;
        }

        public void show()
        {
            // A builder without a context shows nothing.
            if (this.context == null)
            {
                return;
            }

            final PhoneToast phoneToast = new PhoneToast(this.context);
            phoneToast.toasterLength = this.length;
            phoneToast.message = this.message;
            phoneToast.drawableResourceId = this.drawableResourceId;
            phoneToast.gravity = this.gravity;
            phoneToast.backgroundColor = this.backgroundColor;
            phoneToast.textColor = this.textColor;

            // For example, an ERROR toast without setDrawableTintColor gets an icon tinted white,
            // matching its text.
            phoneToast.drawableTintColor = this.drawableTintAsText ? this.textColor : this.drawableTintColor;

            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Queue and view work is posted to the main looper, so show() can be called from any
            // thread.
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    addToasterToQueue(phoneToast);
                }
            });
        }
    }

    // Override Methods

    @Override
    public boolean equals(Object o)
    {
        // Compares content rather than identity; addToasterToQueue relies on this to detect
        // duplicates. The icon resource is not compared.
        if (!(o instanceof PhoneToast)) return false;

        PhoneToast other = (PhoneToast) o;

        return this.backgroundColor == other.backgroundColor &&
                this.textColor == other.textColor &&
                this.drawableTintColor == other.drawableTintColor &&
                this.message.equals(other.message) &&
                this.gravity == other.gravity &&
                this.toasterLength.equals(other.toasterLength);
    }

    @Override
    public int hashCode()
    {
        // Built from the same fields that equals compares, so equal toasts get equal hashes.
        return this.backgroundColor & this.textColor & this.drawableTintColor & this.message.hashCode() & this.gravity & this.toasterLength.hashCode();
    }

    public void setDrawableResourceId(int drawableResourceId)
    {
        this.drawableResourceId = drawableResourceId;
    }
}
