package com.zalrafen.base;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception with the package it happened in, then hands it on to the handler that
 * was installed before.
 */
public class EvsExceptionHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "EvsExceptionHandler";

    private final Context mContext;
    /**
     * Null when no default handler existed before init; the exception is then only logged.
     */
    private Thread.UncaughtExceptionHandler mPrevious;

    public EvsExceptionHandler(Context context) {
        mContext = context;
    }

    /**
     * Installs this handler as the default one; installing it again changes nothing.
     */
    public void init() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Chaining to another instance of this class would log each crash twice, so the handler
        // found first stays in place.
        if (current instanceof EvsExceptionHandler) {
            return;
        }
        mPrevious = current;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "Uncaught exception in " + mContext.getPackageName() + " thread " + thread.getName(), ex);
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, ex);
        }
    }
}
