/*
 * Base class for the app's fragments that sets up shared plumbing across the fragment lifecycle.
 * Each instance owns a main-thread handler and a private background handler thread; the thread is
 * started in the constructor and stopped in onDestroy. onAttach reads id and title from the
 * arguments, onCreate fetches the analytics tracker, and onResume uses that tracker to record the
 * screen name. It also offers a reusable spinner dialog, package-scoped broadcasts, header control
 * for a SingleFragmentActivity, and event sending that only happens while the glasses service
 * reports Connected.
 */
package com.zalrafen.phone.ride;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.zalrafen.phone.ride.activities.BaseActivity;
import com.zalrafen.phone.ride.activities.SingleFragmentActivity;
import com.zalrafen.phone.ride.bt.service.AndroidBtManagerService;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.bt.service.IGlassesService;
import com.zalrafen.phone.ride.fragments.ViewPagerLifecycleFragment;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.utils.PhoneToast;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAManager;
import com.zalrafen.shared.events.toGlasses.Event;
import com.google.android.gms.analytics.Tracker;

public abstract class BaseFragment extends Fragment implements IFragment {
    public final static String EXTRA_ID = "id";
    public final static String EXTRA_TITLE = "title";
    /**
     * Stays -1 until onAttach reads EXTRA_ID from the arguments.
     */
    public int mId = -1;
    public String mTitle = null;
    public String className;
    public ProgressDialog mProgress;

    public Handler mHandler;
    public Handler backgroundHandler;
    public Tracker mTracker;

    /**
     * Computed lazily and cached, then used as the prefix of every lifecycle log line.
     */
    private String getClassName(){
        if (className == null)
            className = this.getClass().getSimpleName();
        return className;
    }

    /**
     * The dialog is built once, on the first call, from the current activity, so that call needs
     * an attached fragment. Later calls reuse the same dialog and only change its message.
     */
    public void busyStart(String msg){
        if (mProgress == null)
        {
            mProgress = new ProgressDialog(getActivity());
            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgress.setIndeterminate(true);
        }
        mProgress.setMessage(msg);
        mProgress.show();
    }

    /**
     * Hides rather than dismisses, so the same dialog can be shown again. Does nothing if
     * busyStart never ran.
     */
    public void busyStop(){
        if (mProgress != null)
            mProgress.hide();
    }

    public BaseActivity getBaseActivity(){
        Activity act = getActivity();
        // The cast throws ClassCastException if the host activity is not a BaseActivity.
        return act == null ? null : (BaseActivity)act;
    }

    public IGlassesService getBtService(){
        return ManagerFactory.instance.getBtService();
    }

    public String getScreenName(){
        return PhoneGAManager.screenNameFromClass(getClass());
    }

    @Override
    public Fragment getFragment(){
        return this;
    }

    @Override
    public String getTitle(){
        return mTitle;
    }

    public boolean isConnected(){
        IGlassesService btService = getBtService();
        // A missing service counts as not connected.
        return btService == null ? false : btService.getConnectionStatus() == AndroidBtRfClientChannel.eConnectionStatus.Connected;
    }
    public boolean ignoreAnalyticsScreenSet(){return false;}

    public boolean onBackPressed(){ return false;}

    public BaseFragment() {
        mHandler = new Handler(Looper.getMainLooper());

        // Create new thread and a handler associated with it for background ops
        HandlerThread thread = new HandlerThread(this.getClass().getSimpleName() + "-backgroundThread");
        thread.start();
        backgroundHandler = new Handler(thread.getLooper());
    }

    @Override
    public void onAttach(Activity activity) {
        PhoneLog.i(getActivity(), "AppLifecycle", getClassName() + ": onAttach");

        Bundle b = getArguments();
        // With no arguments an empty bundle is used, so the id falls back to -1 and the title to
        // "".
        if (b==null)  {
            b = new Bundle();
        }
        mId = b.getInt(EXTRA_ID, -1);
        mTitle = b.getString(EXTRA_TITLE, "");
        // Set the title
        ActionBar actionBar = activity.getActionBar();
        // The title goes to the framework action bar only when the activity has one.
        if (actionBar != null) {
            actionBar.setTitle(mTitle);
        }

        Log.d("EVS", getClassName() + ": onAttach " + getTitle() + " " + getId());

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PhoneLog.i(getActivity(), "AppLifecycle", getClassName() + ": onCreate");
        super.onCreate(savedInstanceState);

        // Assumes the application object is a PhoneApplication; mTracker is later used by
        // onResume.
        PhoneApplication application = (PhoneApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public void onResume() {
        PhoneLog.i(getActivity(), "AppLifecycle", getClassName() + ": onResume");
        super.onResume();

        // Fragments inside a view pager, and subclasses that opt out, skip this. Otherwise the
        // current connection status is pushed to statusChanged with an empty glasses name before
        // the screen is recorded.
        if (!ignoreAnalyticsScreenSet() && !(this instanceof ViewPagerLifecycleFragment)) {
            statusChanged(ManagerFactory.instance.getBtService().getConnectionStatus(), "");
            PhoneGAManager.setScreenName(mTracker, getScreenName());
        }
    }

    @Override
    public void onPause() {
        PhoneLog.i(getActivity(), "AppLifecycle", getClassName() + ": onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        PhoneLog.i(getActivity(), "AppLifecycle", getClassName() + ": onStop");
        super.onStop();
    }

    @Override
    public void onDestroy(){
        PhoneLog.i(getActivity(), "AppLifecycle", getClassName() + ": onDestroy");
        // Free thread used to handle background events
        backgroundHandler.getLooper().getThread().interrupt();
        backgroundHandler.getLooper().quit();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        PhoneLog.i(getActivity(), "AppLifecycle", getClassName() + ": onDetach");
        // Hides the spinner while the activity it was built on is still reachable.
        busyStop();
        super.onDetach();
    }

    public void sendBroadcast(Intent i) {
        Activity a = getActivity();
        if (a == null)
            return;

        // setPackage limits delivery to receivers in this app's own package. When detached, the
        // intent is dropped.
        i.setPackage(a.getPackageName());
        a.sendBroadcast(i);
    }

    /**
     * Updates the header (is visible?) text resource ID and separator color.
     * If header is not visible then header params are ignored.
     */
    public void setHeaderEnabled(boolean isVisible) {
        setHeaderEnabled(isVisible, 0, 0);
    }

    /**
     * Updates the header (is visible?) text resource ID and separator color.
     * If header is not visible then header params are ignored.
     * @param titleId - header title resource ID
     * @param separatorColor - header's line separator color
     */
    public void setHeaderEnabled(boolean isVisible, int titleId, int separatorColor) {
        Activity a = getActivity();
        // Activities of any other type ignore header requests.
        SingleFragmentActivity sfa = (a == null || !(a instanceof SingleFragmentActivity)) ? null : (SingleFragmentActivity)a;
        if (sfa == null) {
            return;
        }
        else {
            sfa.setHeaderVisible(isVisible);
            // When hiding the header, the title and color are left untouched, so the zeros passed
            // by the one-argument overload never reach them.
            if (!isVisible) return;
            sfa.setTitleResourceId(titleId);
            sfa.setSeparatorColorId(separatorColor);
        }
    }
    public void onHeaderClicked(){
        // Do nothing
    }

    /**
     * Returns true only when connected and attached. When disconnected it shows an info toast and
     * returns false, and when detached it returns false silently.
     */
    public boolean sendEventToGlasses(Event event){
        if (!isConnected())
                PhoneToast.from(getActivity())
                        .setMessage(R.string.not_connected_to_glasses)
                        .setType(PhoneToast.INFO)
                        .show();
        else
        {
            Activity a = getActivity();
            if (a == null)
                return false;
            AndroidBtManagerService.sendMessageToGlasses(a, event);
            return true;
        }
        return false;
    }

    @Override
    public void statusChanged(AndroidBtRfClientChannel.eConnectionStatus newStatus, String glassesName) {
        // do Nothing
    }
}
