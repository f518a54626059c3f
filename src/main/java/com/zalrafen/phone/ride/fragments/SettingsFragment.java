/*
 * Settings tab that only inflates the fragment_settings layout and adds no behavior of its own.
 * newInstance stores the section number under "id" and the title under "title", and the empty
 * public constructor lets the framework recreate it.
 */
package com.zalrafen.phone.ride.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrafen.phone.ride.BaseFragment;
import com.zalrafen.phone.ride.R;

public class SettingsFragment extends BaseFragment {

	public static SettingsFragment newInstance(int sectionNumber, String title) {
		SettingsFragment fragment = new SettingsFragment();
		Bundle args = new Bundle();
		args.putInt("id", sectionNumber);
		args.putString("title", title);
		fragment.setArguments(args);
		return fragment;
	}

	public SettingsFragment() {
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, container, false);
		return view;
	}
}
