/*
 * Stand-in for Couchbase Lite 1.x's CouchbaseLiteException (a checked exception), part of the small
 * replacement in stubs/lib/com/couchbase/lite: the served couchbase-lite-android 1.4.1 stores its data in
 * native SQLite built only for Android devices and x86 Linux, so it cannot open a database under
 * Robolectric on Arm. Thrown for bad database names and failed reads or writes of the store.
 */
package com.couchbase.lite;

public class CouchbaseLiteException extends Exception {
    public CouchbaseLiteException(String message) {
        super(message);
    }

    public CouchbaseLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
