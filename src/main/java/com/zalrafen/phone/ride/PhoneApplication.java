/*
 * Application class that sets up process-wide services at start-up and tracks which activities are
 * visible. onCreate initialises logging first and then starts a background HandlerThread. It
 * registers a one-shot close receiver and initialises preferences, the API, the database, the
 * managers and the folders. It ends with initializeApplication, which needs the background handler
 * to exist already. The activity lifecycle callbacks keep a static started-activity counter and
 * the current BaseActivity. When the counter goes from 0 to 1, they reset Bluetooth retries and
 * start ServerSyncService.
 */
package com.zalrafen.phone.ride;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.zalrafen.phone.ride.activities.BaseActivity;
import com.zalrafen.phone.ride.data.repository.DatabaseManager;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.sync.AutomaticDataDownloader;
import com.zalrafen.phone.ride.sync.ServerSyncService;
import com.zalrafen.phone.ride.utils.FileUtils;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

public class PhoneApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = "EvsPhoneApplication";
    /**
     * Posts work onto the ApplicationThread looper created in onCreate. It is null until onCreate
     * assigns it.
     */
    public Handler backgroundHandler;
    public Tracker mTracker;
    /**
     * Rises in onActivityStarted and falls in onActivityStopped, so it counts activities that are
     * started but not yet stopped.
     */
    public static int activitiesInForeground;

    /**
     * On the close broadcast it stops PhoneLog and then unregisters itself, so it handles at most
     * one close per onCreate registration.
     */
    public BroadcastReceiver mCloseServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PhoneLog.i(PhoneApplication.this,
                       TAG,
                       "application close intent received");
            PhoneLog.getInstance().stop();
            unregisterReceiver(mCloseServiceReceiver);
        }
    };

    private void initializeApplication() {
        // Defaults are filled in before onStart and before the setup flag is cleared.
        ZalrafenApi.initializeDefaultsIfNotSet(this);
        // once per process: the signed-in user's profile and the ride-screen field catalogue
        ZalrafenApi.onStart(this);
        // This runs at every process start, so a setup flag left over from an earlier process is
        // dropped.
        EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.INITIAL_SETUP_IN_PROGRESS);
        // The Analytics tracker is built on the background thread, so mTracker stays null until
        // this runnable has run.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(PhoneApplication.this);
                mTracker = analytics.newTracker(getResources().getString(R.string.global_tracker));
            }
        });
    }

    /**
     * True from the first onActivityStarted until the matching number of onActivityStopped calls
     * bring the counter back to 0.
     */
    public static boolean isApplicationInForeground(){
        return activitiesInForeground > 0;
    }

    /**
     * Writes the value only when the key is absent, so a value the user already stored is kept.
     */
    private void setDefaultValueIfNeeded(EvsPhonePreferencesManager prefManager,
                                         EvsPhonePreferencesManager.Keys key,
                                         boolean value){
        if (!prefManager.contains(key)){
            prefManager.putBoolean(key, value);
        }
    }

    /**
     * Can return null if called before the runnable posted in initializeApplication has run.
     */
    synchronized public Tracker getDefaultTracker() {
        return mTracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Logging is initialised first so that every later step, including the log call below, can
        // use PhoneLog.
        PhoneLog.init(this);

        PhoneLog.i(this,
                   "AppLifecycle",
                   "application onCreate");

        HandlerThread backgroundThread = new HandlerThread("ApplicationThread");
        backgroundThread.start();

        // On Android 13 and later the receiver is registered as not exported, so it does not
        // receive broadcasts from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mCloseServiceReceiver, new IntentFilter("com.zalrafen.phone.close"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mCloseServiceReceiver, new IntentFilter("com.zalrafen.phone.close"));
        }
        backgroundHandler = new Handler(backgroundThread.getLooper());
        Fabric.with(this, new Crashlytics());
        EvsPhonePreferencesManager.getInstance()
                                  .initialize(this);
        ZalrafenApi.initCommunicationAPI(this);
        ZalrafenApi.loadConfigurationServerData(this);

        DatabaseManager.getInstance()
                       .init(this);

        ManagerFactory.init(this);
        FileUtils.initFolders(this);
        AutomaticDataDownloader.instance.init(this);

        // When the database was just created, both stored transaction ids are reset to 0 so that
        // values from an earlier database do not carry over.
        if (DatabaseManager.getInstance()
                           .isDatabaseNew())
        {
            EvsPhonePreferencesManager.getInstance()
                                      .putLong(EvsPhonePreferencesManager.Keys.LAST_RIDES_TRANSACTION_ID, 0L);
            EvsPhonePreferencesManager.getInstance()
                                      .putLong(EvsPhonePreferencesManager.Keys.LAST_ROUTES_TRANSACTION_ID, 0L);
        }

        registerActivityLifecycleCallbacks(this);

        // This must come after backgroundHandler is assigned, because initializeApplication posts
        // to it.
        initializeApplication();
    }


    public BaseActivity foregroundActivity;

    @Override
    public void onActivityCreated(Activity activity,
                                  Bundle savedInstanceState) {
        PhoneLog.d("AppLifecycle", "activity " + activity.getClass().getSimpleName() + " CREATED");
    }

    @Override
    public void onActivityStarted(Activity activity) {

        activitiesInForeground++;
        // Only the transition from 0 to 1 started activities triggers this. For example, moving
        // between two activities goes 1→2→1 and never reaches 0, so the sync service is not
        // started again.
        if (activitiesInForeground == 1) {
            ManagerFactory.getBtService().resetRetriesAttempt();
            // in the foreground the sync of rides, summaries and events may start (once)
            startService(new Intent(this, ServerSyncService.class));
        }
        // A started activity that is not a BaseActivity clears the field. The field stays set
        // after onActivityStopped, so only a later start or this activity's destruction changes
        // it.
        foregroundActivity = null;
        if (activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity)activity;
            foregroundActivity = baseActivity;
        }
        PhoneLog.d("AppLifecycle", "activity " + activity.getClass().getSimpleName() + " STARTED (" + activitiesInForeground + ")");
    }

    public BaseActivity getForegroundActivity() {
        return foregroundActivity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        PhoneLog.d("AppLifecycle", "activity " + activity.getClass().getSimpleName() + " RESUMED");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        PhoneLog.d("AppLifecycle", "activity " + activity.getClass().getSimpleName() + " PAUSED");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The counter is clamped at 0, so an unmatched stop cannot make it negative.
        activitiesInForeground = Math.max(activitiesInForeground - 1, 0);
        PhoneLog.d("AppLifecycle", "activity " + activity.getClass().getSimpleName() + " STOPPED (" + activitiesInForeground + ")");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity,
                                            Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        PhoneLog.d("AppLifecycle", "activity " + activity.getClass().getSimpleName() + " DESTROYED");
        // Cleared only when the destroyed activity is the current foreground one.
        if (foregroundActivity == activity) {
            foregroundActivity = null;
        }
    }
}
