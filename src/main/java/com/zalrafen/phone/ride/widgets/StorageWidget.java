/*
 * Draws a horizontal stacked bar: each added StorageItem gets a filled segment whose width is its
 * share of the summed values, and a one-pixel outline is drawn over the whole bar. Items are kept
 * in itemsList in insertion order, and onDraw recomputes the total and the segments on every draw.
 */
package com.zalrafen.phone.ride.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zalrafen.phone.ride.R;

import java.util.ArrayList;

public class StorageWidget extends View {

    public Paint paint;

    /**
     * One segment: value is its size in a unit shared by all items, and colorResourceId is the
     * color resource used for its fill.
     */
    public static class StorageItem {
        public StorageItem(long value, int colorResourceId) {
            this.value = value;
            this.colorResourceId = colorResourceId;
        }
        public int colorResourceId;
        public long value;
    }

    public StorageWidget(Context context) {
        super(context);
    }

    public StorageWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StorageWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

    }


    public ArrayList<StorageItem> itemsList = new ArrayList<StorageItem>();

    public void addItem(StorageItem item) {
        itemsList.add(item);
        invalidate();
    }
    /**
     * Unlike addItem, this does not call invalidate, so the old segments stay until something else
     * triggers a redraw.
     */
    public void clearStorageItems() {
        itemsList.clear();
    }

    public Paint getPaint() {
        if (null == paint) {
            paint = new Paint();
            paint.setStrokeWidth(1);
        }
        return paint;
    }

    /**
     * With an empty list only the outline is drawn.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        long totalSize = 0;
        for (StorageItem item : itemsList){
            totalSize += item.value;
        }

        // The shared Paint is switched back to FILL because the previous draw left it on STROKE
        // for the outline.
        paint = getPaint();
        paint.setStyle(Paint.Style.FILL);
        float startPos = 1;
        for (StorageItem item : itemsList){
            // Each segment starts where the previous one ended, beginning at x = 1. With values 30
            // and 10 and width 400, the first covers 1 to 301 and the second 301 to 401.
            float relativeValue = (float)item.value / (float)totalSize;
            paint.setColor(getContext().getResources().getColor(item.colorResourceId));
            canvas.drawRect(startPos, 1, relativeValue * width + startPos, height - 1, paint);
            startPos += (relativeValue * width);
        }
        paint.setStyle(Paint.Style.STROKE); //set to STROKE
        paint.setColor(getContext().getResources().getColor(R.color.phoneDisabledColorBold));
        // The outline uses the stroke width of 1 set in getPaint.
        canvas.drawRect(1, 1, width, getHeight(), paint);
    }
}
