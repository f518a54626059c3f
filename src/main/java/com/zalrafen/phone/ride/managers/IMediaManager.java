/*
 * Declares media import: download counts and progress, the media list and download state, a
 * hotspot request, scanning the local folder, deleting one or several items, and cancelling a
 * download.
 */
package com.zalrafen.phone.ride.managers;

import com.zalrafen.phone.ride.data.MediaData;

import java.util.List;
import java.util.Set;

public interface IMediaManager extends IBaseManager<MediaManager.MediaListener> {

    int getMediaLeftToDownloadCount();
    int getMediaRequiredToDownloadCount();
    int getNeedsTranscodingMediaSize();
    int getDownloadProgress();
    boolean isDownloadInProgress();
    List<MediaData> getMediaList();
    MediaManager.MediaDownloadState getMediaState();
    void setDeleteAfterImport(boolean deleteAfterImport);
    void requestHotspotState();
    void scanMediaFolder();
    void requestMediaList();
    void deleteMultipleItems(Set<MediaData> mediaDataSet);
    void deleteItem(MediaData data);
    void cancelMediaDownload();
}
