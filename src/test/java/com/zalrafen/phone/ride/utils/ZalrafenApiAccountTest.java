/*
 * Exercises registration, sign-in, token refresh, sign-out and refused-refresh handling in
 * ZalrafenApi against a BackendServer running in the same process. Robolectric creates the nested
 * App for each test. Its onCreate starts a server, writes the server's URL into preferences, and
 * resets static state left by an earlier application before the real startup runs. setUp takes
 * that server and application, and tearDown stops the server. Callbacks arrive on other threads,
 * so Result queues each outcome and the tests block on it.
 */
package com.zalrafen.phone.ride.utils;

import android.app.Application;
import android.content.Intent;

import com.zalrafen.phone.ride.PhoneApplication;
import com.zalrafen.phone.ride.activities.LoginActivity;
import com.zalrafen.phone.ride.data.repository.couchbase.CouchManager;
import com.zalrafen.shared.http.HTTPHelper;
import com.zalrafen.shared.http.ServerAPIManager;
import com.zalrafen.stubs.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs through ZalrafenApi against the backend stand-in, started in-process and
 * reached through the ZalrafenBaseUrl setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZalrafenApiAccountTest.App.class)
public class ZalrafenApiAccountTest {

    /** The app, pointed at a fresh stand-in through the setting before it starts. */
    public static class App extends PhoneApplication {
        /**
         * Static so the test instance can reach the server started during application creation;
         * each new App overwrites it.
         */
        public static BackendServer server;

        @Override
        public void onCreate() {
            try {
                // Port 0 leaves the choice of port to the system, and the base URL is read back
                // from the started server afterwards.
                server = BackendServer.start("127.0.0.1", 0);
                // Written before super.onCreate, so the app's own startup already reads the
                // server's URL from preferences.
                ZalrafenApi.updateSharedPreferences(this, ZalrafenApi.PREFERENCES_BASE_URL, server.getBaseUrl());
                // Hook for subclasses to leave earlier data on the phone; here it does nothing.
                earlierRun();
            } catch (Exception e) {
                // onCreate cannot throw checked exceptions, so a failed start is rethrown
                // unchecked and the test fails while the application is being created.
                throw new IllegalStateException(e);
            }
            // a new process: nothing of it started yet, no profile or field catalogue in memory
            // (the classes outlive an earlier test's application)
            ZalrafenApi.initialized = false;
            ZalrafenApi.userData = null;
            ZalrafenApi.rideConfiguration = null;
            // nor the server calls' threads of an earlier application, which take from the same
            // queues and would hold on to a call while they stand paused
            ServerAPIManager api = ServerAPIManager.getInstance();
            // On the first application no executors exist yet, so nothing is shut down.
            if (api.authenticatedExecutor != null) {
                api.authenticatedExecutor.shutdownNow();
                api.notAuthenticatedExecutor.shutdownNow();
                api.refreshTokenExecutor.shutdownNow();
            }
            // Runs last, so the real startup sees the reset fields and the fresh URL.
            super.onCreate();
        }

        /** What an earlier run of the app left on the phone; a new install has nothing. */
        protected void earlierRun() throws Exception {
        }
    }

    private BackendServer server;
    private Application app;

    @Before
    public void setUp() {
        server = App.server;
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** "ok" or the failure text handed to the callback. */
    private static class Result<T> implements ZalrafenApi.RequestCompleted<T> {
        /**
         * Hands the outcome from the callback thread to the test thread; each callback adds one
         * entry.
         */
        final BlockingQueue<String> outcome = new LinkedBlockingQueue<>();

        @Override
        public void RequestFailed(String error) {
            outcome.add("failed: " + error);
        }

        @Override
        public void RequestCompleted(T state) {
            outcome.add("ok");
        }

        String await() throws InterruptedException {
            // poll returns null after 30 seconds without an answer, which the next line turns into
            // a "no answer" failure; only the first outcome is taken.
            String result = outcome.poll(30, TimeUnit.SECONDS);
            assertNotNull("no answer", result);
            return result;
        }
    }

    private void register() throws Exception {
        Result<String> result = new Result<>();
        // A fixed address is enough because every test gets a new server with no accounts.
        ZalrafenApi.registerWithEmail(app, "ann@example.org", "secret", "Ann", "Lee", result);
        assertEquals("ok", result.await());
    }

    private String accessToken() {
        return ZalrafenApi.fetchKeyFromSharedPreferences(app, ZalrafenApi.PREFERENCES_TOKEN_KEY);
    }

    @Test
    public void registerThenSignIn_wrongPasswordGetsServerMessage() throws Exception {
        register();
        assertTrue(ZalrafenApi.isLoggedIn(app));
        assertEquals("Ann Lee", ZalrafenApi.LoggedInUserName);
        assertFalse(CouchManager.instance.getRideScreensRepository().getScreensList().isEmpty());

        String registered = accessToken();
        Result<String> signIn = new Result<>();
        ZalrafenApi.loginWithEmail(app, "ann@example.org", "secret", signIn);
        assertEquals("ok", signIn.await());
        // A successful sign-in stores a new access token, so it differs from the one registration
        // left.
        assertNotEquals(registered, accessToken());

        Result<String> wrong = new Result<>();
        ZalrafenApi.loginWithEmail(app, "ann@example.org", "guess", wrong);
        assertEquals("failed: Wrong email or password", wrong.await());
    }

    @Test
    public void expiredAccessTokenIsRefreshedOn429() throws Exception {
        register();
        String expired = accessToken();
        // Makes the stored token stale on the server, so the profile call must refresh it before
        // it can succeed.
        server.data.expireAccessTokens();

        Result<String> profile = new Result<>();
        ZalrafenApi.getUserDataAsync(app, profile);
        assertEquals("ok", profile.await());
        // The refresh replaced the stored token and kept the user signed in.
        assertNotEquals(expired, accessToken());
        assertTrue(ZalrafenApi.isLoggedIn(app));

        // an upload that meets an expired token is sent again with its file
        server.data.expireAccessTokens();
        File events = File.createTempFile("events", ".json");
        // An empty JSON array is enough content for the upload to be sent and resent.
        Files.write(events.toPath(), "[]".getBytes());
        Result<Boolean> uploaded = new Result<>();
        ZalrafenApi.uploadAnalyticEvents(app, events, uploaded);
        assertEquals("ok", uploaded.await());
    }

    @Test
    public void signOutClearsTokensAndDatabase() throws Exception {
        register();
        ZalrafenApi.Logout(app);

        assertFalse(ZalrafenApi.isLoggedIn(app));
        // Logout also removes the stored raw profile, besides the tokens.
        assertEquals("", ZalrafenApi.fetchKeyFromSharedPreferences(app, ZalrafenApi.RAW_USER_DATA_KEY));
        assertTrue(CouchManager.instance.getRideScreensRepository().getScreensList().isEmpty());
    }

    @Test
    public void refusedRefreshSignsOutAndOpensLoginInNewTask() throws Exception {
        register();
        // another client uses the refresh token up, so the app's refresh is refused (401)
        String refresh = ZalrafenApi.fetchKeyFromSharedPreferences(app, ZalrafenApi.PREFERENCES_REFRESH_TOKEN_KEY);
        // Spends the refresh token directly over HTTP, so the app's own later refresh attempt is
        // refused.
        HTTPHelper.httpGet(server.getBaseUrl() + "/auth/v2/refresh_token/?refresh_token=" + refresh,
                Collections.singletonMap("Authorization", "Bearer " + refresh), 5000);
        server.data.expireAccessTokens();

        // The result is ignored; the test watches for the login screen instead.
        ZalrafenApi.getUserDataAsync(app, new Result<>());
        Intent login = null;
        // The login screen is started from a background thread, so this polls up to 300 times at
        // 100 ms, about 30 seconds, before giving up.
        for (int i = 0; i < 300 && login == null; i++) {
            Thread.sleep(100);
            login = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("login screen not opened", login);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Starting an activity from an application context needs FLAG_ACTIVITY_NEW_TASK, so its
        // absence fails here.
        assertTrue("started from the application context without a new task",
                (login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(ZalrafenApi.isLoggedIn(app));
    }
}
