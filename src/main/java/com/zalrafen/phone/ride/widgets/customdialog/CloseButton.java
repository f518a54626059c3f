/*
 * Draws an X as two diagonal lines over the image button's content. The lines span the middle half
 * of the measured width and height. Their Paint is built on the first draw from tintColor with a
 * 1dp stroke.
 */
package com.zalrafen.phone.ride.widgets.customdialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

public class CloseButton extends ImageButton {
    public Paint paint;
    public int tintColor = Color.BLACK;

    public CloseButton(Context context) {
        super(context);
    }

    public CloseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CloseButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Scales dp by the display density and truncates toward zero, so 1dp at density 2.0 gives 2
     * and 1dp at 1.5 gives 1.
     */
    public static int dpToPixels(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }

    private Paint getButtonPaint() {
        // Only the first call creates the Paint; later calls return the same object.
        if (paint == null) {
            paint = new Paint();
            paint.setColor(tintColor);
            paint.setStrokeWidth(dpToPixels(getContext(), 1));
        }
        return paint;
    }

    @Override
    public void onDraw(Canvas canvas) {
        Paint paint = getButtonPaint();
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Integer division drops the remainder; a width and height of 42 give a quarter of 10, so
        // the lines run between 10 and 30 on each axis.
        int quarterWidth = width / 4;
        int quarterHeight = height / 4;
        float x1 = quarterWidth;
        float y1 = quarterHeight;
        float x2 = quarterWidth * 3;
        float y2 = quarterHeight * 3;
        canvas.drawLine(x1, y1, x2, y2, paint);
        canvas.drawLine(x1, y2, x2, y1, paint);
    }

    public void setTintColor(int newTint) {
        tintColor = newTint;
    }
}
