/*
 * Periodically downloads GPS assistance data files into the default GPS files directory and, after
 * each successful download, asks the glasses manager to send the data to the glasses. When
 * GPS_UPDATER_ENABLED is true, the constructor starts a HandlerThread whose handler calls
 * downloadFiles, which fetches each file older than its period and reposts itself every ten
 * minutes. With the flag false no thread or handler is created, so downloadFiles and destroy
 * return at once.
 */
package com.zalrafen.phone.ride.managers;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.zalrafen.phone.ride.bt.service.AndroidBtManagerService;
import com.zalrafen.phone.ride.utils.DownloadFileTask;
import com.zalrafen.phone.ride.utils.FileUtils;

public class GPSFilesUpdaterManager
{
    public final static boolean GPS_UPDATER_ENABLED = false;

    public final static String OFFLINE_FILENAME = "mgaoffline.ubx";
    public final static String ONLINE_FILENAME  = "mgaonline.ubx";

    public static final long MIN_IN_MS = 1000 * 60;
    public static final long HOUR_IN_MS = MIN_IN_MS * 60;
    /**
     * 24 h is 86,400,000 ms for the offline file; the online file uses 3 h, which is 10,800,000
     * ms.
     */
    public final static long OFFLINE_PERIOD = HOUR_IN_MS * 24;
    public final static long ONLINE_PERIOD = HOUR_IN_MS * 3;
    public final static int WHAT_DOWNLOAD_FILES = 500;

    /**
     * Sent as the token query parameter of each download URL.
     */
    public static String GPS_TOKEN = "YOUR_UBLOX_TOKEN";

    public AndroidBtManagerService btManagerService;

    private static class GPSUpdaterHandler extends Handler
    {
        public GPSFilesUpdaterManager updater;

        public GPSUpdaterHandler(Looper looper, GPSFilesUpdaterManager updater)
        {
            super(looper);
            this.updater = updater;
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Every message, whatever its what value, runs downloadFiles on the handler thread.
            updater.downloadFiles();
        }
    }

    public GPSUpdaterHandler handler;

    public GPSFilesUpdaterManager(AndroidBtManagerService btManagerService)
    {
        this.btManagerService = btManagerService;

        if (GPS_UPDATER_ENABLED)
        {
            // polling thread
            HandlerThread thread = new HandlerThread("GPS Updater Thread");
            thread.start();

            handler = new GPSUpdaterHandler(thread.getLooper(), this);

            Message message = handler.obtainMessage();
            message.what = WHAT_DOWNLOAD_FILES;

            handler.sendMessage(message);
        }
    }

    private void downloadFile(String prefix, String postfix, final String fileName, boolean updateGlasses)
    {
        // The URL is the prefix, then the token parameter, then the semicolon-separated options
        // from the postfix.
        String url = prefix + "?token=" + GPS_TOKEN + postfix;
        String gpsFileDir = FileUtils.getDefaultGPSFilesDir(btManagerService);
        // updateGlasses is forwarded as isOnlineData: true for the online file, false for the
        // offline one.
        final boolean isOnlineData = updateGlasses;

        new DownloadFileTask(btManagerService, gpsFileDir, fileName) {
            @Override
            public void onPostExecute(String error)
            {
                // A null error marks success; on failure the glasses are not updated.
                if (error == null)
                {
                    ManagerFactory.glassesManager.updateGlassesWithGPSData(GPSFilesUpdaterManager.this.btManagerService, isOnlineData);
                }
            }
        }.execute(url);
    }

    private void downloadFiles()
    {
        // Stops the loop once destroy has cleared the handler.
        if (handler == null)
            return;

        downloadOfflineFile();
        downloadOnlineFile();

        Message message = handler.obtainMessage();
        message.what = WHAT_DOWNLOAD_FILES;

        // Reposts after 10 minutes (600,000 ms); each pass skips files fetched within their
        // period.
        handler.sendMessageDelayed(message, 10 * MIN_IN_MS);
    }

    private void downloadOfflineFile()
    {
        long lastModified = EvsPhonePreferencesManager.getInstance().getLong(EvsPhonePreferencesManager.Keys.GPS_OFFLINE_TIMESTAMP, 0);
        long timeDiff = System.currentTimeMillis()-lastModified;

        // A stored timestamp of 0, the default, makes timeDiff the current epoch time, so the file
        // is fetched. A timestamp 2 hours old (7,200,000 ms) is skipped here, and also for the
        // online file's 3-hour period.
        if (timeDiff < OFFLINE_PERIOD)
            return;

        String prefix = "https://offline-live2.services.u-blox.com/GetOfflineData.ashx";
        String postfix = ";gnss=gps,glo;period=2";

        downloadFile(prefix, postfix, OFFLINE_FILENAME, false);
    }

    private void downloadOnlineFile()
    {
        long lastModified = EvsPhonePreferencesManager.getInstance().getLong(EvsPhonePreferencesManager.Keys.GPS_ONLINE_TIMESTAMP, 0);
        long timeDiff = System.currentTimeMillis()-lastModified;

        if (timeDiff < ONLINE_PERIOD)
            return;

        String prefix = "https://online-live1.services.u-blox.com/GetOnlineData.ashx";
        String postfix = ";gnss=gps,glo;datatype=eph,alm,aux,pos";

        downloadFile(prefix, postfix, ONLINE_FILENAME, true);
    }

    public void destroy()
    {
        if (handler == null)
            return;

        // Drops the pending repost, interrupts the handler thread and clears the handler so later
        // downloadFiles calls return at once.
        handler.removeMessages(WHAT_DOWNLOAD_FILES);
        handler.getLooper().getThread().interrupt();
        handler = null;
        this.btManagerService = null;
    }
}
