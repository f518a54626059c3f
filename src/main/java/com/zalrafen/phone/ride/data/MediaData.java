/*
 * Describes one photo or video file, known either from a remote listing line or from a local file,
 * and tracks its download progress and video duration. Both constructors derive the filename, the
 * media type (".mp4" means video) and a creation-time string from the path, then queue a
 * background job that reads the duration from the local copy in the media storage directory.
 * Download code calls setBytesDownloaded and setCompleted, which forward to a weakly held progress
 * listener; the duration job reports through onDataUpdatedListener.
 */
package com.zalrafen.phone.ride.data;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.utils.FileUtils;
import com.zalrafen.phone.ride.utils.TimeMeasure;
import com.zalrafen.phone.ride.utils.UIUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MediaData {
    public static final String TAG = "MediaData";
    public static LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
    /**
     * Shared by all instances. With core size 0 and an unbounded queue, ThreadPoolExecutor starts
     * a thread only when none is running, so duration jobs run one at a time and the thread ends
     * after 60 seconds idle.
     */
    public static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(0, 5, 60L, TimeUnit.SECONDS, workQueue);
    public long size;
    public long videoDuration;
    public Date creationDate;
    public String creationTimeStr;
    public String filePath;
    public String filename;
    public long bytesDownloaded;
    /**
     * Weak, so the listener can be collected unless the caller keeps its own reference; progress
     * updates then go nowhere.
     */
    public WeakReference<DownloadProgressListener> progressListener;
    public Context context;
    public MediaType mediaType;
    public boolean needTranscoding = false;
    public OnDataUpdatedListener onDataUpdatedListener;
    public int retry;
    public MediaData(Context context, String line) {
        this(context, line, false);
    }

    public MediaData(Context context, String line, boolean downloaded) {
        this.context = context;
        try {
            // Line format is "path:size:creationMillis[:needTranscoding]", e.g.
            // "a/b.mp4:2048:5000:true" gives size 2048, bytesDownloaded 0 (2048 when downloaded),
            // type VIDEO; a path containing ':' shifts every later part.
            String[] d = line.split(":");
            size = Long.parseLong(d[1], 10);
            creationDate = new Date(Long.parseLong(d[2], 10));
            if (d.length > 3) {
                try {
                    needTranscoding = Boolean.parseBoolean(d[3]);
                } catch (Exception e) {
                }
            }
            if (downloaded)
                bytesDownloaded = size;
            filePath = d[0];
            filename = filePath.substring(filePath.lastIndexOf("/") + 1);
            boolean isVideo = filePath.endsWith(".mp4");
            loadCreationTime();
            mediaType = isVideo ? MediaType.VIDEO : MediaType.PICTURE;
        } catch (Exception e) {
        }
        // Runs even after a parse failure; mediaType then stays null, isVideo is false and the job
        // returns at once.
        calculateVideoDuration(context);
    }

    public MediaData(Context context, String path, long creationTime, long size) {
        TimeMeasure time = new TimeMeasure();
        this.context = context;

        filePath = path;
        // The date is read from the text between the first '_' and the first '+'; with no '_' it
        // starts at index 0, and with no '+' after that point the date string is null.
        int fromIndex = 0;
        int toIndex = 0;
        if (filePath != null)
            fromIndex = filePath.indexOf("_") + 1;

        if (filePath != null)
            toIndex = filePath.indexOf("+");
        String dateString;
        if (toIndex > fromIndex) {
            dateString = filePath.substring(fromIndex, toIndex);
        } else {
            dateString = null;
        }

        creationDate = UIUtils.formatStringToDate(dateString, new String[]{"yyyy-MM-dd'T'HH-mm-ss", "yyyy-MM-dd'T'HH:mm:ss'Z'"});
        // Falls back to the given timestamp when neither pattern matches or there was no date
        // text.
        if (creationDate == null) {
            creationDate = new Date(creationTime);
        }

        this.size = size;
        // Equal to size, so isComplete is true for files found locally.
        this.bytesDownloaded = size;
        filename = filePath.substring(filePath.lastIndexOf("/") + 1);
        boolean isVideo = filePath.endsWith(".mp4");
        mediaType = isVideo ? MediaType.VIDEO : MediaType.PICTURE;
        loadCreationTime();
        if (isVideo)
            calculateVideoDuration(context);
        // Logs only slow constructions, where TimeMeasure's total exceeds 10.
        if (time.getEntireTiming() > 10) {
            PhoneLog.d(null, TAG, "calculateVideoDuration of " + path + " Took: " + time.getFullTimeAsString(), null);
        }
    }

    public void addRetry() {
        this.retry++;
    }

    private void calculateVideoDuration(final Context context) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Every caller schedules this job, so non-videos exit here.
                if (!isVideo()) return;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // Only the local copy is read, so before download the duration stays 0 until
                    // setCompleted schedules the job again.
                    File tempFile = new File(FileUtils.getMediaStorageDir() + filename);
                    if (tempFile.exists()) {
                        // Context must be an Activity; otherwise the cast throws and the catch
                        // sets duration 0, as it does for an unparsable duration.
                        retriever.setDataSource(context, FileUtils.uriFromFile((Activity) context, tempFile));
                        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        videoDuration = Long.parseLong(time);
                        // Called on the pool thread, not the main thread.
                        if (onDataUpdatedListener != null) {
                            onDataUpdatedListener.onDataUpdated(MediaData.this);
                        }
                    }
                } catch (Exception e) {
                    videoDuration = 0;
                }
            }
        });
    }

    private void loadCreationTime() {
        // Takes the text between the first '_' and the first '.' of the filename, e.g.
        // "clip_123.mp4" gives "123"; a leading, missing or later '_' gives an empty string.
        int indexOfTimeEnd = filename.indexOf("_");
        int indexOfTimeStart = filename.indexOf(".");
        if (indexOfTimeEnd>0 && indexOfTimeEnd < indexOfTimeStart) {
            creationTimeStr = filename.substring(indexOfTimeEnd + 1, indexOfTimeStart);
        } else {
            creationTimeStr = "";
        }
    }

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }


    public Date getCreationDate() {
        return creationDate;
    }


    public String getCreationTimeStr() {
        return creationTimeStr;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFilename() {
        return filename;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public int getRetries() {
        return retry;
    }

    public long getSize() {
        return size;
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    public boolean isComplete() {
        // Exact equality, so a byte count above size also counts as incomplete.
        return bytesDownloaded == size;
    }

    public boolean isVideo() {
        return getMediaType() == MediaType.VIDEO;
    }

    public boolean needTranscoding() {
        return needTranscoding;
    }

    public void setBytesDownloaded(long bytesDownloaded) {
        this.bytesDownloaded = bytesDownloaded;
        DownloadProgressListener listener = (progressListener != null) ? progressListener.get() : null;
        if (listener != null) {
            listener.bytesDownloaded(this, bytesDownloaded);
        }
    }

    public void setCompleted(boolean completed) {
        // Only true has an effect: the now-local file is measured again and downloadCompleted is
        // sent if the listener is still reachable.
        if (completed) {
            calculateVideoDuration(context);
            if (progressListener == null)
                return;
            DownloadProgressListener listener = progressListener.get();
            if (listener != null) {
                listener.downloadCompleted(this);
            }
        }
    }

    public void setOnDataUpdatedListener(OnDataUpdatedListener onDataUpdatedListener) {
        this.onDataUpdatedListener = onDataUpdatedListener;
    }

    public void setProgressListener(DownloadProgressListener progressListener) {
        this.progressListener = new WeakReference<>(progressListener);
    }

    public void setSize(long size) {
        this.size = size;
    }


    public enum MediaType {
        PICTURE, VIDEO
    }

    public interface DownloadProgressListener {
        public void bytesDownloaded(MediaData mediaData, long bytesDownloaded);

        public void downloadCompleted(MediaData mediaData);
    }

    public interface OnDataUpdatedListener {
        public void onDataUpdated(MediaData mediaData);
    }
}
