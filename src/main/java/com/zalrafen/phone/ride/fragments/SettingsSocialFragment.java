/*
 * Shows a single toggle row for sharing the live location with friends, built entirely from two
 * preference values: the sharing flag and the end time of the sharing in UTC milliseconds.
 * updateRows rebuilds that row from those values every time, so it is called after anything that
 * may change them. Switching on hands control to the friends manager's activation dialog and
 * rebuilds the row once the dialog is dismissed; switching off writes both values directly and
 * then rebuilds. onCreateView must create the adapter before the first updateRows, which writes
 * into it.
 */
package com.zalrafen.phone.ride.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.zalrafen.phone.ride.BaseFragment;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.adapters.DashboardRecyclerAdapter;
import com.zalrafen.phone.ride.adapters.GenericToggleButtonRow;
import com.zalrafen.phone.ride.adapters.IDashboardRow;
import com.zalrafen.phone.ride.managers.EvsFriendsManager;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.widgets.CustomDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The social settings tab: sharing the live location with friends. Turning it on asks for how
 * long (the friends manager's action sheet); turning it off ends the sharing at once.
 */
public class SettingsSocialFragment extends BaseFragment {

    public RecyclerView recyclerView;
    public DashboardRecyclerAdapter adapter;

    /**
     * The id and title go into the arguments under BaseFragment's keys; SettingsTabbedFragment
     * creates this tab with id 2 and the name "Social".
     */
    public static SettingsSocialFragment newInstance(int id, String title) {
        SettingsSocialFragment fragment = new SettingsSocialFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_ID, id);
        args.putString(EXTRA_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A time as the phone shows it, with the date when it is not today.
     */
    public static String DueDateLong2Str(long utcMillis) {
        Date date = new Date(utcMillis);
        // Both the given time and the current time are formatted as short dates in the device's
        // locale and time zone, so "today" means the same local calendar day, judged by comparing
        // the two date strings.
        String day = DateFormat.getDateInstance(DateFormat.SHORT).format(date);
        String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
        boolean today = day.equals(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date()));
        // For example, a time later on the same local day gives only the short time, while a time
        // on the next day gives the short date, a space, then the short time.
        return today ? time : day + " " + time;
    }

    /**
     * When the current sharing with friends ends.
     */
    public static String FriendsDueDateLong2Str() {
        // A missing end time reads as 0, the start of the Unix epoch, which is not today and so is
        // shown with its date.
        return DueDateLong2Str(EvsPhonePreferencesManager.getInstance().getLong(EvsPhonePreferencesManager.Keys.FRIENDS_POLL_END_TIME_UTC, 0));
    }

    @Override
    public boolean ignoreAnalyticsScreenSet() {
        // Returns true; SettingsTabbedFragment reports the screen name for this tab itself through
        // its reportScreen.
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts with an empty list, and updateRows fills it right after.
        adapter = new DashboardRecyclerAdapter(getActivity(), new ArrayList<IDashboardRow>(), null);
        recyclerView.setAdapter(adapter);
        updateRows();
        return view;
    }

    private void updateRows() {
        // When the preference has never been written, sharing counts as off.
        boolean sharing = EvsPhonePreferencesManager.getInstance().getBoolean(EvsPhonePreferencesManager.Keys.SHARE_LOCATION_WITH_FRIENDS, false);
        GenericToggleButtonRow shareRow = new GenericToggleButtonRow(R.string.friends_share_live_location, R.string.friends_note, sharing,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        shareLocationChanged(isChecked);
                    }
                });
        // Only while sharing is on does the row's title change to the "live until" text followed
        // by the end time.
        if (sharing) {
            shareRow.setTitleStr(getString(R.string.friends_live_until) + " " + FriendsDueDateLong2Str());
        }
        ArrayList<IDashboardRow> rows = new ArrayList<>();
        rows.add(shareRow);
        // The whole list is replaced, and notifyDataSetChanged redraws the single row with its new
        // state.
        adapter.setItemsList(rows);
        adapter.notifyDataSetChanged();
    }

    private void shareLocationChanged(boolean share) {
        if (share) {
            // The row is rebuilt only after the dialog is dismissed, so the toggle then shows
            // whatever the preferences hold at that point, not simply the tap that opened the
            // dialog.
            CustomDialog.Builder builder = EvsFriendsManager.getFriendsActivationBuilder(getActivity());
            builder.setDismissListener(new CustomDialog.DismissListener() {
                @Override
                public void dialogDismissed() {
                    // The dialog can outlive this fragment; updateRows calls getString, which
                    // needs an attached fragment, so nothing is rebuilt once the activity is gone.
                    if (getActivity() != null) {
                        updateRows();
                    }
                }
            });
            builder.show();
        } else {
            // Both values are written before updateRows reads them, so the row comes back switched
            // off with its plain title.
            EvsPhonePreferencesManager.getInstance().putLong(EvsPhonePreferencesManager.Keys.FRIENDS_POLL_END_TIME_UTC, 0);
            EvsPhonePreferencesManager.getInstance().putBoolean(EvsPhonePreferencesManager.Keys.SHARE_LOCATION_WITH_FRIENDS, false);
            updateRows();
        }
    }
}
