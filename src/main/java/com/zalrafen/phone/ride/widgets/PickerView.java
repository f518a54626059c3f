/*
 * Draws a vertical wheel of labelled items, each with an optional icon, five rows tall, and shows
 * the centre row in a band where the item is drawn larger, bold and in its own colour. Dragging
 * shifts every row by translateY. On release, a tap or fling picks a target index, and
 * animateIndexToCenter animates translateY toward it, then commits centerIndex, zeroes the offset
 * and tells the listener. Item i is drawn at the centre reference plus translateY plus (i -
 * centerIndex) rows, so the commit leaves the picture unchanged. setItems and setCurrentIndex use
 * the same animation without the callback.
 */
package com.zalrafen.phone.ride.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class PickerView<T> extends View {

    public interface OnItemPickedListener<T> {
        void onItemPicked(PickerView pickerView, PickerItem<T> item);
    }

    /**
     * Holds the text and optional square icon for one row, plus a caller value that is handed back
     * through onItemPicked.
     */
    public static class PickerItem<T> {
        public Bitmap bitmap;
        public String text;
        public T data;

        public PickerItem(Context context, int drawableResId, int resId, int bitmapSize) {
            this(context, drawableResId, resId, bitmapSize, null);
        }

        public PickerItem(Context context, int drawableResId, int resId, int bitmapSize, T data) {
            this(context, drawableResId, context.getResources().getString(resId), bitmapSize, data);
        }

        public T getData() { return data; }

        public PickerItem(Context context, int drawableResId, String text, int bitmapSize) {
            this(context, drawableResId, text, bitmapSize, null);
        }
        public PickerItem(Context context, int drawableResId, String text, int bitmapSize, T data) {
            this.data = data;
            // Resource id 0 means no icon. A resource the bitmap decoder cannot read is drawn into
            // a bitmap instead, and either result is scaled to a bitmapSize square.
            if (drawableResId != 0) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), drawableResId);
                if (bitmap == null) {
                    bitmap = getBitmapFromVectorDrawable(context, drawableResId);
                }
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmapSize, bitmapSize, false);
            }
            this.text = text;
        }


    }

    public Paint mPaint;
    public Rect bounds;
    public int itemHeight;
    public int oneDP;
    public ArrayList<PickerItem<T>> pickerData;
    /**
     * Index drawn on the centre line when translateY is zero; potentialCenterIndex is the index
     * the current animation heads for.
     */
    public int centerIndex = 0;
    public int potentialCenterIndex;
    /**
     * Current vertical pixel offset applied to every row, with positive values moving rows down.
     */
    public float translateY;
    public float startY;
    public VelocityTracker velocityTracker;
    public int threshold;
    public int textHeight;
    public ValueAnimator animator;
    public int iconSize, drawablePadding;
    public boolean clicked;
    public float separatorWidth;
    public ColorFilter separatorColorFilter;
    public PickerItem<T> emptyItem;
    public ColorFilter
            backgroundColorFilter,
            centerTextColorFilter,
            centerBackgroundFilter;
    /**
     * Set on each draw: the centre copy is scaled by 1 plus this, and magnifierStartY and
     * magnifierEndY bound a band one itemHeight tall.
     */
    public float scaleFactor;
    public int magnifierStartY;
    public int magnifierEndY;
    public OnItemPickedListener<T> onItemPickedListener;

    /**
     * Milliseconds for tap animations, and the shortest duration a fling animation can use.
     */
    public long animationSpeed = 300;

    public PickerView(Context context) {
        super(context);
        init(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        pickerData = new ArrayList<>();
        // The centre background defaults to colour 0, which is fully transparent, so the band
        // shows only its separator lines unless an attribute sets a colour.
        int centerBackgroundColor = 0, backgroundColor = 0xff_cccccc, centerTextColor = 0xff_000000, separatorColor = 0xff_cccccc;

        Paint paint = getPaint();
        Rect bounds = getBounds();

        // textHeight comes from the glyph "A" at the paint's size at this point, which is before
        // any textSize attribute below is applied.
        paint.getTextBounds("A", 0, 1, bounds);

        textHeight = bounds.height();
        // Without attributes a row is 40dp; with attributes, a missing itemHeight falls back to
        // 32dp.
        itemHeight = dpToPixels(getContext(), 40);
        oneDP = dpToPixels(getContext(), 1);
        threshold = dpToPixels(getContext(), 5);
        iconSize = dpToPixels(getContext(), 24);
        drawablePadding = dpToPixels(getContext(), 4);

        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.PickerView, 0, 0);
            try {
                centerIndex = a.getInt(R.styleable.PickerView_centerIndex, 0);
                centerBackgroundColor = a.getColor(R.styleable.PickerView_centerBackground, centerBackgroundColor);
                centerTextColor = a.getColor(R.styleable.PickerView_centerTextColor, centerTextColor);
                backgroundColor = a.getColor(R.styleable.PickerView_backgroundColor, backgroundColor);
                separatorColor = a.getColor(R.styleable.PickerView_separatorColor, separatorColor);
                separatorWidth = a.getDimension(R.styleable.PickerView_separatorWidth, dpToPixels(context, 1));

                itemHeight = (int) a.getDimension(R.styleable.PickerView_itemHeight, dpToPixels(context, 32));
                paint.setTextSize(a.getDimension(R.styleable.PickerView_textSize, spToPixels(context, 16)));
            } finally {
                a.recycle();
            }
        }
        // SRC_IN keeps the alpha of whatever is drawn and replaces its colour, so one paint can
        // tint text, icons and the band by switching filters.
        centerBackgroundFilter = new PorterDuffColorFilter(centerBackgroundColor, PorterDuff.Mode.SRC_IN);
        backgroundColorFilter = new PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
        centerTextColorFilter = new PorterDuffColorFilter(centerTextColor, PorterDuff.Mode.SRC_IN);
        separatorColorFilter = new PorterDuffColorFilter(separatorColor, PorterDuff.Mode.SRC_IN);
        // Placeholder row shown when there are no items, so the list always has at least one entry
        // to index.
        emptyItem = new PickerItem<>(context, 0, R.string.empty, iconSize);
    }

    private void log(String str) {
        Log.d("PickerView", PickerView.class.getSimpleName() + ": " + str);
    }

    private void animateIndexToCenter(int index, long duration) {
        animateIndexToCenter(index, duration, true);
    }
    private void animateIndexToCenter(final int potentialCenterIndex, long duration, final boolean returnValue) {
        // Cancelling still runs the old animator's onAnimationEnd, so its target index, and
        // possibly its picked callback, is committed before the new offset is computed from that
        // state.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
            animator = null;
        }

        // Offset that brings the target onto the centre line. For example, centre 2, target 4 and
        // 40 px rows give -80, which moves the rows up two places.
        final float targetTranslate = (centerIndex - potentialCenterIndex) * itemHeight;
        final float originalTranslate = translateY;

        // An instant jump resets the offset along with the new center, and skips the picked callback.
        if (duration == 0) {
            translateY = 0;
            centerIndex = potentialCenterIndex;
            invalidate();
            return;
        }

        animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                translateY = originalTranslate + (targetTranslate - originalTranslate) * fraction;
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Committing the index while zeroing the offset keeps every row where it was
                // drawn, because row positions depend only on their sum.
                centerIndex = potentialCenterIndex;
                translateY = 0;
                invalidate();
                if (onItemPickedListener != null && returnValue) {
                    // Sends the item now at the centre. Calls from setItems and setCurrentIndex
                    // pass returnValue false and skip this.
                    onItemPickedListener.onItemPicked(PickerView.this, pickerData.get(centerIndex));
                }
            }
        });
        animator.setDuration(duration);
        animator.start();
    }

    private int getCenterItemLocation() {
        // Centre reference y before offsets. For example, a height of 200 and a text height of 20
        // give 90.
        return getMeasuredHeight() / 2 - textHeight / 2;

    }

    /**
     * Created once and shared by every draw; each draw resets the filter, style, stroke width and
     * typeface it needs.
     */
    private Paint getPaint() {
        if (mPaint == null) {
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setTextSize(spToPixels(getContext(), 18));
            mPaint.setColor(0xff_000000);
        }
        return mPaint;
    }

    private void drawTextOnCanvas(Canvas canvas, String text, Bitmap icon, float yToDrawAt, int index) {
        int width = getMeasuredWidth(), height = getMeasuredHeight();
        float toScale = (1 + scaleFactor);
        Paint paint = getPaint();
        paint.setColorFilter(backgroundColorFilter);
        Rect bounds = getBounds();
        paint.getTextBounds(text, 0, text.length(), bounds);

        float textWidth = bounds.width();

        // A row's height is the taller of its icon and text, and this height decides overlap with
        // the band.
        int maxHeight = icon != null ? Math.max(iconSize, textHeight) : textHeight;

        float top = yToDrawAt - maxHeight / 2;
        float bottom = yToDrawAt + maxHeight / 2;
        float yOffset = 0;

        // The three tests cover a row that crosses the band's top edge, one that crosses its
        // bottom edge, and one that lies wholly inside it.
        boolean doesStartAfterTop = top < magnifierStartY && bottom > magnifierStartY;
        boolean doesEndAfterEnd = bottom > magnifierEndY && top < magnifierEndY;
        boolean withinBounds = top >= magnifierStartY && bottom <= magnifierEndY;

        // Rows reaching below the band shift down by (1 - scaleFactor) / 2 of their height. For
        // example, at the fixed 0.1 factor, 0.45 × 24 gives 10.8 px.
        if (yToDrawAt + maxHeight > magnifierEndY) {
            yOffset = (1 - scaleFactor) / 2.0f * maxHeight;
        }
        // Reset here because the previous row's centre copy leaves the paint bold.
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

        if (withinBounds || doesStartAfterTop || doesEndAfterEnd) {
            // Draw the part outside the magnifier normally, then the part inside it scaled and bold
            canvas.save();
            canvas.scale(1.0f, 1.0f);
            // A row crossing the top edge keeps its plain copy above the band, and every other
            // overlapping row keeps it below; the one-dp gap leaves the separator line clear.
            if (doesStartAfterTop) {
                canvas.clipRect(0, 0, width, this.magnifierStartY - oneDP);
            } else {
                canvas.clipRect(0, this.magnifierEndY + oneDP, width, height);
            }

            if (icon != null) {
                canvas.drawBitmap(icon, (width / 2) - textWidth / 2.0f - iconSize - drawablePadding, yToDrawAt - iconSize / 2 + yOffset, paint);
            }
            canvas.drawText(text, (width / 2 - textWidth / 2.0f), yToDrawAt + textHeight / 2 + yOffset, paint);
            canvas.restore();

            canvas.save();
            canvas.clipRect(0, magnifierStartY, width, magnifierEndY);
            // Positions are divided by toScale to undo the canvas scale. The text x works out
            // centred: at 1.1, its screen start is width/2 minus 1.1 times half the text width.
            canvas.scale(toScale, toScale);
            paint.setColorFilter(centerTextColorFilter);
            float textY = yToDrawAt / toScale + textHeight / 4;
            if (icon != null) {
                canvas.drawBitmap(icon, (width / toScale / 2) - textWidth / 2.0f - iconSize * toScale - drawablePadding * toScale, yToDrawAt / toScale - iconSize * toScale / 2, paint);
            }
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            canvas.drawText(text, (width / toScale / 2) - textWidth / 2.0f, textY, paint);
            canvas.restore();
        } else {
            // A row clear of the band is drawn once, plain and in the background colour.
            if (icon != null) {
                canvas.drawBitmap(icon, (width / 2) - textWidth / 2.0f - iconSize - drawablePadding, yToDrawAt - iconSize / 2 + yOffset, paint);
            }
            canvas.drawText(text, (width / 2 - textWidth / 2.0f), yToDrawAt + textHeight / 2 + yOffset, paint);
        }
    }

    /**
     * Results are truncated to whole pixels; for example, 1dp at density 1.5 gives 1.
     */
    public static int dpToPixels(Context ctx, float dp) {
        Resources r = ctx.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public static int spToPixels(Context ctx, float sp) {
        Resources r = ctx.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
    }

    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        // Renders the drawable at its intrinsic size into a new ARGB bitmap. Before Lollipop, it
        // is first wrapped and mutated through DrawableCompat.
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = (DrawableCompat.wrap(drawable)).mutate();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    private boolean fixTranslateY() {
        // Limits dragging so each end row can go at most one row past the centre line. For
        // example, 5 items, centre 2 and 40 px rows give a range of -120 to 120.
        if (translateY < (pickerData.size() - centerIndex) * itemHeight * -1) {
            translateY = (pickerData.size() - centerIndex) * itemHeight * -1;
            return true;
        } else if (translateY > (centerIndex + 1) * itemHeight) {
            translateY = (centerIndex + 1) * itemHeight;
            return true;
        }
        return false;
    }

    private boolean fixPotentialIndex() {
        // Clamps the target to the range from 0 to the last index.
        if (potentialCenterIndex < 0) {
            potentialCenterIndex = 0;
            return true;
        } else if (potentialCenterIndex > pickerData.size() - 1) {
            potentialCenterIndex = pickerData.size() - 1;
            return true;
        }
        return false;
    }

    private void animateTranslateInVelocity(float velocity) {
        // The factors of 1 leave the values unchanged, so the target offset is translateY plus
        // half the velocity.
        double complex = (translateY + velocity * 1);
        double speed = (-velocity) / 1f * 0.5f;
        double distance = speed * Math.pow(1, 2);

        // Rounds to the nearest row: translateY -52 with 40 px rows and centre 2 gives 2 + 1.3 =
        // 3.3, so index 3.
        potentialCenterIndex = (int) Math.round(centerIndex - (distance + complex) / itemHeight);
        fixPotentialIndex();
        // The duration grows with speed but never falls below animationSpeed.
        animateIndexToCenter(potentialCenterIndex, (long) Math.max(Math.abs(velocity * 50), animationSpeed), true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Adding the placeholder here keeps the loop and the index lookups working when no items
        // were set.
        if (pickerData.isEmpty()) {
            pickerData.add(emptyItem);
        }
        Paint paint = getPaint();

        int width = getMeasuredWidth();


        int middle = getMeasuredHeight() / 2;
        magnifierStartY = middle - itemHeight / 2;
        magnifierEndY = middle + itemHeight / 2;
        scaleFactor = 0.1f;

        canvas.scale(1.0f, 1.0f);

        paint.setColorFilter(centerBackgroundFilter);
        paint.setStyle(Paint.Style.FILL);


        canvas.drawRect(0, magnifierStartY, width, magnifierEndY, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColorFilter(separatorColorFilter);
        paint.setStrokeWidth(separatorWidth);
        canvas.drawLine(0, magnifierStartY, width, magnifierStartY, paint);
        canvas.drawLine(0, magnifierEndY, width, magnifierEndY, paint);

        paint.setStrokeWidth(0);


        // Every row is drawn, and rows beyond the view fall outside its clip.
        for (int i = 0; i < pickerData.size(); i++) {
            float y = translateY + getCenterItemLocation();

            if (i != centerIndex) {
                // This is the same as adding (i - centerIndex) rows, so earlier items sit above
                // the centre and later ones below.
                y -= (centerIndex - i) * itemHeight;
            }

            drawTextOnCanvas(canvas, pickerData.get(i).text, pickerData.get(i).bitmap, y, i);
        }

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height is fixed at five rows whatever the parent allows, which leaves two rows above and
        // two below the centre.
        setMeasuredDimension(getMeasuredWidth(), itemHeight * 5);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Stays true until the finger moves more than threshold (5dp); if it is still true
                // on release, the gesture counts as a tap.
                clicked = true;
                if (animator != null && animator.isRunning()) {
                    animator.cancel();
                    animator = null;
                }
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                // Uses raw screen Y, so the offset is measured from the point where the finger
                // went down.
                startY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                velocityTracker.addMovement(event);
                // The offset is absolute from the down point rather than accumulated, so each move
                // replaces the previous value.
                translateY = event.getRawY() - startY;
                if (Math.abs(translateY) > threshold) {
                    clicked = false;
                }
                fixTranslateY();
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // computeCurrentVelocity(10) gives pixels per 10 ms, and dividing by 1000 shrinks
                // that further. A 2000 px/s fling gives 0.02, so a fling moves the target only
                // slightly beyond the dragged offset.
                velocityTracker.computeCurrentVelocity(10);
                final float velocity = velocityTracker.getYVelocity() / 1000;
                velocityTracker.recycle();
                if (clicked) {
                    // Picks the row under the tap. For example, a tap 95 px below the centre
                    // reference with 40 px rows rounds 2.4 to 2, two rows down.
                    potentialCenterIndex = centerIndex + Math.round((event.getY() - getCenterItemLocation()) / itemHeight);
                    fixPotentialIndex();
                    animateIndexToCenter(potentialCenterIndex, animationSpeed, true);
                } else {
                    animateTranslateInVelocity(velocity);
                }
                break;
        }

        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    public void setItems(List<PickerItem<T>> items, int startingIndex, boolean animate) {
        updatePickerItems(items, startingIndex, animate);
    }

    /**
     * The index is not clamped and onItemPicked is not called. Animated moves use
     * UIUtils.ANIMATION_DURATION; otherwise the jump is instant.
     */
    public void setCurrentIndex(int index, boolean animate) {
        animateIndexToCenter(index, animate ? UIUtils.ANIMATION_DURATION : 0, false);
    }

    /**
     * Keeps the current centerIndex, moved to the last item if the new list is shorter.
     */
    public void setItems(List<PickerItem<T>> items, boolean animate) {
        updatePickerItems(items, centerIndex, animate);
    }

    private Rect getBounds() {
        if (bounds == null) {
            bounds = new Rect();
        }
        return bounds;
    }

    public void setOnItemPickedListener(OnItemPickedListener<T> onItemPickedListener) {
        this.onItemPickedListener = onItemPickedListener;
    }

    private void updatePickerItems(List<PickerItem<T>> pickerItems, int requestedIndex, boolean animate) {
        // Replaces the contents of the existing list, and a null or empty list becomes the single
        // placeholder.
        pickerData.clear();
        if (pickerItems == null || pickerItems.isEmpty()) {
            pickerData.add(emptyItem);
        } else {
            pickerData.addAll(pickerItems);
        }
        potentialCenterIndex = requestedIndex;
        // An index past the end becomes the last item.
        if (potentialCenterIndex >= pickerData.size()) {
            potentialCenterIndex = pickerData.size() - 1;
        }
        animateIndexToCenter(potentialCenterIndex, animate ? UIUtils.ANIMATION_DURATION : 0, false);
        invalidate();
    }

    /**
     * Returns the list the view draws from, so changes to it appear on the next draw.
     */
    public ArrayList<PickerItem<T>> getItems() {
        return pickerData;
    }
}
