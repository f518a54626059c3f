/*
 * Receives log-file broadcasts from the glasses and saves the log to disk. The acknowledgement
 * action carries the result of a generate request, and only a failure is passed on. The log-file
 * action carries either the zipped log bytes or, without bytes, progress counts. Logs are written
 * as logFile.zip under filePath, which must be set before data arrives. Events are ignored while
 * the receiver is inactive.
 */
package com.zalrafen.phone.ride.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.zalrafen.shared.events.common.EvsMsg;
import com.zalrafen.shared.events.fromGlasses.EvsOutMsg;
import com.zalrafen.shared.utils.SimpleGSON;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public class LogsBroadcastReceiver extends EvsBroadcastReceiver {

    public static final String TAG = "LogsBroadcastReceiver";
    public static final String CAN_GENERATE_ACTION_ID = "com.zalrafen.cangeneratelog";
    public static final String LOG_FILE_ACTION_ID = "com.zalrafen.logfile";
    /**
     * Marked non-null in the constructor, and callbacks call it without null checks.
     */
    public ReceivedListener listener;
    public SimpleGSON gson = new SimpleGSON();
    /**
     * Directory for the saved log, set through setFilePath before a log arrives.
     */
    public String filePath;

    public LogsBroadcastReceiver(Activity activity, @NonNull ReceivedListener listener) {
        super(activity, new String[]{CAN_GENERATE_ACTION_ID, LOG_FILE_ACTION_ID});
        this.listener  = listener;
    }

    public interface ReceivedListener {
        void onDownloadLogsFailed(LogsBroadcastReceiver receiver, EvsOutMsg.EvsEventResult result);
        void onLogSaveFailed(LogsBroadcastReceiver logsBroadcastReceiver, Exception e, String filePath);
        void onLogProgress(LogsBroadcastReceiver logsBroadcastReceiver, long progress, long total);
        void logReceived(LogsBroadcastReceiver logsBroadcastReceiver, File logFile);
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        EvsMsg.createInIntent(intent);
        // Actions other than these two fall through the switch and are ignored.
        switch(intent.getAction()) {
            case CAN_GENERATE_ACTION_ID:
                onLogAckReceived(EvsMsg.getBinData(intent));
                break;
            case LOG_FILE_ACTION_ID:
                byte[] logFileData = EvsMsg.getBinData(intent);
                if (logFileData != null)
                    onLogReceived(logFileData); // because we now support progress events (so actionid is reused), make sure that the log data isn't null (ie. it's not a progress event)
                else {
                    // Missing extras default to 0; for example, progress 3 and total 10 are passed
                    // straight to onLogProgress.
                    long cur = intent.getLongExtra("progress", 0);
                    long total = intent.getLongExtra("total", 0);
                    listener.onLogProgress(this, cur, total);
                }
                break;
        }
    }

    private void onLogAckReceived(byte[] data) {
        Log.d(TAG, "onLogAckReceived");
        // Acknowledgements are dropped while inactive.
        if (!isActive()){
            Log.d(TAG, "onLogAckReceived: dialog is off");
            return;
        }
        EvsOutMsg.EvsEventResult generateLogFileRes;
        try {
            // An ok result needs nothing here; only a failure is decoded and reported. Any
            // exception while checking or parsing reports failure with a null result.
            if (!EvsOutMsg.isResultOk(data)) {
                generateLogFileRes = gson.fromJson(data, EvsOutMsg.EvsEventResult.class);
                listener.onDownloadLogsFailed(this, generateLogFileRes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onDownloadLogsFailed(this, null);
        }
    }

    private void onLogReceived(byte[] data) {

        // Null data returns without notifying the listener.
        if (data == null) {// failed
            Log.d(TAG, "onLogReceived: dialog is off (N/A byeArrayExtra)");
            return;
        }
        if (!isActive()) { // dialog no longer active
            Log.d(TAG, "onLogReceived: dialog is off "+ Arrays.toString(data));
            return;
        }

        Log.d(TAG, "onLogReceived, size bytes = "+ data.length);
        File logFile;
        try {
            // Reports 1 of 1 before writing, so progress shows complete while the file is saved.
            listener.onLogProgress(this,1,1);
            logFile = new File(filePath, "logFile.zip");
            // A previous log is deleted so the new file replaces it.
            if (logFile.exists()) {
                Log.d(TAG, "onLogReceived: deleting old log file: " + logFile.getAbsolutePath());
                logFile.delete();
            }
            Log.d(TAG, "onLogReceived: saving log file to: " + logFile.getAbsolutePath());
            FileOutputStream fos = new FileOutputStream(logFile.getPath());
            // The whole byte array is written in one call.
            fos.write(data);
            fos.close();
            Log.d(TAG, "onLogReceived: saved");
            listener.logReceived(this, logFile);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in this block, including the listener's own callbacks, is reported with
            // the exception.
            listener.onLogSaveFailed(this, e, filePath + "logFile.zip");
        }
    }
}
