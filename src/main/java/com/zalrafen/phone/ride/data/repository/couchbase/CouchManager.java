/*
 * Holds the app's single Couchbase Lite database and lazily created repositories for rides,
 * post-ride data, ride screens, routes and workouts. initDatabase opens or creates the database
 * once and records whether it is new. clearDatabase, getDatabase and onDestroy use the database
 * field, which stays null until initDatabase succeeds. clearDatabase empties each created
 * repository's cache and then purges every document.
 */
package com.zalrafen.phone.ride.data.repository.couchbase;

import android.content.Context;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.android.AndroidContext;
import com.zalrafen.phone.ride.data.repository.DatabaseManager;
import com.zalrafen.phone.ride.data.repository.IPostRideRepository;
import com.zalrafen.phone.ride.data.repository.IRidesRepository;
import com.zalrafen.phone.ride.data.repository.IRoutesRepository;
import com.zalrafen.phone.ride.data.repository.ITypedRepository;
import com.zalrafen.phone.ride.data.repository.IWorkoutRepository;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CouchManager extends DatabaseManager {
    public static final String TAG_NAME = "CouchManager";
    public static final String CREATION_DATE = "creationDate";
    public static final CouchManager instance = new CouchManager();

    public Database database = null;
    /**
     * True when initDatabase found no database of this name beforehand or had to use the fallback
     * opener.
     */
    public boolean databaseIsCreated = false;
    /**
     * Set at the very start of initDatabase, so a failed attempt is not retried by a later call.
     */
    public boolean initialized = false;

    public CBRidesRepository ridesRepository;
    public CBPostRideRepository postRidesRepository;
    public CBRideScreensRepository rideScreensRepository;
    public CBRoutesRepository routesRepository;
    public CBWorkoutRepository workoutRepository;

    /**
     * Skips repositories that were never requested, since the getters create them only on first
     * use.
     */
    private void clearCache(ITypedRepository repository)
    {
        if (repository == null) { return; }
        repository.clearCache();
    }

    /**
     * Fallback opener used when the first open left the database null; logs and returns null if
     * Couchbase Lite refuses, so initDatabase can still end with no database.
     */
    private Database createDatabase(Manager man, String name)
    {
        Database db;
        try {
            db = man.getDatabase(name);
            Log.d(TAG_NAME, "Database created");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            Date today = GregorianCalendar.getInstance().getTime();
            String date = sdf.format(today);
        } catch (CouchbaseLiteException e) {
            Log.e(TAG_NAME, "Cannot get database");
            return null;
        }
        return db;
    }

    /**
     * Returns null instead of throwing when the manager cannot be built, which makes initDatabase
     * skip opening a database.
     */
    private Manager createManager(Context context)
    {
        Manager man = null;
        try {
            man = new Manager(new AndroidContext(context), Manager.DEFAULT_OPTIONS);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return man;
    }

    /**
     * Returns null when Couchbase Lite rejects the name, which also stops initDatabase from
     * opening anything.
     */
    private String getDatabaseName()
    {
        String dbname = "zalrafen-phone-db";
        if (!Manager.isValidDatabaseName(dbname)) {
            Log.e(TAG_NAME, "Bad database name");
            dbname = null;
        }
        return dbname;
    }

    public static CouchManager getInstance() { return instance; }

    /**
     * Caches are cleared first so no repository keeps entities for documents about to be purged.
     */
    @Override
    public void clearDatabase() {
        clearCache(ridesRepository);
        clearCache(postRidesRepository);
        clearCache(rideScreensRepository);
        clearCache(routesRepository);
        clearCache(workoutRepository);

        Query query = database.createAllDocumentsQuery();
        try {
            QueryEnumerator result = query.run();
            for (QueryRow row : result) {
                // Purging removes the document and its revision history rather than adding a
                // deletion revision.
                row.getDocument().purge();
            }
        } catch (CouchbaseLiteException e) {
            // A failing query or purge stops the loop partway; the error is only printed.
            e.printStackTrace();
        }
    }

    public Database getDatabase()
    {
        return database;
    }

    /**
     * Each repository getter creates its repository on the first call and returns that same one
     * afterwards.
     */
    @Override
    public IPostRideRepository getPostRidesRepository() {
        if (postRidesRepository == null) {
            postRidesRepository =  new CBPostRideRepository();
        }
        return postRidesRepository;
    }

    @Override
    public IRidesRepository getRidesRepository() {
        if (ridesRepository == null) {
            ridesRepository = new CBRidesRepository();
        }
        return ridesRepository;
    }

    @Override
    public IRoutesRepository getRoutesRepository() {
        if (routesRepository == null) {
            routesRepository = new CBRoutesRepository();
        }
        return routesRepository;
    }

    @Override
    public IWorkoutRepository getWorkoutRepository() {
        if (workoutRepository == null) {
            workoutRepository = new CBWorkoutRepository();
        }
        return workoutRepository;
    }

    @Override
    public void initDatabase() {
        if (initialized) { return; }
        initialized = true;
        Manager man = createManager(getContext());
        String dbname = getDatabaseName();

        if ((man != null) && (dbname != null)) {
            try {
                // Checked before getDatabase, because getDatabase creates a missing database and
                // the name would then always be listed.
                boolean existed = man.getAllDatabaseNames().contains(dbname);
                database = man.getDatabase(dbname);
                // Keeps at most three revisions in each document's revision tree.
                database.setMaxRevTreeDepth(3);
                // The database counts as new when it was not present before the open; the fallback
                // path also marks it new.
                databaseIsCreated = !existed;
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }

            if (database == null) {
                database = createDatabase(man, dbname);
                databaseIsCreated = true;
            }
        } else {
            // With no manager or no valid name the database stays null and is not reported as new.
            databaseIsCreated = false;
        }
    }

    @Override
    public boolean isDatabaseNew() {
        return databaseIsCreated;
    }

    /**
     * Requires a database from a successful initDatabase; the field is null otherwise.
     */
    public void onDestroy()
    {
        database.close();
    }

    @Override
    public CBRideScreensRepository getRideScreensRepository() {
        if (rideScreensRepository == null) {
            rideScreensRepository = new CBRideScreensRepository();
        }
        return rideScreensRepository;
    }
}
