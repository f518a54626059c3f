/*
 * Turns a horizontal scroll view into a pager whose pages are each one view-width wide. A touch
 * listener lets the normal scroll follow the finger, then on release snaps to the same page or a
 * neighbour and reports that page. onScrollChanged reports when the scroll reaches the snap
 * offset, and setCurrentPage jumps straight to a page. The touch path and setCurrentPage share
 * currentPage and targetScroll, and the listener is optional.
 */
package com.zalrafen.phone.ride.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class PagerHorizontalScrollView extends HorizontalScrollView{

    public interface OnPagerScrolledListener{
        void onScrollToPage(int page);
        void onScrollToPageFinished(int page);
    }

    /**
     * Page index of the last snap; targetScroll holds its x offset, which is width times the page.
     */
    public int currentPage = 0;
    public int targetScroll;
    public OnPagerScrolledListener listener;
    public PagerHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnTouchListener(new OnTouchListener() {
            // Scroll x at ACTION_DOWN, compared with the scroll on release to measure the drag.
            public int current_scroll;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    current_scroll = getScrollX();
                }

                // Returning false for down and move lets the view scroll with the finger as usual.
                if (!(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)){
                    return false;
                }
                int scrolled = getScrollX();
                int width = getMeasuredWidth();
                // A drag of more than 15% of the page width flips to the neighbouring page
                if (Math.abs(current_scroll - scrolled) > (width*0.15f)){
                    // Moves at most one page per gesture whatever the drag length, and stays within
                    // the pages the content holds.
                    currentPage += (current_scroll > scrolled) ? -1 : 1;
                    // For example, content 3000 px wide in a 1000 px view gives pages 0 to 2.
                    currentPage = Math.max(0, Math.min(currentPage, getChildAt(0).getWidth() / width - 1));
                }
                Log.d("TAGTAG", "Scrolled=" + (current_scroll - scrolled) + " item=" + width + " current=" + currentPage );
                targetScroll = width * currentPage;
                smoothScrollTo(targetScroll, 0);
                if (listener != null){
                    listener.onScrollToPage(currentPage);
                }
                // Consuming the release keeps the view's own fling from carrying it off the snap
                // position.
                return true;
            }
        });
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Fires whenever the scroll x equals targetScroll, so a drag that passes through that
        // offset also reports.
        if (l == targetScroll && listener != null){
            listener.onScrollToPageFinished(currentPage);
        }

    }

    public void setCurrentPage(final int currentPage) {
        // Posted to the view's message queue, so the width is read when the runnable runs rather
        // than at call time.
        post(new Runnable() {
            @Override
            public void run() {
                PagerHorizontalScrollView.this.currentPage = currentPage;
                int width = getMeasuredWidth();
                targetScroll = width * currentPage;
                scrollTo(targetScroll, 0);
                if (listener != null) {
                    listener.onScrollToPage(currentPage);
                }
            }
        });
    }

    public void setOnPagerScrolledListener(OnPagerScrolledListener listener) {
        this.listener = listener;
    }
}
