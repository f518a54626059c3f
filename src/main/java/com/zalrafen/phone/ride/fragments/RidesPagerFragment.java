/*
 * Hosts routes and training tabs in a fixed tab layout and recolours the host activity around the
 * selected tab. The content background and tab indicator take the tab colour, and the status bar
 * strip takes a 0.15 darkening of it. The status bar and back bar are fetched only when the host
 * is a SingleFragmentActivity. onCreateView calls onPageSelected(0) itself, so the first tab's
 * colours apply before any swipe.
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
import com.zalrafen.phone.ride.utils.UIUtils;

public class RidesPagerFragment extends ViewPagerFragment {
	public static final String TAG = RidesPagerFragment.class.getSimpleName();

	public int backgroundColor;
	public View backButtonBar;
	public View layoutContent;
	public View statusBarBackground;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// White is applied first; the onPageSelected(0) call below replaces it with the routes tab
		// colour.
		backgroundColor = getResources().getColor(R.color.phoneWhite);

		tabLayout.setTabMode(TabLayout.MODE_FIXED);
		tabLayout.setTabTextColors(getResources().getColor(R.color.phoneDarkGray), Color.BLACK);

		TabbedFragmentAdapter adapter = new TabbedFragmentAdapter(getChildFragmentManager(), getActivity());
		// Tab order must match the switch in onPageSelected: index 0 is routes and index 1 is
		// training.
		adapter.addFragment(new RoutesFragment(), R.string.menu_routes, 0);
		adapter.addFragment(new WorkoutFragment(), R.string.menu_training, 0);

		setAdapter(adapter);

		layoutContent = getActivity().findViewById(R.id.contentView);
		layoutContent.setBackgroundColor(backgroundColor);

		if(getActivity() instanceof SingleFragmentActivity) {
			SingleFragmentActivity activity = (SingleFragmentActivity)getActivity();
			statusBarBackground = activity.getStatusBarBackground();
			backButtonBar = activity.getTopBackButtonLayout();
			statusBarBackground.setBackgroundColor(UIUtils.darkenColor(backgroundColor, 0.15f));
		}


		onPageSelected(0); // force background update

		return view;
	}

	@Override
	public void onPageSelected(int i) {
		// This fallback colour stays in place for any index other than 0 or 1.
		backgroundColor = getResources().getColor(R.color.phoneBackground);
		super.onPageSelected(i);
		switch (i) {
			case 0:
				backgroundColor = getResources().getColor(R.color.tabRoutesBackground);
				break;
			case 1:
				backgroundColor =  getResources().getColor(R.color.tabTrainingBackground);
				break;
		}

		// UIUtils.darkenColor with a 0.15 factor gives the status bar a darker shade of the same
		// tab colour.
		int statusBarBackgroundColor = UIUtils.darkenColor(backgroundColor, 0.15f);
		statusBarBackground.setBackgroundColor(statusBarBackgroundColor);
		layoutContent.setBackgroundColor(backgroundColor);
		tabLayout.setSelectedTabIndicatorColor(backgroundColor);
	}
}
