/*
 * Represents one media cell, showing a thumbnail or download progress, an optional video duration
 * and a selection checkbox, and forwarding taps and long taps to the adapter's
 * MediaTappedListener. On construction it registers with the adapter as a state listener. On each
 * bind, setMediaData makes it the item's download progress listener, and progress and completion
 * callbacks are posted to the view and applied only while the same item is still bound. Selection
 * state lives in selected and selectable, and updateSelectedState both redraws the cell and
 * reports the change to the adapter's shared selection set.
 */
package com.zalrafen.phone.ride.adapters.media;

import android.animation.ValueAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.data.MediaData;
import com.zalrafen.phone.ride.utils.FileUtils;
import com.zalrafen.phone.ride.utils.SmoothCheckBox;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.CustomProgressBar;

public class MediaItemViewHolder extends RecyclerView.ViewHolder implements MediaData.DownloadProgressListener, MediaGridAdapter.MediaAdapterStateChangedListener {

    public final MediaGridAdapter adapter;
    public final ImageView imageView;
    public final TextView videoDurationText;
    public final ViewGroup progressLayout;
    public final CustomProgressBar progressBar;

    public MediaData mediaData;
    public boolean selectable;
    public boolean selected;
    public SmoothCheckBox smoothCheckBox;
    /**
     * Thumbnail size, taken from the image view's measured size on the first bind where it is
     * non-zero and then reused for Glide requests.
     */
    public int imageWidth, imageHeight;

    public MediaItemViewHolder(MediaGridAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;

        imageView = itemView.findViewById(R.id.imgMedia);
        videoDurationText = itemView.findViewById(R.id.txtVideoDuration);
        progressLayout = itemView.findViewById(R.id.layoutProgress);
        progressBar = itemView.findViewById(R.id.progressBar);
        // The checkbox may be absent; without it, selection handling is skipped entirely.
        smoothCheckBox = (SmoothCheckBox) UIUtils.findViewById(itemView, R.id.smoothCheckBox);

        adapter.addMediaAdapterStateChangedListener(this);
        if (smoothCheckBox != null) {
            smoothCheckBox.setOnCheckedChangeListener(new SmoothCheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SmoothCheckBox checkBox, boolean isChecked) {
                    // Only real changes are applied, so the setChecked call in updateSelectedState
                    // does not loop back into setSelected.
                    if (isChecked != selected)
                        setSelected(isChecked, false);
                }
            });
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on items that are unbound or still downloading are ignored.
                if (mediaData == null || !mediaData.isComplete())
                    return;

                final MediaData finalMedia = mediaData;
                if (finalMedia == null)
                    return;

                if (MediaItemViewHolder.this.adapter.mediaTappedListener != null) {
                    MediaItemViewHolder.this.adapter.mediaTappedListener.mediaTapped(MediaItemViewHolder.this, finalMedia, getAdapterPosition());
                }
            }
        });

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long taps are forwarded even for incomplete items; returning true consumes the
                // gesture, so a normal click does not also fire.
                if (MediaItemViewHolder.this.adapter.mediaTappedListener != null) {
                    MediaItemViewHolder.this.adapter.mediaTappedListener.mediaLongTapped(MediaItemViewHolder.this, mediaData, getAdapterPosition());
                }
                return true;
            }
        });
    }
    @Override
    public void bytesDownloaded(MediaData mediaData, long currentSize) {
        // Holders are recycled, so progress for an item no longer bound here is dropped.
        if (mediaData.equals(this.mediaData)) {
            // The update is posted to the view's message queue instead of touching views inside
            // the callback.
            this.itemView.post(new Runnable() {
                @Override
                public void run() {
                    MediaItemViewHolder.this.updateProgress();
                }
            });
        }
    }

    private void updateProgress() {
        if (mediaData != null && progressLayout != null) {
            // The progress overlay is hidden once the download is complete.
            progressLayout.setVisibility(mediaData.isComplete() ? View.GONE : View.VISIBLE);

            if (mediaData.getBytesDownloaded() == 0) {
                imageView.setImageResource(R.drawable.ic_img_placeholder_waiting);
                progressBar.setProgress(-1);
            }
            else {
                imageView.setImageResource(0);
                // Percent done, e.g. 3 MB of 4 MB shows 75.
                progressBar.setProgress((int) (mediaData.getBytesDownloaded() * 100.0f / mediaData.getSize()));
            }
        }
    }

    @Override
    public void downloadCompleted(final MediaData mediaData) {
        if (!mediaData.equals(this.mediaData))
            return;

        this.itemView.post(new Runnable() {
            @Override
            public void run() {
                // Reads this.mediaData when the posted task runs; the equality check above matched
                // it when the task was posted.
                videoDurationText.setVisibility(MediaItemViewHolder.this.mediaData.isComplete() && MediaItemViewHolder.this.mediaData.isVideo() ? View.VISIBLE : View.GONE);
                // Duration is stored in milliseconds and rounded to whole seconds, so 61500
                // becomes 62.
                videoDurationText.setText(UIUtils.formatHumanReadableTime((int) Math.round(MediaItemViewHolder.this.mediaData.getVideoDuration() / 1000.)));

                final String path = FileUtils.getMediaStorageDir();
                final String url = "file://" + path + MediaItemViewHolder.this.mediaData.getFilename();

                progressBar.setVisibility(View.INVISIBLE);

                // Loads the finished file without the size override that binding uses.
                Glide.with(imageView.getContext())
                        .load(url)
                        .apply(RequestOptions.centerCropTransform())
                        .into(imageView);
            }
        });
    }

    public MediaData getMediaData() {
        return mediaData;
    }

    public void setVisibility(int visibility) {
        itemView.setVisibility(visibility);
    }

    @Override
    public void selectableChanged(boolean selectable) {
        if (smoothCheckBox == null)
            return;

        // Leaving selection mode always clears selected, and updateSelectedState then removes the
        // item from the adapter's set.
        this.selectable = selectable;
        if (!this.selectable) {
            selected = false;
        }

        updateSelectedState(false);

        // INVISIBLE keeps the checkbox's layout space, so cell content does not shift.
        smoothCheckBox.setVisibility(this.selectable ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setSelected(boolean selected, boolean animate) {
        // No-op when unchanged, so rebinding with the same state neither animates nor notifies the
        // adapter.
        if (this.selected == selected)
            return;

        this.selected = selected;
        updateSelectedState(animate);
    }

    public void toggleSelected() {
        setSelected(!selected, true);
    }

    public CustomProgressBar getProgressBar() {
        return progressBar;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public View getItemView() {
        return itemView;
    }

    public void setMediaData(MediaData mediaData) {
        setMediaData(mediaData, true);
    }
    public void setMediaData(final MediaData finalMedia, final boolean listenForUpdate) {
        this.mediaData = finalMedia;

        videoDurationText.setVisibility(finalMedia.isComplete() && finalMedia.isVideo() ? View.VISIBLE : View.GONE);

        long mediaDuration = finalMedia.getVideoDuration();
        // A video with no duration yet waits for a data update; the refresh passes listenForUpdate
        // as false, so it registers no new listener and the else branch clears this one.
        if (finalMedia.isVideo() && mediaDuration == 0 && listenForUpdate) {
            // Duration not known yet: wait for the data update, then refresh this entry once
            finalMedia.setOnDataUpdatedListener(new MediaData.OnDataUpdatedListener() {
                @Override
                public void onDataUpdated(MediaData updatedMediaData) {
                    itemView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Reference checks ensure the update is for this item and that the
                            // holder has not been rebound to another item in the meantime.
                            if (finalMedia == updatedMediaData && finalMedia == mediaData) {
                                setMediaData(finalMedia, false);
                            }
                        }
                    });
                }
            });

        } else {
            finalMedia.setOnDataUpdatedListener(null); // No need to listen any more.
        }

        videoDurationText.setText(UIUtils.formatHumanReadableTime((int) Math.round(mediaDuration / 1000.)));
        // Makes this holder the receiver of download progress for the bound item.
        mediaData.setProgressListener(this);

        // Measured size is 0 before layout, so these are retried on later binds until they are
        // non-zero.
        if (imageWidth == 0)
            imageWidth = imageView.getMeasuredWidth();
        if (imageHeight == 0)
            imageHeight = imageView.getMeasuredHeight();
    }

    public void onDetachedFromWindow() {
        if (mediaData != null)
            mediaData.setProgressListener(null);
    }

    private void updateSelectedState(boolean animate) {
        if (smoothCheckBox == null)
            return;

        final float fullAlpha = 1.0f;
        final float dimmedAlpha = 0.85f;

        // Unselected cells are dimmed to 0.85 only in selection mode; selected cells and cells
        // outside selection mode stay fully opaque.
        final float alpha = selected || !selectable ? fullAlpha : dimmedAlpha;
        final float initialAlpha = itemView.getAlpha();

        // A 3 dp inset lets the selected-border background show around the content.
        final int finalPadding = selected ? UIUtils.dpToPixels(itemView.getContext(), 3) : 0;

        if (selected) {
            itemView.setBackgroundResource(R.drawable.bg_selected_media_border);
            // Every state update reports to the adapter, keeping its selected set in step with the
            // cell.
            adapter.addSelectedViewHolder(this);
        } else {
            itemView.setBackgroundResource(R.drawable.bg_border);
            itemView.setPadding(0, 0, 0, 0);
            adapter.removeSelectedViewHolder(this);
        }

        smoothCheckBox.setChecked(selected, animate);

        // Animated path: over 300 ms the padding grows from 0 to finalPadding, and alpha moves
        // linearly from its current value, e.g. from 0.85 toward 1.0 it is 0.925 halfway.
        if (animate) {
            ValueAnimator animation = ValueAnimator.ofFloat(0f, 1f);
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float animatedValue = (float) valueAnimator.getAnimatedValue();
                    int animatedPaddingInt = (int) (finalPadding * animatedValue);
                    itemView.setPadding(animatedPaddingInt, animatedPaddingInt, animatedPaddingInt, animatedPaddingInt);
                    itemView.setAlpha((alpha - initialAlpha) * animatedValue + initialAlpha);
                }
            });
            animation.setDuration(300);
            animation.start();
        } else {
            itemView.setPadding(finalPadding, finalPadding, finalPadding, finalPadding);
            itemView.setAlpha(alpha);
        }
    }
}
