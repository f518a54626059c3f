/*
 * Ends the login flow after the user data request. Success and failure both call receivedUserData,
 * so the activity finishes either way.
 */
package com.zalrafen.phone.ride.fragments;

import com.zalrafen.phone.ride.utils.ZalrafenApi;

class UserDataRequestCallback implements ZalrafenApi.RequestCompleted<String> {
    private final LoginWebViewRequestCallback callback;

    UserDataRequestCallback(LoginWebViewRequestCallback aCallback) {
        callback = aCallback;
    }

    @Override
    public void RequestFailed(String s) {
        callback.fragment.receivedUserData(callback.activity);
    }

    @Override
    public void RequestCompleted(String s)
    {
       callback.fragment.receivedUserData(callback.activity);
    }
}
