package com.zalrafen.phone.ride.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.phone.ride.AppStart;
import com.zalrafen.phone.ride.PhoneApplication;
import com.zalrafen.phone.ride.BugReportActivity;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.HomeScreenActivity;
import com.zalrafen.phone.ride.activities.SingleFragmentActivity;
import com.zalrafen.phone.ride.bt.service.GlassesTestSupport;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.NetworkManager;
import com.zalrafen.phone.ride.sync.ServerSyncService;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.ZalrafenApiAccountTest;
import com.zalrafen.phone.ride.widgets.CustomDialog;
import com.zalrafen.phone.ride.widgets.SubtitledText;
import com.zalrafen.shared.events.toGlasses.CameraModeRequestEvent;
import com.zalrafen.shared.http.HTTPHelper;
import com.zalrafen.standin.glasses.GlassesStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Home, the dashboard pager and settings as a signed-in user with paired glasses (the stand-in)
 * works them on a 360dp phone, against the backend replacement started by the test app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = ZalrafenApiAccountTest.App.class)
public class HomeJobsTest {
    Application app;
    GlassesStandIn glasses;
    HomeScreenActivity home;
    /**
     * Holds the controller of every activity built through start, in the order built, so tearDown
     * can pause, stop and destroy each one and none stays counted as in the foreground.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Only the settings test creates the sync service; tearDown destroys it only when it was set.
     */
    ServiceController<ServerSyncService> sync;

    @Before
    public void homeWithGlassesConnected() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppStart.installContentProviders(app);
        glasses = GlassesTestSupport.switchOnGlasses(app);
        // The callback is null, so the next line learns of success by polling isLoggedIn for up to
        // 10 s.
        ZalrafenApi.registerWithEmail(app, "ann@example.org", "secret", "Ann", "Lee", null);
        assertTrue(GlassesTestSupport.settleUntil(() -> ZalrafenApi.isLoggedIn(app), 10000));
        EvsPhonePreferencesManager preferences = EvsPhonePreferencesManager.getInstance();
        // The pairing and the cleared first-time flag are stored before home is built below.
        GlassesTestSupport.savePairedGlasses(glasses);
        preferences.putBoolean(EvsPhonePreferencesManager.Keys.FIRST_TIME_SETUP, false);
        // Grants the two Bluetooth permissions through the application's shadow.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // an earlier test's activities that were never stopped count as in the foreground
        PhoneApplication.activitiesInForeground = 0;
        // start records the controller in opened before running setup on it.
        home = start(Robolectric.buildActivity(HomeScreenActivity.class));
        // home's overlay comes a moment after the map
        assertTrue(GlassesTestSupport.settleUntil(() -> glasses.isLinked() && home.findViewById(R.id.stateSensors) != null
                && text(home, R.id.stateSensors).equals("1/2"), 15000));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> activity : opened) {
            activity.pause().stop().destroy();
        }
        if (sync != null) {
            sync.destroy();
        }
        GlassesTestSupport.stopApp(glasses);
        ZalrafenApiAccountTest.App.server.stop();
    }

    @Test
    public void homeShowsTheGlassesAndOpensEachScreen() {
        // An alpha of 0 hides the not-connected label, as it should be once the glasses are
        // linked.
        assertEquals(0f, home.findViewById(R.id.txtNotConnected).getAlpha(), 0f);
        assertEquals(glasses.state.battery.precentage + "%", text(home, R.id.stateBattery));
        // The storage cell shows free space: total bytes minus the sizes of all media items,
        // formatted by humanReadableByteCount.
        assertEquals(UIUtils.humanReadableByteCount(glasses.state.totalSpaceBytes - glasses.state.media.stream().mapToLong(m -> m.size).sum()), text(home, R.id.stateStorage));

        // the side menu's button is on the screen, and each entry opens its screen
        View menuButton = home.findViewById(R.id.btnMenu);
        // getLocationOnScreen fills x and y; the button's right edge must lie inside the decor
        // view's width, so it is not cut off on a 360dp screen.
        int[] at = new int[2];
        menuButton.getLocationOnScreen(at);
        assertTrue(at[0] + menuButton.getWidth() <= home.getWindow().getDecorView().getWidth());
        // Expected targets by menu position. The first four open SingleFragmentActivity with a
        // fragment tag, while the bug report row starts its own activity. This local array shadows
        // the field opened inside this method.
        String[] opened = {"ZalrafenFragment", "RideScreensFragment", "SettingsTabbedFragment", "AboutFragment", BugReportActivity.class.getName()};
        for (int i = 0; i < opened.length; i++) {
            // The menu is opened again before each pick, and the 300 ms wait lets it show.
            menuButton.performClick();
            GlassesTestSupport.settleUntil(() -> false, 300);
            ListView menu = home.findViewById(R.id.menuList);
            // Position and id are both i, and getChildAt(i) needs all five rows laid out.
            menu.performItemClick(menu.getChildAt(i), i, i);
            // Each call to next takes one intent off the shadow's queue of started activities.
            Intent started = next();
            String tag = started.getStringExtra(SingleFragmentActivity.EXTRA_FRAGMENT_TAG);
            // Compares the fragment tag when there is one, otherwise the started component's class
            // name.
            assertEquals(opened[i], tag != null ? tag : started.getComponent().getClassName());
        }

        // the friends widget: not sharing asks for how long; sharing opens the Social settings
        home.findViewById(R.id.liveFriends).performClick();
        GlassesTestSupport.settleUntil(() -> false, 300);
        // CustomDialog.visibleDialog is the duration dialog the tap opened; choosing "1 Hour"
        // turns sharing on.
        tap(CustomDialog.visibleDialog.getWindow().getDecorView(), "1 Hour");
        assertTrue(EvsPhonePreferencesManager.getInstance().getBoolean(EvsPhonePreferencesManager.Keys.SHARE_LOCATION_WITH_FRIENDS, false));
        assertTrue(((TextView) home.findViewById(R.id.txtLiveFriends)).getText().toString().startsWith(app.getString(R.string.friends_live_until)));
        // With sharing now on, the same widget opens settings on the Social tab instead of the
        // dialog.
        home.findViewById(R.id.liveFriends).performClick();
        assertEquals("Social", next().getStringExtra(SettingsTabbedFragment.EXTRA_SELECTED_TAB));

        // a tap on the minimized dashboard opens the dashboard pager with its back button
        View dashboard = home.findViewById(R.id.minimizedDashboard);
        // The widget gets a raw DOWN then UP at (10, 10) in its own coordinates, with both event
        // times 0, rather than a performClick.
        dashboard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        dashboard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent pager = next();
        assertEquals(DashboardPagerFragment.TAG, pager.getStringExtra(SingleFragmentActivity.EXTRA_FRAGMENT_TAG));
        assertTrue(pager.getBooleanExtra(SingleFragmentActivity.EXTRA_BACK_BUTTON_VISIBLE, false));
    }

    @Test
    public void dashboardRowsFollowTheGlasses() throws Exception {
        Activity pager = open(DashboardPagerFragment.TAG);
        View rows = pager.findViewById(R.id.recyclerView);
        assertNotNull(find(rows, "80%"));
        assertNotNull(find(rows, "HRM-Dual"));
        // Video storage sums each .mp4 size cut to whole KiB, then multiplies by 1024; for example
        // sizes 1500 and 2600 give 1 + 2 = 3 KiB, shown as 3072 bytes.
        assertNotNull(find(rows, UIUtils.humanReadableByteCount(glasses.state.media.stream().filter(m -> m.path.endsWith(".mp4")).mapToLong(m -> m.size / 1024).sum() * 1024)));

        glasses.state.battery.precentage = 55;
        // sendState pushes the changed battery to the phone, and the row must read "55%" within 5
        // s.
        glasses.state.sendState();
        assertTrue(GlassesTestSupport.settleUntil(() -> find(rows, "55%") != null, 5000));

        // tap climbs from the "Manage" label to the nearest view that handles clicks.
        tap(rows, app.getString(R.string.manage));
        assertEquals(ManageStorageFragment.TAG, next().getStringExtra(SingleFragmentActivity.EXTRA_FRAGMENT_TAG));
    }

    @Test
    public void settingsReachTheServerAndTheGlasses() throws Exception {
        // the system runs the sync service that home started; the internet probe's host isn't reachable here
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(s -> s.getComponent().getClassName().equals(ServerSyncService.class.getName())));
        // Created by hand and kept in the field so that tearDown destroys it.
        sync = Robolectric.buildService(ServerSyncService.class).create();
        ((NetworkManager) ManagerFactory.networkManager).networkReceiver.connectedInternet = true;
        Activity settings = open(SettingsTabbedFragment.TAG);
        tap(settings.getWindow().getDecorView(), app.getString(R.string.units));
        tap(CustomDialog.visibleDialog.getWindow().getDecorView(), app.getString(R.string.imperial));

        // The wheel size row starts a new activity; the intent from next is built into a live
        // activity so its list can be tapped, and start records it for teardown.
        tap(settings.getWindow().getDecorView(), app.getString(R.string.wheel_size));
        Activity wheels = start(Robolectric.buildActivity(SingleFragmentActivity.class, next()));
        GlassesTestSupport.settleUntil(() -> false, 500);
        tap(wheels.getWindow().getDecorView(), "26x1.25");

        // A one-element array lets the lambda keep the last fetched profile, since a lambda may
        // not assign a local variable.
        JSONObject[] profile = new JSONObject[1];
        // Polls the server for up to 15 s until both the imperial units and the chosen tire size
        // appear in the profile.
        assertTrue("units and wheel size reach the server", GlassesTestSupport.settleUntil(() -> {
            profile[0] = serverProfile();
            return profile[0].optJSONObject("preferences").optString("units").equals("imperial")
                    && profile[0].optJSONObject("bikeDetails").optString("tireSize").equals("26x1.25");
        }, 15000));

        // the Video tab: mountain bike and full HD reach the glasses
        ((android.support.v4.view.ViewPager) settings.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        GlassesTestSupport.settleUntil(() -> false, 300);
        tap(settings.getWindow().getDecorView(), app.getString(R.string.mtb));
        tap(settings.getWindow().getDecorView(), app.getString(R.string.video_full_hd_title));
        assertNotNull("the chosen video mode tells what it gives", find(settings.getWindow().getDecorView(), app.getString(R.string.video_full_hd_description)));
        assertTrue(GlassesTestSupport.settleUntil(() -> glasses.state.camera.cameraTilt == CameraModeRequestEvent.CameraTilt.LOW
                && glasses.state.camera.videoMode == CameraModeRequestEvent.VideoMode.MODE_1080, 5000));
    }

    /**
     * Reads the user's extra data with the bearer token stored at sign-in and a 5 s timeout. The
     * reply's "content" is itself a JSON string, so it is parsed a second time. Any failure is
     * rethrown unchecked, so polling lambdas can call this.
     */
    JSONObject serverProfile() {
        String token = ZalrafenApi.fetchKeyFromSharedPreferences(app, ZalrafenApi.PREFERENCES_TOKEN_KEY);
        HTTPHelper.HTTPReply reply = HTTPHelper.httpGet(ZalrafenApiAccountTest.App.server.getBaseUrl() + "/api/v1/mobile/user/extra",
                Collections.singletonMap("Authorization", "Bearer " + token), 5000);
        try {
            return new JSONObject(new JSONObject(new String(reply.data)).getString("content"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen of the tag as home's side menu and dashboard open it. */
    Activity open(String tag) {
        Intent intent = new Intent(app, SingleFragmentActivity.class).putExtra(SingleFragmentActivity.EXTRA_FRAGMENT_TAG, tag);
        Activity activity = start(Robolectric.buildActivity(SingleFragmentActivity.class, intent));
        // Waits the full second after setup so the fragment can load before the caller looks at
        // it.
        GlassesTestSupport.settleUntil(() -> false, 1000);
        return activity;
    }

    <T extends Activity> T start(ActivityController<T> activity) {
        // The controller is recorded before setup, so tearDown still reaches it if setup throws.
        opened.add(activity);
        return activity.setup().get();
    }

    Intent next() {
        // The 300 ms wait lets the tap's startActivity run before the queue is read.
        GlassesTestSupport.settleUntil(() -> false, 300);
        // Returns null when no activity was started, which the assert turns into a failure.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("a screen opens", started);
        return started;
    }

    static String text(Activity activity, int subtitledText) {
        // These cells are SubtitledText widgets, and their value is read from the inner textView.
        return ((SubtitledText) activity.findViewById(subtitledText)).textView.getText().toString();
    }

    /** The shown view with the text. */
    public static View find(View view, String text) {
        // Depth-first search, parent before children: the first shown TextView whose whole text
        // equals the given text, ignoring case, wins; null when none matches. isShown also
        // requires every ancestor to be visible.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
            return view;
        }
        // The instanceof test sits in the loop condition, so a plain view skips the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the view with the text, or the nearest one around it that takes taps. */
    static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        // Climbs to the nearest ancestor with a click listener, so a tap on a label reaches the
        // row that handles it.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // The 300 ms wait after the click lets what it opens or changes appear before the caller
        // checks.
        GlassesTestSupport.settleUntil(() -> false, 300);
    }
}
