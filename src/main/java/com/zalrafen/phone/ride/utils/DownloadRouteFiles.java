/*
 * Fetches a map's route file into the map's folder and reports each stage to a DownloadListener as
 * a DownloadState. download queues the work on one shared background thread. downloadInBackground
 * checks the map, works out and checks the file name, and skips files already on disk or
 * glasses-only maps. Otherwise it posts a DownloadFileTask to the main looper. Each early exit
 * reports FAILED or COMPLETED_NO_NEED; after that, the task's callbacks report STARTED, PROGRESS
 * and the outcome.
 */
package com.zalrafen.phone.ride.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.zalrafen.phone.ride.data.MapData;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.receivers.DownloadState;

import java.io.File;

public class DownloadRouteFiles {

    public interface DownloadListener<T extends MapData> {
        /**
         * num carries the percentage for PROGRESS and is 0 for every other state.
         */
        void downloadRouteData(T map, DownloadState state, int num);
    }

    public static final String TAG = "DownloadRouteFiles";

    /**
     * Created when the class loads and shared by all calls; the checks for successive requests run
     * one after another, in posting order.
     */
    public static final Handler backgroundHandler;

    static {
        final HandlerThread handlerThread = new HandlerThread("downloadBackgroundThread");
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());
    }

    public static <T extends MapData> void download(final Context context, final DownloadListener<T> listener, final T map) {
        final Runnable downloadRunnable = new Runnable() {
            @Override
            public void run() {
                downloadInBackground(context, listener, map);
            }
        };
        backgroundHandler.post(downloadRunnable);
    }

    //download on background thread
    public static <T extends MapData> void downloadInBackground(final Context context, final DownloadListener<T> listener, final T map) {
        // A null map is still passed to the listener along with FAILED, so listeners must accept
        // null.
        if (map == null || map.getRouteUrl() == null) {
            if (listener != null)
                listener.downloadRouteData(map, DownloadState.FAILED, 0);
            return;
        }

        PhoneLog.i(context, "Thumbnails", "executing downloadInBackground(" + map.getId() + ")");
        final String url = map.getRouteUrl();

        String filename;

        if(map.getRouteFilename()!=null){
            filename = map.getRouteFilename();
        }else{
            // Example: .../routes/trip%201.gpx gives trip%201.gpx, decoded next; with no slash,
            // lastIndexOf returns -1 and the whole URL is kept.
            filename = url.substring(url.lastIndexOf("/") + 1);
        }

        filename = FileUtils.decodeUrl(filename);

        // A null from FileUtils.decodeUrl is treated as a failed download.
        if (filename == null) {
            if (listener != null)
                listener.downloadRouteData(map, DownloadState.FAILED, 0);
            return;
        }

        File downloadTargetFile = new File(map.getPath(), filename);
        // Same canonical-path check as DownloadFileTask, so a name containing .. cannot place the
        // file outside map.getPath().
        if (!isInsideFolder(map.getPath(), downloadTargetFile)) {
            if (listener != null)
                listener.downloadRouteData(map, DownloadState.FAILED, 0);
            return;
        }
        // A non-empty file already present counts as downloaded; a zero-length one is fetched
        // again and overwritten.
        if (downloadTargetFile.exists() && downloadTargetFile.length() > 0) {
            if (listener != null)
                listener.downloadRouteData(map, DownloadState.COMPLETED_NO_NEED, 0);
            return;
        }

        // Glasses-only maps are reported as COMPLETED_NO_NEED and are not fetched.
        if (map.isGlassesOnly()) {
            if (listener != null)
                listener.downloadRouteData(map, DownloadState.COMPLETED_NO_NEED, 0);
            PhoneLog.i(context, "Thumbnails", "Not Downloading file [" + filename + "]");
            return;
        }

        PhoneLog.i(context, "Thumbnails", "Downloading file [" + filename + "]");

        final Context context1 = context;
        // The AsyncTask is started on the main thread (below), so its callbacks and the listener
        // calls after this point come from there, while the early exits above came from the
        // background thread.
        final DownloadFileTask mDownloadTask = new DownloadFileTask(context, map.getPath(), filename) {
            @Override
            public void onPreExecute() {
                super.onPreExecute();

                if (listener != null)
                    listener.downloadRouteData(map, DownloadState.STARTED, 0);
            }

            @Override
            public void onCancelled() {
                PhoneLog.i(context1, "Thumbnails", "onCancelled");
                super.onCancelled();
                if (listener != null)
                    listener.downloadRouteData(map, DownloadState.CANCELED, 0);
            }

            @Override
            public void onPostExecute(String error) {
                PhoneLog.i(context1, "Thumbnails", "file download onPostExecute(" + error + ")");
                super.onPostExecute(error);
                // Any non-null result from doInBackground, such as an HTTP status, an exception
                // message or an invalid name, is reported as FAILED.
                if (error != null) {
                    if (listener != null)
                        listener.downloadRouteData(map, DownloadState.FAILED, 0);
                }
                else
                {
                    if (listener != null)
                        listener.downloadRouteData(map, DownloadState.COMPLETED, 0);
                }
            }

            @Override
            public void onProgressUpdate(Integer... values) {
                // values[0] is the 0 to 100 percentage from publishProgress, which is sent only
                // when the server gave a content length.
                if (listener != null)
                    listener.downloadRouteData(map, DownloadState.PROGRESS, values[0]);
                super.onProgressUpdate(values);
            }

            @Override
            public void onCancelled(String s) {
                PhoneLog.i(context1, "Thumbnails", "onCancelled(" + s + ")");
                super.onCancelled(s);
                if (listener != null)
                    listener.downloadRouteData(map, DownloadState.CANCELED, 0);
            }
        };

        // start downloading the file
        PhoneLog.i(context, "Thumbnails", "executing download of " + url);
        // AsyncTask.execute has to be called on the main thread, so the task built here is started
        // by a post to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mDownloadTask.execute(url);
            }
        });
    }

    private static boolean isInsideFolder(String folder, File file) {
        try {
            // Adding the separator stops a sibling folder that shares the prefix from passing; a
            // path that cannot be resolved counts as outside.
            String basePath = new File(folder == null ? "" : folder).getCanonicalPath();
            if (!basePath.endsWith(File.separator))
                basePath += File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
