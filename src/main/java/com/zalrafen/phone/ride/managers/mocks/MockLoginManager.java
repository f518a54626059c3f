/*
 * Replaces the real login flow. login records the login type and, half a second later on
 * mainHandler, tells each LoginListener of success or failure according to loginSucceeds at that
 * moment. The simulator action flips the flag, and the parent's context, Facebook id and
 * activity-result hooks are replaced with empty methods.
 */
package com.zalrafen.phone.ride.managers.mocks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.zalrafen.phone.ride.managers.EvsLoginManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.widgets.CustomDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Login manager for testing without Facebook or Google: a login answers after half a second with
 * success or failure, as set from the simulator.
 */
public class MockLoginManager extends EvsLoginManager implements IMockManager {

    /**
     * Read when the delayed callback runs, not when login is called, so flipping it within the 500
     * ms changes the outcome.
     */
    public boolean loginSucceeds = true;

    public MockLoginManager() {
        super();
        ManagerFactory.addActiveMockManager(this);
    }

    @Override
    public void onContextChanged() {
    }

    @Override
    public void updateFacebookApplicationId() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void login(Activity activity, final LoginType loginType) {
        // Stored on the manager; the delayed callback itself uses the final parameter.
        this.loginType = loginType;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                forEach(new Callback<LoginListener>() {
                    @Override
                    public void on(LoginListener listener) {
                        if (!loginSucceeds) {
                            listener.loginFailed(loginType, "Mock login failed");
                        } else if (loginType == LoginType.GOOGLE) {
                            listener.googleLoginSucceeded("mock-google-code", "mock-google-token");
                        } else if (loginType == LoginType.FACEBOOK) {
                            listener.facebookLoginSucceeded("mock-facebook-token");
                        }
                    }
                });
            }
        }, 500);
    }

    @Override
    public List<MockAction> getActions() {
        List<MockAction> actions = new ArrayList<>();
        // The label names the outcome after a tap, the opposite of the current flag. It is fixed
        // when the action list is built.
        actions.add(new MockAction("Login " + (loginSucceeds ? "FAILS" : "SUCCEEDS") + " from now", CustomDialog.Action.ActionType.INFO,
                new CustomDialog.DialogListener() {
                    @Override
                    public void buttonTapped(CustomDialog dialog, View view) {
                        loginSucceeds = !loginSucceeds;
                    }
                }));
        return actions;
    }

    @Override
    public View getCustomView(Context context) {
        TextView tv = new TextView(context);
        tv.setTextColor(Color.BLACK);
        tv.setText("Login should " + (loginSucceeds ? "SUCCEED" : "FAIL"));
        return tv;
    }

    @Override
    public String getTitle() {
        return "Login";
    }
}
