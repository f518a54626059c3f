/*
 * Provides a base service that sets the default locale, installs an EvsExceptionHandler, and hosts
 * at most one EvsWindow at a time through the WindowManager. A subclass picks its behaviour by
 * overriding getServiceType. Only Background changes anything here: it runs the service in the
 * foreground with a notification and registers a broadcast receiver that closes the service.
 * close() runs its shutdown steps once, calling the onCloseService hook before stopping.
 * showEvsWindow and removeCurrentEvsWindow swap the attached window, driving its onCreate,
 * onResume, onPause and onDestroy, and scale its root relative to a 640x480 layout. System-service
 * lookup falls back to an EvsContext, and broadcasts sent without a target package are logged.
 */
package com.zalrafen.base;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.zalrafen.R;
import com.zalrafen.utilities.Bug;

import java.util.Locale;

public abstract class EvsService extends Service {

    public static final String TAG = "EvsService";

    /**
     * A static counter shared by every service in the process. It is incremented before each
     * startForeground, so the first Background service gets id 1235.
     */
    public static int baseID = 1234;

    //type of the current Service
    public enum ServiceType {
        /**
         * Of these types, only Background is tested in this class.
         */
        Normal, //default
        System,
        Background,
    }

    /**
     * Holds Normal until onCreate copies the result of getServiceType into it.
     */
    public ServiceType _serviceType = ServiceType.Normal;
    public String _applicationPackageName;
    /**
     * Set by close and never reset, so a second close is skipped.
     */
    public boolean _closeing = false;
    /**
     * True only when the close came from the finish broadcast. It is set before close runs, so
     * onCloseService can read it.
     */
    public boolean _closedBySystem = false;

    public EvsContext mEvsContext;
    public EvsExceptionHandler mExceptionHandler;

    /**
     * METHOD TO BE OVERRIDED
     * @return ServiceType.##
     */
    public ServiceType getServiceType() {
        return ServiceType.Normal;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Locale locale = EvsBaseConstants.SystemLanguage(this);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.setLocale(locale);
        getBaseContext().createConfigurationContext(configuration);

        // Read once here, so later changes to getServiceType's result have no effect.
        _serviceType = getServiceType();

        //init error handler
        mExceptionHandler = new EvsExceptionHandler(getApplicationContext());
        mExceptionHandler.init();

        if (_serviceType == ServiceType.Background) {
            _applicationPackageName = this.getPackageName();
            Log.d(TAG, "Service is started as Background: " + _applicationPackageName + " " + EvsService.class.getName());
            // The broadcast intent's action is the package name. The request code is the current
            // time cast to int, and FLAG_CANCEL_CURRENT replaces any earlier matching
            // PendingIntent. The same intent serves as both the content intent and the STOP
            // action.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis() , new Intent(_applicationPackageName), PendingIntent.FLAG_CANCEL_CURRENT);
            Notification notification = new Notification.Builder(this)
                    .setContentIntent(pendingIntent)
                    .setContentTitle("Service " + _applicationPackageName + " Is Running in background")
                    .setContentText("Background Service")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                   .addAction(android.R.drawable.ic_dialog_info, "STOP", pendingIntent)
                    .build();
            // Incremented before use, so each Background service started in this process gets a
            // different notification id.
            baseID ++;
            this.startForeground(baseID, notification);
            // Registered only for Background, matching the conditional unregister in onDestroy.
            this.registerReceiver(_systemCloseServiceReceiver, new IntentFilter("vg.custom.intent.action.finish_activity"), "com.zalrafen.permission.SYSTEM", null);
            _closedBySystem = false;
        }
    }

    //register system receiver
    public final BroadcastReceiver _systemCloseServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "_systemCloseServiceReceiver: Service: " + _applicationPackageName + " got close intent");
            _closedBySystem = true;
            close();
        }
    };

    /**
     * call this method to close the service
     */
    public void close() {
        Log.d(TAG, "base close");
        //make sure not to call close twice
        if (_closeing) {
            Log.d(TAG, "base close - already closed - skipping");
            return;
        } else {
            _closeing = true;
            //we can realy close
            onCloseService();
            if (_serviceType == ServiceType.Background) {
                stopForeground(true);
            }
            stopSelf();
        }
    }

    //an helper method as well
    public void onCloseService() {

    }

    /**
     * Same lookup as in the activity base. A context created here is terminated in onDestroy.
     */
    public EvsContext getEvsContext() {
        //if context has been created already use it
        if (mEvsContext != null) {
            return mEvsContext;
        }

        //try to use application context
        Application context = getApplication();
        if (context instanceof EvsApplication) {
            mEvsContext = ((EvsApplication) context).getEvsContext();
        } else {
            //no application context, start new context for this service
            mEvsContext = new EvsContext(getApplicationContext());
        }
        return mEvsContext;
    }

    @Override
    public Object getSystemService(String name) {
        // Framework services win, and only a null result falls through to EvsContext.
        Object service = super.getSystemService(name);
        if (service != null) {
            return service;
        }
        return getEvsContext().getSystemService(name);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can't bind to this service.
        return null;
    }

    /**
     * Both are fetched lazily by showEvsWindow. removeCurrentEvsWindow relies on windowManager
     * having been set there.
     */
    public WindowManager windowManager = null;
    public LayoutInflater li = null;

    /**
     * Only one window is attached at a time. Showing a new one removes the current one first.
     */
    public EvsWindow currentAttachedWindow;

    /**
     * adds the window to the view and calls its onResume
     * @param window
     * @param wm
     */
    public synchronized boolean showEvsWindow(EvsWindow window, WindowManager.LayoutParams wm) {
        if (currentAttachedWindow != null) {
            // Passing false means the replaced window is paused and also destroyed.
            removeCurrentEvsWindow(false);
        }

        //attach the new one
        currentAttachedWindow = window;
        Log.d(TAG, "showEvsWindow: showing " + currentAttachedWindow.getID());
        try {
            if (windowManager == null) {
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            }
            //if not inflated yet
            if (!window.isOnCreateCalled()) {
                if (li == null) {
                    li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
                ViewGroup root = (ViewGroup) li.inflate(R.layout.window_container, null);
                windowManager.addView(root, wm);
                window.onCreate(root);

            } else {
                windowManager.addView(window.getRoot(), wm);
            }
            // Called only after the root is added, so the window resumes while attached.
            currentAttachedWindow.onResume();

            float screenWidthRatio = EvsBaseConstants.getScreenWidth(this)/640.f;
            float screenHeightRatio = EvsBaseConstants.getScreenHeight(this)/480.f;
            // Example: a 1280x720 screen gives 2.0 and 1.5, so the ratio is 2.0 and the root
            // scales from 1.2 to 2.0 about its center over 100 ms. Because fill-after is set, the
            // root stays at the final scale. A 640x480 screen gives a ratio of 1, so the animation
            // is skipped.
            float ratio = Math.max(screenWidthRatio, screenHeightRatio);

            if (ratio != 1) {
                Animation scaleAnimation = new ScaleAnimation(1.2f, ratio, 1.2f, ratio,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                        0.5f);
                scaleAnimation.setFillEnabled(true);
                scaleAnimation.setFillAfter(true);
                scaleAnimation.setDuration(100);

                currentAttachedWindow.getRoot().startAnimation(scaleAnimation);
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, "showEvsWindow: exception " + currentAttachedWindow.getID());
            e.printStackTrace();
            // On failure the window is removed and destroyed, and false is returned.
            removeCurrentEvsWindow(false);
        }
        return false;
    }

    /**
     * destroy the windows (call onPause() by default)
     */
    public synchronized void removeCurrentEvsWindow(boolean sleep) {
        // Does nothing when no window is attached.
        if (currentAttachedWindow == null) {
            return;
        }
        try {
            Log.d(TAG, "removeCurrentEvsWindow: removing " + currentAttachedWindow.getID());

            currentAttachedWindow.onPause();
            // With sleep true, the window is paused and detached but not destroyed. It keeps its
            // inflated root, so a later showEvsWindow re-adds it.
            if (!sleep) {
                currentAttachedWindow.onDestroy();
            }
            windowManager.removeView(currentAttachedWindow.getRoot());
            currentAttachedWindow = null;

        } catch (Exception e) {
            // Exceptions are printed and not rethrown.
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy : [" + this + "]");
        // Mirrors onCreate: only Background registered the receiver.
        if (_serviceType == ServiceType.Background) {
            unregisterReceiver(_systemCloseServiceReceiver);
        }

        //dispose context if owner
        if (!(getApplication() instanceof EvsApplication)) {
            getEvsContext().terminateManagers();
        }

        super.onDestroy();
    }

    @Override
    public void sendBroadcast(Intent intent) {
        if (intent.getPackage() == null) {
            String action = intent.getAction();
            // The one action listed here is exempt from the missing-package log.
            if (!"com.zalrafen.speech.triggered".equals(action)) {
                Bug.Log("No target package set: use i.setPackage() action=" + action);
            }
        }
        super.sendBroadcast(intent);
    }

    @Override
    public void sendBroadcast(Intent intent, String receiverPermission) {
        if (intent.getPackage() == null) {
            String action = intent.getAction();
            // Unlike the one-argument overload, this one logs through Log.e and exempts no action.
            Log.e(TAG, "No target package set: use i.setPackage() action=" + action);
        }
        super.sendBroadcast(intent, receiverPermission);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        try{
            // Unregistering a receiver that isn't registered is logged instead of thrown.
            super.unregisterReceiver(receiver);
        } catch (Exception e){
            Bug.Log( "Receiver was not registered " + receiver);
        }
    }


}
