/*
 * Handles the result of a login request. On failure it shows the error page on the main thread
 * through ShowErrorPageRunnable. On success it requests the user data and passes itself to
 * UserDataRequestCallback, which reaches the fragment and activity held here.
 */
package com.zalrafen.phone.ride.fragments;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.zalrafen.phone.ride.utils.ZalrafenApi;

class LoginWebViewRequestCallback implements ZalrafenApi.RequestCompleted<String> {
    /*package*/ final LoginFragment fragment;
    /*package*/ final Activity activity;

    LoginWebViewRequestCallback(LoginFragment aFragment, Activity anActivity) {
        fragment = aFragment;
        activity = anActivity;
    }

    @Override
    public void RequestFailed(String s) {
        //failed to login with webview ,take the user back to webview.
        new Handler(Looper.getMainLooper()).post(new ShowErrorPageRunnable(this));
    }

    @Override
    public void RequestCompleted(String s) {
        ZalrafenApi.updateGlassesWithAWebUserData(activity,new UserDataRequestCallback(this));
    }
}
