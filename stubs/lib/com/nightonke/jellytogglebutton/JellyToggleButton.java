package com.nightonke.jellytogglebutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * Stand-in for JellyToggleButton (com.nightonke:jellytogglebutton is not served): a plain on/off
 * switch drawn as a rounded track with a round thumb, left side = off, right side = on, without the
 * jelly animation. Tapping toggles it like any CompoundButton.
 */
public class JellyToggleButton extends CompoundButton {

    private int leftBackgroundColor = Color.parseColor("#D6D6D6");
    private int rightBackgroundColor = Color.parseColor("#4CD964");
    private int leftThumbColor = Color.WHITE;
    private int rightThumbColor = Color.WHITE;
    private OnCheckedChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    public JellyToggleButton(Context context) {
        this(context, null);
    }

    public JellyToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attrs reach only CompoundButton here, so this stub reads none of JellyToggleButton's own
     * XML attributes (such as its colors) and its colors come only from the field defaults and the
     * setters, unlike the library, which applies those attributes from the layout.
     */
    public JellyToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setButtonDrawable(null);
        setBackground(null);
        setClickable(true);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    /**
     * Sets the state at once; the change listener hears of it only when callListener is true.
     */
    public void setCheckedImmediately(boolean checked, boolean callListener) {
        if (callListener) {
            setChecked(checked);
            return;
        }
        super.setOnCheckedChangeListener(null);
        setChecked(checked);
        super.setOnCheckedChangeListener(listener);
    }

    public void setLeftBackgroundColor(int color) {
        leftBackgroundColor = color;
        invalidate();
    }

    public void setLeftThumbColor(int color) {
        leftThumbColor = color;
        invalidate();
    }

    public void setRightThumbColor(int color) {
        rightThumbColor = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
                resolveSize((int) (32 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = Math.min(getHeight(), getWidth() / 2f);
        float top = (getHeight() - height) / 2f;
        float radius = height / 2f;
        track.set(0, top, getWidth(), top + height);
        paint.setColor(isChecked() ? rightBackgroundColor : leftBackgroundColor);
        canvas.drawRoundRect(track, radius, radius, paint);
        float inset = height * 0.1f;
        float cx = isChecked() ? getWidth() - radius : radius;
        paint.setColor(isChecked() ? rightThumbColor : leftThumbColor);
        canvas.drawCircle(cx, top + radius, radius - inset, paint);
    }
}
