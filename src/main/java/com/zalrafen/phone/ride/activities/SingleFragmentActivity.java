/*
 * Shows one fragment, chosen by a tag in the launching intent, inside a fixed frame. The frame has
 * a status-bar spacer, an optional back bar and a header with a title and a separator.
 * createFragment maps the tag to a new fragment, and the intent's extras are copied into that
 * fragment's arguments; the setters let the fragment change the frame afterwards. A click on the
 * header is passed to the hosted fragment. Connection status reports from the Bluetooth service
 * become toasts, and lastStatus, which onResume seeds and StatusChanged updates, is read and
 * written only on the UI thread.
 */
package com.zalrafen.phone.ride.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalrafen.phone.ride.AboutFragment;
import com.zalrafen.phone.ride.BaseFragment;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.ZalrafenFragment;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.fragments.AppDemoTourFragment;
import com.zalrafen.phone.ride.fragments.DashboardPagerFragment;
import com.zalrafen.phone.ride.fragments.ManageStorageFragment;
import com.zalrafen.phone.ride.fragments.MediaFragment;
import com.zalrafen.phone.ride.fragments.OtaFragment;
import com.zalrafen.phone.ride.fragments.RideScreensFragment;
import com.zalrafen.phone.ride.fragments.RidesFragment;
import com.zalrafen.phone.ride.fragments.RoutesFragment;
import com.zalrafen.phone.ride.fragments.SettingsTabbedFragment;
import com.zalrafen.phone.ride.fragments.WheelSizeFragment;
import com.zalrafen.phone.ride.fragments.WorkoutDetailsFragment;
import com.zalrafen.phone.ride.fragments.WorkoutFragment;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.utils.PhoneToast;
import com.zalrafen.phone.ride.utils.UIUtils;

/**
 * Hosts the one fragment named by the fragmentTag extra under a header (title, close button and a
 * coloured separator) and an optional back-button bar. Every extra of the intent becomes an
 * argument of the fragment. The animateIn/animateOut extras are played when it finishes.
 */
public class SingleFragmentActivity extends BaseActivity {
    public static final String TAG = "SingleFragmentActivity";

    /**
     * Intent extras read by this activity. The fragment also receives them, because all extras are
     * copied into its arguments.
     */
    public static final String EXTRA_FRAGMENT_TAG = "com.zalrafen.single.extra.fragmentTag";
    public static final String EXTRA_ANIMATE_IN = "com.zalrafen.single.extra.animateIn";
    public static final String EXTRA_ANIMATE_OUT = "com.zalrafen.single.extra.animateOut";
    public static final String EXTRA_BACK_BUTTON_VISIBLE = "com.zalrafen.single.extra.backButtonVisible";

    public View statusBarBackground;
    public View topBackButtonLayout;
    public View headerLayout;
    public TextView headerTitle;
    public View headerSeparator;
    /**
     * When false, status changes still arrive but no toast is shown, and lastStatus is not updated
     * either.
     */
    public boolean popConnectionToast = true;
    /**
     * Last connected or disconnected state seen; null until onResume or the first report sets it,
     * and a report that finds it null is recorded without a toast.
     */
    public AndroidBtRfClientChannel.eConnectionStatus lastStatus;

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * The fragment for a tag; each tag is its class's TAG.
     */
    public static BaseFragment createFragment(String tag) {
        // A null or unknown tag matches none of the constants, so the method returns null;
        // onCreate treats null as an error and finishes.
        if (DashboardPagerFragment.TAG.equals(tag)) return new DashboardPagerFragment();
        if (OtaFragment.TAG.equals(tag)) return new OtaFragment();
        if (RidesFragment.TAG.equals(tag)) return new RidesFragment();
        if (RoutesFragment.TAG.equals(tag)) return new RoutesFragment();
        if (WorkoutFragment.TAG.equals(tag)) return new WorkoutFragment();
        if (MediaFragment.TAG.equals(tag)) return new MediaFragment();
        if (WorkoutDetailsFragment.TAG.equals(tag)) return new WorkoutDetailsFragment();
        if (ManageStorageFragment.TAG.equals(tag)) return new ManageStorageFragment();
        if (AppDemoTourFragment.TAG.equals(tag)) return new AppDemoTourFragment();
        if (WheelSizeFragment.TAG.equals(tag)) return new WheelSizeFragment();
        if (SettingsTabbedFragment.TAG.equals(tag)) return new SettingsTabbedFragment();
        if (ZalrafenFragment.TAG.equals(tag)) return new ZalrafenFragment();
        if (RideScreensFragment.TAG.equals(tag)) return new RideScreensFragment();
        if (AboutFragment.TAG.equals(tag)) return new AboutFragment();
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar is drawn over the content, on the colour of statusBarBackground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_single_fragment);

        statusBarBackground = findViewById(R.id.statusBarBackground);
        // The spacer is sized to the status bar, so the header starts below the bar even though
        // the window draws under it.
        statusBarBackground.getLayoutParams().height = UIUtils.getStatusBarHeight(this);
        topBackButtonLayout = findViewById(R.id.topBackButtonLayout);
        headerLayout = findViewById(R.id.headerLayout);
        headerTitle = findViewById(R.id.txtHeaderTitle);
        headerSeparator = findViewById(R.id.headerSeparator);

        // The top back button and the header close button share this listener, so both behave like
        // the system back key.
        View.OnClickListener back = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        };
        findViewById(R.id.btnTopBack).setOnClickListener(back);
        findViewById(R.id.btnHeaderClose).setOnClickListener(back);
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment is looked up on each click rather than kept in a field, so one
                // restored by the fragment manager after a re-creation is found as well.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.contentView);
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).onHeaderClicked();
                }
            }
        });

        // The back bar is hidden unless the launching intent asks for it.
        topBackButtonLayout.setVisibility(getIntent().getBooleanExtra(EXTRA_BACK_BUTTON_VISIBLE, false) ? View.VISIBLE : View.GONE);

        // After a re-creation the fragment manager has restored the fragment already.
        if (savedInstanceState == null) {
            // Finishing and returning here on an unknown tag leaves the frame empty, so nothing is
            // added to contentView.
            String tag = getIntent().getStringExtra(EXTRA_FRAGMENT_TAG);
            BaseFragment fragment = createFragment(tag);
            if (fragment == null) {
                PhoneLog.e(this, TAG, "No fragment for tag " + tag);
                finish();
                return;
            }
            // The extras are copied into a new Bundle, so setting arguments does not share the
            // intent's own bundle; with no extras the fragment gets an empty Bundle rather than
            // null.
            Bundle arguments = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            fragment.setArguments(arguments);
            // The tag passed as the fragment's tag is the same string used to create it, so the
            // fragment can later be found by that tag.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contentView, fragment, tag)
                    .commit();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Must follow super.finish to take effect. With both extras missing, 0 and 0 are passed,
        // which means no animation.
        overridePendingTransition(getIntent().getIntExtra(EXTRA_ANIMATE_IN, 0), getIntent().getIntExtra(EXTRA_ANIMATE_OUT, 0));
    }

    @Override
    public void StatusChanged(final AndroidBtRfClientChannel.eConnectionStatus connectionStatus, String msg) {
        // Reports can come from another thread, so the check and the lastStatus update are posted
        // to the UI thread, where onResume also writes lastStatus.
        super.StatusChanged(connectionStatus, msg);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a change between connected and disconnected is told, once.
                if (!popConnectionToast || connectionStatus == lastStatus || isFinishing()
                        || connectionStatus == AndroidBtRfClientChannel.eConnectionStatus.Connecting) {
                    // Connecting is ignored, so a Disconnected, Connecting, Disconnected sequence
                    // gives no toast: lastStatus stays Disconnected throughout.
                    return;
                }
                boolean connected = connectionStatus == AndroidBtRfClientChannel.eConnectionStatus.Connected;
                // Example: lastStatus is Disconnected and Connected arrives, so a success toast is
                // shown. If lastStatus were null, the state would only be recorded.
                if (lastStatus != null) {
                    PhoneToast.from(SingleFragmentActivity.this)
                            .setMessage(connected ? R.string.connected : R.string.not_connected_to_glasses)
                            .setType(connected ? PhoneToast.SUCCESS : PhoneToast.WARN)
                            .show();
                }
                // Set after the toast, so the next report is compared against this state.
                lastStatus = connectionStatus;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The toast tells of changes while shown, not of the state found on arrival.
        AndroidBtRfClientChannel.eConnectionStatus status = getBTService().getConnectionStatus();
        // A Connecting status found on resume is not stored, so the first settled state reported
        // afterwards is compared with the state from before the pause.
        if (status != AndroidBtRfClientChannel.eConnectionStatus.Connecting) {
            lastStatus = status;
        }
    }

    public void setHeaderVisible(boolean visible) {
        headerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTitleResourceId(int titleResourceId) {
        // A zero resource id clears the title, because setText(0) would look up a resource that
        // does not exist.
        if (titleResourceId == 0) {
            headerTitle.setText("");
        } else {
            headerTitle.setText(titleResourceId);
        }
    }

    public void setSeparatorColorId(int colorResourceId) {
        // 0 sets a fully transparent colour, which hides the separator without changing the
        // layout; any other value is looked up as a colour resource.
        headerSeparator.setBackgroundColor(colorResourceId == 0 ? 0 : getResources().getColor(colorResourceId));
    }

    /**
     * Fragments call this to switch off connection toasts while they are shown.
     */
    public void setPopConnectionToast(boolean popConnectionToast) {
        this.popConnectionToast = popConnectionToast;
    }

    /**
     * Hidden, the status bar goes away too and the content takes the whole screen.
     */
    public void setStatusBarVisible(boolean visible) {
        // The spacer is hidden together with the status bar, so the content moves up into the
        // freed space.
        statusBarBackground.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public View getStatusBarBackground() {
        return statusBarBackground;
    }

    public View getTopBackButtonLayout() {
        return topBackButtonLayout;
    }
}
