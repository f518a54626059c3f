/*
 * A transparent view follows a horizontal finger drag by changing its own translationX and reports
 * the gesture's phases to a listener. On touch down it records its starting translation and the
 * raw finger X. Each move sets the translation to that start plus the finger's displacement. On up
 * or cancel, a displacement beyond a 5dp threshold counts as a drag end and anything smaller as a
 * click. While slideEnabled is false, touches are ignored.
 */
package com.zalrafen.phone.ride.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalrafen.phone.ride.utils.UIUtils;

public class MenuSliderView extends View implements View.OnTouchListener {

    public ViewDraggedListener viewDraggedListener ;

    public float startTranslationX;

    public float startX ;

    public Context context;


    public boolean slideEnabled = true;

    public int thresholdMove;

    public MenuSliderView(Context context) {
        super(context);
        init(context);
    }

    public MenuSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MenuSliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // The 5dp threshold is converted to pixels once and reused for every gesture.
        thresholdMove = UIUtils.dpToPixels(context,5);
        setOnTouchListener(this);
        setBackgroundColor(0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Returning false lets the touch pass on to other handlers.
        if (!slideEnabled)
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startTranslationX = getTranslationX();
                // Raw screen X is used because the view moves under the finger, so view-relative X
                // would shift as the translation changes.
                startX = event.getRawX();
                if (viewDraggedListener != null) {
                    viewDraggedListener.dragStarted();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Cancel is treated like up; with a 10px threshold, a 6px finger movement reports
                // onClick.
                float diff = event.getRawX() - startX ;
                if (viewDraggedListener != null) {
                    if (Math.abs( diff ) > thresholdMove ) {
                        viewDraggedListener.dragEnded();
                    } else {
                        viewDraggedListener.onClick();
                    }
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                diff = event.getRawX() - startX ;
                // A start translation of -200 and a finger movement of +50 give a translation of
                // -150.
                float translationX = startTranslationX + diff;
                setTranslationX(translationX);
                // The view follows the finger even below the threshold, but the listener only
                // hears of the drag once the movement exceeds it.
                if (viewDraggedListener != null && Math.abs( diff ) > thresholdMove) {
                    viewDraggedListener.dragged( (int)translationX );
                }
                return true;
        }
        // Every other action is consumed as well.
        return true;
    }

    public void setSlideEnabled(boolean slideEnabled) {
        this.slideEnabled = slideEnabled;
    }
    public void setViewDraggedListener(ViewDraggedListener viewDraggedListener) {
        this.viewDraggedListener = viewDraggedListener;
    }

    /**
     * The callbacks arrive in this order: dragStarted on down, then dragged on moves, then either
     * dragEnded or onClick on release.
     */
    public interface  ViewDraggedListener {
        void dragEnded();
        void dragged(int translationX);
        void dragStarted();

        void onClick();
    }
}
