package com.zalrafen.base;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Values shared by the glasses-side base classes and the message helpers.
 */
public class EvsBaseConstants {

    /**
     * Root of the shared storage; the IPC cache of EvsMsg lies below it unless set elsewhere.
     */
    public static String EVS_STORAGE_BASE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * The language the device itself is set to, which apps and services take over as their own.
     */
    @SuppressWarnings("deprecation")
    public static Locale SystemLanguage(Context context) {
        // Reads the system-wide resources rather than the context's, so a locale the app sets for
        // itself does not change the result.
        return Resources.getSystem().getConfiguration().locale;
    }

    public static int getScreenWidth(Context context) {
        // Pixels from the given context's resources as they are at call time.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }
}
