/*
 * Clips its children to a rounded rectangle with a 16dp corner radius and can stroke a border
 * along the same outline. The border colour is read once from the layout attributes at
 * construction. Each dispatchDraw rebuilds the path from the measured size, clips the children's
 * drawing to it and restores the canvas. It then strokes the path with the border colour when that
 * colour is non-zero.
 */
package com.zalrafen.phone.ride.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.utils.UIUtils;

public class LayoutWithRoundedCorners extends FrameLayout {
    public Path cropPath ;
    public Paint cropPaint;
    public int borderColor;

    public LayoutWithRoundedCorners(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public LayoutWithRoundedCorners(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LayoutWithRoundedCorners(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }


    private void init(Context context, AttributeSet set) {

        TypedArray a = context.getTheme().obtainStyledAttributes(
                set,
                R.styleable.LayoutWithRoundedCorners,
                0, 0
        );

        try {
            // This reads index 0 of the styleable; the default 0 means no border is drawn.
            borderColor = a.getInt( 0 , 0 );
        } finally {
            // Recycling in finally returns the TypedArray even when the read throws.
            a.recycle();
        }

        cropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        cropPath = new Path();

    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        int r = UIUtils.dpToPixels(getContext(),16);

        // With no inset the path follows the view's edges, except that its top edge starts 1 pixel
        // down.
        int clipPx = 0 ;

        cropPath.reset();
        // The float overload of addRoundRect is only available from API 21, so older devices pass
        // a RectF instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cropPath.addRoundRect( clipPx, 1 + clipPx, w - clipPx, h - clipPx, r, r, Path.Direction.CW);
        } else {
            cropPath.addRoundRect(new RectF(clipPx, 1 + clipPx, w - clipPx, h - clipPx), r, r, Path.Direction.CW);
        }

        cropPath.close();

        // The saved count lets the clip be removed after the children draw, so the border stroke
        // below is not clipped by it.
        int save = canvas.save();

        canvas.clipPath(cropPath);

        super.dispatchDraw(canvas);

        canvas.restoreToCount(save);

        // A colour of 0 is the attribute default, and the stroke is skipped for it; the paint
        // keeps its default stroke width of 0, which draws a hairline.
        if( borderColor != 0 )
        {
            cropPaint.setStyle( Paint.Style.STROKE );
            cropPaint.setColor( borderColor );

            canvas.drawPath( cropPath, cropPaint );
        }
    }
}
