/*
 * Drives the first-run flow under Robolectric with saved tokens, granted location and Bluetooth
 * permissions and GPS enabled. HomeScreenActivity sends the user to InitialSetupActivity, whose
 * wizard is clicked forward until the pairing page lists exactly one device, which is then chosen.
 * The test checks the saved pairing address and the events GlassesStandIn received, then clicks
 * through the remaining pages until the activity finishes. Home is resumed at the end to check the
 * connection label and battery text. tearDown's stopApp unbinds the service and detaches the
 * glasses after every run.
 */
package com.zalrafen.phone.ride.bt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalrafen.phone.ride.AppStart;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.HomeScreenActivity;
import com.zalrafen.phone.ride.activities.InitialSetupActivity;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.ui.BaseWizard;
import com.zalrafen.phone.ride.ui.BaseWizardPage;
import com.zalrafen.phone.ride.ui.initialsetup.BluetoothPairPage;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.widgets.SubtitledText;
import com.zalrafen.shared.events.toGlasses.EventType;
import com.zalrafen.standin.glasses.GlassesStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * A signed-in new user pairs the glasses (the stand-in) through the initial-setup wizard and then
 * sees them connected on home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InitialSetupPairingTest {
    /**
     * Order is priority: clickFirstOf tries btnNext first and btnDone last, so a page that shows
     * both Next and Skip advances with Next.
     */
    static final int[] NEXT_BUTTONS = {R.id.btnNext, R.id.btnNotNow, R.id.btnSkip, R.id.btnDone};

    /**
     * Kept as a field so tearDown detaches the same glasses the test attached.
     */
    GlassesStandIn glasses;

    @After
    public void tearDown() {
        // stopApp unbinds the service, waits up to 3 s for runningService to clear, then detaches,
        // so the next test does not inherit a running service.
        GlassesTestSupport.stopApp(glasses);
    }

    @Test
    public void newUserPairsTheGlassesInTheWizard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.installContentProviders(app);
        // Runs before any activity is built, so the short reconnect and write delays and the
        // cleared binder apply to the service this test binds.
        glasses = GlassesTestSupport.switchOnGlasses(app);
        // Tokens are saved before the first activity is built, so the app already sees a signed-in
        // user when the launcher decides where to go.
        ZalrafenApi.saveTokens(app, "access-token", "refresh-token");
        // Granted up front so the Bluetooth search and location checks proceed without a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The GPS provider is switched on in the shadow LocationManager so a location-services
        // check finds it enabled.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // the launcher sends the new user to the set-up
        ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        // Pops the intent HomeScreenActivity started; the set-up is built from that same intent so
        // any extras it carries reach InitialSetupActivity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(InitialSetupActivity.class.getName(), started.getComponent().getClassName());
        // Home is only paused and stopped, not destroyed, so the same controller is started and
        // resumed at the end.
        home.pause().stop();
        ActivityController<InitialSetupActivity> setup = Robolectric.buildActivity(InitialSetupActivity.class, started).setup();
        final BaseWizard wizard = setup.get().wizard;
        // The result is ignored: if the first page is still not interactive after 5 s the click
        // below runs anyway and a later assertion fails instead.
        GlassesTestSupport.settleUntil(() -> wizard.getCurrentPage().isInteractive(), 5000);
        click(wizard, R.id.btnConnectGlasses);

        // Bluetooth search finds the glasses; choosing them connects (set-up over BLE, then the link)
        assertTrue(GlassesTestSupport.settleUntil(() -> wizard.getCurrentPage() instanceof BluetoothPairPage
                && ((BluetoothPairPage) wizard.getCurrentPage()).devicesList.size() == 1, 15000));
        // The cast holds because the settle above only returned true while a BluetoothPairPage was
        // current.
        final BluetoothPairPage pairPage = (BluetoothPairPage) wizard.getCurrentPage();
        RecyclerView devices = (RecyclerView) pairPage.getView().findViewById(R.id.recyclerView);
        // RecyclerView lays out its rows on the looper, so the holder for position 0 can be null
        // until the looper has run.
        GlassesTestSupport.settleUntil(() -> devices.findViewHolderForAdapterPosition(0) != null, 3000);
        assertEquals(GlassesStandIn.DEFAULT_NAME, ((TextView) devices.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtGlassesName)).getText().toString());
        devices.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Waits up to 30 s for the page's animator to reach flow index 2, which the assertion
        // message ties to the connection and set-up being done.
        assertTrue("connected and set up", GlassesTestSupport.settleUntil(() -> pairPage.animator.getFlowIndex() == 2, 30000));
        // The address is written by the app during pairing; this test never calls
        // savePairedGlasses.
        assertEquals(glasses.device.getAddress(), EvsPhonePreferencesManager.getInstance().getString(EvsPhonePreferencesManager.Keys.CONNECT_BLUETOOTH, null));
        assertNotNull(glasses.await(EventType.INITIAL_SETUP, 0));
        // Searches every event received so far; it passes if any KEY_VALUE event's JSON contains
        // "startSync".
        assertTrue(glasses.received.stream().anyMatch(r -> r.type == EventType.KEY_VALUE && r.json.contains("startSync")));

        // the remaining pages, to thank you
        for (int page = 0; page < 12 && !setup.get().isFinishing(); page++) {
            // Captured before the click so the settle below can tell a new page from the same one;
            // the loop header caps the walk at 12 pages.
            final BaseWizardPage current = wizard.getCurrentPage();
            // If none of the four buttons is shown nothing is clicked, and the settle below waits
            // out its 5 s.
            clickFirstOf(current);
            // The result is ignored, so a page that does not move on is simply clicked again on
            // the next pass until the 12-page cap.
            GlassesTestSupport.settleUntil(() -> setup.get().isFinishing() || (wizard.getCurrentPage() != current && wizard.getCurrentPage().isInteractive()), 5000);
        }
        assertTrue(setup.get().isFinishing());
        assertTrue(glasses.received.stream().anyMatch(r -> r.type == EventType.KEY_VALUE && r.json.contains("finished")));
        // The set-up is destroyed so only home is left for the checks below.
        setup.pause().stop().destroy();

        // home: set-up done, the glasses connected, their battery shown
        assertEquals(null, HomeScreenActivity.startUpActivity(app));
        // Read straight from the glasses manager, before home is resumed.
        assertTrue(ManagerFactory.glassesManager.isGlassesConnected());
        home.start().resume();
        // A never-true condition runs the looper for the full 1 s so home's views can update.
        GlassesTestSupport.settleUntil(() -> false, 1000);
        View notConnected = home.get().findViewById(R.id.txtNotConnected);
        // Alpha 0 on the not-connected label is how a connection shows; the zero delta makes the
        // check exact.
        assertEquals(0f, notConnected.getAlpha(), 0f);
        SubtitledText battery = (SubtitledText) home.get().findViewById(R.id.stateBattery);
        // Expected text is the GlassesStandIn battery field followed by a percent sign, e.g. 80
        // gives "80%".
        assertEquals(glasses.state.battery.precentage + "%", battery.textView.getText().toString());
    }

    static void click(BaseWizard wizard, int id) {
        // The id must exist in the current page's view, or findViewById returns null and the click
        // throws.
        wizard.getCurrentPage().getView().findViewById(id).performClick();
    }

    static void clickFirstOf(BaseWizardPage page) {
        for (int id : NEXT_BUTTONS) {
            View button = page.getView().findViewById(id);
            // isShown is also false when an ancestor is hidden, so buttons inside hidden layouts
            // of the page are passed over.
            if (button != null && button.isShown()) {
                button.performClick();
                return;
            }
        }
    }
}
