/*
 * Imports photos and videos from the glasses into the phone's media folder. requestMediaList asks
 * the glasses over Bluetooth for media newer than mLastKnownMediaTime, and onDataReceived turns
 * the reply into downloadingMediaList, which holds only the files not yet in mediaFilesExist.
 * requestHotspotState(true) then opens the glasses' hotspot, and the HotspotListener callbacks
 * move mediaState forward. Once the glasses drop their Bluetooth link, items download one at a
 * time on a single-thread executor. Each finished file moves to completedMediaList and starts the
 * next download, and an empty list closes the hotspot. The two lists are guarded by synchronizing
 * on themselves, and every state change reaches listeners on the main thread through
 * setMediaState.
 */
package com.zalrafen.phone.ride.managers;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.zalrafen.phone.ride.bt.service.BluetoothEventBus;
import com.zalrafen.phone.ride.bt.service.IGlassesService;
import com.zalrafen.phone.ride.data.HotspotData;
import com.zalrafen.phone.ride.data.MediaData;
import com.zalrafen.phone.ride.utils.FileUtils;
import com.zalrafen.phone.ride.utils.GlassesManager;
import com.zalrafen.phone.ride.utils.TimeMeasure;
import com.zalrafen.phone.ride.utils.Tuple;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.shared.data.userdata.EvsGeneralServerResponse;
import com.zalrafen.shared.events.fromGlasses.OutMsgType;
import com.zalrafen.shared.events.fromGlasses.RideState;
import com.zalrafen.shared.http.HTTPHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the state of the media download.
 * IDLE - no media has been requested
 * HOTSPOT_REQUESTED - media was requested and phone waited for hotspot request ack
 * CONNECTING_TO_WIFI - got the hotspot request ack and connecting to device WIFI
 * DOWNLOAD_STARTED - started to download media files
 * DOWNLOAD_COMPLETED - download completed and closing hotspot
 */


public class MediaManager  extends BaseManager<MediaManager.MediaListener> implements IMediaManager, BluetoothEventBus.BluetoothDataListener, GlassesManager.GlassesRideStateChangedListener , HotspotManager.HotspotListener{
    /**
     * Log tag for the folder scan and getMediaList traces; download traces use "Network_Media"
     * instead.
     */
    public static final String TAG = "MediaManager";
    /**
     * Interface for subscribing to changes to the media manager.
     */
    public interface MediaListener {
        /**
         * Fired after a folder scan has replaced completedMediaList.
         */
        void onMediaChanged();
        /**
         * Receives a singleton from deleteItem, or the copied set from deleteMultipleItems.
         */
        void mediaDeleted(Set<MediaData> deleted);
        /**
         * Called only when setMediaState sees a real change, never for a repeated state.
         */
        void mediaStateChanged(MediaDownloadState state);
        /**
         * Called only when the overall percentage moved during a chunk, not for every chunk.
         */
        void downloadProgress(MediaData data);
        /**
         * Gets the live downloadingMediaList itself, which later downloads go on changing.
         */
        void mediaRequireToDownload(List<MediaData> downloadList);
        /**
         * Called after the item has moved from the pending list to the front of
         * completedMediaList.
         */
        void downloadCompleted(MediaData data);
    }

    /**
     * Built lazily in downloadMedia with one core and one maximum thread, so downloads run
     * strictly one after another. It is rebuilt after requestHotspotState(false) shuts it down.
     */
    public ThreadPoolExecutor executor;
    /**
     * Overall percentage 0-100 for the whole batch: downloadedBytes plus the current item's bytes,
     * over totalBytesToDownload.
     */
    public int downloadProgress;

    //number of times to retry to start the download
    public int startDownloadDelayRetries;

    //delay Runnable that is called each second to check if the Glasses were disconnected.
    public Runnable delayedDownloadRunnable = new Runnable() {
        @Override
        public void run() {
            PhoneLog.i(getContext(), "Network_Media", "Media hotspot connected");
            // While the glasses still hold their Bluetooth link, this re-posts itself every
            // second. hotspotConnected sets 10 retries, so the check runs 11 times, about 11
            // seconds. On the 11th run the count is 0 and the attempt ends as
            // WIFI_CONNECTION_FAILED.
            if (ManagerFactory.glassesManager.isGlassesConnected()) {
                if (startDownloadDelayRetries <= 0){
                    PhoneLog.i(getContext(), "Network_Media", "Glasses did not disconnect, cannot start download");
                    hotspotConnectionFailed("N/A");
                } else {
                    startDownloadDelayRetries--;
                    backgroundHandler.postDelayed(delayedDownloadRunnable, 1000);
                }
            } else {
                // The download only starts once isGlassesConnected() reports false.
                downloadMissingMedia();
            }
        }
    };



    /**
     * Work queue of the executor. requestHotspotState(false) clears it, so queued downloads and
     * retries are dropped when the session closes.
     */
    public LinkedBlockingDeque<Runnable> queue = new LinkedBlockingDeque<>();

    //this list contains all media files that are known to exist either in the download list or downloaded
    public final Set<String> mediaFilesExist = new HashSet<>();

    //downloaded media
    public final List<MediaData> completedMediaList = new ArrayList<>();

    //media items that still need to be downloaded
    public final List<MediaData> downloadingMediaList = new ArrayList<>();
    /**
     * Size of the pending list right after a list reply. Unlike getMediaLeftToDownloadCount, it
     * does not drop as items finish.
     */
    public int mediaRequiredToDownloadCount;
    /**
     * Missing items that need transcoding. They are counted here but never queued, and they are
     * left out of totalBytesToDownload. The count is reset on each list reply.
     */
    public int needsTranscodingCount;
    /**
     * getMediaList clears and refills this same instance on every call, so a returned list changes
     * on the next call.
     */
    public final List<MediaData> displayedMediaList = new ArrayList<>();
    public MediaDownloadState mediaState = MediaDownloadState.IDLE;
    /**
     * When true, downloadCompletedOnData also sends a delete for each imported file to the
     * glasses' server.
     */
    public boolean deleteAfterImport;
    /**
     * Armed by rideStateChanged while a ride runs. It is cleared in onDataReceived only when a
     * download is actually requested; a reply with no items leaves it armed.
     */
    public boolean downloadMediaWhenEnded;

    /**
     * Sum of sizes of the queued items, reset on each list reply. It is the denominator of
     * downloadProgress.
     */
    public long totalBytesToDownload;
    /**
     * Bytes of the items finished in this batch, added in downloadComplete. It is not rolled back
     * on retries.
     */
    public long downloadedBytes;
    public long mLastKnownMediaTime;


    public MediaManager() {
        IHotspotManager hotspotManager = ManagerFactory.hotspotManager;
        mediaState = MediaDownloadState.IDLE;
        // -1 is used when no media time has been stored. It is sent with every media list request
        // and advanced by each downloaded file.
        mLastKnownMediaTime = EvsPhonePreferencesManager.getInstance().getLong(EvsPhonePreferencesManager.Keys.MEDIA_KNOWN_TIME, -1L);
        // Only mediaFilesListResult messages are delivered, to onDataReceived; the subscription is
        // removed in onDestroy.
        BluetoothEventBus.instance.addBluetoothDataListener(this, OutMsgType.mediaFilesListResult);
    }


    /**
     * Remove media items that did not finish downloading, delete their files if they exist and update the mediaFilesExist list.
     */
    private void clearNotFinishedMedia() {
        // Collects names of pending entries already marked complete, which are the only names kept
        // in mediaFilesExist below.
        List<String> finished = new ArrayList<>();
        PhoneLog.i(getContext(), "Network_Media", "clearNotFinishedMedia");
        StringBuilder filenames = new StringBuilder();
        synchronized (downloadingMediaList) {
            for (MediaData data : downloadingMediaList) {
                // Partial files of unfinished items are deleted, so they neither show up in a
                // later scan nor look present to the next list reply.
                if (!data.isComplete()) {
                    String filename = data.getFilename();
                    filenames.append(filename).append("\n");
                    File file = new File(FileUtils.getMediaStorageDir() + filename);
                    if (file.exists()) {
                        file.delete();
                    }
                } else {
                    finished.add(data.getFilename());
                }
            }
        }
        PhoneLog.i(getContext(), "Network_Media", "clearNotFinishedMedia removing: " + downloadingMediaList.size() + " Items\n" +
                filenames.toString());
        //now clear the list and re-enter the completed
        mediaFilesExist.clear();
        // After this, mediaFilesExist holds only the finished names from downloadingMediaList; any
        // name added earlier by a scan or a download is dropped. When the set is left empty, the
        // next scanMediaFolderInBackground runs in full again.
        mediaFilesExist.addAll(finished);
    }

    private void disconnectFromWifi() {
        Activity context = (Activity) getContext();
        if (context == null) {
            return;
        }
        PhoneLog.i(getContext(), "Network_Media", "disconnectFromWifi");
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiMgr.disconnect();
    }

    private void downloadCompletedOnData(final MediaData data) {
        PhoneLog.i(getContext(), "Network_Media", "downloadComplete [" + data.getFilename() + "]");
        // Recording the name keeps the next list reply from queueing this file again.
        mediaFilesExist.add(data.getFilename());
        // Forces the item's progress to its full size, since the last bytesCopied value may be
        // lower.
        data.setBytesDownloaded(data.getSize());
        data.setCompleted(true);
        // Asks the media scanner to index the new file so it shows in the gallery.
        MediaScannerConnection.scanFile(getContext().getApplicationContext(), new String[]{FileUtils.getMediaStorageDir() + data.getFilename()},
                null, null);

        String filePath = data.getFilePath();
        HotspotData hotspotData = ManagerFactory.hotspotManager.getHotspotData();
        String prefix = hotspotData != null ? hotspotData.getRootDownloadUrl() : null;
        // May be null below Lollipop or when no Wi-Fi network is found; it is passed on to
        // HTTPHelper as is.
        Network wifiNetwork = getWifiNetwork();
        if (prefix != null) {
            // Acknowledges the file to the glasses' server. Both this and the delete below are
            // skipped when no hotspot data is known.
            HTTPHelper.sendAckForFile(prefix + filePath, wifiNetwork);
        }

        if (deleteAfterImport) {
            if (prefix != null) {
                HTTPHelper.deleteFile(prefix + filePath, wifiNetwork);
            }
        }
        synchronized (completedMediaList) {
            // Inserted at index 0 so the newest import is first in the displayed list.
            completedMediaList.add(0, data);
        }
        synchronized (downloadingMediaList) {
            downloadingMediaList.remove(data);
        }
        // The glasses list only media newer than the newest one downloaded.
        if (data.getCreationDate().getTime() > mLastKnownMediaTime) {
            // Example: the stored time is -1 and this file was created at T, so T is saved, and
            // the next requestMediaList sends T.
            mLastKnownMediaTime = data.getCreationDate().getTime();
            EvsPhonePreferencesManager.getInstance().putLong(EvsPhonePreferencesManager.Keys.MEDIA_KNOWN_TIME, mLastKnownMediaTime);
        }
        forEachOnMainThread(new Callback<MediaListener>() {
            @Override
            public void on(MediaListener listener) {
                listener.downloadCompleted(data);
            }
        });
        // Chains the next download, or closes the hotspot when nothing is left.
        downloadNextMediaItem();
    }

    private void downloadMissingMedia() {
        PhoneLog.i(getContext(), "Network_Media", "downloadMissingMedia "+downloadingMediaList.size());
        // DOWNLOAD_STARTED makes getMediaList show the pending items too.
        setMediaState(MediaDownloadState.DOWNLOAD_STARTED);
        downloadNextMediaItem();
    }

    /**
     * download next media item or close the hotspot
     */
    private void downloadNextMediaItem() {
        // With nothing pending, the batch ends as DOWNLOAD_COMPLETED and
        // requestHotspotState(false) then moves the state to IDLE.
        if (downloadingMediaList.isEmpty()) {
            PhoneLog.i(getContext(), "Network_Media", "RequestHotspotOff - downloadComplete mediaDownloadingList is empty");
            setMediaState(MediaDownloadState.DOWNLOAD_COMPLETED);
            requestHotspotState(false);

        } else {
            // onDataReceived inserts at index 0, which reverses the order. For a reply "a;b;c" the
            // list is [c,b,a], so "a" is fetched first. The item stays in the list until it
            // completes or fails for good.
            MediaData remove = downloadingMediaList.get(downloadingMediaList.size() - 1);  //the last item is the first file of the received list
            downloadMedia(remove);  //download the media
        }
    }


    /**
     * Returns the file path of element 0, the last entry of the received list, or an empty string
     * when nothing is pending. requestHotspotState(true) passes it to the hotspot request.
     */
    private String getHandshakeURL() {
        String handshakeURL = "";
        if (downloadingMediaList.isEmpty()) {
            return handshakeURL;
        }
        MediaData next = downloadingMediaList.get(0);
        String filePath = next.getFilePath();
        handshakeURL = filePath;
        return handshakeURL;
    }


    /**
     * Reads the reply as a JSON object with keys "res", "msg" and "dta", decoding the bytes with
     * the platform default charset. Any JSONException, including a missing key, overwrites the
     * result with "Error" and the exception message; dta stays null if its lookup was not reached.
     */
    private Tuple<EvsGeneralServerResponse, String> getResponseFromJson(byte[] data) {
        String dtaString = null;
        EvsGeneralServerResponse result = new EvsGeneralServerResponse();
        try {
            JSONObject json = new JSONObject(new String(data));
            result.result = json.getString("res");
            result.message = json.getString("msg");
            dtaString = json.getString("dta");

        } catch (JSONException je) {
            result.result = "Error";
            result.message = je.getMessage();
            je.printStackTrace();
        }
        return new Tuple<>(result, dtaString);
    }

    /**
     * Rejects names that would escape the media folder. Canonical paths resolve "..", so
     * "../x.jpg" lands outside the folder and fails. The trailing separator keeps a sibling folder
     * such as "/media2/x" from matching a base of "/media". An IOException also counts as outside.
     */
    private static boolean isInsideMediaDir(String filename) {
        try {
            String baseDir = FileUtils.getMediaStorageDir();
            String basePath = new File(baseDir).getCanonicalPath();
            String filePath = new File(baseDir + filename).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Keeps the last network of type WIFI among all networks. It returns null below Lollipop or
     * when there is none.
     */
    private Network getWifiNetwork() {
        Network wifiNetwork = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] allNetworks = manager.getAllNetworks();
            for (Network network : allNetworks) {
                NetworkInfo networkInfo = manager.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    wifiNetwork = network;
                }
            }
        }
        return wifiNetwork;
    }

    private void scanMediaFolderInBackground() {
        TimeMeasure tm = new TimeMeasure();
        PhoneLog.d(null, TAG, "scan media - START", null);
        // The scan only runs when no file is known yet; otherwise it returns at once, after the
        // START log.
        if (mediaFilesExist.size() > 0) {
            return;
        }

        // Built in a local list that shadows the field and swapped in under the lock, so readers
        // never see a half-filled list.
        List<MediaData> completedMediaList = new ArrayList<>();

        // Case-insensitive filter on .jpg, .jpeg, .mp4 and .mpeg.
        String[] files = new File(FileUtils.getMediaStorageDir()).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                String tNameLower = name.toLowerCase();
                return tNameLower.endsWith(".jpg") || tNameLower.endsWith(".jpeg") || tNameLower.endsWith(".mp4") || tNameLower.endsWith(".mpeg");
            }
        });
        PhoneLog.d(null, TAG, "scan media - folder list=" + (files == null ? "N/A" : files.length) + " " + tm.getPartialTimeAsString(), null);
        // File.list returns null when the folder is missing, is not a folder, or cannot be read;
        // that case is treated as an empty folder.
        if (files == null) {
            files = new String[0];
        }
        for (String filename : files) {
            boolean mediaFile = FileUtils.isFilenameMedia(filename);
            File file = new File(FileUtils.getMediaStorageDir() + filename);
            boolean add = true;
            // Names that pass the extension filter but that FileUtils does not treat as media are
            // still added, unless they are directories.
            if (!mediaFile) {
                add = !file.isDirectory();
            }
            if (add) {
                completedMediaList.add(new MediaData(getContext(), filename, file.lastModified(), file.length()));
                mediaFilesExist.add(filename);
            }
        }
        PhoneLog.d(null, TAG, "scan media - finished scan media files exists = " + mediaFilesExist.size() + " " + tm.getPartialTimeAsString(), null);
        // Compares the creation-time strings with rhs first, giving the reverse of their string
        // order.
        Collections.sort(completedMediaList, new Comparator<MediaData>() {
            @Override
            public int compare(MediaData lhs, MediaData rhs) {
                return rhs.getCreationTimeStr().compareTo(lhs.getCreationTimeStr());
            }
        });
        PhoneLog.d(null, TAG, "scan media - finished sorting " + tm.getPartialTimeAsString(), null);
        synchronized (this.completedMediaList) {
            this.completedMediaList.clear();
            this.completedMediaList.addAll(completedMediaList);
        }
        forEachOnMainThread(new Callback<MediaListener>() {
            @Override
            public void on(MediaListener listener) {
                listener.onMediaChanged();
            }
        });
        PhoneLog.d(null, TAG, "scan media - END " + tm.getFullTimeAsString(), null);
    }

    private void setMediaState(final MediaDownloadState newState) {
        // A repeated state is only logged, so listeners hear each state once per change.
        if (newState == mediaState) {
            PhoneLog.i(getContext(), "Network_Media", "MEDIA STATE again [" + newState + "]");
            return;
        }
        PhoneLog.i(getContext(), "Network_Media", "MEDIA STATE [" + newState + "]");
        mediaState = newState;
        forEachOnMainThread(new Callback<MediaListener>() {
            @Override
            public void on(MediaListener listener) {
                listener.mediaStateChanged(newState);
            }
        });
    }

    @Override
    public void cancelMediaDownload() {
        IHotspotManager hotspotManager = ManagerFactory.hotspotManager;
        // If a hotspot is open, requestHotspotState(false) tears it down and ends in IDLE;
        // otherwise only the state is reset.
        if (hotspotManager.isHotspotRequested()) {
            PhoneLog.i(getContext(), "Network_Media", "RequestHotspotOff - Cancel media download manually");
            requestHotspotState(false);
        } else {
            PhoneLog.i(getContext(), "Network_Media", "nothing to cancel, hotspot never requested setting state to IDLE from "+this.mediaState);
            setMediaState(MediaDownloadState.IDLE);
        }

        // Runs in both branches, stopping any Wi-Fi join still in progress.
        ManagerFactory.networkManager.cancelConnectionToWifi();
    }

    /**
     * Delete a single media item, update the lists and notify listeners.
     *
     * @param mediaData to delete
     */
    @Override
    public void deleteItem(final MediaData mediaData) {
        // File and list work run on the background handler; listeners are told afterwards on the
        // main thread.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                String filename = mediaData.getFilename();
                synchronized (completedMediaList) {
                    completedMediaList.remove(mediaData);
                }
                // The name is removed whether or not the file delete below succeeds; its result is
                // ignored.
                mediaFilesExist.remove(mediaData.getFilename());
                File file = new File(FileUtils.getMediaStorageDir() + filename);
                file.delete();
                // Rescanning the deleted path lets the media store drop its entry.
                MediaScannerConnection.scanFile(getContext().getApplicationContext(), new String[]{file.getAbsolutePath()}, null, null);
                forEachOnMainThread(new Callback<MediaListener>() {
                    @Override
                    public void on(MediaListener listener) {
                        listener.mediaDeleted(Collections.singleton(mediaData));
                    }
                });
            }
        });
    }

    /**
     * Delete multiple media items from completedMediaList and mediaFilesExist and notify listeners.
     *
     * @param data items to delete
     */


    @Override
    public void deleteMultipleItems(Set<MediaData> data) {
        // The copy keeps later changes by the caller out of the background run.
        final Set<MediaData> clonedSet = new HashSet<>(data);
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MediaData mediaData : clonedSet) {
                    String filename = mediaData.getFilename();
                    File file = new File(FileUtils.getMediaStorageDir() + filename);
                    // A name leaves mediaFilesExist only when its file was really deleted;
                    // otherwise the name stays, and the glasses' copy is not queued again.
                    boolean delete = file.delete();
                    if (delete) {
                        mediaFilesExist.remove(filename);
                    }
                    MediaScannerConnection.scanFile(getContext().getApplicationContext(), new String[]{file.getAbsolutePath()}, null, null);
                }
                synchronized (completedMediaList) {
                    // All items leave the displayed list, even those whose file delete failed.
                    completedMediaList.removeAll(clonedSet);
                }
                forEachOnMainThread(new Callback<MediaListener>() {
                    @Override
                    public void on(MediaListener listener) {
                        listener.mediaDeleted(clonedSet);
                    }
                });
            }
        });
    }

    /**
     * Download a single media item from the glasses hotspot, retrying on failure.
     *
     * @param data item to download
     */
    public void downloadMedia(final MediaData data) {
        // Progress restarts at 0 for each attempt, including retries.
        data.setBytesDownloaded(0);

        // The executor is null before the first download, or shut down by
        // requestHotspotState(false); either way a fresh one is made.
        if (executor == null || executor.isShutdown()) {
            executor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.MINUTES, queue);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean isVideo = data.getMediaType() == MediaData.MediaType.VIDEO;
                // Only videos pass "small" as the thumbnail argument to HTTPHelper.downloadFile;
                // photos pass null.
                String thumbnail = isVideo ? "small" : null;

                HTTPHelper.ProgressUpdate progressUpdate = new HTTPHelper.ProgressUpdate() {
                    @Override
                    public void actualFileSize(long size, boolean incrementSize) {
                        PhoneLog.d(null, "Network_Media", "actualFileSize "+size +" shouldResetCounter=" + incrementSize,null);
                        // The size reported by the server replaces the size from the list; the
                        // flag is only logged.
                        data.setSize(size);
                    }

                    @Override
                    public boolean bytesCopied(long bytes) {
                        // Example: total 1000, 400 already done, 150 bytes of this item so far
                        // gives 55. If the item stood at 100 bytes before, lastItemPercentage is
                        // 50, the two differ, and listeners are told.
                        downloadProgress = (int) ((downloadedBytes + bytes) * 100.0F / totalBytesToDownload);
                        int lastItemPercentage = (int) ((data.getBytesDownloaded() + downloadedBytes) * 100.0F / totalBytesToDownload);
                        data.setBytesDownloaded(bytes);
                        if (downloadProgress == lastItemPercentage) return true;
                        forEachOnMainThread(new Callback<MediaListener>() {
                            @Override
                            public void on(MediaListener listener) {
                                listener.downloadProgress(data);
                            }
                        });
                        return true;
                    }

                    @Override
                    public void downloadComplete() {
                        // Adds the final size of the item, which the next items' percentages build
                        // on.
                        downloadedBytes += data.getSize();
                        PhoneLog.i(getContext(), "Network_Media", "Item completed bytes=" + UIUtils.humanReadableByteCount(data.getSize())+
                                " downloaded=" +UIUtils.humanReadableByteCount(downloadedBytes) +
                                " totalBytes="+UIUtils.humanReadableByteCount(totalBytesToDownload)+" Percentage="+downloadProgress);
                        downloadCompletedOnData(data);
                    }

                    @Override
                    public void downloadFailed(String reason, HTTPHelper.DownloadErrorCode errorCode) {
                        if (reason == null || reason.isEmpty()) {
                            reason = "Unknown error";
                        }
                        String connectedSSID = ManagerFactory.networkManager.getConnectedNetworkSSID();
                        IHotspotManager hotspotManager = ManagerFactory.hotspotManager;
                        // Whether the phone is still on the glasses' hotspot decides between
                        // retrying and closing the session.
                        boolean connectedToWifi = hotspotManager.isConnectedToHotspot();
                        PhoneLog.i(getContext(), "Network_Media", reason + ": downloadFailed connectedNetwork=" + connectedSSID + " isConnectedToGlassesWifi=" + connectedToWifi +" downloadingListSize="+downloadingMediaList.size());
                        if (connectedToWifi) {
                            // Up to 10 retries per item: retries 0 to 9 re-queue it, so it gets 11
                            // attempts in all. FILE_IS_EMPTY is never retried. Each retry queues a
                            // fresh task on the single-thread executor.
                            if (data.getRetries() < 10 && errorCode != HTTPHelper.DownloadErrorCode.FILE_IS_EMPTY) {
                                data.addRetry();
                                data.setBytesDownloaded(0);
                                downloadMedia(data);
                            } else {
                                PhoneLog.i(getContext(), "Network_Media", "Error downloading " + data.getFilename() + " after " + data.getRetries() + " retries Code: " + errorCode);
                                // skip the failed item so the next one is downloaded
                                synchronized (downloadingMediaList) {
                                    downloadingMediaList.remove(data);
                                }
                                downloadNextMediaItem();
                            }

                        } else {
                            PhoneLog.i(getContext(), "Network_Media", "RequestHotspotOff - Download failed on media item [" + data.getFilename() + "] pending count=" + downloadingMediaList.size() + " not connected to WIFI");
                            // With items still pending, requestHotspotState(false) reports
                            // DOWNLOAD_FAILED and then IDLE.
                            requestHotspotState(false);
                        }
                    }
                };
                String filename = data.getFilename();
                HotspotData hotspotData = ManagerFactory.hotspotManager.getHotspotData();
                // Without hotspot data there is no server to fetch from, so the session is closed.
                if (hotspotData != null) {
                    HTTPHelper.downloadFile(hotspotData.getRootDownloadUrl() + data.getFilePath(),
                            FileUtils.getMediaStorageDir() + filename, thumbnail, progressUpdate, 0, getWifiNetwork());
                } else {
                    requestHotspotState(false);
                }
            }
        });
    }

    /**
     * @return percentage of the download completed.
     */
    @Override
    public int getDownloadProgress() {
        return downloadProgress;
    }

    /**
     * @return number of items to left to download.
     */
    @Override
    public int getMediaLeftToDownloadCount() {
        // Includes the item currently downloading, since it leaves the list only when done.
        return downloadingMediaList.size();
    }

    /**
     * Returns the media to display.
     *
     * @return completed or downloading media (based on state, during download state also downloaded will added)
     */
    @Override
    public List<MediaData> getMediaList() {
        PhoneLog.d(null, TAG, "getMediaList START",null);
        displayedMediaList.clear();
        // Pending items come first, and only during DOWNLOAD_STARTED; the completed items always
        // follow.
        if (mediaState == MediaDownloadState.DOWNLOAD_STARTED) {
            synchronized (downloadingMediaList) {
                displayedMediaList.addAll(downloadingMediaList);
            }
        }
        synchronized (completedMediaList) {
            displayedMediaList.addAll(completedMediaList);
        }
        PhoneLog.d(null, TAG, "getMediaList END displayed=" + displayedMediaList.size() + " completed=" + completedMediaList.size(),null);
        return displayedMediaList;
    }

    /**
     * @return number of media items reported by the glasses that are missing on the phone
     */
    @Override
    public int getMediaRequiredToDownloadCount() {
        return mediaRequiredToDownloadCount;
    }

    @Override
    public MediaDownloadState getMediaState() {
        return mediaState;
    }

    @Override
    public int getNeedsTranscodingMediaSize() {
        return needsTranscodingCount;
    }

    @Override
    public void hotspotConnected() {
        // Allows 10 one-second re-checks for the glasses' Bluetooth link to drop; see
        // delayedDownloadRunnable.
        startDownloadDelayRetries = 10;
        backgroundHandler.postDelayed(delayedDownloadRunnable, 1000);
    }

    @Override
    public void hotspotConnectionFailed(String errorMessage) {
        // Also reached from delayedDownloadRunnable with "N/A". The hotspot is not closed here.
        setMediaState(MediaDownloadState.WIFI_CONNECTION_FAILED);
        PhoneLog.i(getContext(), "Network_Media", "networkConnectionTimedOut " + errorMessage);
    }

    @Override
    public void hotspotDataReceived(HotspotData hotspotData) {
        // Data that arrives after a cancel, or in any state but HOTSPOT_REQUESTED, is ignored.
        if (mediaState != MediaDownloadState.HOTSPOT_REQUESTED) {
            PhoneLog.i(getContext(), "Network_Media", "Received hotspot data but no longer trying to download media. ("+mediaState+")");
            return;
        }
        setMediaState(MediaDownloadState.CONNECTING_TO_WIFI);
    }

    @Override
    public void hotspotDisconnected() {
        // DOWNLOAD_FAILED is reported only when items were still pending at the disconnect.
        boolean isDownloadingMedia = downloadingMediaList.size() > 0;
        clearNotFinishedMedia();
        if (isDownloadingMedia) {
            setMediaState(MediaDownloadState.DOWNLOAD_FAILED);
        }
    }

    @Override
    public boolean isDownloadInProgress(){
        // IDLE, WIFI_CONNECTION_FAILED, DOWNLOAD_COMPLETED and DOWNLOAD_FAILED all count as not in
        // progress.
        switch (mediaState){
            case CONNECTING_TO_WIFI:
            case HOTSPOT_REQUESTED:
            case DOWNLOAD_STARTED:
                return true;
            default:
                return false;
        }
    }


    @Override
    public void onContextChanged() {
        // Rescans the folder; this is a no-op while mediaFilesExist is not empty.
        scanMediaFolder();
    }

    @Override
    public void onDataReceived(OutMsgType type, byte[] response, byte[] extra) {
        Tuple<EvsGeneralServerResponse, String> result = getResponseFromJson(response);
        String dtaString = result.getSecond();
        String[] split = new String[0];
        // Entries are split on ";", so "a;b" yields two; a missing or empty dta yields none.
        if (dtaString != null && !dtaString.isEmpty()) {
            split = dtaString.split(";");
        }
        synchronized (downloadingMediaList) {
            // Each reply replaces the whole pending list and, below, the batch counters.
            downloadingMediaList.clear();
        }
        needsTranscodingCount = 0;

        totalBytesToDownload = 0;
        downloadedBytes = 0;

        for (int i = 0; i < split.length; i++) {
            MediaData data = new MediaData(getContext(), split[i], false);
            String filename = data.getFilename();
            // Null names and names that would resolve outside the media folder are skipped.
            if (filename != null && isInsideMediaDir(filename)) {
                if (!mediaFilesExist.contains(filename)) {
                    // Transcoding items are counted but not queued, so they never reach the byte
                    // total.
                    if (data.needTranscoding()) {
                        needsTranscodingCount++;
                    } else {
                        synchronized (downloadingMediaList) {
                            // Index 0 reverses the order; see downloadNextMediaItem.
                            downloadingMediaList.add(0, data);
                        }
                        totalBytesToDownload += data.getSize();
                    }
                }
            }
        }


        PhoneLog.i(getContext(), "Network_Media", "Got mediaFilesListResult with " + downloadingMediaList.size() + " items total bytes to download: "+ UIUtils.humanReadableByteCount(totalBytesToDownload));
        mediaRequiredToDownloadCount = downloadingMediaList.size();
        forEachOnMainThread(new Callback<MediaListener>() {
            @Override
            public void on(MediaListener listener) {
                listener.mediaRequireToDownload(downloadingMediaList);
            }
        });
        // Automatic download only starts when armed by a ride and something is pending; clearing
        // the flag keeps later replies from starting it again.
        if (downloadMediaWhenEnded && downloadingMediaList.size() > 0) {
            requestHotspotState(true);
            downloadMediaWhenEnded = false;
        }
    }

    @Override
    public void onDestroy() {
        BluetoothEventBus.instance.removeBluetoothDataListener(this);
    }

    @Override
    public void onPause() {
        isResumed = false;
        // The hotspot listener stays until the session closes (requestHotspotState(false)), so an
        // import goes on while the user joins the glasses' Wi-Fi in the system settings.
        ManagerFactory.glassesManager.removeListener(this);
    }

    @Override
    public void onResume() {
        isResumed = true;
        ManagerFactory.glassesManager.addListener(this);
    }

    @Override
    public void requestHotspotState() {
        requestHotspotState(true);
    }

    @Override
    public void requestMediaList() {
        // Without a Bluetooth service the request is silently dropped.
        IGlassesService btService = getBtService();
        if (btService == null){
            return;
        }
        // Sends -1 until a first download stores a creation time.
        btService.reqListMedia(mLastKnownMediaTime);
    }

    @Override
    public void rideStateChanged(RideState state) {
        // Automatic download is off unless the preference was set; the default is false.
        boolean downloadAuto = EvsPhonePreferencesManager.getInstance().getBoolean(EvsPhonePreferencesManager.Keys.DOWNLOAD_MEDIA_AUTOMATICALLY, false);
        if (!downloadAuto) return;
        if (state == null) {
            return;
        }
        // While a ride runs, the download is armed. When the ride stops, the media list is
        // requested, and onDataReceived then starts the download.
        if (state.isRunning) {
            downloadMediaWhenEnded = true;
        } else {
            // Every non-running state re-requests the list while the flag stays armed.
            if (downloadMediaWhenEnded) {
                requestMediaList();
            }
        }
    }

    @Override
    public void scanMediaFolder() {
        // The scan runs on the background handler, off the caller's thread.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                scanMediaFolderInBackground();
            }
        });
    }

    /**
     * True to delete downloaded media from the glasses after import
     */
    @Override
    public void setDeleteAfterImport(boolean delete) {
        deleteAfterImport = delete;
    }

    private void requestHotspotState(boolean isOn) {
        IHotspotManager manager = ManagerFactory.hotspotManager;
        if (isOn) {
            PhoneLog.i(getContext(), "Network_Media", "MediaManager Requesting hotspot on");
            // The state is set before the request, so hotspotDataReceived accepts the answer.
            setMediaState(MediaDownloadState.HOTSPOT_REQUESTED);
            manager.requestHotspotState(getHandshakeURL());
            // The listener is added here and removed only when the session closes, so hotspot
            // callbacks arrive in between.
            manager.addListener(this);
        } else {
            // Closing is a no-op when no hotspot was requested, so repeated closes are harmless.
            if (!manager.isHotspotRequested()) {
                PhoneLog.i(getContext(), "Network_Media", "hotspot never requested and trying to close it.");
                return;
            }
            PhoneLog.i(getContext(), "Network_Media", "MediaManager Requesting hotspot off");
            HotspotData hotspotData = manager.getHotspotData();
            if (hotspotData != null) {
                PhoneLog.i(getContext(), "Network_Media", "Closing hotspot through WIFI command");
                // The glasses' server is told to close over Wi-Fi only when its address is known.
                HTTPHelper.sendCloseServer(hotspotData.getRootDownloadUrl(), getWifiNetwork());
            }
            manager.removeListener(this);
            // Listeners see DOWNLOAD_FAILED and then IDLE when items were still pending. After a
            // full batch they see DOWNLOAD_COMPLETED followed by IDLE.
            if (downloadingMediaList.size() > 0) {
                setMediaState(MediaDownloadState.DOWNLOAD_FAILED);
            }
            setMediaState(MediaDownloadState.IDLE);
            manager.disconnectFromHotspot();
            // Queued tasks are dropped and shutdownNow interrupts the running download; the next
            // downloadMedia builds a new executor.
            queue.clear();
            if (executor != null) {
                executor.shutdownNow();
            }
        }
    }

    /**
     * A successful run goes IDLE, HOTSPOT_REQUESTED, CONNECTING_TO_WIFI, DOWNLOAD_STARTED,
     * DOWNLOAD_COMPLETED and back to IDLE.
     */
    public enum MediaDownloadState {
        IDLE,                       //nothing happened
        HOTSPOT_REQUESTED,          //BLE message was sent and waiting for configuration
        CONNECTING_TO_WIFI,         //Received server configuration and connecting to WIFI
        WIFI_CONNECTION_FAILED,     //Failed to connect to the glasses WIFI
        DOWNLOAD_STARTED,           //downloading media files
        DOWNLOAD_COMPLETED,         //all media items were downloaded or failed to download after retries
        DOWNLOAD_FAILED,            //got disconnected or stopped while items were still pending
    }
}
