package com.zalrafen.phone.ride.activities;

import android.content.Intent;
import android.os.Bundle;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.fragments.LoginNativeFragment;
import com.zalrafen.phone.ride.managers.ManagerFactory;

/**
 * The sign-in screen (LoginNativeFragment). Facebook and Google sign-in answer through
 * onActivityResult, which goes on to the login manager. The fragment finishes this activity once
 * signed in.
 */
public class LoginActivity extends BaseActivity {
    public static final String TAG = "LoginActivity";

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // On re-creation the fragment manager restores the fragment; adding it again would stack a
        // second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contentView, new LoginNativeFragment(), LoginNativeFragment.TAG)
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the login manager whatever the request code, so telling Facebook
        // and Google results apart is left to it.
        ManagerFactory.loginManager.onActivityResult(requestCode, resultCode, data);
    }
}
