/*
 * Hosts a web login page in a WebView and switches between three screens: the page itself, a
 * progress dialog and an error layout. Every switch goes through WebViewStateHandler on the main
 * looper, which keeps at most one pending state message, so the latest request wins. WebView
 * progress callbacks drive the switch between page and dialog until ignoreLoadToDismissDialog is
 * set, either by an intercepted URL or by the error page. After login, receivedUserData starts
 * follow-up work, may open initial setup, and finishes the host activity.
 * LoginWebViewRequestCallback, UserDataRequestCallback and ShowErrorPageRunnable call back into
 * this class.
 */
package com.zalrafen.phone.ride.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrafen.phone.ride.BaseFragment;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.InitialSetupActivity;
import com.zalrafen.phone.ride.bt.service.IGlassesService;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.receivers.RideBroadcastReceiver;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAAction;
import com.zalrafen.phone.ride.utils.analytics.PhoneGACategory;
import com.zalrafen.phone.ride.utils.analytics.PhoneGALabel;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAManager;

public class LoginFragment extends BaseFragment {
    public final static String TAG = "LoginFragment";
    public WebView mWebview;
    public ProgressDialog mWebProgress;
    public RideBroadcastReceiver rideBroadcastReceiver;
    public View errorLayout;
    public WebViewStateHandler handler;
    /**
     * The WebView visibility targeted by the current or last fade; it is false until the first
     * fade-in.
     */
    public boolean fadeInState;

    private void fadeWebView(boolean fadeIn){
        // A repeated call for the same target does nothing, so the many progress callbacks do not
        // restart the animation.
        if (fadeInState==fadeIn){
            return;
        }
        fadeInState=fadeIn;
        // Cancels a running fade so the new one starts from the current alpha.
        mWebview.clearAnimation();
        if (fadeIn){
            // A fade-in starts fully transparent but visible, so the alpha animation can be seen.
            mWebview.setAlpha(0.0f);
            mWebview.setVisibility(View.VISIBLE);
        }

        UIUtils.animate(mWebview)
                .alpha(fadeIn?1.0f:0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Reads fadeInState rather than the argument, so if another fade was
                        // requested meanwhile, the end state follows the latest request.
                        if (!fadeInState){
                            mWebview.setAlpha(0.0f);
                            mWebview.setVisibility(View.GONE);
                        }
                        else{
                            mWebview.setAlpha(1.0f);
                            mWebview.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }
    /**
     * Being a static nested class, it holds no implicit fragment reference; the fragment travels
     * in Message.obj instead.
     */
    private static class WebViewStateHandler extends Handler{
        public static final int DISMISS_PROGRESS_SHOW_WEBVIEW = 101;
        public static final int HIDE_WEBVIEW_SHOW_PROGRESS = 102;
        public static final int DISMISS_PROGRESS_SHOW_ERROR = 103;

        public WebViewStateHandler(Looper looper) {
            super(looper);
        }

        public void clearStack(){
            removeMessages(DISMISS_PROGRESS_SHOW_WEBVIEW);
            removeMessages(HIDE_WEBVIEW_SHOW_PROGRESS);
            removeMessages(DISMISS_PROGRESS_SHOW_ERROR);
        }

        /**
         * Removes all pending state messages before queuing the new one, so only the last
         * requested state is applied. For example, a HIDE_WEBVIEW_SHOW_PROGRESS queued with a 300
         * ms delay is removed if the page reaches 100 percent first and
         * DISMISS_PROGRESS_SHOW_WEBVIEW is sent.
         */
        public void sendSingleMessage(int what,long delayMillis,LoginFragment fragment){
            Message msg = this.obtainMessage();
            msg.what = what;
            msg.obj = fragment;
            clearStack();
            this.sendMessageDelayed(msg,delayMillis);
        }

        private void handleSingleMessage(Message msg){
            LoginFragment fragment = (LoginFragment) msg.obj;
            if (fragment==null){
                return;
            }
            switch (msg.what){
                case DISMISS_PROGRESS_SHOW_WEBVIEW:
                    fragment.fadeWebView(true);
                    if (fragment.mWebProgress != null && fragment.mWebProgress.isShowing()) {
                        fragment.mWebProgress.dismiss();
                    }
                    break;
                case HIDE_WEBVIEW_SHOW_PROGRESS:
                    fragment.fadeWebView(false);
                    fragment.mWebProgress.show();
                    break;
                case DISMISS_PROGRESS_SHOW_ERROR:
                    if (fragment.mWebProgress != null && fragment.mWebProgress.isShowing()) {
                        fragment.mWebProgress.dismiss();
                    }
                    fragment.fadeWebView(false);
                    fragment.errorLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }
        @Override
        public void handleMessage(Message msg) {
            // An exception from a state change is printed and swallowed, so it does not propagate
            // out of the main looper.
            try {
                handleSingleMessage(msg);
            }
            catch (Throwable t){
                t.printStackTrace();
            }
        }
    }

    /**
     * While true, WebView progress no longer toggles the dialog and the page. It is set when the
     * intercepted URL is hit or the error page is shown, and cleared in receivedUserData.
     */
    public boolean ignoreLoadToDismissDialog = false;

    public void backOnWebView() {
        mWebview.goBack();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater , ViewGroup container,  Bundle savedInstanceState) {
        // Bound to the main looper so that state messages run on the UI thread, where the views
        // may be touched.
        handler = new WebViewStateHandler(Looper.getMainLooper());

        View view = inflater.inflate(R.layout.fragment_login, container, false);
        errorLayout = view.findViewById(R.id.error_layout);
        view.findViewById(R.id.error_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadLoginPage();
            }
        });
        View skipButton = view.findViewById(R.id.skip_button);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip leaves login by finishing the host activity.
                getActivity().finish();
            }
        });
        errorLayout.setVisibility(View.GONE);
        mWebview = ((WebView) view.findViewById(R.id.web_zalrafen_login));
        final WebSettings webSettings = mWebview.getSettings();
        webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 7.1.1; Build/NOF27B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.83 Mobile Safari/537.36");
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        mWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) { //the loading page life time.
                Activity activity = LoginFragment.this.getActivity();
                // At progress 100 the page is shown at once. Lower values schedule the dialog 300
                // ms later, so a page that completes within that time cancels the pending message
                // and the dialog never appears.
                if (!ignoreLoadToDismissDialog && activity!=null) {
                    if (progress >= 100) {
                        handler.sendSingleMessage(WebViewStateHandler.DISMISS_PROGRESS_SHOW_WEBVIEW,0,LoginFragment.this);
                    } else if(!mWebProgress.isShowing()) {
                        handler.sendSingleMessage(WebViewStateHandler.HIDE_WEBVIEW_SHOW_PROGRESS,300,LoginFragment.this);
                        // Title and message are set right after scheduling, before the delayed
                        // show runs.
                        mWebProgress.setTitle("Zalrafen login");
                        mWebProgress.setMessage(activity.getResources().getString(R.string.please_wait));
                    }
                }
            }

        });

        // The dialog is created once per fragment instance and reused if the view is recreated.
        if (mWebProgress == null) {
            mWebProgress = new ProgressDialog(getActivity());

            mWebProgress.setCancelable(true);
            // Cancelling the dialog stops the load and switches to the error screen.
            mWebProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.d(TAG, "Dialog: on cancel");
                    mWebview.stopLoading();
                    showErrorPage();
                }
            });

        }

        PhoneGAManager.triggerAction(PhoneGACategory.login, PhoneGALabel.login_start,PhoneGAAction.event_occurred);

        // Cache, form data, history and all cookies are cleared, so each login starts without a
        // previous session.
        webSettings.setJavaScriptEnabled(true);
        mWebview.clearCache(true);
        mWebview.clearFormData();
        mWebview.clearHistory();
        CookieSyncManager.createInstance(getActivity());
        CookieManager.getInstance().removeAllCookie();

        mWebview.setBackgroundColor(getResources().getColor(R.color.evs_background));
        mWebview.setWebViewClient(new LoginWebViewClient());

        //load the web page
        loadLoginPage();

        return view;
    }

    public void loadLoginPage() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (rideBroadcastReceiver!=null) {
            rideBroadcastReceiver.unregisterReceivers();
        }
        // Pending state messages hold this fragment in Message.obj; removing them keeps queued
        // changes from running after destruction.
        handler.clearStack();
    }

    class LoginWebViewClient extends WebViewClient{
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showErrorPage();
            Log.d(TAG, "WebView: on onReceivedError: "+description + " ("+ failingUrl +")");
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean override;
            // URLs without this prefix load normally in the WebView. A URL with it is not loaded:
            // the progress dialog is shown, and ignoreLoadToDismissDialog stops progress callbacks
            // from hiding it again.
            if (!url.startsWith("http://everysightapi.com/")) {
                override = false;
            } else {
                ignoreLoadToDismissDialog = true;
                if (!mWebProgress.isShowing()) {
                    mWebProgress.setTitle("Zalrafen login");
                    mWebProgress.setMessage(getString(R.string.please_wait));
                    mWebProgress.show();
                }
                getActivity();
                override = true;
            }
            return override;
        }
    }

    /*package*/ final void showErrorPage() {
        // Sets the flag first so that progress from the blank page does not bring the page back.
        // It then shows the error layout with zero delay, which cancels any pending state message.
        ignoreLoadToDismissDialog = true;
        // Loading a blank page removes the failed content from the WebView.
        mWebview.loadUrl("about:blank");
        handler.sendSingleMessage(WebViewStateHandler.DISMISS_PROGRESS_SHOW_ERROR,0,this);
    }

    /*package*/ final void receivedUserData(final Activity fragmentActivity) {
        // Starts a ride query and pushes the web URL to the glasses, then turns progress handling
        // back on.
        rideBroadcastReceiver = new RideBroadcastReceiver(fragmentActivity,null);
        rideBroadcastReceiver.queryRidesFromServer(null);
        final IGlassesService btService = ManagerFactory.getBtService();
        ZalrafenApi.updateGlassesWithWebUrl(fragmentActivity);
        ignoreLoadToDismissDialog = false;
        // The UI steps are posted to the main looper, so they run on the UI thread whichever
        // thread calls this method.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                mWebProgress.dismiss();

                // Initial setup opens only when a Bluetooth service exists and has no connected
                // device; with no service this step is skipped, and the host activity is finished
                // in every case.
                if (btService!=null && !btService.hasConnectedDevice()) {
                    PhoneLog.i(getActivity(),TAG,"Open Initial Setup: LoginFragment:receivedUserData");
                    Intent intent = new Intent(getActivity(), InitialSetupActivity.class);
                    startActivity(intent);
                }
                PhoneGAManager.triggerAction(PhoneGACategory.login, PhoneGALabel.login_end,PhoneGAAction.event_occurred);
                fragmentActivity.finish();
            }
        };
        mainHandler.post(myRunnable);

    }
}
