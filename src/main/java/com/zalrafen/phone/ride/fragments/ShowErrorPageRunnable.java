/*
 * Shows the login fragment's error page; LoginWebViewRequestCallback posts it to the main looper
 * when login fails.
 */
package com.zalrafen.phone.ride.fragments;

class ShowErrorPageRunnable implements Runnable {
    private final LoginWebViewRequestCallback callback;

    ShowErrorPageRunnable(LoginWebViewRequestCallback aCallback) {callback = aCallback;}

    public void run() {
        callback.fragment.showErrorPage();
    }

}
