/*
 * Stores LogItem records in the SQLite logs table and tracks each row through a processed column:
 * new (0), processing (1) and processed (2). Writers insert single items, or batches inside one
 * transaction, with an optional location. getLogItemsAndMarkForProcessing fetches new rows and
 * flags them as processing, and setAsProcessed writes any status to a list of rows by id.
 * clearIfRequired trims the table toward MAX_LOGS_IN_DB rows. All instance methods share one
 * SQLiteDatabase, and the inserting and status-changing ones are synchronized on this object.
 */
package com.zalrafen.phone.ride.utils.logger;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogTable
{
    public static final String TAG = "EVSLOGGER";
    /**
     * Used twice in clearIfRequired: as the limit for processed rows and as the limit for total
     * rows.
     */
    public static final int MAX_LOGS_IN_DB = 50000;
    public static final int PROC_NEW = 0;
    public static final int PROC_PROCESSING = 1;
    public static final int PROC_PROCESSED = 2;

    public static final String TABLE_LOGS = "logs";
    public static final String COL_ID = "id";
    public static final String COL_TS = "insert_ts";              // LONG
    public static final String COL_TS_STR = "insert_ts_str";        // TEXT
    public static final String COL_CATEGORY = "category";
    public static final String COL_SUBCATEGORY = "subcategory";
    public static final String COL_DETAILS = "details";
    public static final String COL_SPEED = "speed";
    public static final String COL_LOC_X = "locationX";
    public static final String COL_LOC_Y = "locationY";
    public static final String COL_SOURCE = "source";
    public static final String COL_PROCESSED = "processed";


    /**
     * insert_ts is declared DATETIME but receives epoch milliseconds from LogItem.getTime.
     * processed defaults to 0, which is PROC_NEW, so inserts never set it and new rows start
     * unprocessed.
     */
    public static final String DATABASE_CREATE =
            "create table " + TABLE_LOGS +
            "(" +
                    COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_TS + " DATETIME NOT NULL, " +
                    COL_TS_STR + " TEXT NOT NULL, " +
                    COL_CATEGORY + " TEXT NOT NULL, " +
                    COL_SUBCATEGORY + " TEXT, " +
                    COL_SOURCE + " TEXT, " +
                    COL_DETAILS + " TEXT, " +
                    COL_LOC_X + " DOUBLE, " +
                    COL_LOC_Y + " DOUBLE, " +
                    COL_SPEED + " DOUBLE, " +
                    COL_PROCESSED + " INTEGER DEFAULT 0" + ");";

    /**
     * SimpleDateFormat is not thread-safe; in this class it is used only inside the synchronized
     * insert. It formats with the device's default time zone.
     */
    public DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static void onCreate(SQLiteDatabase db)
    {
        Log.d(TAG, "LogTable: onCreate:" + "DATABASE_CREATE");
        db.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any version change drops every row and recreates the table; nothing is migrated.
        if (oldVersion == newVersion) return;
        Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGS);
        onCreate(db);
    }

    public LogTable(SQLiteDatabase db)
    {
        mDatabase = db;
    }

    public SQLiteDatabase mDatabase;

    /**
     * DatabaseUtils.sqlEscapeString wraps the value in single quotes and doubles the quotes inside
     * it; the substring strips the outer pair. For example, it's becomes it''s. Null or empty
     * input returns "".
     */
    public static String sqlEscapeString(String value)
    {
        if (value == null || value.isEmpty()) return "";
        String str = DatabaseUtils.sqlEscapeString(value);
        return str.substring(1, str.length() - 1);
    }

    /**
     * Returns the first column of the first row, or 0 when any exception occurs, such as a bad
     * statement or an empty result.
     */
    public int QueryInt(String sqlStatement)
    {
        try {
            Cursor cursor = mDatabase.rawQuery(sqlStatement, null );
            cursor.moveToFirst();
            final int count = cursor.getInt(0);
            cursor.close();
            return count;
        } catch (Exception e) { e.printStackTrace(); }

        return 0;
    }


    public void clearIfRequired()
    {
        try
        {
            //handling deletion of logs that were processed
            if (QueryInt("SELECT Count(*) FROM " + TABLE_LOGS + " WHERE " + COL_PROCESSED + " = " + PROC_PROCESSED) >
                    MAX_LOGS_IN_DB)
            {
                String s = "DELETE FROM " + TABLE_LOGS + " WHERE " + COL_PROCESSED + " = " + PROC_PROCESSED;
                Log.d(TAG, "LogTable: clearIfRequired=" + s);
                mDatabase.execSQL(s);
            }

            // The count is taken after the first pass, so rows deleted there are not counted.
            final int logCount = QueryInt("SELECT Count(*) FROM " + TABLE_LOGS);
            final int lastId = QueryInt("SELECT MAX(" + COL_ID + ") FROM " + TABLE_LOGS);
            if (logCount > MAX_LOGS_IN_DB)
            {
                // Keeps an id window ending at the highest id. For example, with lastId 60000 and
                // 55000 rows, ids below 10000 are deleted. Ids under AUTOINCREMENT are not reused,
                // so the rows kept are the newest.
                String s = "DELETE FROM " + TABLE_LOGS + " WHERE " + COL_ID + " < " + (lastId - MAX_LOGS_IN_DB);
                Log.d(TAG, "LogTable: clearIfRequired=" + s);
                mDatabase.execSQL(s);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A non-static inner class, so it can only be built through a LogTable instance. Severity is
     * not stored in the table, so every loaded item keeps the INFO severity that super() sets.
     */
    public class DbLogItem extends LogItem
    {
        public DbLogItem(Cursor cursor)
        {
            super();
            // The id is read as a string and parsed, so a non-numeric value throws, and
            // getLogItems skips that row.
            id = Integer.parseInt(cursor.getString(cursor.getColumnIndex(COL_ID)));
            processed = cursor.getInt(cursor.getColumnIndex(COL_PROCESSED));
            // A stored time of 0 or less becomes the current time, and an empty category becomes
            // Misc, through the setters.
            setTime(cursor.getLong(cursor.getColumnIndex(COL_TS)));
            setCategory(cursor.getString(cursor.getColumnIndex(COL_CATEGORY)));
            setSubCategory(cursor.getString(cursor.getColumnIndex(COL_SUBCATEGORY)));
            setSender(cursor.getString(cursor.getColumnIndex(COL_SOURCE)));
            setDetails(cursor.getString(cursor.getColumnIndex(COL_DETAILS)));
        }

        public int id, processed;
    }

    /**
     * Returns every row, or only PROC_NEW rows when asked. A row whose conversion throws is
     * skipped without notice, and an empty table yields an empty list.
     */
    public List<DbLogItem> getLogItems(boolean onlyUnprocessed)
    {
        String query = "SELECT  * FROM " + TABLE_LOGS;
        if (onlyUnprocessed) query += " WHERE " + COL_PROCESSED + " = " + PROC_NEW;

        List<DbLogItem> logItems = new ArrayList<>();
        Cursor cursor = mDatabase.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                try {
                    final DbLogItem item = new DbLogItem(cursor);
                    logItems.add(item);
                } catch (Exception e) { }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return logItems;
    }

    /**
     * Synchronized so that concurrent callers on one LogTable run the fetch and the mark in
     * sequence. The in-memory processed value changes only if the UPDATE succeeded; otherwise
     * items report 0 and the rows stay new in the database.
     */
    public synchronized List<DbLogItem> getLogItemsAndMarkForProcessing()
    {
        List<DbLogItem> logItems = getLogItems(true);
        if (logItems == null || logItems.size() == 0) return logItems;
        if (setAsProcessed(logItems, PROC_PROCESSING))
        {
            for (DbLogItem item : logItems) item.processed = PROC_PROCESSING;
        }

        return logItems;
    }

    /**
     * The whole batch shares one transaction. A single insert returning false does not abort it;
     * only an exception skips setTransactionSuccessful, so endTransaction rolls everything back
     * and false is returned. The nested synchronized insert re-enters the monitor this method
     * already holds.
     */
    public synchronized boolean insert(ArrayList<LogItem> logItemsList, Location location)
    {
        if (logItemsList == null || logItemsList.size() == 0) return false;

        mDatabase.beginTransaction();
        try
        {
            for (LogItem item : logItemsList)
            {
                insert(item, location);
            }

            mDatabase.setTransactionSuccessful();
        }

        catch (Exception e)
        {
            Log.d(TAG, "exception inserting LogItems: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        finally
        {
            mDatabase.endTransaction();
        }

        return true;
    }

    /**
     * Without a location, the X, Y and speed columns stay NULL. X holds longitude and Y holds
     * latitude.
     */
    public synchronized boolean insert(LogItem item, Location location)
    {
        if (item == null) return false;

        ContentValues values = new ContentValues();
        values.put(LogTable.COL_TS, item.getTime());
        values.put(LogTable.COL_TS_STR, mDateFormat.format(new Date(item.getTime())));
        values.put(LogTable.COL_CATEGORY, LogTable.sqlEscapeString(item.getCategory()));
        values.put(LogTable.COL_SUBCATEGORY, LogTable.sqlEscapeString(item.getSubCategory()));
        values.put(LogTable.COL_SOURCE, LogTable.sqlEscapeString(item.getSender()));
        values.put(LogTable.COL_DETAILS, LogTable.sqlEscapeString(item.getDetails()));

        if (location != null)
        {
            values.put(LogTable.COL_LOC_X, location.getLongitude());
            values.put(LogTable.COL_LOC_Y, location.getLatitude());
            values.put(LogTable.COL_SPEED, location.getSpeed());
        }

        // SQLiteDatabase.insert returns -1 on failure instead of throwing.
        if (mDatabase.insert(LogTable.TABLE_LOGS, null, values) == -1)
        {
            Log.d(TAG, "failed inserting " + item.toString());
            return false;
        }

        return true;
    }

    /**
     * A null or empty list returns true without running a query. For example, ids 3 and 7 produce
     * IN ('3','7'). Any status value is written as given.
     */
    public synchronized boolean setAsProcessed(List<DbLogItem> items, int status)
    {
        if (items == null || items.size() == 0) return true;

        String idStr = "";
        String ids = "";
        for (int j=0; j<items.size(); j++)
        {
            ids += idStr + "'" + items.get(j).id + "'";
            idStr = ",";
        }

        String updateSQL = "UPDATE " + LogTable.TABLE_LOGS + " SET " + LogTable.COL_PROCESSED + " = " + status + " WHERE " + LogTable.COL_ID + " IN (" + ids + ")";
        try
        {
            mDatabase.execSQL(updateSQL);
        }
        catch (Exception e)
        {
            Log.d(TAG, "setAsProcessed: exception:" + e.getMessage());
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
