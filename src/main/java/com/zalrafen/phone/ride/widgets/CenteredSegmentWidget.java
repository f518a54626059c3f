/*
 * Lays out its children in one horizontal row and shifts the row so that the selected child sits
 * at the horizontal centre. getMostLeftForIndex computes the row's left offset for a given child,
 * and onLayout places the children from that offset. A GestureDetector fed by onTouch lets the
 * user drag the row, and relocateItemsToLeft clamps the offset, fades each child by its distance
 * from the centre and selects whichever child spans the centre. Taps, clicks on a child, and a
 * release that no gesture handled all go through setSelectedIndex, which clamps the index,
 * notifies the listener and animates the row to the new offset.
 */
package com.zalrafen.phone.ride.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalrafen.phone.ride.R;

/**
 * Segmented collection of controls that are always horizontally centered.
 */
public class CenteredSegmentWidget extends ViewGroup implements View.OnClickListener, View.OnTouchListener{

    public GestureDetector gestureDetector;
    /**
     * Index of the centred child. setSelectedIndex clamps it, while the XML attribute and drags
     * set it directly.
     */
    public int selectedIndex;

    public SegmentChangeListener segmentChangeListener;

    public interface SegmentChangeListener
    {
        void segmentChanged (CenteredSegmentWidget segmentWidget, int newIndex);
    }

    public CenteredSegmentWidget(Context context) {
        super(context);
        init(context, null);
    }

    public CenteredSegmentWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CenteredSegmentWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Left position of the first child that puts the child at the given index in the horizontal center.
     */
    private int getMostLeftForIndex (int indexOfChild)
    {
        // With no children there is nothing to place.
        if (getChildCount() == 0)
            return 0;
        // Out-of-range indexes fall back to the nearest end; relocateItemsToLeft depends on this
        // when it passes getChildCount() to get the offset for the last child.
        if (indexOfChild < 0)
            indexOfChild = 0;
        else if (indexOfChild > getChildCount() - 1)
            indexOfChild = getChildCount() - 1;

        //calculate margin
        int measuredHalf = (getMeasuredWidth() / 2);
        int indexOfChildHalf = getChildAt(indexOfChild).getMeasuredWidth() / 2;
        // Example: width 300 with children 80, 100 and 60 wide, index 1: 150 - 50 = 100, minus the
        // first child's 80 gives 20, so child 1 spans 100 to 200 and is centred on 150.
        int pixelsMiss = (int)((float)measuredHalf - (float)indexOfChildHalf);
        int idx = 0;
        while (idx < indexOfChild)
        {
            pixelsMiss -= getChildAt(idx).getMeasuredWidth();
            idx++;
        }

        return pixelsMiss;
    }

    private void init (Context context, AttributeSet attrs)
    {
        //parse attributes
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CenteredSegmentWidget,
                0, 0);

        try
        {
            selectedIndex = a.getInt(0, 0);
        }
        finally {
            a.recycle();
        }
        SegmentOnGestureListener mListener;
        gestureDetector = new GestureDetector(context,mListener = new SegmentOnGestureListener());
        setOnTouchListener(this);
    }

    private class SegmentOnGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Row offset taken at the start of the drag; each scroll step moves it by the finger's
         * movement, because distanceX is the previous x minus the current x.
         */
        public int left;

        @Override
        public boolean onDown(MotionEvent e) {
            left = getMostLeftForIndex(selectedIndex);

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            left -= distanceX;

            relocateItemsToLeft(left, false);

            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            float touchX = e.getX();
            //find button tapped
            for (int i = 0; i < getChildCount(); i++) {
                View c = getChildAt(i);

                // Compares the tap with each child's drawn x, which includes any translation, so
                // the child under the finger is selected.
                if ((touchX > c.getX()) && (touchX < c.getX() + c.getMeasuredWidth()))
                    setSelectedIndex(i);
            }

            return true;
        }
    }

    private void relocateItemsToLeft (int left, boolean animate)
    {
        //relocate all items based on that, have the view horizontally centered.
        int mostLeftPossible = getMostLeftForIndex(0);
        // getChildCount() is clamped to the last child, so this is the offset that centres the
        // last child, the smallest allowed; the first child's offset is the largest.
        int mostRightPossible = getMostLeftForIndex(getChildCount());

        if (left > mostLeftPossible)
            left = mostLeftPossible; //can't drag too much to the right
        if (left < mostRightPossible) {
            left = (mostRightPossible);
        }

        int newLeft = left,i = 0;
        int midWidth = getMeasuredWidth() / 2;
        while (i < getChildCount())
        {
            View c = getChildAt(i);

            // Example: midWidth 150 and a child centred at 225: the difference is 75, 75 / 150 =
            // 0.5, times 0.6 = 0.3, so alpha, and scale when animating, becomes 0.7.
            float cMidpointX = (c.getMeasuredWidth() / 2) + newLeft;
            float midDifference = Math.abs(cMidpointX - midWidth);
            float alphaness = midDifference / (float)midWidth;
            alphaness *= 0.6f;
            if (animate)
            {
                c.animate()
                        .x(newLeft)
                        .scaleX(1-(alphaness))
                        .scaleY(1-(alphaness))
                        .alpha(1 - (alphaness));
            }
            else
            {
                c.setX(newLeft);
                c.setAlpha(1 - (alphaness));
            }

            newLeft += c.getMeasuredWidth();
            i++;
        }

        if (!animate)
        {
            // The previous selection is kept if no child straddles the centre line.
            int centralIndex = selectedIndex; //selected item still for bind.
            int index = 0;
            while (index < getChildCount()) {
                View c = getChildAt(index);
                if ((c.getX() < midWidth) && ((c.getX() + c.getMeasuredWidth()) > midWidth)) {
                    centralIndex = index;
                }
                index++;
            }
            selectedIndex = centralIndex;
        }
    }
    public int getSelectedIndex() {
        return selectedIndex;
    }
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {

        int left = getMostLeftForIndex(selectedIndex);
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);

            // A full layout clears the drag or animation offset and resets alpha: only the selected
            // child is opaque.
            c.setTranslationX(0);
            c.setAlpha(i == selectedIndex ? 1.0f : 0.7f);//reset alpha
            int newRight = left + c.getMeasuredWidth();
            // Children take this view's full height and sit edge to edge from the computed offset.
            c.layout(left, 0, newRight, getHeight());
            left = newRight;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthWrapAccumulator = 0;
        int heightWrapAccumulator = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int wMS, hMS;

            // WRAP_CONTENT children are measured against 2000px AT_MOST, MATCH_PARENT ones take this
            // view's size, and other sizes are passed as an EXACTLY size.
            if (child.getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT)
                wMS = MeasureSpec.makeMeasureSpec(2000, MeasureSpec.AT_MOST); //2k in AT MOST mode should cover all devices
            else if (child.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT)
                wMS = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
            else
                wMS = MeasureSpec.makeMeasureSpec(child.getLayoutParams().width, MeasureSpec.EXACTLY);
            if (child.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT)
                hMS = MeasureSpec.makeMeasureSpec(2000, MeasureSpec.AT_MOST); //2k in AT MOST mode should cover all devices
            else if (child.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT)
                hMS = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
            else
                hMS = MeasureSpec.makeMeasureSpec(child.getLayoutParams().height, MeasureSpec.EXACTLY);

            child.measure(wMS, hMS);

            widthWrapAccumulator += child.getMeasuredWidth();
            heightWrapAccumulator = Math.max(heightWrapAccumulator, child.getMeasuredHeight());
        }

        int wMS, hMS;
        // When this view wraps its content, it is exactly the sum of its children's widths and as
        // tall as its tallest child.
        if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT)
            wMS = MeasureSpec.makeMeasureSpec(widthWrapAccumulator, MeasureSpec.EXACTLY);
        else
            wMS = widthMeasureSpec;
        if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT)
            hMS = MeasureSpec.makeMeasureSpec(heightWrapAccumulator, MeasureSpec.EXACTLY);
        else
            hMS = heightMeasureSpec;
        super.onMeasure(wMS, hMS);
    }
    @Override
    public void onClick(View v) {
        for (int i = 0; i < getChildCount(); i++)
        {
            if (v == getChildAt(i))
            {
                setSelectedIndex(i);
                return;
            }

        }
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = gestureDetector.onTouchEvent(event);

        //did the user let go and no gesture happened (this method returns false)?
        if (event.getAction() == MotionEvent.ACTION_UP && !result)
        {
            setSelectedIndex(selectedIndex);
            return true;
        }
        return result;
    }
    public void setSegmentChangeListener(SegmentChangeListener segmentChangeListener) {
        this.segmentChangeListener = segmentChangeListener;
    }

    /**
     * Clamps the index to the valid range; with no children it ends up as -1. The listener is
     * called every time, even when the index is unchanged, as in the snap from onTouch.
     */
    public void setSelectedIndex(int selectedIndex) {
        if (selectedIndex < 0)
            selectedIndex = 0;
        if (selectedIndex > getChildCount() - 1)
            selectedIndex = getChildCount() - 1;

        this.selectedIndex = selectedIndex;

        //invoke callback
        if (segmentChangeListener != null)
            segmentChangeListener.segmentChanged(this,selectedIndex);

        //animate-scroll
        int left = getMostLeftForIndex(selectedIndex);

        // Animated, so the row slides to centre the new selection.
        relocateItemsToLeft(left, true);
    }
}
