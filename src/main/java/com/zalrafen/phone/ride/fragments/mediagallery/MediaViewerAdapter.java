/*
 * Shows a list of media items as full-screen pages in a RecyclerView. Each page loads its file
 * from the media storage directory with Glide and, for videos, also prepares a VideoView with a
 * MediaController. Each holder reads its own touch gestures: a horizontal drag hands the gesture
 * back to the pager, while a vertical drag shrinks and moves the page and, on release, either
 * closes the gallery or animates the page back. The adapter keeps one VideoView shared by all
 * holders, so starting a video stops the previous one. Holders cast the RecyclerView's layout
 * manager to HorizontalPagerLayoutManager, so the adapter must be attached to such a RecyclerView
 * before touch or prepare events arrive.
 */
package com.zalrafen.phone.ride.fragments.mediagallery;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.data.MediaData;
import com.zalrafen.phone.ride.utils.FileUtils;
import com.zalrafen.phone.ride.utils.UIUtils;

import java.util.List;

public class MediaViewerAdapter extends RecyclerView.Adapter<MediaViewerAdapter.ViewHolder> {

    public Activity activity;
    public MediaGalleryListener mediaGalleryListener;
    public RecyclerView recyclerView;
    public List<MediaData> mediaList;
    public boolean allowLoadAnimation;

    /**
     * The VideoView most recently started by any holder; onClick and closeGallery stop it, so
     * starting a new video halts the old one.
     */
    public VideoView playingVideo;

    public MediaViewerAdapter(Activity act) {
        this.activity = act;
    }

    /**
     * Stops any running video first, then reports the closing geometry to the listener, passing
     * true as the last argument.
     */
    public void closeGallery(float x, float y, float width, float height, float scale, MediaData mediaData) {
        if(playingVideo != null) {
            playingVideo.stopPlayback();
        }

        if (mediaGalleryListener != null) mediaGalleryListener.galleryClosed(mediaData, x, y, width, height, scale, true);
    }

    @Override
    public int getItemCount() {
        // Returns 0 until setMediaList supplies a list, so a null list shows no pages.
        return mediaList == null ? 0 : mediaList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Bound holders read this reference to reach the pager layout manager; after detach it is
        // null, so holders bound then get null.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    /**
     * Read only in onBindViewHolder, so it affects pages bound after the call.
     */
    public void setAllowLoadAnimation(boolean allowLoadAnimation) {
        this.allowLoadAnimation = allowLoadAnimation;
    }

    public void setMediaGalleryListener(MediaGalleryListener mediaGalleryListener) {
        this.mediaGalleryListener = mediaGalleryListener;
    }

    public void setMediaList(List<MediaData> mediaList) {
        this.mediaList = mediaList;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int index) {
        // Assumes setMediaList has been called with a list that covers index.
        holder.mediaData = mediaList.get(index);

        if (holder.mediaData.isVideo()) {
            // Videos get their VideoView source here; image pages hide the controller, because a
            // recycled holder may still show it from an earlier video.
            String path = FileUtils.getMediaStorageDir() + holder.mediaData.getFilename();
            Uri uri = Uri.parse(path);
            holder.videoView.setVideoURI(uri);
        }
        else {
            holder.controller.hide();
        }

        // Clears scale and translation left by an earlier drag on a recycled holder.
        holder.imageView.setScaleX(1);
        holder.imageView.setScaleY(1);
        holder.imageView.setTranslationX(0);
        holder.imageView.setTranslationY(+1);
        holder.playVideoButton.setScaleX(1);
        holder.playVideoButton.setScaleY(1);
        holder.playVideoButton.setTranslationX(0);
        holder.playVideoButton.setTranslationY(+1);

        // The image view is filled for videos too, so the still preview sits under the play
        // button; with allowLoadAnimation false, dontAnimate is requested on the options.
        RequestOptions options = RequestOptions.fitCenterTransform();
        if (!allowLoadAnimation) {
            options.dontAnimate();
        }
        Glide.with(activity)
                .load("file://" + FileUtils.getMediaStorageDir() + holder.mediaData.getFilename())
                .apply(options)
                .into(holder.imageView);

        // Copied at bind time, so a listener set later reaches this holder only after it is
        // rebound.
        holder.mediaGalleryListener = mediaGalleryListener;
        holder.recyclerView = recyclerView;
        // Every bind starts in preview state: image visible, video hidden, play button only for
        // videos.
        holder.playVideoButton.setVisibility(holder.mediaData.isVideo() ? View.VISIBLE : View.GONE);
        holder.imageView.setVisibility(View.VISIBLE);
        holder.videoView.setVisibility(View.INVISIBLE);

        if (mediaGalleryListener != null) {
            // Called last, so the listener sees a fully set up holder.
            mediaGalleryListener.viewHolderBounded(holder);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The back-reference lets onClick and the close gesture use the shared playingVideo and
        // closeGallery.
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.row_media_viewer_item, parent, false));
        viewHolder.mediaViewerAdapter = this;
        return viewHolder;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
            implements
            MediaPlayer.OnPreparedListener,
            View.OnTouchListener,
            View.OnClickListener,
            MediaPlayer.OnCompletionListener {

        public MediaGalleryListener mediaGalleryListener;
        public MediaViewerAdapter mediaViewerAdapter;
        public RecyclerView recyclerView;
        public final int scalingThreshold;
        public float closeDiffThreshold;
        public float startMovingThreshold;
        public ImageView imageView;
        public VideoView videoView;
        public ImageButton playVideoButton;

        public float startDragY;
        public float startDragX;
        public boolean draggingY;
        public boolean draggingX;
        public MediaData mediaData;
        public VelocityTracker velocityTracker;
        public final MediaController controller;

        public boolean videoIsPlaying;

        public ViewHolder(View itemView) {
            super(itemView);

            controller = new MediaController(itemView.getContext());

            imageView = (ImageView) UIUtils.findViewById(itemView, R.id.imageView);
            videoView = (VideoView) UIUtils.findViewById(itemView, R.id.videoVideo);
            playVideoButton = (ImageButton) UIUtils.findViewById(itemView, R.id.btnPlayVideo);

            controller.setAnchorView(videoView);
            videoView.setOnPreparedListener(this);
            playVideoButton.setOnClickListener(this);
            videoView.setMediaController(controller);
            videoView.setOnCompletionListener(this);

            imageView.setOnTouchListener(this);
            DisplayMetrics display = itemView.getContext().getResources().getDisplayMetrics();
            // Thresholds scale with screen height. For a 1920 px screen, scalingThreshold is 768
            // and closeDiffThreshold is 320. startMovingThreshold is 15 dp in pixels.
            scalingThreshold = (int)(display.heightPixels / 2.5f);
            closeDiffThreshold = display.heightPixels / 6f;
            startMovingThreshold = UIUtils.dpToPixels(itemView.getContext(), 15);
        }

        public MediaData getMediaData() {
            return mediaData;
        }

        /**
         * Closes only during a vertical drag, when the distance exceeds closeDiffThreshold at more
         * than 200 px/s either way, or at any distance faster than 3000 px/s. With a threshold of
         * 320, a 400 px drag at 250 px/s closes, and so does a 100 px flick at -3500 px/s.
         */
        private boolean shouldCloseGallery(float diffY, float yVelocity) {
            if(draggingY && (diffY > closeDiffThreshold && (yVelocity > 200 || yVelocity < -200)
                    || yVelocity > 3000 || yVelocity < -3000)) {
                return true;
            }

            return false;
        }

        @Override
        public void onClick(View v) {
            // The shared field may point to another page's video, which is stopped before this one
            // becomes the playing video.
            if(mediaViewerAdapter.playingVideo != null) {
                mediaViewerAdapter.playingVideo.stopPlayback();
            }

            mediaViewerAdapter.playingVideo = videoView;

            // While this is set, onTouch returns false, so drags no longer move the page.
            videoIsPlaying = true;
            videoView.setVisibility(View.VISIBLE);
            playVideoButton.setVisibility(View.INVISIBLE);
            controller.show();
            videoView.start();
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Returns the page to its preview state when playback ends.
            videoIsPlaying = false;
            videoView.setVisibility(View.INVISIBLE);
            playVideoButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPrepared(MediaPlayer player) {
            // Runs after the URI set in onBindViewHolder is prepared. The pager scrolls only while
            // the player is not playing. The seek lands at 5000 ms or at the duration if that is
            // shorter, so a 3200 ms video seeks to 3200.
            HorizontalPagerLayoutManager horizontalPagerLayoutManager = (HorizontalPagerLayoutManager) recyclerView.getLayoutManager();
            horizontalPagerLayoutManager.setScrollEnabled(!player.isPlaying());
            controller.show();

            videoView.seekTo((int) Math.min(mediaData.getVideoDuration(), 5000L));
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (videoIsPlaying) return false;
            View objectToScale = imageView;
            // Offsets are measured in raw screen coordinates from the ACTION_DOWN position, so
            // they are not affected by the view's own translation.
            float diffY = event.getRawY() - startDragY;
            float diffX = event.getRawX() - startDragX;
            float absDiffY = Math.abs(diffY);
            float absDiffX = Math.abs(diffX);

            // Locks the gesture to one axis: the first axis past startMovingThreshold wins until
            // the next ACTION_DOWN. A horizontal lock re-enables pager scrolling and returns false
            // so the RecyclerView pages. Before any lock the vertical offset is zeroed.
            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                if(!draggingY && absDiffX > startMovingThreshold) {
                    draggingX = true;
                }

                if(!draggingX && absDiffY > startMovingThreshold) {
                    draggingY = true;
                }

                if (draggingX) {
                    ((HorizontalPagerLayoutManager) recyclerView.getLayoutManager()).setScrollEnabled(true);
                    return false;
                }
                else if(!draggingY){
                    diffY = 0;
                    absDiffY = 0;
                }
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    draggingY = false;
                    draggingX = false;
                    // A fresh tracker is obtained for each gesture and recycled on ACTION_UP or
                    // ACTION_CANCEL.
                    velocityTracker = VelocityTracker.obtain();

                    HorizontalPagerLayoutManager horizontalPagerLayoutManager = (HorizontalPagerLayoutManager) recyclerView.getLayoutManager();
                    // Scrolling is disabled at touch start so the pager cannot take a vertical
                    // drag; a horizontal lock turns it back on.
                    horizontalPagerLayoutManager.setScrollEnabled(false);

                    startDragY = event.getRawY();
                    startDragX = event.getRawX();
                    break;
                case MotionEvent.ACTION_MOVE:

                    velocityTracker.addMovement(event);

                    // With scalingThreshold 768, shrinking starts past 76.8 px, where 1.1 -
                    // 76.8/768 = 1. At 384 px the raw value 0.6 is clamped to 0.75, the smallest
                    // scale.
                    float scale = 1.1f - absDiffY / (float) scalingThreshold;
                    scale = Math.min(scale, 1f);
                    scale = Math.max(scale, 0.75f);
                    objectToScale.setScaleX(scale);
                    objectToScale.setScaleY(scale);
                    playVideoButton.setScaleX(scale);
                    playVideoButton.setScaleY(scale);

                    if (mediaGalleryListener != null) mediaGalleryListener.mediaScrolled(diffX, diffY);

                    objectToScale.setTranslationY(diffY);
                    objectToScale.setTranslationX(diffX);
                    playVideoButton.setTranslationY(diffY);
                    playVideoButton.setTranslationX(diffX);
                    return true;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Units of 1000 give the velocity in pixels per second, which matches the
                    // limits in shouldCloseGallery.
                    velocityTracker.computeCurrentVelocity(1000);

                    if(shouldCloseGallery(absDiffY, velocityTracker.getYVelocity())){
                        int[] pos = new int[2];
                        imageView.getLocationOnScreen(pos);

                        // Videos report the VideoView's measured size and images the ImageView's
                        // size; both are multiplied by the current drag scale. x is the screen
                        // position, while y is the drag offset diffY.
                        final int width = mediaData.isVideo() ? videoView.getMeasuredWidth() : imageView.getWidth();
                        final int height = mediaData.isVideo() ? videoView.getMeasuredHeight() : imageView.getHeight();

                        mediaViewerAdapter.closeGallery(pos[0], diffY, width * imageView.getScaleX(),
                                height * imageView.getScaleY(), imageView.getScaleX(), mediaData);
                    } else { //return image to normal position
                        // Not closing, so the page and play button animate back to full size and
                        // their starting offsets.
                        if (mediaGalleryListener != null) mediaGalleryListener.mediaScrollCanceled();
                        UIUtils.animate(objectToScale)
                                .scaleX(1)
                                .scaleY(1)
                                .translationY(0)
                                .translationX(0);
                        UIUtils.animate(playVideoButton)
                                .scaleX(1)
                                .scaleY(1)
                                .translationY(0)
                                .translationX(0);
                    }
                    velocityTracker.recycle();
                    break;
            }
            return true;
        }

        /**
         * Only video items are affected; the adapter's playingVideo field is left unchanged.
         */
        public void stopPlayingVideo() {
            if (mediaData.isVideo()) {
                videoView.stopPlayback();
                videoIsPlaying = false;
                videoView.setVisibility(View.INVISIBLE);
                playVideoButton.setVisibility(View.VISIBLE);
            }
        }
    }


}
