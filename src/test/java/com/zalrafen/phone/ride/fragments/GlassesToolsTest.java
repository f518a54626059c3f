/*
 * Each test starts with an account registered on the BackendServer of ZalrafenApiAccountTest.App,
 * glasses saved as paired and first-time set-up marked done, then links and opens screens through
 * SingleFragmentActivity by fragment tag. Checks read what GlassesStandIn recorded, its state
 * fields and its received events decoded by sent, and what the views show. settle fails the test
 * on timeout, while settleUntil with a never-true condition just runs the main looper for a set
 * time. The tests cover controller buttons and the screen stream, display position and its upload,
 * joining Wi-Fi, and two firmware-update paths.
 */
package com.zalrafen.phone.ride.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrafen.phone.ride.AppStart;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.HomeScreenActivity;
import com.zalrafen.phone.ride.activities.SingleFragmentActivity;
import com.zalrafen.phone.ride.adapters.TabbedFragmentAdapter;
import com.zalrafen.phone.ride.bt.service.GlassesTestSupport;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.ui.ota.ContinueOtaOnRaptorPage;
import com.zalrafen.phone.ride.ui.ota.InstallingUpdatePage;
import com.zalrafen.phone.ride.ui.ota.NewVersionAvailablePage;
import com.zalrafen.phone.ride.ui.ota.OtaWizard;
import com.zalrafen.phone.ride.ui.ota.ReadyToInstallUpdatePage;
import com.zalrafen.phone.ride.ui.ota.WifiSearchPage;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.ZalrafenApiAccountTest;
import com.zalrafen.phone.ride.widgets.ControllerButtonType;
import com.zalrafen.phone.ride.widgets.CustomDialog;
import com.zalrafen.phone.ride.widgets.MinimizedDashboardWidget;
import com.zalrafen.phone.ride.widgets.TrackpadWidget;
import com.zalrafen.shared.events.toGlasses.ControllEvent;
import com.zalrafen.shared.events.toGlasses.EventType;
import com.zalrafen.shared.events.toGlasses.OTARequestEvent;
import com.zalrafen.shared.http.HTTPHelper;
import com.zalrafen.shared.utils.SimpleGSON;
import com.zalrafen.standin.glasses.GlassesStandIn;
import com.zalrafen.stubs.server.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A signed-in user drives paired glasses (the stand-in) from the phone, against the backend
 * replacement: the controller, the display position, the glasses' Wi-Fi and a firmware update.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZalrafenApiAccountTest.App.class, qualifiers = "w360dp-h640dp-xhdpi")
public class GlassesToolsTest {
    /**
     * One parser shared by all tests; sent uses it to decode the JSON of received events.
     */
    static final SimpleGSON gson = new SimpleGSON();
    Application app;
    /**
     * Taken from the test application class in setUp and stopped in tearDown.
     */
    BackendServer server;
    GlassesStandIn glasses;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ZalrafenApiAccountTest.App.server;
        AppStart.installContentProviders(app);
        glasses = GlassesTestSupport.switchOnGlasses(app);
        EvsPhonePreferencesManager preferences = EvsPhonePreferencesManager.getInstance();
        // Saves the address and name, and FIRST_TIME_SETUP false below marks set-up done, so
        // screens open without the set-up wizard.
        GlassesTestSupport.savePairedGlasses(glasses);
        preferences.putBoolean(EvsPhonePreferencesManager.Keys.FIRST_TIME_SETUP, false);
        // The callbacks hand their result over through this queue, and the test blocks on poll
        // until one arrives.
        LinkedBlockingQueue<String> registered = new LinkedBlockingQueue<>();
        ZalrafenApi.registerWithEmail(app, "rider@example.org", "secret", "Ann", "Lee", new ZalrafenApi.RequestCompleted<String>() {
            @Override
            public void RequestCompleted(String state) {
                // Success adds "ok" and failure adds the error text, so a failed registration
                // shows the server's error in the assertion.
                registered.add("ok");
            }

            @Override
            public void RequestFailed(String error) {
                registered.add(error);
            }
        });
        // poll returns null after 30 s without a callback, which also fails the assertion.
        assertEquals("ok", registered.poll(30, TimeUnit.SECONDS));
    }

    @After
    public void tearDown() {
        // The app is stopped before the server so the service does not outlive this test's
        // glasses.
        GlassesTestSupport.stopApp(glasses);
        server.stop();
    }

    /**
     * Unlike settleUntil on its own, a timeout here fails the test.
     */
    static void settle(BooleanSupplier condition, long timeoutMs) {
        assertTrue(GlassesTestSupport.settleUntil(condition, timeoutMs));
    }

    static ActivityController<SingleFragmentActivity> open(Intent intent) {
        ActivityController<SingleFragmentActivity> screen = Robolectric.buildActivity(SingleFragmentActivity.class, intent).setup();
        // A never-true condition, so this only runs the looper for 500 ms after set-up.
        GlassesTestSupport.settleUntil(() -> false, 500);
        return screen;
    }

    Intent screen(String tag) {
        // SingleFragmentActivity shows the fragment named by the tag extra.
        return new Intent(app, SingleFragmentActivity.class).putExtra(SingleFragmentActivity.EXTRA_FRAGMENT_TAG, tag);
    }

    static Fragment tab(ActivityController<SingleFragmentActivity> screen, int position) {
        // The content fragment must be a ViewPagerFragment, or this cast throws.
        ViewPagerFragment pager = (ViewPagerFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.contentView);
        pager.viewPager.setCurrentItem(position);
        GlassesTestSupport.settleUntil(() -> false, 500);
        // Returns the adapter's item for that position, which callers cast to the tab's fragment
        // class.
        return ((TabbedFragmentAdapter) pager.viewPager.getAdapter()).getItem(position);
    }

    /**
     * Keeps arrival order, filters by event type and decodes each JSON into the given class; no
     * match gives an empty list.
     */
    List<Object> sent(EventType type, Class<?> event) {
        List<Object> events = new ArrayList<>();
        for (GlassesStandIn.Received r : glasses.received) {
            if (r.type == type) {
                events.add(gson.fromJson(r.json, event));
            }
        }
        return events;
    }

    @Test
    public void controllerDrivesTheGlassesAndShowsTheirScreen() {
        // Turned on before linking; the settle below then waits for both streaming and a preview
        // image.
        EvsPhonePreferencesManager.getInstance().putBoolean(EvsPhonePreferencesManager.Keys.SCREEN_BROADCAST, true);
        GlassesTestSupport.startLink(glasses);
        ActivityController<SingleFragmentActivity> dashboard = open(screen(DashboardPagerFragment.TAG));
        ControllerFragment controller = (ControllerFragment) tab(dashboard, 1);
        // Both the glasses' streaming flag and a drawable on the preview are needed before the
        // controls are pressed.
        settle(() -> glasses.state.streaming && controller.previewImage.getDrawable() != null, 5000);

        TrackpadWidget trackpad = controller.getView().findViewById(R.id.trackpad_widget);
        // Seven gestures in the order of the first seven names expected below; the three CENTER
        // variants show up as TAP, DOUBLE_TAP and LONG_TAP.
        for (ControllerButtonType button : new ControllerButtonType[]{ControllerButtonType.UP, ControllerButtonType.DOWN, ControllerButtonType.LEFT,
                ControllerButtonType.RIGHT, ControllerButtonType.CENTER, ControllerButtonType.CENTER_DOUBLE, ControllerButtonType.CENTER_LONG}) {
            trackpad.gestureTriggered(button);
        }
        // Counted before the clicks so only the two new media entries are checked, whatever the
        // glasses already held.
        int media = glasses.state.media.size();
        controller.getView().findViewById(R.id.btnCamera).performClick();
        controller.getView().findViewById(R.id.btnVideo).performClick();
        settle(() -> glasses.state.media.size() == media + 2, 5000);
        // Click order is kept: the photo sits at index media and the video at media + 1.
        assertTrue(glasses.state.media.get(media).path.endsWith(".jpg"));
        assertTrue(glasses.state.media.get(media + 1).path.endsWith(".mp4"));
        List<String> controls = new ArrayList<>();
        for (Object event : sent(EventType.CONTROL, ControllEvent.class)) {
            controls.add(((ControllEvent) event).controllType.name());
        }
        // Every CONTROL event in arrival order; PIC and VID come from the camera and video
        // buttons.
        assertEquals("[UP, DOWN, LEFT, RIGHT, TAP, DOUBLE_TAP, LONG_TAP, PIC, VID]", controls.toString());
        assertEquals(app.getString(R.string.menu_video), ((TextView) controller.getView().findViewById(R.id.btnVideo)).getText().toString());

        // leaving the tab stops the stream; the settings link opens Settings on its Video tab
        tab(dashboard, 0);
        // Moving to tab 0 must turn the glasses' streaming flag off.
        settle(() -> !glasses.state.streaming, 5000);
        controller.videoSettingsLayout.performClick();
        // The Settings intent is taken from the dashboard activity's shadow, then opened as its
        // own screen.
        Intent settings = shadowOf(dashboard.get()).getNextStartedActivity();
        ActivityController<SingleFragmentActivity> opened = open(settings);
        SettingsTabbedFragment tabs = (SettingsTabbedFragment) opened.get().getSupportFragmentManager().findFragmentById(R.id.contentView);
        // Settings must open on tab index 1.
        assertEquals(1, tabs.viewPager.getCurrentItem());
    }

    @Test
    public void displayMovesAndItsLabelsFollowAfterTheScreenIsShownAgain() throws Exception {
        GlassesTestSupport.startLink(glasses);
        ActivityController<SingleFragmentActivity> dashboard = open(screen(DashboardPagerFragment.TAG));
        DisplayConfigurationFragment display = (DisplayConfigurationFragment) tab(dashboard, 2);
        // The glasses show borders while the display tab is current; tab 2 holds that tab.
        settle(() -> glasses.state.borders, 5000);
        display.controlWidget.rightButton.performClick();
        display.controlWidget.upButton.performClick();
        display.getView().findViewById(R.id.zoom_in_button).performClick();
        // One press each of right, up and zoom-in gives the labels X 10, Y -10 and zoom 15.
        settle(() -> "X: 10 Y: -10 Zoom: 15".equals(labels(display)), 5000);

        // the details go to the server when the screen is left; the labels still follow after
        dashboard.pause().stop();
        // Polls the server for up to 10 s for the stored values in screenX;screenY;screenZ form.
        settle(() -> "10;-10;95".equals(screenDetails()), 10000);
        dashboard.start().resume();
        // One left press after the resume takes X from 10 back to 0, showing the labels still
        // follow the buttons.
        display.controlWidget.leftButton.performClick();
        settle(() -> "X: 0 Y: -10 Zoom: 15".equals(labels(display)), 5000);
        tab(dashboard, 0);
        // Leaving the tab must turn the borders off again.
        settle(() -> !glasses.state.borders, 5000);
    }

    static String labels(DisplayConfigurationFragment display) {
        // X, Y and zoom texts joined by single spaces, matching the strings the test expects.
        return display.positionXTextView.getText() + " " + display.positionYTextView.getText() + " " + display.positionZoomTextView.getText();
    }

    String screenDetails() {
        // The saved access token is sent as a Bearer header.
        String token = ZalrafenApi.fetchKeyFromSharedPreferences(app, ZalrafenApi.PREFERENCES_TOKEN_KEY);
        HTTPHelper.HTTPReply reply = HTTPHelper.httpGet(server.getBaseUrl() + "/api/v1/mobile/user/extra",
                Collections.singletonMap("Authorization", "Bearer " + token), 5000);
        try {
            // The reply's content field is itself a JSON string, so it is parsed twice before the
            // first appDetails entry is read.
            JSONObject details = new JSONObject(new JSONObject(new String(reply.data)).getString("content")).getJSONArray("appDetails").getJSONObject(0);
            return details.getString("screenX") + ";" + details.getString("screenY") + ";" + details.getString("screenZ");
        } catch (Exception e) {
            // Any parse error or missing field gives null, which never equals the expected text,
            // so settle keeps polling until its timeout.
            return null;
        }
    }

    @Test
    public void glassesJoinANetworkFromSettings() {
        GlassesTestSupport.startLink(glasses);
        ActivityController<SingleFragmentActivity> settings = open(screen(SettingsTabbedFragment.TAG));
        SettingsConnectivityFragment connectivity = (SettingsConnectivityFragment) tab(settings, 0);
        // The title the network row shows while the glasses are on no network.
        String notConnected = app.getString(R.string.glasses_wifi_is, app.getString(R.string.on_no_connected_network));
        settle(() -> notConnected.equals(connectivity.networkRow.titleText), 5000);

        // a wrong password, then the right one
        join(connectivity, "Home", "guess");
        // CustomDialog.visibleDialog is a static field, so the test reads the error dialog from
        // there.
        settle(() -> CustomDialog.visibleDialog != null && CustomDialog.visibleDialog.isShowing(), 5000);
        assertEquals(app.getString(R.string.error_connecting_wifi_network, "Home"),
                ((TextView) CustomDialog.visibleDialog.findViewById(R.id.custom_dialog_message)).getText().toString());
        // Dismissed so the next join's password dialog is the one password() finds in
        // visibleDialog.
        CustomDialog.visibleDialog.dismiss();
        join(connectivity, "Home", "home-password");
        settle(() -> app.getString(R.string.glasses_are_connected_to, "Home").equals(connectivity.networkRow.titleText), 5000);
        // The glasses' Wi-Fi state must name the network joined.
        assertEquals("Home", glasses.state.wifi.SSID);

        // The row's action button takes the glasses off the network, and the title returns to the
        // not-connected text.
        connectivity.networkRow.holder.actionButton.performClick();
        settle(() -> notConnected.equals(connectivity.networkRow.titleText), 5000);
        assertFalse(glasses.state.wifi.isConnected);
    }

    /**
     * The row asks the glasses for the networks they see; the user picks one and types its password.
     */
    static void join(SettingsConnectivityFragment connectivity, String ssid, String password) {
        connectivity.networkRow.holder.itemView.performClick();
        // The adapter is checked for null before use; two networks must be listed and the second
        // row laid out before the first is clicked.
        settle(() -> connectivity.networkRecyclerAdapter != null && connectivity.networkRecyclerAdapter.getItemCount() == 2
                && connectivity.networksListRecyclerView.findViewHolderForAdapterPosition(1) != null, 5000);
        // Always the first listed network, whatever password follows.
        connectivity.networksListRecyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        password(password);
    }

    static void password(String password) {
        // A never-true condition runs the looper for 200 ms so the password dialog can open before
        // its field is read.
        GlassesTestSupport.settleUntil(() -> false, 200);
        ((EditText) CustomDialog.visibleDialog.findViewById(R.id.custom_dialog_edit)).setText(password);
        ((ViewGroup) CustomDialog.visibleDialog.findViewById(R.id.custom_dialog_actions)).getChildAt(0).performClick();
    }

    @Test
    public void firmwareUpdatesFromHomeToTheServersVersion() {
        // The server's firmware and the glasses' online version carry the same version string.
        server.data.publishFirmware("raptorplus", "0.2.1-release.1200", "Faster start", new byte[]{1, 2, 3});
        glasses.state.onlineVersion = "0.2.1-release.1200";
        GlassesTestSupport.startLink(glasses);
        // Up to 10 s for the glasses manager to hold an offered update before home is built.
        settle(() -> ManagerFactory.glassesManager.getOtaGlassesVersionAvailable() != null, 10000);

        // home offers the update; a tap opens the wizard on it
        ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        HomeScreenFragment homeScreen = (HomeScreenFragment) home.get().getSupportFragmentManager().findFragmentByTag(HomeScreenFragment.TAG);
        settle(() -> homeScreen.minimizedDashboardWidget != null && app.getString(R.string.raptor_update_available)
                .equals(homeScreen.minimizedDashboardWidget.remarksText.textView.getText().toString()), 20000);
        MinimizedDashboardWidget widget = homeScreen.minimizedDashboardWidget;
        // Down and up at the same point 50 ms apart form a tap on the widget.
        long now = SystemClock.uptimeMillis();
        widget.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        widget.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // Runs the looper 300 ms so the tap's activity start is recorded before
        // getNextStartedActivity reads it.
        GlassesTestSupport.settleUntil(() -> false, 300);
        ActivityController<SingleFragmentActivity> ota = open(shadowOf(home.get()).getNextStartedActivity());
        OtaWizard wizard = ((OtaFragment) ota.get().getSupportFragmentManager().findFragmentById(R.id.contentView)).wizard;
        settle(() -> wizard.getCurrentPage() instanceof NewVersionAvailablePage && wizard.getCurrentPage().isInteractive(), 5000);
        // The version "0.2.1-release.1200" is shown as "v0.2.1 build: 1200".
        assertEquals(app.getString(R.string.update_available_description, "v0.2.1 build: 1200"),
                ((TextView) wizard.getCurrentPage().getView().findViewById(R.id.txtDescription)).getText().toString());
        wizard.getCurrentPage().getView().findViewById(R.id.btnStartInstall).performClick();

        // a wrong password: the page tells of the failure and offers a new scan
        joinInWizard(wizard, "guess");
        // The view is captured once, as the failure layout and rescan button appear on the same
        // page.
        View page = wizard.getCurrentPage().getView();
        // shown requires both visible and fully opaque, so a fade-in still running does not count
        // yet.
        settle(() -> shown(page.findViewById(R.id.layoutFailure)) && shown(page.findViewById(R.id.btnScanAgain)), 10000);
        assertEquals(app.getString(R.string.failed_wifi_connection), ((TextView) page.findViewById(R.id.txtFailureDescription)).getText().toString());
        page.findViewById(R.id.btnScanAgain).performClick();

        // the glasses join a network, download the update and have it ready to install
        joinInWizard(wizard, "home-password");
        // Up to 20 s for the join and download to bring up ReadyToInstallUpdatePage.
        settle(() -> wizard.getCurrentPage() instanceof ReadyToInstallUpdatePage && wizard.getCurrentPage().isInteractive(), 20000);
        wizard.getCurrentPage().getView().findViewById(R.id.btnStartInstall).performClick();

        // installing: the glasses restart with the new version and the page tells of success
        settle(() -> wizard.getCurrentPage() instanceof InstallingUpdatePage, 5000);
        // Both the manager's build number and the success layout must show before the version is
        // read off the glasses.
        settle(() -> ManagerFactory.glassesManager.getGlassesVersion().getBuild() == 1200
                && wizard.getCurrentPage().getView().findViewById(R.id.layoutSuccess).getVisibility() == View.VISIBLE, 20000);
        assertEquals("0.2.1-release.1200", glasses.state.version);
        List<String> operations = new ArrayList<>();
        for (Object event : sent(EventType.OTA, OTARequestEvent.class)) {
            OTARequestEvent.OTAOperation operation = ((OTARequestEvent) event).mOperation;
            // OtaState events are left out so only the other operations are compared, in arrival
            // order.
            if (operation != OTARequestEvent.OTAOperation.OtaState) {
                operations.add(operation.name());
            }
        }
        assertEquals("[Download, Install, Done]", operations.toString());
        // The offered update clears once the glasses run that version.
        settle(() -> ManagerFactory.glassesManager.getOtaGlassesVersionAvailable() == null, 5000);
        ota.pause().stop();
    }

    /**
     * The update wizard's Wi-Fi page: the user picks the first network the glasses see and types
     * its password.
     */
    static void joinInWizard(OtaWizard wizard, String password) {
        // Waits for the Wi-Fi page, its two networks and a laid-out first row, as join does in
        // Settings.
        settle(() -> wizard.getCurrentPage() instanceof WifiSearchPage && ((WifiSearchPage) wizard.getCurrentPage()).networkRecyclerAdapter.getItemCount() == 2
                && ((RecyclerView) wizard.getCurrentPage().getView().findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0) != null, 10000);
        ((RecyclerView) wizard.getCurrentPage().getView().findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Same dialog handling as in Settings: a 200 ms wait, then the text and the first action
        // button.
        password(password);
    }

    static boolean shown(View view) {
        // Exact alpha 1 is required, so a view still fading in does not count as shown.
        return view.getVisibility() == View.VISIBLE && view.getAlpha() == 1f;
    }

    @Test
    public void oldFirmwareUpdatesOnTheGlassesAndTheWizardEndsWhenTheyAreBack() {
        server.data.publishFirmware("raptorplus", "0.2.1-release.1200", "Faster start", new byte[]{1, 2, 3});
        // The glasses start on build 5 while their online version is build 1200.
        glasses.state.version = "0.2.1-release.5";
        glasses.state.onlineVersion = "0.2.1-release.1200";
        GlassesTestSupport.startLink(glasses);
        settle(() -> ManagerFactory.glassesManager.getOtaGlassesVersionAvailable() != null, 10000);
        ActivityController<SingleFragmentActivity> ota = open(screen(OtaFragment.TAG));
        OtaWizard wizard = ((OtaFragment) ota.get().getSupportFragmentManager().findFragmentById(R.id.contentView)).wizard;
        settle(() -> wizard.getCurrentPage() instanceof NewVersionAvailablePage && wizard.getCurrentPage().isInteractive(), 5000);
        wizard.getCurrentPage().getView().findViewById(R.id.btnStartInstall).performClick();
        joinInWizard(wizard, "home-password");
        // The wizard reaches the page that hands the update over to the glasses.
        settle(() -> wizard.getCurrentPage() instanceof ContinueOtaOnRaptorPage && wizard.getCurrentPage().isInteractive(), 10000);

        // the rider continues on the glasses: they update themselves, restart and come back on the new version
        glasses.state.version = glasses.state.onlineVersion;
        // The version is changed first, so when the link comes back the app reads build 1200.
        glasses.dropLink();
        // The wizard's activity finishing is how the end of the update shows here.
        settle(() -> ota.get().isFinishing(), 20000);
        // The manager must report build 1200 from the returned glasses.
        assertEquals(1200, ManagerFactory.glassesManager.getGlassesVersion().getBuild());
    }
}
