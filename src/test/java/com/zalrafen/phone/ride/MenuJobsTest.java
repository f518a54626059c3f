/*
 * Drives the side menu's screens end to end under Robolectric. A user signs up through the app's
 * API against the backend server, the glasses are switched on and saved as paired, and
 * openFromMenu taps a home menu entry and builds the activity that tap starts. The tests then
 * check what each screen shows, what reaches the glasses, which intents start and which zip files
 * are attached. setUp clears FileProvider's static root cache, and tearDown stops the app with the
 * glasses and then the server, so a test does not see an earlier test's state. One test also talks
 * to the backend directly as a second user to check location sharing in both directions.
 */
package com.zalrafen.phone.ride;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;

import com.zalrafen.phone.ride.activities.HomeScreenActivity;
import com.zalrafen.phone.ride.activities.LoginActivity;
import com.zalrafen.phone.ride.bt.service.GlassesTestSupport;
import com.zalrafen.phone.ride.data.repository.couchbase.CouchManager;
import com.zalrafen.phone.ride.fragments.HomeJobsTest;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.EvsFriendsManager;
import com.zalrafen.phone.ride.managers.EvsLocationManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.NetworkManager;
import com.zalrafen.phone.ride.utils.FileUtils;
import com.zalrafen.phone.ride.utils.PhoneToast;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.ZalrafenApiAccountTest;
import com.zalrafen.phone.ride.widgets.CustomDialog;
import com.zalrafen.shared.events.toGlasses.EventType;
import com.zalrafen.shared.http.HTTPHelper;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The side menu's screens (profile, about, bug report) of a signed-in user, against the backend
 * stand-in (started by the test app) and the glasses stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZalrafenApiAccountTest.App.class, qualifiers = "w360dp-h640dp-xhdpi")
public class MenuJobsTest {
    Application app;
    /**
     * Comes from the test application, which starts it, and is stopped after every test.
     */
    BackendServer server;
    /**
     * Stays null unless a test switches the glasses on, so tearDown only stops the app when there
     * is something to stop.
     */
    GlassesStandIn glasses;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ZalrafenApiAccountTest.App.server;
        // Installs the content providers as a process start would, so the FileProvider that shares
        // the bug report's zips exists.
        AppStart.installContentProviders(app);
        // each run of the app is a fresh process on a phone; here the FileProvider keeps the file
        // roots (the folders) of an earlier test
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache is a private static field, so it is reached by reflection; clearing it makes
        // the provider read its roots again for this test's application.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        if (glasses != null) {
            GlassesTestSupport.stopApp(glasses);
        }
        server.stop();
    }

    /** Signs up through the app's API, with the glasses. */
    void signedInWithGlasses(String email, String first, String last) throws Exception {
        // The callback may run on another thread, so its result goes through a queue. poll gives
        // null after 30 seconds, and that null fails the assert.
        final BlockingQueue<String> outcome = new LinkedBlockingQueue<>();
        ZalrafenApi.registerWithEmail(app, email, "secret", first, last, new ZalrafenApi.RequestCompleted<String>() {
            public void RequestFailed(String error) { outcome.add("failed: " + error); }
            public void RequestCompleted(String state) { outcome.add("ok"); }
        });
        assertEquals("ok", outcome.poll(30, TimeUnit.SECONDS));
        withGlasses();
    }

    /** The set-up counts as done with the stand-in paired. */
    void withGlasses() {
        glasses = GlassesTestSupport.switchOnGlasses(app);
        // Saves the glasses' address as the device to connect to and marks first-time setup as
        // done, so launching home stays on home instead of going to the initial set-up.
        EvsPhonePreferencesManager.getInstance().putString(EvsPhonePreferencesManager.Keys.CONNECT_BLUETOOTH, glasses.device.getAddress());
        EvsPhonePreferencesManager.getInstance().putBoolean(EvsPhonePreferencesManager.Keys.FIRST_TIME_SETUP, false);
    }

    /** Taps the side menu's entry on home and opens the screen it starts. */
    Activity openFromMenu(int menuText) throws Exception {
        org.robolectric.android.controller.ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        HomeScreenActivity home = controller.get();
        // A condition that never holds makes this simply let the app run for one second, so home
        // finishes loading before the menu is tapped.
        GlassesTestSupport.settleUntil(() -> false, 1000);
        for (int i = 0; i < HomeScreenActivity.MENU_ITEMS.length; i++) {
            // Entries are matched by their string resource; a matching index is passed as both the
            // position and the id.
            if (HomeScreenActivity.MENU_ITEMS[i].stringResource == menuText) {
                home.onItemClick(null, null, i, i);
            }
        }
        Intent[] started = new Intent[1];
        // The one-element array carries the intent out of the lambda; the wait gives up after
        // three seconds.
        GlassesTestSupport.settleUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 3000);
        // Pauses and stops home as leaving it would, before the new screen is built.
        controller.pause().stop();
        // Builds the started class, found by name, with the started intent, so the screen gets
        // whatever extras the menu tap put in.
        return (Activity) Robolectric.buildActivity(Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class), started[0]).setup().get();
    }

    /** The profile's rows, one a line. */
    static String shown(ListView list) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's view is read as a TextView, and the rows are joined with newlines so that
            // contains() can match a whole row.
            shown.append(((android.widget.TextView) list.getAdapter().getView(i, null, list)).getText()).append('\n');
        }
        return shown.toString();
    }

    static boolean toastShown(String message) {
        // Waits up to eight seconds for the visible toast to carry exactly this message.
        return GlassesTestSupport.settleUntil(() -> PhoneToast.visibleToaster != null && message.equals(PhoneToast.visibleToaster.message), 8000);
    }

    @Test
    public void profileShowsTheUserSyncsScreensToTheGlassesAndSignsOut() throws Exception {
        signedInWithGlasses("ann@example.org", "Ann", "Lee");
        Activity profile = openFromMenu(R.string.menu_profile);
        ZalrafenFragment fragment = (ZalrafenFragment) ((android.support.v4.app.FragmentActivity) profile).getSupportFragmentManager().findFragmentById(R.id.contentView);
        String shown = shown(fragment._headerLv.listView);
        assertTrue(shown, shown.contains("email: ann@example.org"));
        assertTrue(shown, shown.contains("first name: Ann"));

        // The link starts only after the profile opens, so the sync below has a connected link to
        // send over.
        GlassesTestSupport.startLink(glasses);
        profile.findViewById(R.id.syncScreensFile).performClick();
        // Waits up to ten seconds for the profile event, and checks that it carries the email and
        // a layouts config id.
        GlassesStandIn.Received screens = glasses.await(EventType.USER_WEB_PREFERENCES, 10000);
        assertNotNull("the profile with its screens reaches the glasses", screens);
        assertTrue(screens.json, screens.json.contains("ann@example.org") && screens.json.contains("layoutsConfigId"));
        assertTrue(toastShown("Ride screens were synced to glasses"));

        // without glasses: refused with its message
        ManagerFactory.getBtService().clearConfiguredDevice();
        // Forgetting the configured device drops the link; the wait lasts until the glasses report
        // it gone.
        GlassesTestSupport.settleUntil(() -> !glasses.isLinked(), 5000);
        profile.findViewById(R.id.syncScreensFile).performClick();
        assertTrue(toastShown(profile.getString(R.string.not_connected_to_glasses)));

        profile.findViewById(R.id.zalrafen_logout).performClick();
        // Logout finishes the profile screen, starts login, drops the tokens and empties the
        // cached ride screens, all of which are checked here.
        assertTrue(profile.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ZalrafenApi.isLoggedIn(app));
        assertTrue(CouchManager.instance.getRideScreensRepository().getScreensList().isEmpty());
    }

    /** Ann signed up in an earlier run of the app whose profile fetch failed: her tokens are kept, no profile. */
    public static class SignedUpWithoutProfile extends ZalrafenApiAccountTest.App {
        @Override
        protected void earlierRun() throws Exception {
            byte[] body = new JSONObject().put("email", "ann@example.org").put("password", "secret")
                    .put("firstName", "Ann").put("lastName", "Lee").toString().getBytes(StandardCharsets.UTF_8);
            // A plain post with no token and a five-second timeout, made before the app's own API
            // is used.
            HTTPHelper.HTTPReply reply = HTTPHelper.httpPost(server.getBaseUrl() + "/auth/v2/mobile/local/register", null, body, 5000);
            // The reply is an envelope whose content field is itself a JSON string, so it is
            // parsed twice to reach the tokens.
            JSONObject tokens = new JSONObject(new JSONObject(new String(reply.data, StandardCharsets.UTF_8)).getString("content"));
            ZalrafenApi.updateSharedPreferences(this, ZalrafenApi.PREFERENCES_TOKEN_KEY, tokens.getString("accessToken"));
            ZalrafenApi.updateSharedPreferences(this, ZalrafenApi.PREFERENCES_REFRESH_TOKEN_KEY, tokens.getString("refreshToken"));
        }
    }

    @Test
    @Config(application = SignedUpWithoutProfile.class)
    public void theNextStartFetchesAProfileTheSignUpMissed() throws Exception {
        // The start-up profile fetch stores the full name "Ann Lee" in shared preferences; the
        // wait allows ten seconds.
        assertTrue(GlassesTestSupport.settleUntil(() -> "Ann Lee".equals(ZalrafenApi.fetchKeyFromSharedPreferences(app, ZalrafenApi.PREFERENCES_NAME_KEY)), 10000));
        withGlasses();
        Activity profile = openFromMenu(R.string.menu_profile);
        ZalrafenFragment fragment = (ZalrafenFragment) ((android.support.v4.app.FragmentActivity) profile).getSupportFragmentManager().findFragmentById(R.id.contentView);
        // The logout button's text includes the fetched name, which shows the cached profile
        // reached the screen.
        assertEquals("logout Ann Lee", fragment.logoutButton.getText().toString());
        assertTrue(shown(fragment._headerLv.listView).contains("first name: Ann"));
        // settings shows the profile's units
        Activity settings = openFromMenu(R.string.menu_settings);
        // Settings must show the metric label, as the profile's units.
        assertNotNull(HomeJobsTest.find(settings.getWindow().getDecorView(), settings.getString(R.string.metric)));
    }

    @Test
    public void bugReportMailsTheGlassesAndPhoneLogs() throws Exception {
        signedInWithGlasses("ann@example.org", "Ann", "Lee");
        GlassesTestSupport.startLink(glasses);
        Activity report = openFromMenu(R.string.menu_bug_report);
        // the phone's log has its first file
        File phoneLogs = new File(FileUtils.getLogsDir(app));
        // Waits until the phone log has written its first file, so the app's zip has a logcat file
        // to pack.
        GlassesTestSupport.settleUntil(() -> phoneLogs.list().length > 0, 5000);

        // an event twenty minutes after midnight
        report.findViewById(R.id.txtTime).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(0, 20);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picked time, zero hours and twenty minutes, is shown as two-digit hours and minutes.
        assertEquals("00:20", ((TextView) report.findViewById(R.id.txtTime)).getText().toString());
        ((TextView) report.findViewById(R.id.txtDescription)).setText("Screen froze on the climb");
        assertTrue(shadowOf(report).clickMenuItem(R.id.menu_submit));

        Intent[] chooser = new Intent[1];
        // Submitting collects logs from both sides before it starts a chooser, so the wait allows
        // fifteen seconds.
        assertTrue(GlassesTestSupport.settleUntil(() -> (chooser[0] = shadowOf(app).getNextStartedActivity()) != null, 15000));
        // A timeout of zero means the bug report request must already be among the events the
        // glasses received.
        assertNotNull(glasses.await(EventType.GENERATE_BUG_REPORT, 0));
        // The chooser wraps the mail intent in its EXTRA_INTENT extra.
        Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support.stage@acme.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Screen froze on the climb"));
        // The body must hold a line of two digits, colon, two digits, colon, four digits, then the
        // picked time 00:20.
        assertTrue(Pattern.compile("Event Local Time: \\d\\d:\\d\\d:\\d{4}, 00:20\n").matcher(mail.getStringExtra(Intent.EXTRA_TEXT)).find());
        List<Uri> zips = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // With the glasses linked there are two attachments: the glasses' zip first, then the
        // app's.
        assertEquals(2, zips.size());
        File logsDir = ((BugReportActivity) report).getDefaultLogsDir();
        assertTrue(entries(zips.get(0), new File(logsDir, "glassesLogs.zip")).contains("glasses.log"));
        // The app's zip must hold at least one logcat file from the phone log folder.
        assertTrue(entries(zips.get(1), new File(logsDir, "appLogs.zip")).stream().anyMatch(name -> name.startsWith("logcat_")));
        assertTrue(report.isFinishing());
    }

    @Test
    public void bugReportNeedsADescriptionAndWithoutGlassesSendsThePhoneLogsOnly() throws Exception {
        signedInWithGlasses("ann@example.org", "Ann", "Lee");
        BugReportActivity report = (BugReportActivity) openFromMenu(R.string.menu_bug_report);
        // The link starts and is then forgotten, so the report goes out while the glasses are not
        // connected.
        GlassesTestSupport.startLink(glasses);
        // the glasses are forgotten
        ManagerFactory.getBtService().clearConfiguredDevice();
        GlassesTestSupport.settleUntil(() -> !glasses.isLinked(), 5000);
        report.findViewById(R.id.txtTime).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A time alone is not enough: submit stays disabled until a description is typed.
        assertFalse(report.mMenu.findItem(R.id.menu_submit).isEnabled());
        ((TextView) report.findViewById(R.id.txtDescription)).setText("No glasses today");
        assertTrue(report.mMenu.findItem(R.id.menu_submit).isEnabled());

        shadowOf(report).clickMenuItem(R.id.menu_submit);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Without glasses, submit first asks whether to send anyway.
        assertEquals(report.getString(R.string.raptor_not_connected_send_bug), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued main-thread work so the chooser is started before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        List<Uri> zips = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Only the app's zip is attached when the glasses are not connected.
        assertEquals(1, zips.size());
        assertTrue(zips.get(0).getPath().endsWith("/appLogs.zip"));
    }

    /** The names in a zip file shared through the app's FileProvider. */
    static List<String> entries(Uri uri, File zip) throws Exception {
        // The uri must come from the app's FileProvider authority and name this zip.
        assertEquals("com.zalrafen.phone.ride.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/" + zip.getName()));
        List<String> names = new ArrayList<>();
        // The entries are read from the file on disk, which the uri was just shown to name.
        try (ZipFile in = new ZipFile(zip)) {
            in.stream().forEach(entry -> names.add(entry.getName()));
        }
        return names;
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheServersTerms() throws Exception {
        signedInWithGlasses("ann@example.org", "Ann", "Lee");
        Activity about = openFromMenu(R.string.menu_about);
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The version line is the about_version string filled with the package's versionName.
        assertEquals(about.getString(R.string.about_version, version), ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
        about.findViewById(R.id.btnTermsAndConditions).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The terms open in a view intent on the backend's own base URL plus the legal path.
        assertEquals(server.getBaseUrl() + "/pub/legal/terms", browser.getDataString());
    }

    /** A request of another phone to the backend stand-in: the envelope's content. */
    JSONObject post(String path, String bearer, JSONObject body) throws Exception {
        // A plain connection acts as a phone other than the one under test, bypassing the app's
        // API and its stored tokens.
        HttpURLConnection http = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        if (bearer != null) {
            http.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        http.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // The \A delimiter makes next() read the whole reply; its content field is a JSON string,
        // so it is parsed twice.
        try (Scanner in = new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(new JSONObject(in.next()).getString("content"));
        }
    }

    JSONObject bobAt(String bobToken, double lat, double lon) throws Exception {
        // Reports the second user's position under device id BOB001 and asks for up to 10 users
        // within 5000 of it.
        return post("/api/v2/friends/update_location_and_get_friends/", bobToken, new JSONObject()
                .put("deviceId", "BOB001").put("lat", lat).put("lon", lon).put("maxRadius", 5000).put("maxUsers", 10).put("lastSeenBefore", 10));
    }

    boolean glassesGot(EventType type, String text) {
        // Scans every event the glasses have received so far, not just the latest one.
        return glasses.received.stream().anyMatch(r -> r.type == type && r.json.contains(text));
    }

    @Test
    public void twoUsersSharingNearEachOtherSeeEachOtherUntilTheTimeIsUp() throws Exception {
        // Bob, on his phone, shares his position in the park
        String bob = post("/auth/v2/mobile/local/register", null, new JSONObject().put("email", "bob@example.org")
                .put("password", "pw").put("firstName", "Bob").put("lastName", "Ray").put("deviceId", "BOB001")).getString("accessToken");
        // With nobody else sharing, the second user sees no one.
        assertEquals(0, bobAt(bob, 52.5200, 13.4050).getJSONArray("friendsDynamic").length());

        // Ann's phone is 400 m away; she turns sharing on for an hour from home's friends widget
        signedInWithGlasses("ann@example.org", "Ann", "Lee");
        // an earlier test's location manager holds that test's application
        ManagerFactory.locationManager = new EvsLocationManager();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // 52.5236 against the second user's 52.5200 is 0.0036 degrees of latitude, about 400 m at
        // roughly 111 km a degree.
        here.setLatitude(52.5236);
        here.setLongitude(13.4050);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // the public host that the app probes for internet is out of this machine's reach
        ((NetworkManager) ManagerFactory.networkManager).networkReceiver.connectedInternet = true;
        GlassesTestSupport.startLink(glasses);
        // Waits for home to inflate the friends widget before tapping it.
        GlassesTestSupport.settleUntil(() -> home.findViewById(R.id.liveFriends) != null, 3000);
        home.findViewById(R.id.liveFriends).performClick();
        GlassesTestSupport.settleUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog, 3000);
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_actions)).getChildAt(0).performClick();
        TextView widget = home.findViewById(R.id.liveFriends).findViewById(R.id.txtLiveFriends);
        // After the dialog's first action, the widget shows the "live until" text.
        assertTrue(widget.getText().toString(), widget.getText().toString().startsWith(app.getString(R.string.friends_live_until)));

        // her location goes up, Bob comes back with his name, on the phone and to the glasses
        assertTrue(GlassesTestSupport.settleUntil(() -> EvsFriendsManager.instance.getFriendsMetaDataMap().values().stream()
                .anyMatch(f -> f.getFriendInformation() != null && "Bob Ray".equals(f.getFriendInformation().getDisplayName())), 60000));
        // The friend's data and name must both reach the glasses, by device id and by display
        // name.
        assertTrue(GlassesTestSupport.settleUntil(() -> glassesGot(EventType.FRIENDS_DATA, "BOB001") && glassesGot(EventType.FRIENDS_INFO, "Bob Ray"), 5000));
        // and Bob sees Ann
        JSONObject seenByBob = bobAt(bob, 52.5200, 13.4050).getJSONArray("friendsDynamic").getJSONObject(0);
        // The second user's reply lists this phone by the app's short device id under the key "d".
        assertEquals(ZalrafenApi.getShortEvsDeviceUUID(app), seenByBob.getString("d"));

        // an hour later sharing ends and the glasses drop their friends
        EvsPhonePreferencesManager.getInstance().putLong(EvsPhonePreferencesManager.Keys.FRIENDS_POLL_END_TIME_UTC, System.currentTimeMillis() - 1);
        assertTrue(GlassesTestSupport.settleUntil(() -> app.getString(R.string.friends_not_sharing).equals(widget.getText().toString()), 60000));
        // Sharing is switched off in preferences; the default of true only comes back if the key
        // is missing.
        assertFalse(EvsPhonePreferencesManager.getInstance().getBoolean(EvsPhonePreferencesManager.Keys.SHARE_LOCATION_WITH_FRIENDS, true));
        assertTrue(EvsFriendsManager.instance.getFriendsMetaDataMap().isEmpty());
        // The last friends event sent to the glasses must have an empty body, which clears their
        // list.
        assertTrue(GlassesTestSupport.settleUntil(() -> glasses.received.stream().filter(r -> r.type == EventType.FRIENDS_DATA)
                .reduce((first, last) -> last).get().json.isEmpty(), 5000));
    }
}
