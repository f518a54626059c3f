/*
 * Launches HomeScreenActivity from three saved states and reads the next activity it starts to see
 * where start-up sends the user. With no tokens it starts login. With tokens alone it starts the
 * initial set-up. With tokens, a saved glasses address and first-time setup done, it starts
 * nothing and stays on home.
 */
package com.zalrafen.phone.ride.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zalrafen.phone.ride.AppStart;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.utils.ZalrafenApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher's start-up choice: who is not signed in goes to login, who has not set up (no
 * glasses) goes to the initial set-up, and who has set up stays on home.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpChoiceTest {

    @Before
    public void startProcess() throws Exception {
        // Installs the content providers before each test, as a process start would, before home
        // reads any preferences.
        AppStart.installContentProviders(RuntimeEnvironment.getApplication());
    }

    private Intent launch() {
        Robolectric.buildActivity(HomeScreenActivity.class).setup();
        // Gives null when home started no other activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void freshInstallGoesToLogin() {
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void signedInWithoutGlassesGoesToInitialSetup() {
        ZalrafenApi.saveTokens(RuntimeEnvironment.getApplication(), "access", "refresh");
        assertEquals(InitialSetupActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void setUpGoesToHome() {
        Application app = RuntimeEnvironment.getApplication();
        ZalrafenApi.saveTokens(app, "access", "refresh");
        EvsPhonePreferencesManager preferences = EvsPhonePreferencesManager.getInstance();
        // Only saving an address matters here; nothing is connected to it.
        preferences.putString(EvsPhonePreferencesManager.Keys.CONNECT_BLUETOOTH, "00:11:22:33:44:55");
        preferences.putBoolean(EvsPhonePreferencesManager.Keys.FIRST_TIME_SETUP, false);
        assertNull(launch());
    }
}
