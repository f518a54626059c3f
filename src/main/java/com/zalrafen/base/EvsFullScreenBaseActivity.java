/*
 * Sets up a title-less, full-screen activity whose default locale comes from
 * EvsBaseConstants.SystemLanguage. It reports its lifecycle to ControllersHandlerReceiver under
 * one identifier built from the package and class name: creation, destruction, pause and resume.
 * Two receivers are registered in onCreate and removed in onDestroy: one finishes the activity on
 * a broadcast, and the other passes controller events to the no-op callbacks that subclasses
 * override. System services the framework can't supply are looked up in an EvsContext, and
 * broadcasts sent without a target package are logged through Bug.Log.
 */
package com.zalrafen.base;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.zalrafen.utilities.Bug;

import java.util.Locale;

public abstract class EvsFullScreenBaseActivity extends Activity implements ControllerEventsListener {
    public static final String TAG = "EvsFullScreenActivity";

    /**
     * Filled lazily by getEvsContext. It is either the application's shared context or one this
     * activity owns and terminates in onDestroy.
     */
    public EvsContext mEvsContext = null;


    public ControllersHandlerReceiver sControllerHandlerReceiver;


    //constructor
    public EvsFullScreenBaseActivity() {
        super();
        // The receiver gets this activity as its listener. It is registered in onCreate and
        // unregistered in onDestroy.
        sControllerHandlerReceiver = new ControllersHandlerReceiver(this);
    }

    /**
     * Returns the cached context if there is one. Otherwise it uses the EvsApplication's context
     * when the application is one, and creates a private EvsContext when it isn't.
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
            //no application context, start new context for this activity
            mEvsContext = new EvsContext(getApplicationContext());
        }
        return mEvsContext;
    }

    // support of the an unified context API
    @Override
    final public Object getSystemService(String name) {
        // Framework services take precedence, and only a null result falls through to EvsContext.
        // The method is final, so subclasses can't skip this order.
        Object service = super.getSystemService(name);
        if (service != null) {
            return service;
        }
        return getEvsContext().getSystemService(name);
    }

    private String getID() {
        // For example, package "a.b" and class "a.b.Main" give "a.b/a.b.Main". The same string is
        // used in every lifecycle notification and in isInFocus.
        return getPackageName() + "/" + getComponentName().getClassName();
    }

    @Override
    public boolean isInFocus(String id) {
        // True only when the given id matches this activity's own identifier. A null id throws a
        // NullPointerException.
        return id.equals(getID());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate " + getPackageName() + " " + getClass().getName());

        Locale locale = EvsBaseConstants.SystemLanguage(this);
        // Changes the JVM-wide default locale, not just this activity's.
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.setLocale(locale);
        getBaseContext().createConfigurationContext(config);

        // This runs inside super-class onCreate, before any subclass sets content views, as
        // requestWindowFeature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // Creation is announced with getID(), the same identifier onDestroy announces with, so
        // the two notifications carry matching identifiers.
        ControllersHandlerReceiver.onCreateDestroy(this, false, getID());
        // Both receivers are registered with a permission, so only senders that hold it can
        // deliver to them.
        registerReceiver(mActivityReceiver, new IntentFilter("vg.custom.intent.action.finish_activity"), "com.zalrafen.permission.SYSTEM", null);
        registerReceiver(sControllerHandlerReceiver, ControllersHandlerReceiver.getIntentFilter(), "com.zalrafen.permission.SYSTEM", null);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume " + getPackageName() + " " + getClass().getName());

        // The false flag marks a resume. The last argument is fixed at true, where EvsWindow
        // passes hasAction().
        ControllersHandlerReceiver.onPauseResume(this, false, getID(), true);
    }

    /**
     * The controller callbacks do nothing by default, and subclasses override the ones they
     * handle.
     */
    @Override
    public void onTap() {

    }

    @Override
    public void onDoubleTap() {

    }

    @Override
    public void onLongTap() {

    }

    @Override
    public void onDown() {

    }

    @Override
    public void onUp() {

    }

    @Override
    public void onForward() {

    }

    @Override
    public void onBackward() {

    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause " + getPackageName() + " " + getClass().getName());

        // The pause is announced before super.onPause.
        ControllersHandlerReceiver.onPauseResume(this, true, getID(), true);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy : [" + this + "] - " + getPackageName() + " " + getClass().getName());
        // The receivers are removed before the destroy notification. The overridden
        // unregisterReceiver logs a failure instead of throwing.
        unregisterReceiver(mActivityReceiver);
        unregisterReceiver(sControllerHandlerReceiver);
        ControllersHandlerReceiver.onCreateDestroy(this, true, getID());

        //dispose context if owner
        if (!(getApplication() instanceof EvsApplication)) {
            getEvsContext().terminateManagers();
        }

        super.onDestroy();

    }

    //register system receiver
    public final BroadcastReceiver mActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "registerActivityReceiver: finish command");
            // Any matching broadcast finishes this activity.
            finish();
        }
    };

    @Override
    public void sendBroadcast(Intent intent) {
        // Logs a missing target package but still sends the broadcast unchanged.
        if (intent.getPackage() == null) {
            Bug.Log("No target package set: use i.setPackage() action=" + intent.getAction());
        }
        super.sendBroadcast(intent);
    }

    @Override
    public void sendBroadcast(Intent intent, String receiverPermission) {
        if (intent.getPackage() == null) {
            Bug.Log("No target package set: use i.setPackage() action=" + intent.getAction());
        }
        super.sendBroadcast(intent, receiverPermission);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        try{
            // Unregistering a receiver that isn't registered is logged through Bug.Log instead of
            // being thrown.
            super.unregisterReceiver(receiver);
        } catch (Exception e){
            Bug.Log( "Receiver was not registered " + receiver);
        }
    }
}
