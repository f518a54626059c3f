/*
 * Shows the glasses' battery, the connected sensors and storage as a list with section headers.
 * Each refresh rebuilds every row from the state cached in ManagerFactory.glassesManager and
 * recomputes the header positions from those rows. A storage request goes to the glasses when the
 * page is shown and on the first connection; glassesApiUpdated rebuilds the list without asking
 * again. The fragment joins the manager's listeners when its page is shown and leaves them when it
 * is hidden.
 */
package com.zalrafen.phone.ride.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrafen.bluetooth.DeviceType;
import com.zalrafen.phone.ride.BaseFragment;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.SingleFragmentActivity;
import com.zalrafen.phone.ride.adapters.BatteryDashboardRow;
import com.zalrafen.phone.ride.adapters.DashboardRecyclerAdapter;
import com.zalrafen.phone.ride.adapters.IDashboardRow;
import com.zalrafen.phone.ride.adapters.SensorDashboardRow;
import com.zalrafen.phone.ride.adapters.SimpleSectionedRecyclerAdapter;
import com.zalrafen.phone.ride.adapters.SpacerDashboardRow;
import com.zalrafen.phone.ride.adapters.StorageDashboardRow;
import com.zalrafen.phone.ride.bt.service.AndroidBtManagerService;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.managers.IGlassesManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.utils.GlassesManager;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAManager;
import com.zalrafen.shared.events.fromGlasses.BatteryState;
import com.zalrafen.shared.events.fromGlasses.BleDeviceState;
import com.zalrafen.shared.events.fromGlasses.BleDevicesState;
import com.zalrafen.shared.events.fromGlasses.StorageState;
import com.zalrafen.shared.events.toGlasses.StorageRequestEvent;

import java.util.ArrayList;
import java.util.List;

public class DashboardFragment extends BaseFragment implements ViewPagerLifecycleFragment, GlassesManager.GlassesApiUpdatedListener, SimpleSectionedRecyclerAdapter.OnActionClickedListener {

    // members
    public DashboardRecyclerAdapter mAdapter;
    /**
     * Wraps mAdapter and inserts header rows at the item positions given to setSections.
     */
    public SimpleSectionedRecyclerAdapter mSectionedAdapter;
    public RecyclerView mRecyclerView;

    /**
     * Set after the first Connected status, so the storage request on connection is sent only
     * once.
     */
    public boolean initialized = false;


    /**
     * Requires mRecyclerView to be set. It starts with an empty row list, which
     * updateDashboardData fills later.
     */
    private void createDashboardRecyclerView() {

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // set adapter
        mAdapter = new DashboardRecyclerAdapter(getActivity(), new ArrayList<IDashboardRow>(), null);
        mSectionedAdapter =
                new SimpleSectionedRecyclerAdapter(getActivity(), R.layout.section_dashboard, R.id.section_text, R.id.section_action, mAdapter);
        // The Manage action of the storage section leads to onActionClicked.
        mSectionedAdapter.setOnActionClickedListener(this);
        mRecyclerView.setAdapter(mSectionedAdapter);

    }

    /*
     * Create battery, sensors and storage rows
     */
    private void updateDashboardData(boolean requestStorageInfo) {

        // ensure that Activity is still alive
        FragmentActivity activity = getActivity();
        // Nothing can be updated before onCreateView creates the adapter or after the fragment
        // detaches.
        if (mAdapter == null || activity == null) {
            return;
        }

        // request storage info
        if (requestStorageInfo) {
            // The reply is not awaited; the rows built below show whatever storage state is cached
            // now.
            AndroidBtManagerService.sendMessageToGlasses(activity, new StorageRequestEvent());
        }

        // fetch glasses state data
        IGlassesManager glassesManager = ManagerFactory.glassesManager;
        BatteryState batteryState = glassesManager.getBatteryState();
        BleDevicesState bleDevicesState = glassesManager.getBleDevicesState();

        // insert item rows
        ArrayList<IDashboardRow> rows = new ArrayList<>();

        // insert battery
        rows.add(new BatteryDashboardRow(batteryState));

        // insert sensors if available
        int nSensorsIndex = rows.size();
        // When bleDevicesState is null, no sensor rows are added and the Sensors header starts at
        // the storage row.
        if (bleDevicesState != null) {
            for (BleDeviceState deviceState : bleDevicesState.devices) {
                DeviceType type = deviceState.type;
                // Devices of these four types are left out of the sensor list.
                if (type == DeviceType.A2DP || type == DeviceType.PowerRight || type == DeviceType.CdA || type == DeviceType.Unknown)
                {
                    continue;
                }
                rows.add(new SensorDashboardRow(deviceState));
            }
        }

        // set the next index here in case sensors list is empty
        int nStorageIndex = rows.size();

        // insert storage info
        StorageState storageState = glassesManager.getStorageState();
        rows.add(new StorageDashboardRow(storageState));

        mAdapter.setItemsList(rows);

        // add sections for battery, sensors and storage
        List<SimpleSectionedRecyclerAdapter.Section> sections = new ArrayList<>();
        rows.add(new SpacerDashboardRow());
        // The battery section at position 0 has no title and no action.
        sections.add(new SimpleSectionedRecyclerAdapter.Section(0, null, null));
        sections.add(new SimpleSectionedRecyclerAdapter.Section(nSensorsIndex, getResources().getString(R.string.sensors), null));
        // Only the storage section has an action label, which routes to onActionClicked.
        sections.add(new SimpleSectionedRecyclerAdapter.Section(nStorageIndex, getResources().getString(R.string.storage), getResources().getString(R.string.manage)));
        // Sized to the three sections so that toArray fills this array directly.
        SimpleSectionedRecyclerAdapter.Section[] dummy = new SimpleSectionedRecyclerAdapter.Section[sections.size()];
        mSectionedAdapter.setSections(sections.toArray(dummy));
    }
    /**
     * Passes false, so an update from the glasses never sends another storage request itself.
     */
    @Override
    public void glassesApiUpdated() {
        // GlassesManager is updated with current battery state and sensors. update UI accordingly
        updateDashboardData(false);
    }

    /**
     * itemTitle is not used; storage is the only section with an action, so every click opens
     * ManageStorageFragment. The double-brace block sets the extras in an anonymous Intent
     * subclass.
     */
    @Override
    public void onActionClicked(String itemTitle) {
        startActivity(new Intent(getActivity(), SingleFragmentActivity.class) {{
            putExtra("com.zalrafen.single.extra.fragmentTag", "ManageStorageFragment");
            putExtra("com.zalrafen.single.extra.animateIn", R.anim.scale_up);
            putExtra("com.zalrafen.single.extra.animateOut", R.anim.exit_to_top);
        }});
        // The storage screen enters from the top while this screen scales down.
        getActivity().overridePendingTransition(R.anim.enter_from_top, R.anim.scale_down);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        mRecyclerView = (RecyclerView) mainView.findViewById(R.id.recyclerView);

        createDashboardRecyclerView();

        return mainView;
    }

    /**
     * Loads the first data once getView() is non-null, which the no-argument updateDashboardData
     * requires.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        updateDashboardData();
    }

    /**
     * Only the first Connected status triggers a refresh with a storage request; later connections
     * rely on page shows and glasses updates.
     */
    @Override
    public void statusChanged(AndroidBtRfClientChannel.eConnectionStatus newStatus, String data) {
        if (newStatus == AndroidBtRfClientChannel.eConnectionStatus.Connected) {
            // update ONCE after connected
            if (!initialized) {
                updateDashboardData(true);
                initialized = true;
            }
        }
    }

    /**
     * Stops glasses updates while the page is off screen; viewPagerShown subscribes again.
     */
    @Override
    public void viewPagerHidden(View view)
    {
        ManagerFactory.glassesManager.removeListener(this);
    }

    @Override
    public void viewPagerShown(View view)
    {
        updateDashboardData();
    }

    // subscribe for GlassesManager update and request storage state from glasses
    private void updateDashboardData() {
        // getView() is null before onCreateView and after the view is destroyed; nothing is
        // subscribed then.
        View view = getView();
        if (view == null) {
            return;
        }

        // update battery & sensors
        ManagerFactory.glassesManager.addListener(this); // GlassesApiUpdateListener
        // after a short delay so the UI will load, update the battery, sensors and storage.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 300 ms later on the view's thread; updateDashboardData checks the adapter
                // and activity again because the fragment may detach in the meantime.
                updateDashboardData(true);
            }
        }, 300);

        // GA
        if (mTracker != null)
            PhoneGAManager.setScreenName(mTracker, this);
    }
}
