package com.zalrafen.utilities;

import android.util.Log;

/**
 * Debug log for conditions that point at a bug or an unexpected state.
 */
public class Bug {
    public static final String TAG = "Bug";

    public static void Log(String msg) {
        // Only logs at warning level; the caller carries on.
        Log.w(TAG, msg);
    }
}
