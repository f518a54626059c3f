/*
 * Base for receivers tied to an Activity: subclasses supply action ids, and registerReceivers and
 * unregisterReceivers add or remove this receiver on that Activity with one IntentFilter covering
 * every id. The registered flag makes both calls idempotent.
 */
package com.zalrafen.phone.ride.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import com.zalrafen.phone.ride.managers.PhoneLog;

public abstract class EvsBroadcastReceiver extends BroadcastReceiver {
    public final Activity activity;
    public String[] actionIds;
    public boolean registered;
    /**
     * Read through isActive by subclasses to ignore events; it has no effect on registration.
     */
    public boolean active = true; // just to suppress ui events

    public EvsBroadcastReceiver(Activity activity, String[] actionIds) {
        this.actionIds = actionIds;
        this.activity = activity;
    }

    public EvsBroadcastReceiver(Activity activity, String actionId) {
        this.actionIds = new String[]{actionId};
        this.activity = activity;
    }

    public boolean isActive() {
        return active;
    }

    public void registerReceivers(){
        if (registered)
            return;
        registered = true;
        IntentFilter iFilter = new IntentFilter();
        for (String actionId : actionIds)
            iFilter.addAction(actionId);
        activity.registerReceiver(this, iFilter);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void unregisterReceivers(){
        if (!registered)
            return;
        registered = false;
        // Errors from unregistering are logged and swallowed, and registered is already false by
        // then.
        try {
            activity.unregisterReceiver(this);
        } catch (Exception e) {
            if (activity != null)
                PhoneLog.e(activity, "App", "Failed to unregisterReceiver", e);
        }
    }
}
