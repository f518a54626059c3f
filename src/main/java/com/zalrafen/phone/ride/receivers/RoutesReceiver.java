/*
 * Keeps the phone's stored route records in step with the route files the glasses report, and lets
 * an activity request the user's route info from the server. A broadcast carries a
 * semicolon-separated list of route filenames. onReceive splits it into names, and
 * onRouteListReceived maps each file's id field to its filename. It then updates the routes
 * repository in three passes: clear the on-glasses flag for ids missing from the list, save or
 * create an entity for each listed id, and delete glasses-only entities no longer on the glasses.
 * The listener hears about login failure, server failure and completion of either flow.
 */
package com.zalrafen.phone.ride.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalrafen.phone.ride.data.MapData;
import com.zalrafen.phone.ride.data.repository.IRouteEntity;
import com.zalrafen.phone.ride.data.repository.IRoutesRepository;
import com.zalrafen.phone.ride.data.repository.couchbase.CouchManager;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.shared.events.common.EvsMsg;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes receiver
 */
public class RoutesReceiver extends EvsBroadcastReceiver {
    public static final String TAG = "RoutesReceiver";
    // field positions in an underscore-separated route filename
    public static final int ROUTE_ID_INDEX = 2;
    public static final int ROUTE_NAME_INDEX = 1;
    public static final int ROUTE_DISTANCE_INDEX = 3;

    /**
     * Callbacks for the receiver; each call to them is skipped while listener is null.
     */
    public interface ReceivedListener {

        void loginFailed(String errText);

        // called when routes info download from server failed or completed
        void downloadFailed(String error);
        /**
         * Receives false after the server request completes and true after a route list from the
         * glasses has been applied to the repository.
         */
        void routesDownloadCompleted(boolean error);

        // called during map downloading
        void downloadRouteData(MapData mapData, DownloadState downloadState, int percents);
    }

    public ReceivedListener listener;

    /**
     * The activity field used for the login check and the server request comes from the base
     * class, together with this action string.
     */
    public RoutesReceiver(Activity a_activity) {
        super(a_activity, "com.zalrafen.routeList");
    }

    private void routesResponseArrived() {
        if (null != listener)
            listener.routesDownloadCompleted(false);
    }

    /**
     * Checks login first and reports loginFailed without sending anything when the user is not
     * logged in. Otherwise the request runs asynchronously, and a successful response is not
     * parsed here; it only leads to routesResponseArrived.
     */
    public void downloadRoutesFromServer()
    {
        Log.d(TAG, "downloadRoutesFromServer");
        if (!ZalrafenApi.isLoggedIn(activity)) {
            if (null != listener)
                listener.loginFailed("not logged in");
            Log.d(TAG, "downloadRoutesFromServer: not logged in");
            return;
        }
        Log.d(TAG, "downloadRoutesFromServer: sending request");

        ZalrafenApi.getUserRoutesInfoAsync(activity, new ZalrafenApi.RequestCompleted<String>() {
            @Override
            public void RequestFailed(String result) {
                Log.d(TAG, "getUserRoutesInfoAsync: " + result);
                if (null != listener)
                    listener.downloadFailed(result);
            }

            @Override
            public void RequestCompleted(String result) {
                routesResponseArrived();
            }
        });
    }


    // Route list received from G2
    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            EvsMsg.createInIntent(intent);

            byte[] raw = EvsMsg.getJsonData(intent);
            // A missing payload becomes an empty array, which splits into one empty name. That
            // name has no id field, so the map stays empty and every route currently flagged on
            // glasses gets its flag cleared.
            if (null == raw) raw = new byte[0];

            // Bytes are decoded with the platform default charset.
            String routesListString = new String(raw);
            String[] names = routesListString.split(";");
            onRouteListReceived(names);
        } catch (Exception e) {
            // An exception here only prints its stack trace; the listener is not called.
            e.printStackTrace();
        }
    }


    public void onRouteListReceived(String[] routeNames) {
        if (routeNames == null || routeNames.length == 0) {
            return;
        }

        // Keyed by the third underscore field of each filename, so "x_Lake_42_1500" is stored
        // under "42". Names with fewer than three fields are dropped, and a later name with the
        // same id replaces an earlier one.
        Map<String, String> map = new HashMap<String, String>();
        for (String route : routeNames) {
            String[] split = route.split("_");
            if (ROUTE_ID_INDEX < split.length)
                map.put(split[ROUTE_ID_INDEX], route);
        }

        IRoutesRepository routes = CouchManager.instance.getRoutesRepository();

        // mark routes the glasses don't have anymore as not on glasses
        for (IRouteEntity routeEntity : routes.getAllRoutesOnGlassesQuery().run()) {
            if (!map.containsKey(routeEntity.getId())) {
                routeEntity.setOnGlasses(false);
                // saved now: the clean-up below reads it back
                routeEntity.save();
            }
        }

        // check routes this phone has versus the ones
        // the glasses have, add the ones we don't have here
        for (String id : map.keySet()) {
            IRouteEntity routeEntity = routes.getEntityById(id);
            // update entity's on glasses status
            if (null != routeEntity) {
                String filenameOnGlasses = map.get(id);
                routeEntity.setRouteFilenameOnGlasses(filenameOnGlasses);

                // save as not on glasses first, then set it back to true
                if (routeEntity.isOnGlasses()) {
                    routeEntity.setOnGlasses(false);
                    routeEntity.save();
                }
                routeEntity.setOnGlasses(true);
            } else {
                // create route entity for routes on glasses
                String filenameOnGlasses = map.get(id);
                // Builds the record from the filename fields: for "x_Lake_42_1500" the name is
                // "Lake", the route URL "/x_Lake_42_1500" and the length 1500. When the fourth
                // field is missing or not a number, the parse exception is swallowed and no length
                // is set.
                routeEntity = routes.newEntity(id);
                String[] split = filenameOnGlasses.split("_");
                routeEntity.setName(split[ROUTE_NAME_INDEX]);
                routeEntity.setRouteUrl("/" + filenameOnGlasses);
                try {
                    routeEntity.setLengthMeters(Float.parseFloat(split[ROUTE_DISTANCE_INDEX]));
                } catch (Exception e) {
                }
                routeEntity.setGlassesOnlyRoute(true);
                routeEntity.setOnGlasses(true);
            }
            routeEntity.save();
        }

        // delete glasses only routes that are no longer on glasses
        for (IRouteEntity routeEntity : CouchManager.instance.getRoutesRepository().getAllViewQuery().run()) {
            if (routeEntity.isGlassesOnlyRoute() && !routeEntity.isOnGlasses()) {
                routeEntity.delete();
                routeEntity.purge();
            }
        }

        if (null != listener)
            listener.routesDownloadCompleted(true);
    }

    public void setRoutesListener(ReceivedListener a_listener) {
        listener = a_listener;
    }

    @Override
    public void unregisterReceivers() {
        super.unregisterReceivers();
    }
}
