/*
 * Builds and creates the app's directory layout. Most paths hang off one root that getAbsolutePath
 * resolves once and caches in a static field, while the media and glasses-log directories under
 * shared external storage are cached in their own fields. Many getters only build path strings, so
 * initFolders creates the tree and also stores the installed version code in preferences. The
 * other helpers delete thumbnails, copy files, and pull names out of file names and URLs.
 */
package com.zalrafen.phone.ride.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.bumptech.glide.Glide;
import com.zalrafen.phone.ride.data.repository.IRideEntity;
import com.zalrafen.phone.ride.data.repository.IRouteEntity;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;

/**
 * Global holder utility class to manage files directory
 */
public abstract class FileUtils {

    /**
     * Once set, this is never recomputed, so the first Context passed in fixes the root for the
     * rest of the process.
     */
    public static String absolutePath;
    public static String externalStorageDir;
    // Cached separately so the glasses logs dir and the media dir don't overwrite each other
    private static String glassesLogsDir;

    /**
     * Deletes only direct children; File.delete fails on non-empty subdirectories, so those
     * remain.
     */
    public static void clearCache(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (String file : children) {
                File f = new File(dir, file);
                f.delete();
            }
        }
    }

    /**
     * Empties Glide's photo disk cache, then removes the .jpg files from the thumbnail,
     * server-rides and routes directories.
     */
    public static void clearThumbnailsCache(Context context) {
        File photoCacheDir = Glide.getPhotoCacheDir(context);
        if (photoCacheDir.isDirectory()) {
            File[] files = photoCacheDir.listFiles();
            for (File file : files) {
                file.delete();
            }
        }
        deleteThumbnailsFromPath(getThumbnailImagePath(context));
        deleteThumbnailsFromPath(getServerRidesDir(context));
        deleteThumbnailsFromPath(getDefaultRoutesDir(context));
    }

    /**
     * Copies in 16 KB chunks until read returns -1 at end of stream; the destination is created or
     * truncated by FileOutputStream.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[16 * 1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Returns null only if the default charset name is unsupported; URLDecoder also turns '+' into
     * a space.
     */
    public static String decodeUrl(String str) {
        try {
            return URLDecoder.decode(str, Charset.defaultCharset().name());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * list returns null when the path is missing or is not a directory, so the method returns
     * without deleting anything.
     */
    public static void deleteThumbnailsFromPath(String path) {
        File file = new File(path);
        String[] files = file.list();

        if (files == null) {
            return;
        }

        for (String name : files) {
            if (name.endsWith(".jpg")) {
                new File(path, name).delete();
            }
        }
    }

    /**
     * getThumbnailImagePath ends with a slash, so a ride with id 42 maps to
     * <root>/thumbnails/42.jpg.
     */
    public static String generateRideThumbnailImagePath(Context context, IRideEntity ride) {
        return getThumbnailImagePath(context) + ride.getId()+".jpg";
    }

    public static String generateRouteThumbnailImagePath(Context context, IRouteEntity route) {
        return getThumbnailImagePath(context) + route.getId() + ".jpg";
    }

    public static String getAbsolutePath(Context context) {
        if (absolutePath != null ) {
            return absolutePath;
        }

        // getExternalFilesDir returns null when external storage is unavailable, and the internal
        // files directory is used instead.
        File externalDir = context.getExternalFilesDir(null);
        absolutePath = (externalDir == null ? context.getFilesDir() : externalDir).getAbsolutePath();
        validateExistDirectory(absolutePath);
        return absolutePath;
    }

    public static String getDefaultGPSFilesDir(Context context) {
        // Unlike the rides and routes getters, this creates the gps directory on every call.
        String path = getAbsolutePath(context)+"/gps/";
        validateExistDirectory(path);
        return path;
    }

    public static String getDefaultRidesDir(Context context) {
        return getAbsolutePath(context)+"/rides/";
    }

    public static String getDefaultRoutesDir(Context context) {
        return getAbsolutePath(context)+"/routes/";
    }

    public static String getDiscardedSummaryRidesDir(Context context) {
        return getDefaultRidesDir(context) + "summary/discarded/";
    }

    public static String getEventsDir(Context context) {
        return getAbsolutePath(context)+"/Logs/events/";
    }

    /**
     * Takes the part before the last occurrence of the extension and URL-decodes it; for example,
     * "Morning%20Ride.CSV" has its extension at index 14, giving "Morning Ride". The match is
     * case-sensitive, so "ride.csv" returns null.
     */
    public static String getFilePrefix(String filename) {
        String ret = null;
        if (filename == null) {
            return ret;
        }
        // The .CSV default is kept unless the name ends with .jpg or .geojson, and lastIndexOf can
        // match it anywhere in the name.
        String type = ".CSV";
        if (filename.endsWith(".jpg")) {
            type = ".jpg";
        }
        if (filename.endsWith(".geojson")) {
            type = ".geojson";
        }
        int idx = filename.lastIndexOf(type);
        // A result of -1 (extension not found) or 0 (nothing before it) both leave ret null.
        if (idx > 0) {
            String leftFileName = filename.substring(0, idx);
            ret = decodeUrl(leftFileName);
        }
        return ret;
    }

    public static String getFilenameFromRouteUrl(String url) {
        return getFilenameFromRouteUrl(url, true);
    }

    /**
     * Lives under the shared external storage root rather than the app's own directory.
     */
    public static String getGlassesLogsDir() {
        if (glassesLogsDir == null) {
            glassesLogsDir = Environment.getExternalStorageDirectory() + "/zalrafen/glassesLogs/";
        }
        return glassesLogsDir;
    }

    public static String getLogsDir(Context context) {
        return getAbsolutePath(context)+"/appLogs/";
    }

    public static String getMediaStorageDir() {
        if (externalStorageDir == null) {
            externalStorageDir = Environment.getExternalStorageDirectory() + "/zalrafen/Zalrafen/";
        }
        return externalStorageDir;
    }

    /**
     * Creates pending/<ridingModeDirName>/ under the rides directory, along with any missing
     * parents.
     */
    public static String getPendingDirForRideMetaData(Context context, String ridingModeDirName) {
        String path = getPendingSyncRidesDir(context)+ridingModeDirName+"/";
        validateExistDirectory(path);
        return path;
    }

    public static String getPendingSyncRidesDir(Context context) {
        return getDefaultRidesDir(context)+"pending/";
    }

    public static String getSavedSummaryRidesDir(Context context) {
        return getDefaultRidesDir(context) + "summary/saved/";
    }

    public static String getServerRidesDir(Context context) {
        return getDefaultRidesDir(context)+"server/";
    }

    public static String getThumbnailImagePath(Context context) {
        return getAbsolutePath(context) + "/thumbnails/";
    }

    public static String getWorkoutsDir(Context context) {
        return getAbsolutePath(context) + "/workouts/";
    }

    /**
     * mkdirs creates missing parents, so the order of these calls does not matter; it must run
     * before writing to the directories whose getters do not create them.
     */
    public static void initFolders(Context context) {
        validateExistDirectory(getSavedSummaryRidesDir(context));
        validateExistDirectory(getDiscardedSummaryRidesDir(context));
        validateExistDirectory(getDefaultRidesDir(context));
        validateExistDirectory(getServerRidesDir(context));
        validateExistDirectory(getThumbnailImagePath(context));
        validateExistDirectory(getPendingSyncRidesDir(context));
        validateExistDirectory(getDefaultRoutesDir(context));
        validateExistDirectory(getWorkoutsDir(context));
        validateExistDirectory(getMediaStorageDir());
        validateExistDirectory(getGlassesLogsDir());
        validateExistDirectory(getEventsDir(context));
        EvsPhonePreferencesManager.getInstance().getInt("VERSION_CODE", 0);
        //update version code
        try {
            // If the app's own package cannot be found, the stored VERSION_CODE is left unchanged.
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            EvsPhonePreferencesManager.getInstance().putInt("VERSION_CODE",versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The check is case-insensitive and only compares suffixes, so it needs no dot before the
     * extension.
     */
    public static boolean isFilenameMedia(String filename) {
        filename = filename.toLowerCase();
        return filename.endsWith("mp4") || filename.endsWith("jpg") || filename.endsWith("jpeg");
    }

    public static Uri uriFromFile(Activity act, File file) {
        // API 22 and above get a content URI from the FileProvider whose authority is
        // <package>.provider, which must be declared in the manifest; API 21 and below get a plain
        // file URI.
        if (Build.VERSION.SDK_INT > 21) {
            return FileProvider.getUriForFile(act, act.getApplicationContext().getPackageName() + ".provider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * An existing path is left alone even if it is a regular file; the result of mkdirs is
     * ignored.
     */
    public static void validateExistDirectory(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * With no slash, lastIndexOf returns -1 and the whole string is kept; for example,
     * ".../My%20Route.geojson" gives "My Route.geojson". If decoding fails, the raw name is
     * returned.
     */
    public static String getFilenameFromRouteUrl(String url, boolean isDecode) {
        String filename = url.substring(url.lastIndexOf("/") + 1);
        if (isDecode) {
            try {
                filename = URLDecoder.decode(filename, Charset.defaultCharset().name());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return filename;
    }
}
