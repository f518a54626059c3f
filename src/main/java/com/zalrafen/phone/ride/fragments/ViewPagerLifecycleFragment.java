package com.zalrafen.phone.ride.fragments;

import android.view.View;

/**
 * A tab fragment that is told when its pager page comes into view and leaves it; the pager (a
 * ViewPager or the dashboard view) is passed along.
 */
public interface ViewPagerLifecycleFragment {
    /**
     * From ViewPagerFragment, the shown page gets viewPagerHidden before another page gets
     * viewPagerShown.
     */
    void viewPagerShown(View pager);

    void viewPagerHidden(View pager);
}
