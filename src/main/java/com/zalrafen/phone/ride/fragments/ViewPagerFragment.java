/*
 * Keeps shownPosition as the page last sent viewPagerShown, so that each shown call is paired with
 * one hidden call before the next shown call or a pause. showPage first hides the old page and
 * then shows the new one; hideShownPage clears the record. Pages whose fragments do not implement
 * ViewPagerLifecycleFragment are still recorded but receive no calls. Subclasses must call
 * super.onCreateView before setAdapter, since it sets viewPager and tabLayout.
 */
package com.zalrafen.phone.ride.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrafen.phone.ride.BaseFragment;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.adapters.TabbedFragmentAdapter;
import com.zalrafen.phone.ride.widgets.CustomViewPager;

/**
 * A screen of tabs over a pager. Tabs that are ViewPagerLifecycleFragments are told when their page
 * is shown and hidden: on selection while resumed, and when this screen resumes and pauses.
 */
public abstract class ViewPagerFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    public TabLayout tabLayout;
    public CustomViewPager viewPager;
    /**
     * The page last told it is shown, or -1 when none is.
     */
    public int shownPosition = -1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_pager, container, false);
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(this);
        // A fresh view means a fresh pager, so no page of the new pager has been shown yet.
        shownPosition = -1;
        return view;
    }

    public void setAdapter(TabbedFragmentAdapter adapter) {
        viewPager.setAdapter(adapter);
        // Attached after the adapter is set, so the tabs are built from that adapter's pages.
        tabLayout.setupWithViewPager(viewPager);
    }

    private ViewPagerLifecycleFragment lifecycleFragmentAt(int position) {
        TabbedFragmentAdapter adapter = viewPager == null ? null : (TabbedFragmentAdapter) viewPager.getAdapter();
        TabbedFragmentAdapter.FragmentItem item = adapter == null ? null : adapter.getFragmentItem(position);
        // Any missing link, such as no pager, no adapter or no item, yields null, and the callers
        // then skip the call.
        Fragment fragment = item == null ? null : item.getFragment(getContext());
        return fragment instanceof ViewPagerLifecycleFragment ? (ViewPagerLifecycleFragment) fragment : null;
    }

    private void hideShownPage() {
        ViewPagerLifecycleFragment shown = lifecycleFragmentAt(shownPosition);
        // Cleared before the callback, so shownPosition reads -1 even when that page holds no
        // lifecycle fragment.
        shownPosition = -1;
        if (shown != null) {
            shown.viewPagerHidden(viewPager);
        }
    }

    private void showPage(int position) {
        // Guards against a second viewPagerShown for the same page, for example when both the
        // posted resume step and onPageSelected report the current page.
        if (position == shownPosition) {
            return;
        }
        hideShownPage();
        // Recorded even when the page has no lifecycle fragment, so a later hide for it simply
        // makes no call.
        shownPosition = position;
        ViewPagerLifecycleFragment fragment = lifecycleFragmentAt(position);
        if (fragment != null) {
            fragment.viewPagerShown(viewPager);
        }
    }

    /**
     * Posted, so that the pager has laid out and attached its tab fragments first.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (viewPager != null) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have paused before the posted step runs; checking isResumed
                    // prevents showing a page that onPause has already hidden.
                    if (isResumed() && viewPager.getAdapter() != null) {
                        showPage(viewPager.getCurrentItem());
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        // The tab is told it is hidden before this fragment's own pause runs.
        hideShownPage();
        super.onPause();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Before resuming, onResume shows the current page.
        if (isResumed()) {
            // For example, swiping from page 0 to page 1 while resumed gives viewPagerHidden to
            // page 0 and then viewPagerShown to page 1.
            showPage(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
