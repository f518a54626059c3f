/*
 * Builds the settings pager on top of ViewPagerFragment: super.onCreateView supplies tabLayout and
 * viewPager, then three tab fragments are registered in the same order as TAB_NAMES, and the pager
 * jumps to the tab named in the arguments. Analytics screen names are reported from here, one per
 * tab, both when this screen resumes and whenever a page is selected, using the tab's own fragment
 * as the screen.
 */
package com.zalrafen.phone.ride.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrafen.phone.ride.BaseFragment;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.adapters.TabbedFragmentAdapter;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAManager;

/**
 * The settings screen: connectivity, video (camera) and social tabs. The "SelectedTab" argument
 * ("Connectivity", "Video" or "Social") picks the tab it opens on. The tabs report their own screen
 * names when they are selected.
 */
public class SettingsTabbedFragment extends ViewPagerFragment {
    public static final String TAG = "SettingsTabbedFragment";
    /**
     * The argument value must exactly match one entry of TAB_NAMES, case included; any other value
     * leaves the pager on its first page.
     */
    public static final String EXTRA_SELECTED_TAB = "SelectedTab";
    /**
     * Tab names in page order.
     */
    public static final String[] TAB_NAMES = {"Connectivity", "Video", "Social"};

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must run first, because it inflates the layout and sets the tabLayout and viewPager
        // fields used below.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setHeaderEnabled(true, R.string.menu_settings, R.color.phoneBlue);

        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabTextColors(getResources().getColor(R.color.phoneDarkGray), Color.BLACK);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.phoneBlue));

        TabbedFragmentAdapter adapter = new TabbedFragmentAdapter(getChildFragmentManager(), getActivity());
        // Each tab's id and name equal its page position, so TAB_NAMES[i] names page i.
        adapter.addFragment(SettingsConnectivityFragment.newInstance(0, TAB_NAMES[0]), R.string.menu_connectivity, 0);
        adapter.addFragment(SettingsGlassesFragment.newInstance(1, TAB_NAMES[1]), R.string.menu_video, 0);
        adapter.addFragment(SettingsSocialFragment.newInstance(2, TAB_NAMES[2]), R.string.menu_social, 0);
        setAdapter(adapter);

        Bundle arguments = getArguments();
        // With no arguments or no key, selectedTab is null; equals never matches null, so the
        // first page stays current.
        String selectedTab = arguments == null ? null : arguments.getString(EXTRA_SELECTED_TAB);
        for (int i = 0; i < TAB_NAMES.length; i++) {
            if (TAB_NAMES[i].equals(selectedTab)) {
                // Passing false jumps straight to the page instead of scrolling there with an
                // animation.
                viewPager.setCurrentItem(i, false);
            }
        }
        return view;
    }

    @Override
    public boolean ignoreAnalyticsScreenSet() {
        // Returns true; reportScreen below sends a screen name for whichever tab is current
        // instead.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        reportScreen(viewPager.getCurrentItem());
    }

    @Override
    public void onPageSelected(int position) {
        // super.onPageSelected drives the shown and hidden calls on the tabs; reporting comes
        // after it.
        super.onPageSelected(position);
        reportScreen(position);
    }

    private void reportScreen(int position) {
        TabbedFragmentAdapter adapter = (TabbedFragmentAdapter) viewPager.getAdapter();
        // If there is no adapter, no item at the position, or no tracker, no screen is reported.
        TabbedFragmentAdapter.FragmentItem item = adapter == null ? null : adapter.getFragmentItem(position);
        if (mTracker != null && item != null) {
            BaseFragment fragment = item.getFragment(getContext());
            PhoneGAManager.setScreenName(mTracker, fragment);
        }
    }
}
