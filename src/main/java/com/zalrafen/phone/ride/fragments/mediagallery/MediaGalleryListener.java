package com.zalrafen.phone.ride.fragments.mediagallery;

import com.zalrafen.phone.ride.data.MediaData;

/**
 * A listener for media gallery events
 */
public interface MediaGalleryListener
{
    /**
     * Called when a view holder has been bounded
     * Can be used for updating the controller
     */
    void viewHolderBounded(MediaViewerAdapter.ViewHolder holder);

    /**
     * Called when the media gallery has been closed
     * @param mediaData - the selected media data
     * @param left - previous location info
     * @param top - previous location info
     * @param width - previous location info
     * @param height - previous location info
     * @param previousAlpha - previous alpha
     */
    void galleryClosed(MediaData mediaData, float left, float top, float width, float height, float previousAlpha, boolean shouldFinishActivity);

    /**
     * Called when the media has been scrolled, no item is in focus
     */
    void mediaScrolled(float dx, float dy);

    /**
     * Called when the media scroll has been canceled
     */
    void mediaScrollCanceled();

    /**
     * Called when a new media is in focus
     */
    void mediaScrolledToIndex(int item);
}
