/*
 * Abstract database facade with one shared instance, taken from CouchManager. Callers first call
 * init with an Android context and then get the typed repositories for rides, posts, routes,
 * screens and workouts.
 */
package com.zalrafen.phone.ride.data.repository;

import android.content.Context;

import com.zalrafen.phone.ride.data.repository.couchbase.CouchManager;

public abstract class DatabaseManager {

    public Context context;

    public static DatabaseManager getInstance() {
        return CouchManager.instance;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Sets the context before initDatabase runs, so implementations can rely on getContext during
     * setup. Because the method is final, subclasses cannot change that order.
     */
    public final void init(Context ctx) {
        context = ctx;
        initDatabase();
    }

    public abstract void initDatabase();

    public abstract void clearDatabase();

    public abstract IRidesRepository getRidesRepository();

    public abstract IPostRideRepository getPostRidesRepository();

    public abstract IRoutesRepository getRoutesRepository();

    public abstract IRideScreensRepository getRideScreensRepository();

    public abstract IWorkoutRepository getWorkoutRepository();

    public abstract boolean isDatabaseNew();
}
