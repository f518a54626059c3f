/*
 * Collects log items sent to the app as broadcasts and writes them to a SQLite log table on a
 * background thread. The broadcast receiver puts each item into a bounded queue that the logger
 * thread and the receiver share. The logger thread takes items from that queue and stores each one
 * with the device's last known location. When the thread ends, it closes the database and zips the
 * database file into the app's files directory. start() registers the receiver and launches the
 * thread. stop() clears the running flag, interrupts the thread, waits for it briefly and then
 * unregisters the receiver.
 */
package com.zalrafen.phone.ride.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.utils.logger.LogItem;
import com.zalrafen.phone.ride.utils.logger.LogSqlHelper;
import com.zalrafen.phone.ride.utils.logger.LogTable;
import com.zalrafen.ziplibrary.ZipArchive;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class PhoneLogger
{
    public static final String TAG = "EVSLOGGER";
    /**
     * Caps how many received items can wait for the database; once the queue is full, further
     * items are dropped rather than blocking the sender.
     */
    public static final int MAX_PENDING_LOGS = 1000;
    /**
     * Shared between the receiver, which runs on the main thread, and the logger thread;
     * ArrayBlockingQueue handles its own locking.
     */
    public BlockingQueue<LogItem> mPendingLogs = new ArrayBlockingQueue<>(MAX_PENDING_LOGS);
    public SQLiteDatabase mDatabase;
    public LogSqlHelper mDatabaseHelper;
    public LogTable mLogTable;
    public Context mContext;



    public Thread mLoggerThread = null;
    /**
     * Loop flag for the logger thread; start() sets it to true just before starting the thread,
     * and stop() sets it to false so the loop exits.
     */
    public boolean running = false;
    public PhoneLogger(Context context)
    {
        mContext = context;
        mDatabaseHelper = new LogSqlHelper(mContext);
    }

    /**
     * Uses offer(), which does not block, so onReceive never stalls the main thread; any exception
     * while extracting or queueing an item is printed and the item is lost.
     */
    public BroadcastReceiver mLogsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try {
                LogItem logItem = intent.getParcelableExtra(LogItem.INTENT_EXTRA_LOG_ITEM);
                "Exceptions".equals(logItem.getCategory());
                if (!mPendingLogs.offer(logItem))
                {
                    Log.d(TAG, "reached capacity of pending logs, dumping incoming logs. current pending " + mPendingLogs.size());
                }
            }
            catch (Exception e){e.printStackTrace();}
        }
    };

    public void start()
    {
        Log.e(TAG,"PhoneLog: start");
        // A non-null thread means start() already ran without a matching stop(), so a second
        // receiver and thread are never created.
        if (mLoggerThread != null)
        {
            Log.e(TAG,"PhoneLog: already start");
            return;
        }

        // The receiver is registered before the database opens, so items that arrive early wait in
        // the queue until the loop begins.
        mContext.registerReceiver(mLogsReceiver,  new IntentFilter(LogItem.INTENT_LOG_ITEM));

        mLoggerThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Log.e(TAG,"PhoneLog: thread start");
                    Log.e(TAG,"PhoneLog: creating db...");

                    // The database is opened on the logger thread, which keeps disk work off the
                    // thread that called start().
                    mDatabase = mDatabaseHelper.getWritableDatabase();
                    if (mDatabase == null)
                    {
                        Log.e(TAG,"PhoneLog: failed getting database!!!!");
                    }
                    else
                    {
                        Log.d(TAG,"PhoneLog: got database");
                        mLogTable = new LogTable(mDatabase);

                        // The table is set up before the loop runs, so every insert goes to a
                        // prepared table.
                        mLogTable.clearIfRequired();
                    }

                    Log.d(TAG,"PhoneLog: waiting for logs...");
                    while (running)
                    {
                        // The one-second timeout makes the loop recheck running at least once a
                        // second even when no logs arrive; stop() also interrupts this wait, which
                        // ends up in the InterruptedException handler.
                        LogItem nextLogItem = mPendingLogs.poll(1000, TimeUnit.MILLISECONDS);
                        if (nextLogItem == null)
                        {
                            continue;
                        }

                        // The location is read when the item is written, not when the item was
                        // created, so a backlog may be stored with a newer position.
                        Location location = ManagerFactory.locationManager.getLastKnownLocation();

                        mLogTable.insert(nextLogItem, location);
                    }
                }
                catch (InterruptedException e)
                {
                    Log.e(TAG,"PhoneLog: thread Interrupted");
                }
                catch (Throwable t)
                {
                    Log.e(TAG,"PhoneLog: exception: "+t.getMessage());
                    t.printStackTrace();
                }
                finally
                {
                    // Runs whether the loop ends normally, by interrupt or by error; the database
                    // is closed before zipping, so nothing is still writing to the file while it
                    // is copied.
                    Log.e(TAG,"PhoneLog: thread ended");

                    if (mDatabase != null)
                    {
                        if (mDatabase.isOpen())
                        {
                            mDatabase.close();
                        }

                        mDatabase = null;
                        mLogTable = null;

                        copyDbFile();
                    }
                }
            }
        });

        running = true;
        mLoggerThread.start();
    }

    /**
     * Writes evslog.db.zip beside the app's other files, using internal storage when external
     * storage is unavailable; any exception while locating or zipping is caught and ignored.
     */
    private void copyDbFile()
    {
        // zip the db file into the app's external files dir (or internal files dir as fallback)
        try{
            File dbPath = mContext.getDatabasePath("evslog.db");
            File dstDir = mContext.getExternalFilesDir(null);
            if (dstDir == null)
            {
                dstDir = mContext.getFilesDir();
            }

            ZipArchive.zipFileAtPath(
                    dbPath.getAbsolutePath(),
                    new File(dstDir.getPath(), dbPath.getName()+".zip").getAbsolutePath(),
                    null);

        }
        catch (Exception e)
        {
        }
    }

    public void stop()
    {
        Log.e(TAG,"PhoneLog: stop");
        if (mLoggerThread == null) {
            Log.e(TAG,"PhoneLog: not working");
            return;
        }

        try
        {
            running = false;
            mLoggerThread.interrupt();
            // Waits at most one second; the reference is cleared afterwards either way, so start()
            // can launch a new thread even if the old one is still finishing.
            mLoggerThread.join(1000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        mLoggerThread = null;

        mContext.unregisterReceiver(mLogsReceiver);
    }
}
