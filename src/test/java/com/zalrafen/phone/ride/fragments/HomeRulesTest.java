/*
 * Checks home and the dashboard for a signed-in user whose set-up is done, with no glasses
 * switched on. The application is ZalrafenApiAccountTest.App, whose server is stopped after each
 * test. One test drives HomeScreenActivity with Bluetooth off and then on, and follows what a tap
 * on the minimized dashboard starts and what the friends widget shows. The others open
 * DashboardPagerFragment in a SingleFragmentActivity through dashboardPager(), and check the tilt
 * image and a reused section header.
 */
package com.zalrafen.phone.ride.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrafen.phone.ride.AppStart;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.HomeScreenActivity;
import com.zalrafen.phone.ride.activities.InitialSetupActivity;
import com.zalrafen.phone.ride.activities.SingleFragmentActivity;
import com.zalrafen.phone.ride.adapters.SimpleSectionedRecyclerAdapter;
import com.zalrafen.phone.ride.bt.service.GlassesTestSupport;
import com.zalrafen.phone.ride.managers.EvsFriendsManager;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.ZalrafenApiAccountTest;
import com.zalrafen.phone.ride.widgets.SubtitledText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules home and the dashboard rest on without glasses: the way to Bluetooth and the set-up, the friends-sharing flag's default and the camera tilt the controller shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZalrafenApiAccountTest.App.class)
public class HomeRulesTest {
    /**
     * Robolectric's application for the current test, set before each test.
     */
    Application app;

    @Before
    public void signedInWithPairedGlasses() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app's content providers are installed before tokens and preferences are written.
        AppStart.installContentProviders(app);
        ZalrafenApi.saveTokens(app, "access", "refresh");
        // With FIRST_TIME_SETUP false, home opens directly instead of the first-time set-up.
        EvsPhonePreferencesManager.getInstance().putBoolean(EvsPhonePreferencesManager.Keys.FIRST_TIME_SETUP, false);
    }

    @After
    public void tearDown() {
        // The App's server is static, so it is stopped here and does not carry over into the next
        // test.
        ZalrafenApiAccountTest.App.server.stop();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void homeWithoutGlassesAsksForBluetoothThenOpensTheSetUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // The condition never holds, so this just runs the app for 1000 ms.
        GlassesTestSupport.settleUntil(() -> false, 1000);
        // Drops whatever home started on its own, so the later checks only see activities started
        // by the dashboard taps.
        shadowOf(app).getNextStartedActivity();
        // An alpha of 1 means the not-connected banner is fully shown.
        assertEquals(1f, home.findViewById(R.id.txtNotConnected).getAlpha(), 0f);
        SubtitledText notConnected = home.findViewById(R.id.txtNotConnected);
        assertEquals(app.getString(R.string.no_glasses_title), notConnected.textView.getText().toString());
        // at their designed sizes (16sp and 10sp) on this xhdpi phone
        assertEquals(app.getResources().getDimension(R.dimen.text_medium), notConnected.textView.getTextSize(), 0.5f);
        assertEquals(app.getResources().getDimension(R.dimen.text_tiny), notConnected.subtitleTextView.getTextSize(), 0.5f);

        View dashboard = home.findViewById(R.id.minimizedDashboard);
        // A down and an up at the same point make a tap. With Bluetooth off, it asks for Bluetooth
        // through an activity started for a result.
        dashboard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        dashboard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(home).getNextStartedActivityForResult().intent.getAction());

        // Bluetooth is now on, so the same tap starts the glasses set-up instead.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        dashboard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        dashboard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(InitialSetupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // nothing stored means not sharing: no friends are fetched and the widget says so
        assertEquals(app.getString(R.string.friends_not_sharing), ((TextView) home.findViewById(R.id.txtLiveFriends)).getText().toString());
        // Each listener is read through get(). None may be the home fragment, which shows home did
        // not sign up for friend updates.
        assertTrue(EvsFriendsManager.instance.getListeners().stream().noneMatch(listener -> listener.get() instanceof HomeScreenFragment));
    }

    /** The dashboard pager, as the minimized dashboard opens it. */
    SingleFragmentActivity dashboardPager() {
        // The extra names the fragment by its TAG, and SingleFragmentActivity shows
        // DashboardPagerFragment for it.
        Intent intent = new Intent(app, SingleFragmentActivity.class).putExtra(SingleFragmentActivity.EXTRA_FRAGMENT_TAG, DashboardPagerFragment.TAG);
        SingleFragmentActivity pager = Robolectric.buildActivity(SingleFragmentActivity.class, intent).setup().get();
        // The condition never holds, so the dashboard gets 500 ms to settle.
        GlassesTestSupport.settleUntil(() -> false, 500);
        return pager;
    }

    @Test
    public void controllerShowsTheRoadTiltAsSettingsStoreIt() {
        // road is what settings store as HIGH, and their default
        SingleFragmentActivity pager = dashboardPager();
        ImageView tilt = pager.findViewById(R.id.imgVideoCropping);
        // getCreatedFromResId gives the drawable resource the image was loaded from.
        assertEquals(R.drawable.ic_road_cycling_angle, shadowOf(tilt.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aDashboardHeaderHolderThatShowedTheUntitledSectionShowsATitledOne() {
        RecyclerView rows = dashboardPager().findViewById(R.id.recyclerView);
        SimpleSectionedRecyclerAdapter sections = (SimpleSectionedRecyclerAdapter) rows.getAdapter();
        // one header holder, as the list reuses it: first for the untitled section above the
        // battery, then for the storage section
        RecyclerView.ViewHolder header = sections.onCreateViewHolder(rows, SimpleSectionedRecyclerAdapter.SECTION_TYPE);
        sections.onBindViewHolder(header, 0);
        // Position 0 is the untitled section, so its header is hidden.
        assertEquals(View.GONE, header.itemView.getVisibility());
        // The last key in mSections is the adapter position of the last section header, the
        // storage section.
        sections.onBindViewHolder(header, sections.mSections.keyAt(sections.mSections.size() - 1));
        assertEquals(app.getString(R.string.storage), ((TextView) header.itemView.findViewById(R.id.section_text)).getText().toString());
        assertEquals(View.VISIBLE, header.itemView.getVisibility());
        // The height is wrap content again, so showing the untitled section earlier has left no
        // fixed height behind.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, header.itemView.getLayoutParams().height);
    }
}
