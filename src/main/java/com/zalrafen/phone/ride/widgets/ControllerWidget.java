/*
 * Draws a circular directional pad: four arrow image buttons and a glowing center tap button
 * inside a square centered in the view, over a bordered, filled disc. Every press goes through
 * onClick or onLongClick to buttonTapped, which vibrates with a pattern chosen by button type and
 * then reports the type to the listener set with setTapListener. The center button's and label's
 * visibility comes from a styled boolean read in init but is only applied in onFinishInflate, so
 * it takes effect once inflation finishes.
 */
package com.zalrafen.phone.ride.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.managers.VibrateManager;

/**
 * Controller widget
 */

public class ControllerWidget extends ViewGroup implements View.OnClickListener, View.OnLongClickListener {
    public ImageButton leftButton, rightButton, upButton, downButton;
    public Button centerButton;
    public TextView centerText;
    /**
     * Set from the first styleable attribute, defaulting to true, only when XML attributes are
     * passed; a widget built in code keeps false here, yet its center views stay visible because
     * onFinishInflate only runs on inflation.
     */
    public boolean tapVisible;
    /**
     * Created lazily by getPaint and reused by every dispatchDraw, which resets its style and
     * color on each pass.
     */
    public Paint outerCirclePaint;
    public ControllerListener tapListener;

    public ControllerWidget(Context context) {
        super(context);
        init(context, null);
    }

    public ControllerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ControllerWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ControllerWidget, 0, 0);
            try {
                tapVisible = a.getBoolean(0,true);
            } catch (Exception e) {}
        }

        upButton = createButton(context, R.drawable.ic_controller_up);
        downButton = createButton(context, R.drawable.ic_controller_down);
        leftButton = createButton(context, R.drawable.ic_controller_left);
        rightButton = createButton(context, R.drawable.ic_controller_right);

        // Paints only a blurred green ring whose radius is half the smaller side, so a 150x150
        // button gets a circle of radius 75 centered at (75, 75).
        centerButton = new Button(context) {
            @Override
            public void dispatchDraw(Canvas canvas) {
                Paint paint = new Paint(0);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(getResources().getColor(R.color.phoneGreen));
                paint.setStrokeWidth(1.f);
                paint.setMaskFilter(new BlurMaskFilter(8.f, BlurMaskFilter.Blur.NORMAL));
                int radius = Math.min(getWidth() / 2, getHeight() / 2);
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint);

            }
        };
        centerButton.setBackgroundColor(Color.TRANSPARENT);
        centerButton.setOnClickListener(this);
        centerButton.setOnLongClickListener(this);

        centerText = new TextView(context);
        centerText.setText(R.string.tap);
        centerText.setAllCaps(true);
        centerText.setTypeface(Typeface.create(getResources().getString(R.string.app_font), Typeface.NORMAL));
        centerText.setTextSize(24.f);
        centerText.setTextColor(getResources().getColor(R.color.phoneGreen));

        // The label is added before the button, so the button draws over it and, being later in
        // child order, gets touches first; a tap on the label text fires the center button.
        addView(centerText);
        addView(centerButton);
    }

    /**
     * Arrow buttons get only a click listener, so a long press on an arrow never reaches
     * onLongClick.
     */
    private ImageButton createButton(Context context, int res) {
        ImageButton button = new ImageButton(context);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(this);
        button.setImageResource(res);
        addView(button);
        return button;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        Paint paint = getPaint();

        int[] center = getCenter();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getResources().getColor(R.color.trackpadBorder));
        canvas.drawCircle(center[0], center[1], getMinimumDimension() / 2, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.trackpadBackground));
        canvas.drawCircle(center[0], center[1], getMinimumDimension() / 2 - 1, paint);
        super.dispatchDraw(canvas);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Visibility is applied only here; the center click and long-click listeners are also
        // attached in init, so a widget built in code still gets them.
        centerButton.setVisibility(tapVisible ? View.VISIBLE : View.INVISIBLE);
        centerText.setVisibility(tapVisible ? View.VISIBLE : View.INVISIBLE);
        centerButton.setOnLongClickListener(this);
        centerButton.setOnClickListener(this);
    }

    private int getMinimumDimension() {
        return Math.min(getMeasuredWidth(), getMeasuredHeight());
    }

    private int[] getCenter() {
        return new int[] { getMeasuredWidth()/2, getMeasuredHeight()/2 };
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int dimension = Math.min(width, height);
        // Integer division drops the remainder, so a dimension of 301 gives quarter 75 and a
        // 300-pixel square.
        int quarterDimension = dimension / 4;
        int centerX = width/2;
        int centerY = height/2;
        // The label is measured here so it can be centered by its own size; both specs use the
        // view's width as the upper bound.
        centerText.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST));
        int centerTextHalfWidth = centerText.getMeasuredWidth()/2;
        int centerTextHalfHeight = centerText.getMeasuredHeight()/2;

        upButton.layout(centerX - 2 * quarterDimension, centerY - 2 * quarterDimension, centerX + 2 * quarterDimension, centerY - quarterDimension);
        downButton.layout(centerX - 2 * quarterDimension, centerY + quarterDimension, centerX + 2 * quarterDimension, centerY + 2 * quarterDimension);
        leftButton.layout(centerX - 2 * quarterDimension, centerY - quarterDimension, centerX - quarterDimension, centerY + quarterDimension);
        centerButton.layout(centerX - quarterDimension, centerY - quarterDimension, centerX + quarterDimension, centerY + quarterDimension);
        centerText.layout(centerX - centerTextHalfWidth, centerY - centerTextHalfHeight, centerX + centerTextHalfWidth, centerY + centerTextHalfHeight);
        rightButton.layout(centerX + quarterDimension, centerY - quarterDimension, centerX + 2 * quarterDimension, centerY + quarterDimension);
    }

    @Override
    public void onClick(View v) {
        if (v == upButton) {
            buttonTapped(ControllerButtonType.UP);
        }
        if (v == downButton) {
            buttonTapped(ControllerButtonType.DOWN);
        }
        if (v == leftButton) {
            buttonTapped(ControllerButtonType.LEFT);
        }
        if (v == rightButton) {
            buttonTapped(ControllerButtonType.RIGHT);
        }
        if (v == centerButton) {
            buttonTapped(ControllerButtonType.CENTER);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        buttonTapped(ControllerButtonType.CENTER_LONG);
        return true;
    }

    public void setCenterButtonEnabled(boolean enabled) {
        // GONE hides only the button; the label keeps its visibility, and onLayout still gives the
        // button its bounds.
        this.centerButton.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setTapListener(ControllerListener tapListener) {
        this.tapListener = tapListener;
    }

    private Paint getPaint() {
        if (outerCirclePaint == null) {
            outerCirclePaint = new Paint(0);
            outerCirclePaint.setStyle(Paint.Style.FILL);
            outerCirclePaint.setColor(getResources().getColor(R.color.trackpadBackground));
            outerCirclePaint.setStrokeWidth(1.f);
            outerCirclePaint.setAntiAlias(true);
            outerCirclePaint.setMaskFilter(new BlurMaskFilter(8.f, BlurMaskFilter.Blur.NORMAL));
        }
        return outerCirclePaint;
    }

    private void buttonTapped(ControllerButtonType type) {
        // Every type except CENTER_LONG and CENTER_DOUBLE gets the short pattern, and the device
        // vibrates even when no listener is set.
        long[] vibration = VibrateManager.VIBRATE_SHORT;
        switch (type) {
            case CENTER_LONG:
                vibration = VibrateManager.VIBRATE_LONG;
                break;
            case CENTER_DOUBLE:
                vibration = VibrateManager.VIBRATE_DOUBLE;
                break;
        }
        VibrateManager.vibrate(getContext(), vibration);

        // The field is read once, so the null check and the callback use the same listener.
        final ControllerListener tapListener = this.tapListener;
        if (tapListener == null) return;
        tapListener.buttonTapped(this, type);
    }
}
