package com.zalrafen.phone.ride.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.zalrafen.phone.ride.BaseFragment;
import com.zalrafen.phone.ride.IFragment;
import com.zalrafen.phone.ride.PhoneApplication;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.bt.service.IBluetoothCallback;
import com.zalrafen.phone.ride.bt.service.IGlassesService;
import com.zalrafen.phone.ride.managers.EvsFriendsManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAManager;
import com.google.android.gms.analytics.Tracker;

/**
 * Base of the app's activities: hands the managers the resumed activity as their context, passes
 * permission results on to the permissions manager, glasses connection changes to the fragments it
 * hosts, and Back to the fragment in its contentView first.
 */
public abstract class BaseActivity extends AppCompatActivity implements IBluetoothCallback {

    public abstract String getTag();

    public IGlassesService getBTService() {
        return ManagerFactory.getBtService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Logged before super, so this line precedes anything super.onCreate sets off, such as
        // restoring fragments.
        PhoneLog.i(this, "AppLifecycle", getTag() + ": onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the managers hold the activity now in front rather than one
        // paused or gone.
        initManagers();
        // Removed again in onPause, so only resumed activities get connection changes.
        getBTService().addCallback(this);

        // Only activities that are screens of their own are reported; the others leave it to
        // their fragments.
        Tracker tracker = ((PhoneApplication) getApplication()).getDefaultTracker();
        if (tracker != null && PhoneGAManager.screenNameFromClass(getClass()) != null) {
            PhoneGAManager.setScreenName(tracker, this);
        }
    }

    @Override
    protected void onPause() {
        getBTService().removeCallback(this);
        super.onPause();
    }

    /**
     * Most managers show dialogs, request permissions or hold window flags through their context,
     * so they get the resumed activity. The friends manager registers receivers on its context and
     * gets the application.
     */
    private void initManagers() {
        ManagerFactory.capabilitiesManager.init(this);
        ManagerFactory.accountManager.init(this);
        ManagerFactory.permissionsManager.init(this);
        ManagerFactory.glassesManager.init(this);
        ManagerFactory.mediaManager.init(this);
        ManagerFactory.bluetoothManager.init(this);
        ManagerFactory.networkManager.init(this);
        ManagerFactory.loginManager.init(this);
        ManagerFactory.locationManager.init(this);
        ManagerFactory.hotspotManager.init(this);
        EvsFriendsManager.instance.init(getApplicationContext());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // super hands results of fragment requests to their fragments; the permissions manager
        // gets every result after that.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ManagerFactory.permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.contentView);
        // Only a BaseFragment in contentView can take Back; when it returns true the activity does
        // nothing more.
        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void StatusChanged(final AndroidBtRfClientChannel.eConnectionStatus connectionStatus, final String msg) {
        // Fragments are touched only on the UI thread, and not once this activity is finishing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    dispatchStatusChanged(getSupportFragmentManager(), connectionStatus, msg);
                }
            }
        });
    }

    /**
     * Every added fragment hears of it once, tabs inside other fragments included.
     */
    private void dispatchStatusChanged(FragmentManager fragmentManager, AndroidBtRfClientChannel.eConnectionStatus connectionStatus, String msg) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            // Null entries and fragments no longer added are skipped.
            if (fragment == null || !fragment.isAdded()) {
                continue;
            }
            if (fragment instanceof IFragment) {
                ((IFragment) fragment).statusChanged(connectionStatus, msg);
            }
            // Nested fragments are reached whether or not their parent implements IFragment.
            dispatchStatusChanged(fragment.getChildFragmentManager(), connectionStatus, msg);
        }
    }

    /**
     * Does nothing here; an activity that reacts to repeated failures overrides it.
     */
    @Override
    public void deviceConnectionKeepFailing(int attempt) {
    }
}
