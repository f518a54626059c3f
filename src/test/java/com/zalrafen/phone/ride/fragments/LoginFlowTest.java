/*
 * Works the login screen as a user would, against the test application's server. First it
 * registers a new e-mail account and sees the initial setup start. Then, after all data is
 * cleared, it signs in with a wrong password and sees the server's message. The register and
 * sign-in forms share view ids, so the helpers find the visible view with an id, type into it or
 * click it, and advance the main looper. awaitAnswer polls until the activity finishes or shows an
 * error. tearDown stops the server.
 */
package com.zalrafen.phone.ride.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalrafen.phone.ride.AppStart;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.InitialSetupActivity;
import com.zalrafen.phone.ride.activities.LoginActivity;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.NetworkManager;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.ZalrafenApiAccountTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen as a user works it, against the backend stand-in (started by the test app). */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZalrafenApiAccountTest.App.class)
public class LoginFlowTest {

    @After
    public void tearDown() {
        ZalrafenApiAccountTest.App.server.stop();
    }

    private static void settle() {
        // idleFor moves the main looper's clock 2 s ahead, running every task due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The register and sign-in forms hold the same ids: the view of the form on screen. */
    private static View shown(View view, int id) {
        // Depth-first: returns the first view with the id that is shown, so the hidden form's copy
        // is passed over; null when none is shown.
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void type(Activity login, int id, String text) {
        ((TextView) shown(login.getWindow().getDecorView(), id)).setText(text);
    }

    private static void tap(Activity login, int id) {
        // Each click is followed by settle, so the screen has changed before the next step.
        shown(login.getWindow().getDecorView(), id).performClick();
        settle();
    }

    /** Waits for the server's answer to reach the screen: the activity finishing, or an error shown. */
    private static void awaitAnswer(Activity login) throws InterruptedException {
        TextView error = login.findViewById(R.id.txtError);
        // Up to 100 rounds of a 100 ms real sleep, which gives the server time to answer, and a 2
        // s looper advance. It stops early once the activity finishes or the error label has text.
        // It returns quietly on timeout, leaving the asserts after it to fail.
        for (int i = 0; i < 100 && !login.isFinishing() && error.getText().length() == 0; i++) {
            Thread.sleep(100);
            settle();
        }
    }

    @Test
    public void newUserRegistersThenReachesInitialSetup_wrongPasswordShowsServerMessage() throws Exception {
        // The content providers are installed before the login activity is built.
        AppStart.installContentProviders(RuntimeEnvironment.getApplication());
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle();

        // The terms box unticked refuses the e-mail forms.
        tap(login, R.id.emailRegisterButton);
        // With the terms box unticked, the register tap leaves the register form's first-name
        // field hidden.
        assertFalse(login.findViewById(R.id.txtFirstName).isShown());

        ((CheckBox) login.findViewById(R.id.checkboxAgree)).setChecked(true);
        tap(login, R.id.emailRegisterButton);
        type(login, R.id.txtFirstName, "Dana");
        type(login, R.id.txtLastName, "Rider");
        type(login, R.id.txtEmail, "dana@example.org");
        type(login, R.id.txtPassword, "pedal-on");
        // Submits the register form; the answer arrives asynchronously and awaitAnswer waits for
        // it.
        tap(login, R.id.btnCreateOrLogin);
        awaitAnswer(login);

        assertTrue(login.isFinishing());
        assertTrue(ZalrafenApi.isLoggedIn(login));
        // Success finishes login and starts InitialSetupActivity.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InitialSetupActivity.class.getName(), next.getComponent().getClassName());

        // Signed out again, the same user signs in with a wrong password.
        ZalrafenApi.clearAllData(login);
        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle();
        ((CheckBox) again.findViewById(R.id.checkboxAgree)).setChecked(true);
        tap(again, R.id.emailLoginButton);
        // Sign-in first probes a public host for internet, which this machine has no route to.
        ((NetworkManager) ManagerFactory.networkManager).networkReceiver.connectedInternet = true;
        type(again, R.id.txtEmail, "dana@example.org");
        type(again, R.id.txtPassword, "wrong");
        tap(again, R.id.btnCreateOrLogin);
        awaitAnswer(again);

        // A wrong password keeps the screen open, shows the server's text in txtError and leaves
        // the user signed out.
        assertFalse(again.isFinishing());
        String shown = ((TextView) again.findViewById(R.id.txtError)).getText().toString();
        assertTrue(shown, shown.contains("Wrong email or password"));
        assertFalse(ZalrafenApi.isLoggedIn(again));
    }
}
