/*
 * Callbacks the adapter's cells raise for a tap, a long tap, and any change to the selected set.
 */
package com.zalrafen.phone.ride.adapters.media;

import com.zalrafen.phone.ride.data.MediaData;

public interface MediaTappedListener {
    void mediaTapped(MediaItemViewHolder viewholder, MediaData mediaData, int position);
    void mediaLongTapped(MediaItemViewHolder viewholder, MediaData mediaData, int position);
    void mediaSelectionChanged();
}
