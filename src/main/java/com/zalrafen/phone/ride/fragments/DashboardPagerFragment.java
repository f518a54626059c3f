/*
 * Shows three tabs (dashboard, controller, display configuration) in a view pager with fixed-width
 * tabs. It recolors the host activity's content view, the tab indicator and a status bar
 * background to match the selected tab. onCreateView builds the adapter, restores the last tab
 * from a static index and then calls onPageSelected itself, so the colors are applied as the view
 * appears. onPageSelected stores the index, so the choice survives the view being recreated.
 */
package com.zalrafen.phone.ride.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.SingleFragmentActivity;
import com.zalrafen.phone.ride.adapters.TabbedFragmentAdapter;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.utils.UIUtils;

public class DashboardPagerFragment extends ViewPagerFragment {
    public static final String TAG = "DashboardPagerFragment";

    /**
     * Static, so the selected tab outlives this fragment instance and is shared by every instance
     * in the process.
     */
    public static int persistentSelectedTabIndex = 0;

    public int backgroundColor;
    public View layoutContent;
    public View statusBarBackground;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rv = super.onCreateView(inflater, container, savedInstanceState);

        // Only a starting value: the onPageSelected call at the end of this method replaces it
        // with the tab's color.
        backgroundColor = getResources().getColor(R.color.phoneWhite);

        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabTextColors(getResources().getColor(R.color.phoneDarkGray), Color.BLACK);

        // Looked up on the activity rather than in this fragment's view, so the host's whole
        // content area takes the tab color.
        layoutContent = getActivity().findViewById(R.id.contentView);
        layoutContent.setBackgroundColor(backgroundColor);
        if (getActivity() instanceof SingleFragmentActivity) {
            statusBarBackground = ((SingleFragmentActivity) getActivity()).getStatusBarBackground();
            // The status bar strip gets the same color passed through UIUtils.darkenColor with
            // 0.15, matching what onPageSelected does later.
            statusBarBackground.setBackgroundColor(UIUtils.darkenColor(backgroundColor,0.15f));
        }
        setHeaderEnabled(false);

        TabbedFragmentAdapter adapter = new TabbedFragmentAdapter(getChildFragmentManager(),getActivity());
        adapter.addFragment(new DashboardFragment(),R.string.menu_dashboard, 0);
        adapter.addFragment(new ControllerFragment(),R.string.menu_controller, 0);
        adapter.addFragment(new DisplayConfigurationFragment(), R.string.menu_display_configuration, 0);
        setAdapter(adapter);
        viewPager.setCurrentItem(persistentSelectedTabIndex);
        // Applies the colors for the restored tab right away instead of waiting for a pager
        // callback.
        onPageSelected(persistentSelectedTabIndex);

        return rv;
    }

    @Override
    public void onPageSelected(int position) {
        // Save the current item so it is restored when the view is recreated
        persistentSelectedTabIndex = position;

        // Set the background according to the selected tab
        backgroundColor = getResources().getColor(R.color.phoneBackground);
        super.onPageSelected(position);

        switch (position) {
            case 0:
                backgroundColor = getResources().getColor(R.color.tabDashboardBackground);
                break;

            case 1:
                backgroundColor = getResources().getColor(R.color.tabControllerBackground);
                break;

            case 2:
                backgroundColor = getResources().getColor(R.color.tabDisplayConfigBackground);
                break;
        }

        int statusBackgroundColor = UIUtils.darkenColor(backgroundColor,0.15f);
        statusBarBackground.setBackgroundColor(statusBackgroundColor);
        tabLayout.setSelectedTabIndicatorColor(backgroundColor);
        layoutContent.setBackgroundColor(backgroundColor);
    }

    @Override
    public void statusChanged(AndroidBtRfClientChannel.eConnectionStatus status, String statusDetails) {
        super.statusChanged(status, statusDetails);
    }

}
