/*
 * Opens the evslog.db SQLite database at version 4 and passes schema creation and upgrades to
 * LogTable's static onCreate and onUpgrade.
 */
package com.zalrafen.phone.ride.utils.logger;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LogSqlHelper extends SQLiteOpenHelper {
    public static final String TAG = "EVSLOGGER";
    public static final String DATABASE_NAME = "evslog.db";
    /**
     * Changing this value makes SQLiteOpenHelper call onUpgrade, which drops every stored log row.
     */
    public static final int DATABASE_VERSION = 4;

    public LogSqlHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "LogSqlHelper: onCreate: creating database");
        LogTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.d(TAG, "LogSqlHelper: onUpgrade");
        LogTable.onUpgrade(database, oldVersion, newVersion);
    }
}
