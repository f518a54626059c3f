package com.zalrafen.phone.ride.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.phone.ride.AppStart;
import com.zalrafen.phone.ride.PhoneApplication;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.HomeScreenActivity;
import com.zalrafen.phone.ride.activities.SingleFragmentActivity;
import com.zalrafen.phone.ride.adapters.RideScreensRecyclerAdapter;
import com.zalrafen.phone.ride.bt.service.GlassesTestSupport;
import com.zalrafen.phone.ride.data.repository.IRideScreenEntity;
import com.zalrafen.phone.ride.data.repository.IRideScreensRepository;
import com.zalrafen.phone.ride.data.repository.couchbase.CouchManager;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.NetworkManager;
import com.zalrafen.phone.ride.sync.ServerSyncService;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.ZalrafenApiAccountTest;
import com.zalrafen.phone.ride.widgets.PickerView;
import com.zalrafen.standin.glasses.GlassesStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The ride screens editor from the side menu, against the backend stand-in (started by the test
 * app) and the glasses stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = ZalrafenApiAccountTest.App.class)
public class RideScreensTest {
    /**
     * Static so the static helpers can set it; only signedInHome sets it, and tearDown stops and
     * clears it so the next test starts without glasses.
     */
    static GlassesStandIn glasses;

    @After
    public void tearDown() {
        if (glasses != null) {
            GlassesTestSupport.stopApp(glasses);
            glasses = null;
        }
        ZalrafenApiAccountTest.App.server.stop();
    }

    /** A user registered with the server, as the login screen leaves one. */
    static Application signedIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.installContentProviders(app);
        // the database singleton outlives an earlier test's application: emptied as a sign-out does
        CouchManager.instance.clearDatabase();
        // The callback puts "ok" or the failure text into the queue. A 30 s poll returns null on
        // timeout, so the assert shows either null or the server's error as the actual value.
        LinkedBlockingQueue<String> done = new LinkedBlockingQueue<>();
        ZalrafenApi.registerWithEmail(app, "ann@example.org", "secret", "Ann", "Lee", new ZalrafenApi.RequestCompleted<String>() {
            public void RequestCompleted(String s) { done.add("ok"); }
            public void RequestFailed(String e) { done.add(e); }
        });
        assertEquals("ok", done.poll(30, TimeUnit.SECONDS));
        return app;
    }

    /** Signed in with the glasses paired and linked, on home, the sync service started as home asks. */
    static HomeScreenActivity signedInHome() throws Exception {
        Application app = signedIn();
        // Order matters: the glasses and the first-time flag are stored before home is built, and
        // the link and the sync service follow once home exists.
        glasses = GlassesTestSupport.switchOnGlasses(app);
        EvsPhonePreferencesManager prefs = EvsPhonePreferencesManager.getInstance();
        GlassesTestSupport.savePairedGlasses(glasses);
        prefs.putBoolean(EvsPhonePreferencesManager.Keys.FIRST_TIME_SETUP, false);
        // no activity of this process has started yet (an earlier test's count stays in the class)
        PhoneApplication.activitiesInForeground = 0;
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // The connectivity flag is forced before the glasses link.
        online();
        GlassesTestSupport.startLink(glasses);
        // Waits up to 5 s for home's training button to exist.
        assertTrue(GlassesTestSupport.settleUntil(() -> home.findViewById(R.id.btnTraining) != null, 5000));
        startSyncService();
        return home;
    }

    /** The connectivity probe asks a public host, which this machine has no route to (no receiver counts as online). */
    static void online() {
        NetworkManager network = (NetworkManager) ManagerFactory.networkManager;
        if (network.networkReceiver != null) network.networkReceiver.connectedInternet = true;
    }

    /** The system starts the sync service that home asked for. */
    static void startSyncService() {
        Intent sync;
        // Drains the queue of started services, discarding any others, until it reaches the sync
        // service or the queue is empty. The sync service is then created with the very intent
        // home sent.
        do {
            sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (sync != null && !ServerSyncService.class.getName().equals(sync.getComponent().getClassName()));
        assertNotNull("home starts the sync service", sync);
        Robolectric.buildService(ServerSyncService.class, sync).create();
    }

    /** The screen the last tap opened in a SingleFragmentActivity, and its fragment. */
    @SuppressWarnings("unchecked")
    static <T> T opened(String tag) {
        // Waits 300 ms so the tap's start is queued, then checks that the tag is the one expected.
        GlassesTestSupport.settleUntil(() -> false, 300);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(tag, intent.getStringExtra(SingleFragmentActivity.EXTRA_FRAGMENT_TAG));
        SingleFragmentActivity single = Robolectric.buildActivity(SingleFragmentActivity.class, intent).setup().get();
        GlassesTestSupport.settleUntil(() -> false, 1000);
        // The cast to T is unchecked; the caller's variable type decides it.
        return (T) single.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The server's answer content, asked as another client of the user would. */
    static JSONObject server(String method, String path, JSONObject body) throws Exception {
        // Sends the request with the user's bearer token, as another client of the same account
        // would.
        HttpURLConnection c = (HttpURLConnection) new URL(ZalrafenApiAccountTest.App.server.getBaseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + ZalrafenApi.fetchKeyFromSharedPreferences(RuntimeEnvironment.getApplication(), ZalrafenApi.PREFERENCES_TOKEN_KEY));
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                // getBytes() encodes the body in the platform's default charset.
                out.write(body.toString().getBytes());
            }
        }
        // The answer's "content" is a JSON string: an empty one gives null, and anything else is
        // parsed into an object. getInputStream throws for an error status.
        String content = new JSONObject(new String(c.getInputStream().readAllBytes())).getString("content");
        return content.isEmpty() ? null : new JSONObject(content);
    }

    static JSONArray serverScreens() throws Exception {
        // Reads the screens array inside screensInfo of the stored ride configuration.
        return server("GET", "/api/v2/user/ride/screenConfig", null).getJSONObject("screensInfo").getJSONArray("screens");
    }

    /** The names of the server's screens, in order. */
    static String serverNames() {
        try {
            JSONArray screens = serverScreens();
            StringBuilder names = new StringBuilder();
            // Joins the names with commas and no spaces, for example "Default,Screen 2".
            for (int i = 0; i < screens.length(); i++) names.append(i > 0 ? "," : "").append(screens.getJSONObject(i).getString("name"));
            return names.toString();
        } catch (Exception e) {
            // Rethrown unchecked so that settleUntil lambdas can call this.
            throw new IllegalStateException(e);
        }
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same uptime, and the meta state is 0.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void screensAddedEditedReorderedAndDeletedReachServerAndGlasses() throws Exception {
        HomeScreenActivity home = signedInHome();
        // the app's start asked for the field catalogue: on its first open each screen shows its fields
        assertTrue(GlassesTestSupport.settleUntil(() -> ZalrafenApi.rideConfiguration != null, 10000));
        // Menu row 1 opens the ride screens editor.
        shadowOf((ListView) home.findViewById(R.id.menuList)).performItemClick(1);
        RideScreensFragment screens = opened(RideScreensFragment.TAG);
        View view = screens.getView();
        // The single default screen shows Speed on top, Time at top left and Distance at bottom
        // left.
        RideScreensRecyclerAdapter.ViewHolder shown = (RideScreensRecyclerAdapter.ViewHolder) screens.recyclerView.findViewHolderForAdapterPosition(0);
        assertEquals("Speed", shown.upper.titleTextView.getText().toString());
        assertEquals("Time", shown.topLeft.titleTextView.getText().toString());
        assertEquals("Distance", shown.bottomLeft.titleTextView.getText().toString());
        assertEquals("Using 1 of 6 screens", ((TextView) view.findViewById(R.id.txtSubtitle)).getText().toString());

        // add a screen; in its editor the top left takes "Distance", the catalogue's second
        // category, picked with a tap two rows below the picker's centre (row 0 is "empty")
        view.findViewById(R.id.btnAdd).performClick();
        GlassesTestSupport.settleUntil(() -> false, 1000);
        assertTrue(screens.editor.isEditing());
        view.findViewById(R.id.layoutEditRow).findViewById(R.id.rideScreenTopLeft).performClick();
        GlassesTestSupport.settleUntil(() -> false, 1000);
        PickerView<?> categories = view.findViewById(R.id.pickerLeft);
        // The tap lands two item heights below the picker's centre; for example, a 300 px picker
        // with 40 px items is tapped at y = 150 + 80 = 230.
        float centre = categories.getHeight() / 2f;
        touch(categories, MotionEvent.ACTION_DOWN, 10, centre + 2 * categories.itemHeight);
        touch(categories, MotionEvent.ACTION_UP, 10, centre + 2 * categories.itemHeight);
        GlassesTestSupport.settleUntil(() -> false, 1000);
        // Done saves the new screen, and the next lines wait for it to reach the glasses and the
        // server.
        view.findViewById(R.id.btnDone).performClick();
        assertTrue(GlassesTestSupport.settleUntil(() -> glasses.state.rideScreens != null && glasses.state.rideScreens.length == 2, 10000));
        assertTrue(GlassesTestSupport.settleUntil(() -> serverNames().equals("Default,Screen 2"), 10000));
        JSONObject added = serverScreens().getJSONObject(1);
        assertEquals("Screen 2", added.getString("name"));
        // The new screen's top-left field is stored under left_up on both the server and the
        // glasses.
        assertEquals("distance", added.getString("left_up"));
        assertEquals("distance", glasses.state.rideScreens[1].left_up);
        assertEquals("Using 2 of 6 screens", ((TextView) view.findViewById(R.id.txtSubtitle)).getText().toString());

        // drag the first screen by its handle below the new one (finger down, moves, up)
        RecyclerView list = screens.recyclerView;
        RideScreensRecyclerAdapter.ViewHolder first = (RideScreensRecyclerAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0);
        int[] handle = new int[2], origin = new int[2];
        first.moveButton.getLocationInWindow(handle);
        list.getLocationInWindow(origin);
        // The touch point sits 10 px inside the move handle, in the list's own coordinates: the
        // handle's window position minus the list's.
        float x = handle[0] - origin[0] + 10, y = handle[1] - origin[1] + 10;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Ten moves of one eighth of an item height each take the finger 1.25 item heights down,
        // and the UP lands at the same point. For example, a 160 px item moves in 20 px steps to
        // 200 px.
        for (int i = 1; i <= 10; i++) touch(list, MotionEvent.ACTION_MOVE, x, y + i * first.itemView.getHeight() / 8f);
        touch(list, MotionEvent.ACTION_UP, x, y + first.itemView.getHeight() * 1.25f);
        assertTrue(GlassesTestSupport.settleUntil(() -> serverNames().equals("Screen 2,Default"), 10000));
        assertEquals("Screen 2", glasses.state.rideScreens[0].name);

        // delete the new screen, confirmed in the dialog
        ((RideScreensRecyclerAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0)).deleteButton.performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_actions)).getChildAt(0).performClick();
        assertTrue(GlassesTestSupport.settleUntil(() -> serverNames().equals("Default"), 10000));
        assertTrue(GlassesTestSupport.settleUntil(() -> glasses.state.rideScreens.length == 1, 5000));
        // The adapter also drops to the one screen left.
        assertEquals(1, screens.adapter.getItemCount());
    }

    @Test
    public void atTheMaximumAddIsRefused() throws Exception {
        signedIn();
        // The loop runs max - 1 times, adding to the one screen a new user has; a maximum of 6
        // adds 5, for 6 in all.
        for (int i = 1; i < ManagerFactory.appConfiguration.getMaxRideScreens(); i++) {
            CouchManager.instance.getRideScreensRepository().newEntity();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleFragmentActivity.class)
                .putExtra(SingleFragmentActivity.EXTRA_FRAGMENT_TAG, RideScreensFragment.TAG);
        SingleFragmentActivity single = Robolectric.buildActivity(SingleFragmentActivity.class, intent).setup().get();
        // The add button is tapped with every slot taken, so a dialog must refuse it and the count
        // must stay at 6.
        single.findViewById(R.id.btnAdd).performClick();
        GlassesTestSupport.settleUntil(() -> false, 500);
        assertEquals(single.getString(R.string.max_screens_reached),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_message)).getText().toString());
        assertEquals(6, CouchManager.instance.getRideScreensRepository().getAllViewsCount());
        assertEquals("Using 6 of 6 screens", ((TextView) single.findViewById(R.id.txtSubtitle)).getText().toString());
    }

    @Test
    public void conflictMakesTheSyncTakeTheServersScreens() throws Exception {
        signedIn();
        // an edit here, not yet synced ...
        IRideScreenEntity local = CouchManager.instance.getRideScreensRepository().getScreensList().get(0);
        local.setName("Mine");
        local.save();
        EvsPhonePreferencesManager.getInstance().putBoolean(EvsPhonePreferencesManager.Keys.RIDE_SCREENS_REQUIRE_TO_SYNC, true);
        // ... while the web, later, saved two screens (without arc and layout)
        JSONArray web = new JSONArray().put(new JSONObject().put("name", "Climb").put("center", "elevation"))
                .put(new JSONObject().put("name", "Flat").put("center", "speed").put("layoutsConfigId", "down"));
        // The ut query value is 60000 ms past the current time, making the web's save count as
        // later than the local edit.
        server("POST", "/api/v2/user/ride/screenConfig?ut=" + (System.currentTimeMillis() + 60000),
                new JSONObject().put("screensInfo", new JSONObject().put("screens", web)));

        // The connectivity flag is forced before the sync service is created, since its probe
        // cannot reach its host here.
        online();
        Robolectric.buildService(ServerSyncService.class).create();
        IRideScreensRepository repository = CouchManager.instance.getRideScreensRepository();
        // the pull sets the second screen's layout last
        assertTrue(GlassesTestSupport.settleUntil(() -> repository.getAllViewsCount() == 2
                && repository.getScreensList().get(1).getLayoutType() == IRideScreenEntity.LayoutType.DOWN, 15000));
        IRideScreenEntity climb = repository.getScreensList().get(0);
        assertEquals("Climb", climb.getName());
        // The fields the web left out come back as the arc turned off and the UP layout.
        assertFalse(climb.isArcOn());
        assertEquals(IRideScreenEntity.LayoutType.UP, climb.getLayoutType());
        assertEquals("Flat", repository.getScreensList().get(1).getName());
        // The server keeps the web's screens, so the local "Mine" edit was not pushed.
        assertEquals("Climb,Flat", serverNames());
        // The default passed is true, so a missing key would fail as well: the sync must have
        // stored false.
        assertFalse(EvsPhonePreferencesManager.getInstance().getBoolean(EvsPhonePreferencesManager.Keys.RIDE_SCREENS_REQUIRE_TO_SYNC, true));
    }
}
