/*
 * Sends the full local list of ride screens to the server whenever the
 * RIDE_SCREENS_REQUIRE_TO_SYNC preference is true. Setting that flag to true schedules a sync
 * through the preference listener. A successful upload or a 409 conflict clears the flag, and on
 * conflict the server's copy is fetched instead. Any other error keeps the flag set and backs off
 * for a minute.
 */
package com.zalrafen.phone.ride.sync.handlers;

import android.content.SharedPreferences;

import com.zalrafen.phone.ride.data.repository.IRideScreenEntity;
import com.zalrafen.phone.ride.data.repository.couchbase.CouchManager;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.sync.ServerSyncService;
import com.zalrafen.phone.ride.utils.Callback;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.shared.data.userdata.Screens;

import java.util.ArrayList;
import java.util.List;

public class RideScreensSyncHandler extends ServerSyncHandler implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = "RideScreensSyncHandler";
    /**
     * HTTP status returned when the server's screens conflict with the uploaded ones.
     */
    public static final int CONFLICT_FOUND = 409;
    public RideScreensSyncHandler(final ServerSyncService service) {
        super(service);
        // The listener is registered for the handler's lifetime; onDestroy below does nothing.
        EvsPhonePreferencesManager.getInstance().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // The sync is scheduled only when the key matches and the value is true, so clearing the
        // flag after an upload does not trigger another sync.
        if (s.equalsIgnoreCase(EvsPhonePreferencesManager.Keys.RIDE_SCREENS_REQUIRE_TO_SYNC.getName()) &&
                EvsPhonePreferencesManager.getInstance().getBoolean(EvsPhonePreferencesManager.Keys.RIDE_SCREENS_REQUIRE_TO_SYNC, false)) {
            service.scheduleSync();
        }
    }

    @Override
    public boolean syncNow() {
        // An unset flag counts as false, so nothing is sent until something sets it.
        boolean requireToSync = EvsPhonePreferencesManager.getInstance().getBoolean(EvsPhonePreferencesManager.Keys.RIDE_SCREENS_REQUIRE_TO_SYNC, false);
        PhoneLog.d(service, TAG, "syncNow called with requireToSync=" + requireToSync, null);
        if(!requireToSync) {
            return false;
        }

        // get a list of ride screens for server
        List<IRideScreenEntity> srcList = CouchManager.instance.getRideScreensRepository().getScreensList();
        final List<Screens> serverScreens = new ArrayList<>();
        for (IRideScreenEntity e: srcList) {
            serverScreens.add(e.toServerScreen());
        }

        // start server request
        ZalrafenApi.updateRideScreens(service, serverScreens, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                EvsPhonePreferencesManager.getInstance().putBoolean(EvsPhonePreferencesManager.Keys.RIDE_SCREENS_REQUIRE_TO_SYNC, false);
                PhoneLog.d(service, TAG, "Updating ride screens to server succeeded", null);
            }

            @Override
            public void onError(int code, Exception e) {
                // The flag is cleared before fetching the server version, so the local list is not
                // pushed again over it.
                if(code == CONFLICT_FOUND) {
                    EvsPhonePreferencesManager.getInstance().putBoolean(EvsPhonePreferencesManager.Keys.RIDE_SCREENS_REQUIRE_TO_SYNC, false);
                    PhoneLog.e(service, TAG, "Conflict while saving ride screens, getting server version", e);
                    ZalrafenApi.getRideScreensFromServerAsync(null);

                } else {
                    PhoneLog.e(service, TAG, "Failed to update server with status=" + code + " Message=" + e.getMessage());
                    // TODO: retry should have a timeout and maximum tries
                    EvsPhonePreferencesManager.getInstance().putBoolean(EvsPhonePreferencesManager.Keys.RIDE_SCREENS_REQUIRE_TO_SYNC, true);
                    service.syncError();
                }
            }
        });

        // true means the request was started, not that it succeeded.
        return true;
    }

    @Override
    public void onDestroy() {

    }
}
