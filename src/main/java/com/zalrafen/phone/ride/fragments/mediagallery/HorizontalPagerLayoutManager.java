package com.zalrafen.phone.ride.fragments.mediagallery;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * An extension of LinearLayoutManager to support disabling horizontal scrolling
 */
public class HorizontalPagerLayoutManager extends LinearLayoutManager
{
    /**
     * Starts enabled; the getter reads this on every scroll, so a change takes effect on the next
     * gesture.
     */
    public boolean canScroll = true;

    public HorizontalPagerLayoutManager(Context context)
    {
        // Fixed horizontal orientation, not reversed, giving pager-like left-to-right items.
        super(context, LinearLayoutManager.HORIZONTAL, false);
    }

    @Override
    public boolean canScrollHorizontally()
    {
        return canScroll;
    }

    /**
     * Allows to disable scroll
     */
    public void setScrollEnabled(boolean enabled)
    {
        canScroll = enabled;
    }
}
