/*
 * Stand-in for Couchbase Lite 1.x's AndroidContext (see com.couchbase.lite.Manager for why the
 * replacement exists): hands the Manager the app's files folder, where the databases are kept.
 */
package com.couchbase.lite.android;

import android.content.Context;

import java.io.File;

public class AndroidContext {
    private final Context context;

    public AndroidContext(Context context) {
        this.context = context;
    }

    public File getFilesDir() {
        return context.getFilesDir();
    }
}
