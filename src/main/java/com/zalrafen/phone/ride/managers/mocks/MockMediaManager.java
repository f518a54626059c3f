/*
 * Simulates the phone's media import from the glasses without any hardware. A canned list of six
 * entries becomes the pending download list, and a main-looper Handler advances a fake download by
 * 100000 bytes per tick. setMediaState is the hub: it records the state, notifies listeners,
 * collapses end states back to IDLE and starts the tick loop on DOWNLOAD_STARTED. Finished items
 * move from downloadingMediaList to the front of completedMediaList, which onContextChanged also
 * seeds from real files on disk. If downloadingMediaList is empty when DOWNLOAD_STARTED is set,
 * the first tick simply reports DOWNLOAD_COMPLETED.
 */
package com.zalrafen.phone.ride.managers.mocks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.zalrafen.phone.ride.data.HotspotData;
import com.zalrafen.phone.ride.data.MediaData;
import com.zalrafen.phone.ride.managers.BaseManager;
import com.zalrafen.phone.ride.managers.IMediaManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.MediaManager;
import com.zalrafen.phone.ride.utils.FileUtils;
import com.zalrafen.phone.ride.widgets.CustomDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MockMediaManager extends BaseManager<MediaManager.MediaListener> implements IMediaManager, IMockManager {

    /**
     * Percentage derived in updateDownloadedRunnable from bytesDownloaded over
     * totalBytesToDownload; setMediaState zeroes it for several states.
     */
    public int downloadProgress;
    public List<MediaData> completedMediaList = new ArrayList<>();
    public List<MediaData> downloadingMediaList = new ArrayList<>();
    /**
     * Reused output buffer for getMediaList: it is rebuilt on every call, so callers always
     * receive the same instance with new contents.
     */
    public List<MediaData> displayedMediaList = new ArrayList<>();
    /**
     * Bound to the main looper, so the delayed listener notice from requestMediaList and every
     * download tick run on the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public MediaManager.MediaDownloadState mediaState;
    public HotspotData hotspotData;
    public int mediaRequiredToDownload;
    public boolean hotspotRequested;
    public int bytesDownloaded;
    public long totalBytesToDownload;
    public int needsTranscodingCount;
    public Context context;

    /**
     * Registers itself with ManagerFactory as soon as it is constructed, so every instance becomes
     * an active mock.
     */
    public MockMediaManager() {
        ManagerFactory.addActiveMockManager(this);
    }

    @Override
    public void cancelMediaDownload() {
        // Only a hotspot raised through requestHotspotState() is undone. Dropping the state to
        // IDLE also stops a running tick loop at its next check.
        if (hotspotRequested) {
            requestHotspotState(false);
        }
    }

    @Override
    public void deleteItem(MediaData item) {

    }

    @Override
    public void deleteMultipleItems(Set<MediaData> items) {

    }

    @Override
    public int getDownloadProgress() {
        return downloadProgress;
    }

    @Override
    public int getMediaLeftToDownloadCount() {
        // This count shrinks by one each time the tick loop finishes an item.
        return downloadingMediaList.size();
    }

    @Override
    public List<MediaData> getMediaList() {
        displayedMediaList.clear();
        // Downloading items come first, and only while DOWNLOAD_STARTED; in every other state only
        // completed items appear.
        if (mediaState == MediaManager.MediaDownloadState.DOWNLOAD_STARTED)
            displayedMediaList.addAll(downloadingMediaList);
        displayedMediaList.addAll(completedMediaList);
        return displayedMediaList;
    }

    @Override
    public int getMediaRequiredToDownloadCount() {
        return mediaRequiredToDownload;
    }

    @Override
    public MediaManager.MediaDownloadState getMediaState() {
        return mediaState;
    }

    @Override
    public int getNeedsTranscodingMediaSize() {
        return needsTranscodingCount;
    }

    @Override
    public boolean isDownloadInProgress() {
        // A null state is stored as IDLE here, a lasting side effect of this getter.
        if (mediaState == null)
            mediaState = MediaManager.MediaDownloadState.IDLE;
        // states are matched by their enum ordinal
        switch (mediaState.ordinal()) {
            // Which states count as in progress depends on the enum's declaration order; inserting
            // or reordering constants in MediaDownloadState silently changes this result.
            case 1:
            case 2:
            case 4:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onContextChanged() {
        File folder = new File(FileUtils.getMediaStorageDir());
        if (folder.isDirectory()) {
            String[] files = folder.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // The suffix match ignores case, so a name like "IMG.JPG" passes; directories
                    // carrying such names are filtered out again below.
                    String l = name.toLowerCase();
                    return (l.endsWith(".jpg")
                            || l.endsWith(".jpeg")
                            || l.endsWith(".mp4")
                            || l.endsWith(".mpeg"));
                }
            });
            // File.list returns null on an I/O error, and in that case nothing is added.
            if (files == null)
                return;
            for (String fileName : files) {
                // The name is appended directly to the storage path, so that path has to end with
                // a separator.
                File file = new File(FileUtils.getMediaStorageDir() + fileName);
                // Entries are appended to whatever completedMediaList already holds; the list is
                // not cleared first.
                if (!file.isDirectory())
                    completedMediaList.add(new MediaData(getContext(), fileName, file.lastModified(), file.length()));
            }

        }
    }

    @Override
    public void onPause() {
        isResumed = false;
    }

    @Override
    public void onResume() {
        isResumed = true;
    }

    @Override
    public void requestHotspotState() {
        requestHotspotState(true);
    }

    @Override
    public void requestMediaList() {
        // Each request replaces the pending list and the counters, but completedMediaList keeps
        // its items.
        downloadingMediaList.clear();
        needsTranscodingCount = 0;
        String toSplit = "movies/EvsVideo_2017-02-21T10-30-19-372+0200.mp4:9150491:1487665823000:true;" +
                "pictures/EvsPicture_2017-02-21T18-01-38-789+0200.jpg:772655:1487692900000:false;" +
                "pictures/EvsPicture_2017-02-21T18-01-39-821+0200.jpg:810394:1487692901000:false;" +
                "movies/EvsVideo_2017-02-21T10-30-19-372+0201.mp4:9150491:1487665823000:true;" +
                "pictures/EvsPicture_2017-02-21T18-01-38-789+0202.jpg:772655:1487692900000:false;" +
                "pictures/EvsPicture_2017-02-21T18-01-39-821+0203.jpg:810394:1487692901000:false;";
        // String.split drops the empty piece after the final ';', so exactly six MediaData objects
        // are built.
        String[] split = toSplit.split(";");
        totalBytesToDownload = 0;
        bytesDownloaded = 0;
        for (String line : split) {
            MediaData item = new MediaData(context, line, false);
            if (item.needTranscoding())
                needsTranscodingCount++;
            // This sum is the denominator for the percentage computed on each tick.
            totalBytesToDownload += item.getSize();
            downloadingMediaList.add(item);
        }
        mediaRequiredToDownload = downloadingMediaList.size();
        // Listeners hear about the new list 200 ms later on the main thread, not during this call.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                forEach(new Callback<MediaManager.MediaListener>() {
                    @Override
                    public void on(MediaManager.MediaListener listener) {
                        listener.mediaRequireToDownload(downloadingMediaList);
                    }
                });
            }
        }, 200);
    }

    @Override
    public void scanMediaFolder() {

    }

    @Override
    public void setDeleteAfterImport(boolean delete) {
    }

    public void setMediaState(final MediaManager.MediaDownloadState mediaState) {
        this.mediaState = mediaState;

        forEachOnMainThread(new Callback<MediaManager.MediaListener>() {
            @Override
            public void on(MediaManager.MediaListener listener) {
                listener.mediaStateChanged(mediaState);
            }
        });

        // End states are reported and then replaced at once by IDLE through a recursive call, so
        // listeners see two changes, such as DOWNLOAD_COMPLETED and then IDLE. The checks below
        // then see IDLE, because the recursion has already rewritten the field.
        if (this.mediaState == MediaManager.MediaDownloadState.DOWNLOAD_COMPLETED ||
                this.mediaState == MediaManager.MediaDownloadState.DOWNLOAD_FAILED ||
                this.mediaState == MediaManager.MediaDownloadState.WIFI_CONNECTION_FAILED)
            setMediaState(MediaManager.MediaDownloadState.IDLE);

        // The first tick comes after 100 ms; later ticks reschedule themselves every 1000 ms.
        if (this.mediaState == MediaManager.MediaDownloadState.DOWNLOAD_STARTED)
            this.handler.postDelayed(this.updateDownloadedRunnable, 100);


        // states are matched by their enum ordinal
        switch (this.mediaState.ordinal()) {
            // Ordinal 2 is the only case that creates HotspotData, using fixed mock values.
            // Ordinal 1 clears it, and the other listed ordinals leave it unchanged. Ordinals not
            // listed keep the current downloadProgress.
            case 0:
            case 3:
            case 5:
                downloadProgress = 0;
                break;
            case 1:
                downloadProgress = 0;
                hotspotData = null;
                break;
            case 2:
                downloadProgress = 0;
                hotspotData = new HotspotData("ZalrafenTestSSID", "1234", "http://mock.url");
                break;
        }
    }

    private void requestHotspotState(boolean toggle) {
        // The flag records the request so that cancelMediaDownload knows whether it has anything
        // to undo.
        hotspotRequested = toggle;
        Log.d("DeveloperMode", "setHotspotData to " + toggle);
        if (toggle)
            setMediaState(MediaManager.MediaDownloadState.HOTSPOT_REQUESTED);
        else
            setMediaState(MediaManager.MediaDownloadState.IDLE);
    }

    @Override
    public View getCustomView(Context context) {
        return null;
    }

    @Override
    public List<MockAction> getActions() {
        // The list is built fresh on each call. addAction reads the current state only at this
        // moment, so the highlighted button reflects a state change only after the list is
        // rebuilt.
        List<MockAction> actions = new ArrayList<>();
        actions.add(new MockAction("Request media from glasses", CustomDialog.Action.ActionType.INFO, new CustomDialog.DialogListener() {
            @Override
            public void buttonTapped(CustomDialog dialog, View button) {
                requestMediaList();
            }
        }));
        actions.add(addAction("Idle", MediaManager.MediaDownloadState.IDLE));
        actions.add(addAction("Hotspot requested", MediaManager.MediaDownloadState.HOTSPOT_REQUESTED));
        actions.add(addAction("Connecting wifi", MediaManager.MediaDownloadState.CONNECTING_TO_WIFI));
        actions.add(addAction("wifi failed", MediaManager.MediaDownloadState.WIFI_CONNECTION_FAILED));
        actions.add(addAction("download started", MediaManager.MediaDownloadState.DOWNLOAD_STARTED));
        actions.add(addAction("download failed", MediaManager.MediaDownloadState.DOWNLOAD_FAILED));
        actions.add(addAction("download completed", MediaManager.MediaDownloadState.DOWNLOAD_COMPLETED));
        return actions;
    }


    @Override
    public void onDestroy() {

    }

    @Override
    public String getTitle() {
        return "Media Manager";
    }

    private MockAction addAction(final String title, final MediaManager.MediaDownloadState state) {
        CustomDialog.Action.ActionType type;
        // The button for the state currently held is marked WARNING so it stands out from the
        // rest.
        if (getMediaState() == state)
            type = CustomDialog.Action.ActionType.WARNING;
        else
            type = CustomDialog.Action.ActionType.NORMAL;
        return new MockAction(title, type, new CustomDialog.DialogListener() {
            @Override
            public void buttonTapped(CustomDialog dialog, View button) {
                setMediaState(state);
            }
        });
    }

    private CustomDialog.DialogListener createMediaStateAction(final MediaManager.MediaDownloadState state) {
        return new CustomDialog.DialogListener() {
            @Override
            public void buttonTapped(CustomDialog dialog, View button) {
                setMediaState(state);
            }
        };
    }

    public Runnable updateDownloadedRunnable = new Runnable() {
        @Override
        public void run() {

            // An empty pending list ends the download. This check runs before the state check, so
            // it fires even when the state is no longer DOWNLOAD_STARTED.
            if (downloadingMediaList.size() == 0) {
                setMediaState(MediaManager.MediaDownloadState.DOWNLOAD_COMPLETED);
                return;
            }
            // Any other state ends the loop, because no further tick is posted.
            if (mediaState != MediaManager.MediaDownloadState.DOWNLOAD_STARTED)
                return;
            bytesDownloaded += 100000;
            // Each tick adds 100000 bytes. With a totalBytesToDownload of 2000000, five ticks give
            // 500000 * 100 / 2000000 = 25 percent.
            downloadProgress = (int) (bytesDownloaded * 100.0f / totalBytesToDownload);
            // Items are taken from the end of the list, so the last entry of the canned string
            // downloads first.
            final MediaData currentDownloadedData = downloadingMediaList.get(downloadingMediaList.size() - 1);
            currentDownloadedData.setBytesDownloaded(currentDownloadedData.getBytesDownloaded() + 100000);
            // An item of 250000 bytes goes to 100000, then 200000, then 300000, which is capped to
            // 250000 on the third tick.
            if (currentDownloadedData.getBytesDownloaded() > currentDownloadedData.getSize())
                currentDownloadedData.setBytesDownloaded(currentDownloadedData.getSize());
            if (currentDownloadedData.isComplete()) {
                // Finished items are inserted at the front, so completedMediaList lists the most
                // recently finished first.
                completedMediaList.add(0, currentDownloadedData);
                downloadingMediaList.remove(downloadingMediaList.size() - 1);
                forEach(new Callback<MediaManager.MediaListener>() {
                    @Override
                    public void on(MediaManager.MediaListener listener) {
                        listener.downloadCompleted(currentDownloadedData);
                    }
                });
            } else {
                forEach(new Callback<MediaManager.MediaListener>() {
                    @Override
                    public void on(MediaManager.MediaListener listener) {
                        listener.downloadProgress(currentDownloadedData);
                    }
                });
            }

            // Posting again keeps the loop alive; only the two early returns above stop it.
            handler.postDelayed(updateDownloadedRunnable, 1000);
        }
    };
}
