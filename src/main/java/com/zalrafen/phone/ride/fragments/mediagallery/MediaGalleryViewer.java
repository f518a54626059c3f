/*
 * Runs a full-screen media viewer over a caller-supplied container: a horizontal paging
 * RecyclerView shows the items, and a single overlay image is animated between an item's on-screen
 * rectangle and a centered rectangle to open and close the viewer. Opening runs displayImageFrom,
 * then a Glide bitmap load, then initializeCenteredImageView, whose animation end reveals the
 * pager. Closing runs closeGallery into the adapter; the galleryClosed listener callback then
 * makes sure the bitmap is loaded, and galleryClosedImageLoaded animates the overlay back to the
 * saved rectangle and hides everything. selectedIndex, selectedFileUri and the overlay view are
 * shared by all these paths, and setMediaList must be called before any display or close.
 */
package com.zalrafen.phone.ride.fragments.mediagallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.data.MediaData;
import com.zalrafen.phone.ride.managers.IMediaManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.utils.Callback;
import com.zalrafen.phone.ride.utils.FileUtils;
import com.zalrafen.phone.ride.utils.PhoneToast;
import com.zalrafen.phone.ride.utils.UIUtils;

import java.util.List;

public class MediaGalleryViewer implements MediaGalleryListener {

  /**
   * Base duration in milliseconds; the open and close animations derive their lengths from it
   * (300, 360 or 420 ms).
   */
  private static final int ANIMATION_DURATION = 300;

  private final Activity activity;
  private final ViewGroup view;
  private final View backgroundView;
  private final View backgroundHeader;
  private final View layoutSelectionBar;
  private final RecyclerView recyclerView;
  private final MediaViewerAdapter adapter;
  private final GalleryController galleryController;
  private MediaGalleryListener mediaGalleryListener;
  /**
   * Overlay image used for the open and close animations; created lazily by getCenteredImageView
   * and reused for every later animation.
   */
  private MediaImageView centeredImageView;
  private List<MediaData> mediaItems;
  /**
   * Screen rectangle of the item the viewer opened from; it is the start of the opening animation
   * and the end of the closing one, with a below-the-screen fallback when unset.
   */
  private Rect originalImageLocation;
  /**
   * Adapter position of the item currently shown; updated by snapping, by the display calls and by
   * notifyDataSetChanged.
   */
  private int selectedIndex;
  private boolean landscape;
  /**
   * Rectangle the overlay is animated to; recomputed on each open and in closeGallery.
   */
  private Rect centerTargetLocation;
  /**
   * URI of the bitmap last loaded into the overlay; a load of the same URI is skipped and reports
   * at once.
   */
  private String selectedFileUri;
  /**
   * True from displayImageFrom until galleryClosed; if the bitmap arrives after a close has begun,
   * the opening animation is not started.
   */
  private boolean animatingIn;
  /**
   * Set after the first failed load so the error toast and the close happen once per display;
   * while it is set, loads report at once without fetching.
   */
  private boolean imageCorrupted;

  /**
   * Constructor
   *
   * @param activity  The activity to bind to
   * @param container A container to add the media gallery into
   */
  public MediaGalleryViewer(Activity activity, ViewGroup container) {
    this.activity = activity;
    // Inflated without attaching (last argument false) and added to the container only at the end
    // of the constructor, after every child is wired up.
    view = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.view_media_viewer, container, false);

    recyclerView = UIUtils.findViewById(view, R.id.recyclerView);
    layoutSelectionBar = (View) view.findViewById(R.id.layoutSelectionBar);
    backgroundHeader = (View) view.findViewById(R.id.backgroundHeader);
    backgroundHeader.setVisibility(View.VISIBLE);

    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(new HorizontalPagerLayoutManager(activity));

    backgroundView = UIUtils.findViewById(view, R.id.backgroundView);
    backgroundView.setVisibility(View.INVISIBLE);

    adapter = new MediaViewerAdapter(activity);
    recyclerView.setAdapter(adapter);

    // A 4 dp gap on each side of every page; the same 4 dp is the side margin of the centered
    // overlay target.
    final int padding = UIUtils.dpToPixels(activity, 4);
    recyclerView.addItemDecoration(
        new RecyclerView.ItemDecoration() {
          @Override
          public void getItemOffsets(
              Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.right = outRect.left = padding;
          }
        });

    galleryController = new GalleryController(activity, adapter, view);
    adapter.setMediaGalleryListener(this);

    // Attaches the controller to the holder at index 0 once the first layout has run.
    updateGalleryControllerViewHolder();

    // Apply snap-to-page functionality
    SnapHelper linearSnapHelper =
        new LinearSnapHelper() {
          @Override
          public int findTargetSnapPosition(
              RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
            View centerView = findSnapView(layoutManager);
            // Default behavior when at the edges
            if (centerView == null) {
              return RecyclerView.NO_POSITION;
            }
            int position = layoutManager.getPosition(centerView);
            int targetPosition = position;
            // In right-to-left layouts a swipe maps to the opposite adapter direction.
            final int direction = UIUtils.isRightToLeftApplication(activity) ? -1 : 1;

            if (layoutManager.canScrollHorizontally()) {

              // Flings faster than 300 px/s move exactly one page, and slower releases snap back
              // to the centered item; e.g. position 3 with velocityX -500 gives 2 left-to-right
              // and 4 right-to-left.
              if (velocityX < -300) {
                targetPosition = position - direction;
              } else if (velocityX > 300) {
                targetPosition = position + direction;
              }
            }
            // Clamps to the valid range, e.g. target 4 with 4 items becomes 3 and target -1
            // becomes 0.
            targetPosition = Math.min(layoutManager.getItemCount() - 1, Math.max(targetPosition, 0));
            Log.d("TARGET", "POSITION=" + targetPosition + " Pos=" + position);
            // Snapping is where a swipe changes selectedIndex, so the controller follows the new
            // page here; the overlay preload in mediaScrolledToIndex runs only when an outside
            // listener is set.
            selectedIndex = targetPosition;
            updateGalleryControllerViewHolder();
            if (mediaGalleryListener != null) mediaScrolledToIndex(selectedIndex);
            return targetPosition;
          }
        };
    linearSnapHelper.attachToRecyclerView(recyclerView);

    // Initially hide the view
    view.setVisibility(View.INVISIBLE);
    container.addView(view);
  }

  /**
   * Moves and resizes the shared overlay from one screen rectangle to another by interpolating
   * left, top, width and height, then hides it; the callback runs before the overlay is hidden, so
   * callers put their follow-up steps there.
   */
  private void animateImageToLocation(
      final Rect fromPosition,
      final Rect toPosition,
      final int startDelay,
      final Callback<?> callback) {
    final MediaImageView centeredImageView = getCenteredImageView();

    // Make sure the image is the right size
    ViewGroup.LayoutParams lp = centeredImageView.getLayoutParams();
    // Starts at the source size so the first frame does not show the overlay at its previous size.
    lp.width = fromPosition.width();
    lp.height = fromPosition.height();
    centeredImageView.setTranslationX(fromPosition.left);
    centeredImageView.setTranslationY(fromPosition.top);
    centeredImageView.setLayoutParams(lp);
    centeredImageView.setVisibility(View.VISIBLE);

    ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
    valueAnimator.addUpdateListener(
        new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            Float value = (Float) animation.getAnimatedValue();

            // Example: left 0 to 100 and width 100 to 300 at value 0.5 give x 50 and width 200.
            float x = fromPosition.left + (toPosition.left - fromPosition.left) * value;
            float y = fromPosition.top + (toPosition.top - fromPosition.top) * value;
            int width =
                fromPosition.width()
                    + (int) ((toPosition.width() - fromPosition.width()) * value);
            int height =
                fromPosition.height()
                    + (int) ((toPosition.height() - fromPosition.height()) * value);

            centeredImageView.setTranslationX(x);
            centeredImageView.setTranslationY(y);

            ViewGroup.LayoutParams lp = centeredImageView.getLayoutParams();
            lp.width = width;
            lp.height = height;
            centeredImageView.setLayoutParams(lp);
          }
        });
    // A non-zero delay selects the slower variant, 300 × 1.4 = 420 ms with an overshoot of tension
    // 1.4; the opening call passes 60 and the closing call passes 0.
    boolean isHideItem = startDelay > 0;

    final float speedFactor = isHideItem ? 1.4f : 1f;
    long duration = (long) (ANIMATION_DURATION * speedFactor);

    valueAnimator.addListener(
        new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            if (callback != null) callback.onSuccess(null);

            centeredImageView.setVisibility(View.INVISIBLE);
          }
        });

    valueAnimator.setStartDelay(startDelay);
    valueAnimator.setDuration(duration);
    // Passing null makes ValueAnimator use a linear interpolator.
    valueAnimator.setInterpolator((isHideItem) ? new OvershootInterpolator(speedFactor) : null);
    valueAnimator.start();
  }

  /**
   * Final closing step once the bitmap is in the overlay: hides the pager, notifies the listener
   * with done false, fades the selection bar out and the header back in, then animates the overlay
   * back to the item rectangle.
   */
  private void galleryClosedImageLoaded(
      final MediaData mediaData,
      final float x,
      final float y,
      final float width,
      final float height,
      final float scale) {

    recyclerView.setVisibility(View.GONE);
    mediaGalleryListener.galleryClosed(mediaData, x, y, width, height, scale, false);
    UIUtils.animate(layoutSelectionBar).alpha(0.f).setDuration(ANIMATION_DURATION);
    UIUtils.animate(backgroundHeader)
        .alpha(1.f)
        .setStartDelay(0)
        .setDuration(ANIMATION_DURATION + 60)
        .setListener(null);

    // With no recorded start rectangle the overlay shrinks to a third of the given size just below
    // the bottom edge; e.g. a 1920 px tall screen with width 900 and height 600 gives (0, 1920,
    // 300, 2120).
    if (originalImageLocation == null) {
      DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
      originalImageLocation =
          new Rect(
              0,
              displayMetrics.heightPixels,
              (int) (width / 3f),
              (int) (displayMetrics.heightPixels + (height / 3f)));
    }

    final ImageView centeredImageView = getCenteredImageView();

    // The start rectangle centers the overlay vertically in the background and shifts it by y; its
    // size is the overlay's measured size times scale.
    final int resultTop =
        (int)
            (y
                + backgroundView.getMeasuredHeight() / 2
                - centeredImageView.getMeasuredHeight() / 2);
    final Rect resultRect =
        new Rect(
            (int) x,
            resultTop,
            (int) (x + centeredImageView.getMeasuredWidth() * scale),
            (int) (resultTop + centeredImageView.getMeasuredHeight() * scale));

    animateImageToLocation(
        resultRect,
        originalImageLocation,
        0,
        new Callback<Object>() {
          @Override
          public void onSuccess(Object object) {
            // The done=true call lets the listener finish its side only after the overlay has
            // landed.
            if (mediaGalleryListener != null)
              mediaGalleryListener.galleryClosed(mediaData, x, y, width, height, scale, true);
                      backgroundView.setVisibility(View.INVISIBLE);
                      view.setVisibility(View.GONE);

          }
        });
  }

  /**
   * After the overlay is created, the header and selection bar are raised so they stay drawn above
   * it.
   */
  private MediaImageView getCenteredImageView() {
    if (centeredImageView == null) {
      centeredImageView = new MediaImageView(view.getContext());
      centeredImageView.setVisibility(View.INVISIBLE);
      view.addView(centeredImageView);
      backgroundHeader.bringToFront();
      layoutSelectionBar.bringToFront();
    }
    return centeredImageView;
  }

  /**
   * Opening step once the bitmap size is known: computes a centered target that fills the
   * background width minus 4 dp per side at the image's aspect ratio, places the overlay at the
   * item's start position, fades the header out and the selection bar in, and animates to the
   * target.
   */
  private void initializeCenteredImageView(
      int x, int y, int width, int height, int imageWidth, int imageHeight) {
    final int centerX = UIUtils.dpToPixels(activity, 4);
    final int centerWidth = backgroundView.getMeasuredWidth() - 2 * centerX;
    // Example: a background 1080 px wide at density 3 gives centerWidth 1056, and a 2000 × 1500
    // image (ratio 1.333) then gives centerHeight 792.
    final int centerHeight = (int) (centerWidth / ((float) imageWidth / imageHeight));

    final int centerY = backgroundView.getMeasuredHeight() / 2 - centerHeight / 2;
    final MediaImageView centeredImageView = getCenteredImageView();
    // The initial size is the bitmap's own size; animateImageToLocation replaces it with the start
    // rectangle before the first frame.
    FrameLayout.LayoutParams centerImageLayout = new FrameLayout.LayoutParams(imageWidth, imageHeight);
    centeredImageView.setLayoutParams(centerImageLayout);
    centeredImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    centeredImageView.setOriginalTranslationX(0);
    centeredImageView.setOriginalTranslationY(centerY);
    centeredImageView.setVisibility(View.INVISIBLE);

    layoutSelectionBar.setAlpha(0.f);
    layoutSelectionBar.setVisibility(View.VISIBLE);

    // Mirrors x for right-to-left layouts, so both the overlay and the recorded start rectangle
    // use the flipped value.
    x = UIUtils.isRightToLeftApplication(activity) ? -x : x;
    centeredImageView.setTranslationX(x);
    centeredImageView.setTranslationY(y);

    UIUtils.animate(layoutSelectionBar).alpha(1.f).setDuration(ANIMATION_DURATION);

    UIUtils.animate(backgroundHeader)
        .alpha(0.f)
        .setStartDelay(60)
        .setDuration(ANIMATION_DURATION);

    // Recorded here so the closing animation returns to the same rectangle the overlay started
    // from.
    setItemPosition(new Rect(x, y, x + width, y + height));
    this.centerTargetLocation =
        new Rect(
            centerX,
            centerY,
            centerX + centerWidth,
            centerY + centerHeight);

    // The 60 ms delay matches the header fade delay and selects the 420 ms overshoot variant.
    animateImageToLocation(
        originalImageLocation,
        centerTargetLocation,
        60,
        new Callback<Void>() {
          @Override
          public void onSuccess(Void aVoid) {
            // The pager is shown and item load animations are re-enabled only after the overlay
            // reaches the center.
            centeredImageView.setOriginalTranslationY(centerY);
            recyclerView.setVisibility(View.VISIBLE);
            adapter.setAllowLoadAnimation(true);
          }
        });
  }

  /**
   * Loads a file URI into the overlay as a bitmap via Glide, fit-centered and bounded to the given
   * size. The callback gets the decoded size, or null when the URI is already loaded or an earlier
   * load failed. On a failure the callback is not called and the gallery closes instead.
   */
  private void loadImageUrlIntoView(
      final String fileUrlPath,
      int width,
      int height,
      final Callback<ImageInfo> callback) {
    if (selectedFileUri != null && selectedFileUri.equals(fileUrlPath)) {
      if (callback != null) callback.onSuccess(null);
      return;
    }

    final MediaImageView imageView = getCenteredImageView();

    SimpleTarget<Bitmap> bitmapTarget =
        new SimpleTarget<Bitmap>(SimpleTarget.SIZE_ORIGINAL, SimpleTarget.SIZE_ORIGINAL) {
          @Override
          public void onLoadFailed(@Nullable Drawable errorDrawable) {
            // Display the error once
            if (!imageCorrupted) {
              imageView.setImageResource(0);
              imageCorrupted = true;
              PhoneToast.from(activity)
                  .setMessage(R.string.file_corrupted)
                  .setType(PhoneToast.ERROR)
                  .show();

              closeGallery();
            }
          }

          @Override
          public void onResourceReady(
              @NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            imageView.setImageBitmap(resource);
            selectedFileUri = fileUrlPath;
            if (callback != null) callback.onSuccess(new ImageInfo(resource.getWidth(), resource.getHeight()));
          }
        };

    if (imageCorrupted) {
      if (callback != null) callback.onSuccess(null);
    } else
      Glide.with(activity)
              .asBitmap()
              .load(fileUrlPath)
              .apply(RequestOptions.fitCenterTransform().override(width, height).dontAnimate())
              .into(bitmapTarget);
  }

  /**
   * Posted so it runs after the pending layout pass; findViewHolderForAdapterPosition returns null
   * if the holder at selectedIndex is not laid out, and that null is passed to the controller
   * unchanged.
   */
  private void updateGalleryControllerViewHolder() {
    recyclerView.post(
        new Runnable() {
          @Override
          public void run() {
            galleryController.attachViewHolder(
                (MediaViewerAdapter.ViewHolder)
                    recyclerView.findViewHolderForAdapterPosition(selectedIndex));
          }
        });
  }

  /**
   * Close the currently opened media item.
   */
  public void closeGallery() {

      // Assumes setMediaList was called. Once every item is deleted there is no item to close onto,
      // so the gallery just hides; notifyDataSetChanged keeps the index in range otherwise.
      if (mediaItems.isEmpty()) {
          backgroundView.setVisibility(View.INVISIBLE);
          view.setVisibility(View.GONE);
          if (mediaGalleryListener != null) mediaGalleryListener.galleryClosed(null, 0, 0, 0, 0, 1.f, true);
          return;
      }
      // setMediaList can leave the index past the end of a shorter list; that makes this a no-op.
      if (selectedIndex >= mediaItems.size())
          return;

      // The target spans the full background width at a 1.3:1 ratio, pinned to the top; e.g. width
      // 1080 gives a height of 830.
      int centerX = 0;
      int centerWidth = backgroundView.getMeasuredWidth();

      centerTargetLocation = new Rect(centerX, 0, centerX + centerWidth, 0 + (int) (centerWidth / (1.3f)));
      // Closing continues in the adapter with this target and the selected item.
      adapter.closeGallery(centerTargetLocation.left, centerTargetLocation.top, centerTargetLocation.width(), centerTargetLocation.height(), 1.f, mediaItems.get(selectedIndex));
  }

  /**
   * Display a new media item, opening from a starting screen location.
   *
   * @param x   The x position of the media item.
   * @param y   The y position of the media item.
   * @param itemIndex The index of the item.
   * @param cb  An optional callback to be called after we are finished displaying the media gallery.
   */
  public void displayImageFrom(
      final int x, final int y, final int width, final int height, int itemIndex, final Callback<Object> cb) {
    // Reset so a file that failed in an earlier display is tried again.
    imageCorrupted = false;
    // Item load animations stay off until the opening animation finishes in
    // initializeCenteredImageView.
    adapter.setAllowLoadAnimation(false);
    animatingIn = true;
    selectedIndex = itemIndex;
    // Set visible
    view.setVisibility(View.VISIBLE);
    // The pager is kept hidden but scrolled to the item, so it is already in place when revealed
    // behind the overlay.
    recyclerView.setVisibility(View.INVISIBLE);
    recyclerView.scrollToPosition(selectedIndex);
    backgroundView.setVisibility(View.INVISIBLE);
    layoutSelectionBar.setAlpha(0);
    layoutSelectionBar.setVisibility(View.VISIBLE);
    final ImageView centeredImageView = getCenteredImageView();
    centeredImageView.setVisibility(View.INVISIBLE);

    // Requires setMediaList beforehand and an itemIndex within the list.
    MediaData mediaData = mediaItems.get(selectedIndex);
    String fileUrl = "file://" + FileUtils.getMediaStorageDir() + mediaData.getFilename();

    // Cleared so the load cannot be skipped as a repeat, because the callback below needs a
    // non-null size.
    selectedFileUri = null;
    loadImageUrlIntoView(
        fileUrl,
        width,
        height,
        new Callback<ImageInfo>() {
          @Override
          public void onSuccess(ImageInfo imageInfo) {
            // A close that begins before the bitmap arrives clears animatingIn, and the opening
            // animation and cb are then skipped.
            if (animatingIn) {
              initializeCenteredImageView(x, y, width, height, imageInfo.width, imageInfo.height);

              if (cb != null) cb.onSuccess(imageInfo);
            }
          }
        });

    centeredImageView.setScaleX(1f);
    centeredImageView.setScaleY(1f);
  }

  /**
   * Listener entry for closing: stops any pending opening, shows the overlay and makes sure it
   * holds the closing item's bitmap before galleryClosedImageLoaded animates it back; mediaData
   * must be non-null here.
   */
  @Override
  public void galleryClosed(
      final MediaData mediaData,
      final float x,
      final float y,
      final float width,
      final float height,
      final float scale,
      boolean done) {

    animatingIn = false;
    getCenteredImageView().setVisibility(View.VISIBLE);
    String fileName = "file://" + FileUtils.getMediaStorageDir() + mediaData.getFilename();
    // Float sizes are truncated for the load, e.g. 299.7 becomes 299; the animation still gets the
    // unrounded values.
    int roundWidth = (int) width;
    int roundHeight = (int) height;
    // When the overlay already holds this file, the callback runs at once and the close animates
    // without waiting for a load.
    loadImageUrlIntoView(
        fileName,
        roundWidth,
        roundHeight,
        new Callback<ImageInfo>() {
          @Override
          public void onSuccess(ImageInfo resource) {
            galleryClosedImageLoaded(mediaData, x, y, width, height, scale);
          }
        });
  }

  /**
   * @return The top-level view for this gallery
   */
  public View getView() {
    return view;
  }

  @Override
  public void mediaScrollCanceled() {
    if (mediaGalleryListener != null) mediaGalleryListener.mediaScrollCanceled();
  }

  @Override
  public void mediaScrolled(float offsetX, float offsetY) {
    if (mediaGalleryListener != null) mediaGalleryListener.mediaScrolled(offsetX, offsetY);

    DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
    float absOffsetY = Math.abs(offsetY);
  }

    @Override
    public void mediaScrolledToIndex(int index) {
        // Skipped until the overlay has been laid out, since its measured size bounds the load.
        ImageView imageView = getCenteredImageView();

        if (imageView.getMeasuredHeight() == 0 || imageView.getMeasuredWidth() == 0)
            return;

        if (mediaItems != null && index < mediaItems.size()) {
            MediaData mediaData = mediaItems.get(index);
            String fileUrl = "file://" + FileUtils.getMediaStorageDir() + mediaData.getFilename();

            // Preloads the new page's bitmap into the overlay so a later close finds it already
            // loaded.
            loadImageUrlIntoView(
                    fileUrl, imageView.getMeasuredWidth(), imageView.getMeasuredHeight(), null);

            if (mediaGalleryListener != null) mediaGalleryListener.mediaScrolledToIndex(index);
        }
    }

  /**
   * Reloads the adapter from the media manager; the mediaItems field used by closeGallery and
   * displayImageFrom keeps whatever setMediaList stored.
   */
  public void notifyDataSetChanged() {
    IMediaManager mediaManager = ManagerFactory.mediaManager;
    adapter.setMediaList(mediaManager.getMediaList());
    adapter.notifyDataSetChanged();
    // Clamped to the last valid index so the gallery can still be closed after deletions.
    selectedIndex = Math.max(0, Math.min(selectedIndex, adapter.getItemCount() - 1));
    // Example of the clamp: index 5 with 3 items becomes 2, and with no items it becomes 0 before
    // the pager scrolls there.
    recyclerView.scrollToPosition(selectedIndex);
  }

  public void setItemPosition(Rect itemPosition) {
    // initializeCenteredImageView also calls this with the mirrored start position, replacing any
    // earlier value.
    originalImageLocation = itemPosition;
  }

  /**
   * @param mediaGalleryListener Set a listener for media gallery events.
   */
  public void setMediaGalleryListener(MediaGalleryListener mediaGalleryListener) {
    this.mediaGalleryListener = mediaGalleryListener;
  }

  /**
   * Set the list of all the media items to display in the gallery.
   *
   * @param mediaItems List of all the media items to display in the gallery.
   */
  public void setMediaList(List<MediaData> mediaItems) {
    // Kept here for index lookups when opening and closing, and passed to the adapter for display.
    this.mediaItems = mediaItems;
    adapter.setMediaList(mediaItems);
  }

  /**
   * Show the gallery
   */
  public void show(final int selectedMediaIndex) {
    // Shows the pager directly at the given index with no overlay animation, and hides the header
    // by zeroing its alpha.
    int orientation = activity.getResources().getConfiguration().orientation;
    landscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
    backgroundView.setVisibility(View.VISIBLE);
    selectedIndex = selectedMediaIndex;

    view.setVisibility(View.VISIBLE);
    recyclerView.setVisibility(View.VISIBLE);
    recyclerView.scrollToPosition(selectedMediaIndex);
    backgroundHeader.setAlpha(0);
  }

  @Override
  public void viewHolderBounded(MediaViewerAdapter.ViewHolder viewHolder) {
    // Only the holder at the selected index re-attaches the controller and is forwarded; bindings
    // of neighbouring pages are ignored.
    if (viewHolder.getAdapterPosition() == selectedIndex) {
      updateGalleryControllerViewHolder();

      if (mediaGalleryListener != null) mediaGalleryListener.viewHolderBounded(viewHolder);
    }
  }

  /**
   * Pixel size of the decoded bitmap after Glide's fit-center and size override, used for the
   * opening aspect ratio.
   */
  private class ImageInfo {
    final int width;
    final int height;

    ImageInfo(int width, int height) {
      this.width = width;
      this.height = height;
    }
  }
}
