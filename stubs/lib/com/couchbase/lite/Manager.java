/*
 * Stand-in for Couchbase Lite 1.x's Manager: the entry of a small working replacement of the Couchbase
 * Lite members this app calls (everything in stubs/lib/com/couchbase/lite). The served
 * couchbase-lite-android 1.4.1 keeps its data in native SQLite built only for Android devices and x86
 * Linux, so it cannot open a database under Robolectric on an Arm machine, and the app must run and be
 * tested on both. This replacement keeps each database as one JSON file per document in a folder under
 * the app's files folder, so the data survives a restart.
 */
package com.couchbase.lite;

import com.couchbase.lite.android.AndroidContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Manager {
    public static final ManagerOptions DEFAULT_OPTIONS = new ManagerOptions();

    private final File directory;
    private final Map<String, Database> databases = new HashMap<>();

    /**
     * The options are ignored here, unlike Couchbase Lite's Manager, which applies them (read-only
     * mode, for one).
     */
    public Manager(AndroidContext context, ManagerOptions options) throws IOException {
        directory = context.getFilesDir();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
    }

    /** 1 to 239 characters from [a-z0-9_$()+-/], starting with a lower-case letter. */
    public static boolean isValidDatabaseName(String name) {
        return name != null && name.length() < 240 && name.matches("[a-z][a-z0-9_$()+\\-/]*");
    }

    /** Opens the database, creating it when missing; the same instance for the same name. */
    public synchronized Database getDatabase(String name) throws CouchbaseLiteException {
        if (!isValidDatabaseName(name)) throw new CouchbaseLiteException("invalid database name: " + name);
        Database database = databases.get(name);
        if (database == null) {
            database = new Database(this, new File(directory, name.replace('/', ':') + ".cblite"));
            databases.put(name, database);
        }
        return database;
    }

    /** The names of the databases kept in this manager's folder. */
    public synchronized List<String> getAllDatabaseNames() {
        List<String> names = new ArrayList<>();
        String[] files = directory.list();
        for (String file : files != null ? files : new String[0]) {
            if (file.endsWith(".cblite")) names.add(file.substring(0, file.length() - ".cblite".length()).replace(':', '/'));
        }
        return names;
    }

    synchronized void forget(Database database) {
        databases.values().remove(database);
    }
}
