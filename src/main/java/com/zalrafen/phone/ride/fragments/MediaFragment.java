/*
 * Shows the media kept on the phone in a grid, lets the user select, share or delete items, opens
 * a full-screen gallery from a tapped cell, and drives importing new media from the glasses over
 * Wi-Fi. The media list and the download state live in ManagerFactory.mediaManager; the fragment
 * registers as its listener in onResume and removes itself in onPause, and state callbacks such as
 * mediaStateChanged, mediaRequireToDownload and downloadProgress update the progress bar, dialogs
 * and grid. refreshMediaList pushes the manager's current list into both the grid adapter and the
 * gallery viewer. A tap records selectedMediaIndex, stores it in the activity intent so a
 * recreated fragment can reopen the gallery, and hides the grid; galleryClosed reverses this.
 * Pull-to-refresh asks for the glasses' list under a 5 second timeout, the answer opens an import
 * action sheet, and downloadClicked checks Bluetooth and Wi-Fi before requesting the glasses
 * hotspot.
 */
package com.zalrafen.phone.ride.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrafen.phone.ride.BaseFragment;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.SingleFragmentActivity;
import com.zalrafen.phone.ride.adapters.media.MediaGridAdapter;
import com.zalrafen.phone.ride.adapters.media.MediaItemViewHolder;
import com.zalrafen.phone.ride.adapters.media.MediaTappedListener;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.bt.service.IGlassesService;
import com.zalrafen.phone.ride.data.HotspotData;
import com.zalrafen.phone.ride.data.MediaData;
import com.zalrafen.phone.ride.fragments.mediagallery.MediaGalleryListener;
import com.zalrafen.phone.ride.fragments.mediagallery.MediaGalleryViewer;
import com.zalrafen.phone.ride.fragments.mediagallery.MediaViewerAdapter;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.IHotspotManager;
import com.zalrafen.phone.ride.managers.IMediaManager;
import com.zalrafen.phone.ride.managers.IPermissionsManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.MediaManager;
import com.zalrafen.phone.ride.managers.NetworkManager;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.managers.VibrateManager;
import com.zalrafen.phone.ride.utils.Callback;
import com.zalrafen.phone.ride.utils.EvsSnackbar;
import com.zalrafen.phone.ride.utils.FileUtils;
import com.zalrafen.phone.ride.utils.PhoneToast;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAAction;
import com.zalrafen.phone.ride.utils.analytics.PhoneGACategory;
import com.zalrafen.phone.ride.utils.analytics.PhoneGALabel;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAManager;
import com.zalrafen.phone.ride.widgets.CustomDialog;
import com.zalrafen.phone.ride.widgets.CustomProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Acts as media listener, refresh listener, grid tap listener, gallery listener and click handler
 * for the share and delete buttons, so all of these callbacks share the mode flags and indexes
 * declared below.
 */
public class MediaFragment extends BaseFragment
        implements MediaManager.MediaListener, SwipeRefreshLayout.OnRefreshListener,
        MediaTappedListener, MediaGalleryListener, View.OnClickListener {

    public static final String TAG = "MediaFragment";

    // --- Fields ---

    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefresh;
    public Button selectItemsButton;
    public Button cancelDownloadButton;
    public ImageButton backButton;
    public CheckBox selectAllCheckBox;
    public Button shareButton;
    public Button deleteButton;
    public View emptyLabel;
    public View noPermissionsLayout;
    public EvsSnackbar snackbar;
    public CustomProgressBar connectionProgressBar;
    public TextView titleText;
    public TextView subtitleText;

    public RelativeLayout headerLayout;
    public LinearLayout selectionToolbar;
    public CustomDialog wifiCustomDialog;
    public CustomDialog actionSheetDialog;
    public TextView wifiNetworkNameTextView;

    /**
     * Read once in onCreateView from the current configuration; it picks the column count and,
     * when true, stops onViewCreated from requesting the media list.
     */
    public boolean landscape;
    /**
     * Selection mode, flipped only by toggleSelectionMode; while true a tap toggles a cell's
     * selection and the back key leaves the mode instead of closing the screen.
     */
    public boolean selecting;
    /**
     * True while the full-screen gallery is open; it locks vertical grid scrolling and blocks
     * refresh, the import action sheet, scroll-to-top and a second tap.
     */
    public boolean singleImageMediaDisplayed;
    /**
     * Read in onResume; it decides whether the select button shows and which of the empty label
     * and the no-permission layout is visible.
     */
    public boolean storagePermissionGranted;
    /**
     * Set when a download fails and cleared when one completes; openDownloadActionSheet uses it to
     * show the failure warning when the network watchdog state is unknown.
     */
    public boolean failedOnce;
    /**
     * Grid column count; also used to estimate one cell's width as the grid width divided by it
     * when mirroring x positions for right-to-left layouts.
     */
    public int recyclerSpan;

    public MediaGridAdapter adapter;
    /**
     * Screen rectangles of the visible cells, ordered so entry 0 belongs to
     * firstVisibleMediaIndex; the entry for media position i is therefore at i minus that index.
     */
    public ArrayList<Rect> viewHoldersLocationsList;
    public MediaGalleryViewer mediaGalleryView;
    public int firstVisibleMediaIndex;
    public int lastVisibleMediaIndex;

    /**
     * Position of the media shown in the gallery, or -1 when none; it is also copied to the
     * activity intent and, on destroy, to the preferences.
     */
    public int selectedMediaIndex = -1;

    // --- Constants ---

    public static final long START_DELAY = 150;

    /**
     * Intent extra holding the gallery position, written when an item opens or the gallery scrolls
     * and removed when it closes, so a recreated fragment reopens the same item.
     */
    public static final String EXTRA_SELECTED_IMAGE_INDEX = "EXTRA_SELECTED_IMAGE_INDEX";
    /**
     * Preferences key under which onDestroy stores the last selected position.
     */
    public static final String STATE_SELECTED_MEDIA = "SELECTED_INDEX";


    // --- Public overriden methods ---

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without attaching; the returned view becomes the fragment's root and the
        // gallery viewer's parent.
        View v = inflater.inflate(R.layout.fragment_media, container, false);
        Activity activity = getActivity();

        // Bind views
        bindViews(v);
        // Must run after bindViews, because it sets listeners on the fields that bindViews fills.
        bindListeners();

        landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Example: a landscape phone gets 7 columns, a portrait one gets 3; the adapter is built
        // with the same span.
        recyclerSpan = landscape ? 7 : 3;

        // Animate "Selection" toolbar out of screen
        selectionToolbar.setTranslationY(UIUtils.dpToPixels(getActivity(), 44));
        // Parked 44dp below its rest position, the same offset toggleSelectionMode slides it back
        // to when hiding, and GONE so it takes no space until selection mode first shows it.
        selectionToolbar.setVisibility(View.GONE);

        // "Media items" Recycler
        recyclerView.setLayoutManager(new GridLayoutManager(activity, recyclerSpan) {
            // Grid scrolling stops while the gallery is open, so the cell rectangles the gallery
            // animates to and from stay where they were measured.
            @Override
            public boolean canScrollVertically() {
                return super.canScrollVertically() && !singleImageMediaDisplayed;
            }

            // On detach, each holder from the first to the last visible position that is still
            // found gets its own onDetachedFromWindow call; positions without a holder are
            // skipped.
            @Override
            public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
                super.onDetachedFromWindow(view, recycler);
                MediaItemViewHolder holder;

                int firstVisibleIndex = findFirstVisibleItemPosition();
                int lastVisibleIndex = findLastVisibleItemPosition();

                for (int index = firstVisibleIndex; index <= lastVisibleIndex; index++) {
                    holder = (MediaItemViewHolder) view.findViewHolderForAdapterPosition(index);
                    if (holder != null) {
                        holder.onDetachedFromWindow();
                    }
                }
            }
        });

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Every cell gets a 2dp gap on its right and bottom edge only, so columns are separated
        // without padding the left edge.
        final int padding = UIUtils.dpToPixels(activity, 2);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.right = padding;
                outRect.bottom = padding;
            }
        });

        connectionProgressBar = (CustomProgressBar) v.findViewById(R.id.progressBarConnection);
        emptyLabel = v.findViewById(R.id.txtEmptyState);
        noPermissionsLayout = v.findViewById(R.id.layoutNoPermissions);

        // Asks the permissions manager for storage access; the result is read again by
        // isPermissionsGranted on the next onResume.
        v.findViewById(R.id.btnGiveAccess).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ManagerFactory.permissionsManager.requestPermissions(IPermissionsManager.Permission.STORAGE);
            }
        });

        // The gallery viewer is created on the fragment root and reports scrolling and closing
        // back through the MediaGalleryListener methods here.
        mediaGalleryView = new MediaGalleryViewer(getActivity(), (ViewGroup) v);
        mediaGalleryView.setMediaGalleryListener(this);

        // A position of 0 or more in the intent means the gallery was open when the fragment was
        // last built, so it is shown again instead of the plain grid.
        Intent intent = activity.getIntent();
        if (intent != null) {
            selectedMediaIndex = intent.getIntExtra(EXTRA_SELECTED_IMAGE_INDEX, -1);
        } else {
            selectedMediaIndex = -1;
        }
        singleImageMediaDisplayed = selectedMediaIndex >= 0;

        setHeaderEnabled(false, R.string.media, getResources().getColor(R.color.tabMediaBackground));

        // Posted to the handler, so it runs after onCreateView returns and the views it touches
        // are in place.
        updateFragmentState();

        cancelDownloadButton.setVisibility(View.INVISIBLE);
        updateOrientation();

        adapter = new MediaGridAdapter(getActivity(), recyclerSpan);
        adapter.setMediaTappedListener(this);
        // The adapter is set up before the restore path below, which looks up its view holders by
        // position.
        recyclerView.setAdapter(adapter);

        // Restoring the gallery takes two delayed steps of START_DELAY each: the first hides the
        // grid without animation and scrolls it to the item, the second, once the scroll has been
        // laid out, sets the gallery's target rectangle through mediaScrolledToIndex and hides the
        // matching cell.
        if (singleImageMediaDisplayed) {
            mediaGalleryView.setMediaList(ManagerFactory.mediaManager.getMediaList());
            mediaGalleryView.show(selectedMediaIndex);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showOrHideGalleryItems(false, false);
                    recyclerView.scrollToPosition(selectedMediaIndex);
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(selectedMediaIndex);

                            mediaScrolledToIndex(selectedMediaIndex);

                            View selectedItemView = holder != null ? holder.itemView : null;
                            if (selectedItemView != null) {
                                selectedItemView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }, START_DELAY);
                }
            }, START_DELAY);
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        MediaManager.MediaDownloadState state = ManagerFactory.mediaManager.getMediaState();
        // A download counts as running in three states: hotspot requested, connecting to Wi-Fi and
        // download started.
        boolean isDownloading = state == MediaManager.MediaDownloadState.DOWNLOAD_STARTED || state == MediaManager.MediaDownloadState.HOTSPOT_REQUESTED || state == MediaManager.MediaDownloadState.CONNECTING_TO_WIFI;

        // The list is requested automatically only in portrait, with no gallery open and no
        // download running; the request is delayed by START_DELAY.
        if (!singleImageMediaDisplayed && !landscape && !isDownloading) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ManagerFactory.mediaManager.requestMediaList();
                }
            }, START_DELAY);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        IMediaManager mediaManager = ManagerFactory.mediaManager;
        // Both managers are initialised with this activity on every resume, before the listener is
        // registered.
        ManagerFactory.permissionsManager.init(activity);
        mediaManager.init(activity);

        // Register the media listener
        mediaManager.addListener(this);

        IGlassesService btService = getBtService();

        // Replays the manager's current state after a short delay, so a state change that happened
        // while paused still updates the dialogs, progress bar and list.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MediaManager.MediaDownloadState mediaState = ManagerFactory.mediaManager.getMediaState();
                mediaStateChanged(mediaState);
            }
        }, START_DELAY);

        // Read before the delayed mediaStateChanged above runs, so that call and the
        // updateFragmentState it posts see the fresh permission value.
        storagePermissionGranted = ManagerFactory.permissionsManager.isPermissionsGranted(IPermissionsManager.Permission.STORAGE);

        mediaManager.scanMediaFolder();

        // Without a Bluetooth service the connection status is not read at all.
        if (btService == null) {
            return;
        }

        statusChanged(btService.getConnectionStatus(), "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Keeps the last gallery position in the app preferences under STATE_SELECTED_MEDIA when
        // the fragment is destroyed.
        EvsPhonePreferencesManager.getInstance().putInt(STATE_SELECTED_MEDIA, selectedMediaIndex);
    }

    @Override
    public void onPause() {
        // Open dialogs are closed on pause so they do not outlive the visible screen.
        if (wifiCustomDialog != null && wifiCustomDialog.isShowing()) {
            wifiCustomDialog.dismiss();
        }

        if (actionSheetDialog != null && actionSheetDialog.isShowing()) {
            actionSheetDialog.dismiss();
        }

        if (ManagerFactory.mediaManager.getMediaList() != null) {
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        // The snackbar is dropped as well as dismissed, so downloadClicked creates a new one next
        // time.
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }

        // Un-register the media listener
        ManagerFactory.mediaManager.removeListener(this);
        super.onPause();
    }

    @Override
    public boolean onBackPressed() {
        // Back first leaves selection mode, then closes the gallery; only when neither is active
        // does it return false and let the activity handle back.
        if (selecting) {
            toggleSelectionMode();
            return true;
        }

        if (singleImageMediaDisplayed) {
            swipeRefresh.setEnabled(true);
            mediaGalleryView.closeGallery();
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View view) {
        // Captured as final because the delete dialog's action uses the same set later, when the
        // button is tapped.
        final Set<MediaData> selectedMediaItems = adapter.getSelectedMediaItems();
        List<Uri> filesUriList = new ArrayList<Uri>();
        final Activity activity = getActivity();
        final IMediaManager mediaManager = ManagerFactory.mediaManager;

        switch (view.getId()) {

            case R.id.btnDelete:
                // The message's format argument is the number of selected items, for example 3 for
                // three selected cells.
                String message = String.format(getResources().getString(R.string.delete_media_message), selectedMediaItems.size());

                FragmentActivity fragmentActivity = getActivity();
                CustomDialog.Builder builder = new CustomDialog.Builder(fragmentActivity)
                        .setTitle(R.string.delete_media)
                        .setMessage(message);

                builder.addAction(R.string.delete, CustomDialog.Action.ActionType.WARNING, new CustomDialog.DialogListener() {
                    @Override
                    public void buttonTapped(CustomDialog customDialog, View view) {
                        // The manager deletes the files, the adapter removes the selected cells,
                        // selection mode ends, and 400 ms later the list is reloaded from the
                        // manager.
                        mediaManager.deleteMultipleItems(selectedMediaItems);
                        adapter.deleteSelectedMedia();
                        toggleSelectionMode();
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshMediaList();
                            }
                        }, 400);
                    }
                });

                // Cancel only closes the dialog; nothing is deleted.
                builder.addAction(R.string.cancel);

                builder.show();

                break;

            case R.id.btnShare:
                boolean image = false;
                boolean video = false;

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Here are some files.");

                for (MediaData mediaData : selectedMediaItems) {
                    String filename = mediaData.getFilename();
                    // Each file path is the media storage directory string joined directly with
                    // the item's filename.
                    File file = new File(FileUtils.getMediaStorageDir() + filename);
                    // FileProvider builds a content URI under the authority made of the package
                    // name plus ".provider", which must match the provider declared for the app.
                    Uri fileUri = FileProvider.getUriForFile(
                            activity,
                            activity.getApplicationContext()
                                    .getPackageName() + ".provider", file);

                    filesUriList.add(fileUri);

                    if (mediaData.isVideo()) {
                        video = true;
                    } else {
                        image = true;
                    }
                }

                if (image && !video) {
                    intent.setType("image/*");
                } else {
                    intent.setType("video/*");
                }

                // The cast holds because filesUriList was created as an ArrayList.
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) filesUriList);
                startActivity(intent);

                break;
        }
    }


    @Override
    public void onRefresh() {
        View v = getView();
        IMediaManager mediaManager = ManagerFactory.mediaManager;

        // While a download runs, pull-to-refresh only shows a toast and stops the spinner.
        if (ManagerFactory.mediaManager.isDownloadInProgress()) {
            PhoneToast.from(getActivity())
                    .setType(PhoneToast.INFO)
                    .setMessage(R.string.downloading_new_media)
                    .show();

            swipeRefresh.setRefreshing(false);
            return;
        }

        // With no root view or an open gallery the request is dropped.
        if (v == null || singleImageMediaDisplayed) {
            return;
        }

        // Removes a pending timeout first, so only one 5 second timer runs at a time.
        v.removeCallbacks(refreshTimeoutRunnable);

        // Connected means a Bluetooth service exists and reports Connected; otherwise the spinner
        // stops and the not-connected toast shows unless a toast is already visible.
        boolean connected = getBtService() != null && (getBtService().getConnectionStatus() == AndroidBtRfClientChannel.eConnectionStatus.Connected);
        if (!connected) {
            swipeRefresh.setRefreshing(false);

            if (!PhoneToast.isVisible()) {
                PhoneToast.from(getActivity())
                        .setType(PhoneToast.INFO)
                        .setMessage(R.string.not_connected_to_glasses)
                        .show();
            }
            return;
        }

        // If no list arrives within 5000 ms, refreshTimeoutRunnable stops the spinner and shows an
        // error; mediaRequireToDownload removes this callback when the answer comes.
        v.postDelayed(refreshTimeoutRunnable, 5000);

        mediaManager.requestMediaList();
    }


    @Override
    public void onMediaChanged() {
        // Any change reported by the manager reloads the grid and gallery from its current list.
        refreshMediaList();
    }

    @Override
    public void mediaRequireToDownload(final List<MediaData> mediaDataList) {
        // Without a root view there is nothing to update and no timeout to cancel.
        View fragmentView = getView();
        if (fragmentView == null) {
            return;
        }

        // The answer arrived, so the refresh timeout is cancelled.
        fragmentView.removeCallbacks(refreshTimeoutRunnable);

        // Posted to the view's queue so the spinner, list and action sheet are handled on the main
        // thread.
        fragmentView.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
                refreshMediaList();

                // If there's a download in progress we don't want to show the "new media found" dialog
                if (ManagerFactory.mediaManager.isDownloadInProgress()) {
                    return;
                }

                // The action sheet opens after START_DELAY, once the list refresh above has been
                // applied.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openDownloadActionSheet();
                    }
                }, START_DELAY);
            }
        });
    }

    @Override
    public void mediaStateChanged(MediaManager.MediaDownloadState mediaDownloadState) {
        // Maps each download state to its UI: idle and download started close the Wi-Fi dialog,
        // hotspot requested and connecting show or update it, and a Wi-Fi failure moves to the
        // settings dialog.
        switch (mediaDownloadState) {
            case IDLE:
                dismissWifiDialog();
                refreshMediaList();
                break;

            case HOTSPOT_REQUESTED:
            case CONNECTING_TO_WIFI:
                showWifiDialog();
                break;

            case WIFI_CONNECTION_FAILED:
                networkConnectionTimedOut();
                break;

            case DOWNLOAD_STARTED:
                refreshMediaList();
                dismissWifiDialog();
                break;

            case DOWNLOAD_FAILED:
                // Remembered so the next action sheet can warn that the transfer may fail.
                failedOnce = true;
                dismissWifiDialog();
                refreshMediaList();
                PhoneToast.from((Activity) getContext()).setType(PhoneToast.ERROR).setMessage(R.string.media_download_failed).show();
                break;

            case DOWNLOAD_COMPLETED:
                failedOnce = false;
                dismissWifiDialog();
                refreshMediaList();
                PhoneToast.from((Activity) getContext()).setType(PhoneToast.SUCCESS).setMessage(R.string.media_downloaded_successfully).show();
                // On completion the progress bar is hidden here as well as in the
                // updateFragmentState call that follows.
                connectionProgressBar.setVisibility(View.INVISIBLE);
                break;

            default:
                break;
        }

        // Runs for every state, including those that fall to the default branch.
        updateFragmentState();
    }

    @Override
    public void statusChanged(AndroidBtRfClientChannel.eConnectionStatus status, String type) {
        // no-op
    }

    @Override
    public void downloadProgress(MediaData data) {
        IMediaManager mediaManager = ManagerFactory.mediaManager;

        // Switches the bar to determinate mode and shows the manager's overall download progress.
        connectionProgressBar.setVisibility(View.VISIBLE);
        connectionProgressBar.setIndeterminate(false);
        connectionProgressBar.setProgress(mediaManager.getDownloadProgress());
    }

    @Override
    public void downloadCompleted(MediaData data) {
        View fragmentView = getView();
        IMediaManager mediaManager = ManagerFactory.mediaManager;

        // The progress bar is updated only while the fragment has a view; the adapter gets the
        // manager's list in either case.
        if (fragmentView != null) {
            connectionProgressBar.setVisibility(View.VISIBLE);
            connectionProgressBar.setIndeterminate(false);
            connectionProgressBar.setProgress(mediaManager.getDownloadProgress());
        }

        adapter.setMediaDataList(ManagerFactory.mediaManager.getMediaList());
    }

    /**
     * Posts a refresh of the download and list UI state to the main thread.
     */
    private void updateFragmentState() {
        // Posted to the handler so it can be called from manager callbacks and always runs its
        // view work after the current message.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateFragmentStateOnMainThread();
            }
        });
    }

    /**
     * Updates the progress bar, buttons and empty / no-permission views from the media manager state.
     */
    private void updateFragmentStateOnMainThread() {
        IMediaManager mediaManager = ManagerFactory.mediaManager;
        boolean inProgress = mediaManager.isDownloadInProgress();

        // During a download the select button is hidden and the bar shows the manager's progress;
        // the cancel button slides in only in the download-started state, not while the hotspot or
        // Wi-Fi is still being set up.
        if (inProgress) {
            selectItemsButton.setVisibility(View.INVISIBLE);

            connectionProgressBar.setProgress(mediaManager.getDownloadProgress());
            connectionProgressBar.setVisibility(View.VISIBLE);

            if (mediaManager.getMediaState() == MediaManager.MediaDownloadState.DOWNLOAD_STARTED) {
                cancelDownloadButton.setVisibility(View.VISIBLE);
                UIUtils.animate(cancelDownloadButton)
                        .translationY(0)
                        .setListener(null);
            }

            connectionProgressBar.setIndeterminate(false);
        } else {
            selectItemsButton.setVisibility(storagePermissionGranted ? View.VISIBLE : View.INVISIBLE);

            // When idle the cancel button slides down by its own measured height and becomes
            // invisible when the animation ends.
            UIUtils.animate(cancelDownloadButton)
                    .translationY(cancelDownloadButton.getMeasuredHeight())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            cancelDownloadButton.setVisibility(View.INVISIBLE);
                        }
                    });

            connectionProgressBar.setVisibility(View.INVISIBLE);
            // Reset to indeterminate while hidden.
            connectionProgressBar.setIndeterminate(true);
        }

        List<MediaData> mediaList = mediaManager.getMediaList();
        PhoneLog.d(null, TAG, "updateFragmentStateOnMainThread - Media list size=" + mediaList.size(), null);

        // The empty label shows only when storage permission is granted and the list is empty;
        // without permission the no-permission layout shows instead. Example: permission denied
        // and 0 items gives the no-permission layout and no empty label.
        emptyLabel.setVisibility(mediaList.size() > 0 || !storagePermissionGranted ? View.INVISIBLE : View.VISIBLE);
        noPermissionsLayout.setVisibility(storagePermissionGranted ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void mediaScrolledToIndex(final int mediaIndex) {
        final FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }

        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

        // Show previous selected index
        View view = layoutManager.getChildAt(selectedMediaIndex - layoutManager.findFirstVisibleItemPosition());
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        // The new position is stored before scrolling so the posted step below reads it.
        selectedMediaIndex = mediaIndex;
        layoutManager.scrollToPosition(mediaIndex);

        // Posted so the grid has laid out the scrolled cells before their positions and rectangles
        // are read.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Delay so recycler view will layout the new views
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

                firstVisibleMediaIndex = layoutManager.findFirstVisibleItemPosition();
                createLocationsList();

                // Works because createLocationsList stores the first visible cell at entry 0.
                // Example: position 10 with position 9 first visible reads entry 1.
                int locationListIndex = mediaIndex - firstVisibleMediaIndex;
                mediaGalleryView.setItemPosition(viewHoldersLocationsList.get(locationListIndex));

                // For refresh restoring the selected index
                activity.getIntent().putExtra(EXTRA_SELECTED_IMAGE_INDEX, selectedMediaIndex);

                // Hide the selected image in the RecyclerView
                View view = layoutManager.getChildAt(selectedMediaIndex - layoutManager.findFirstVisibleItemPosition());
                if (view != null) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Gallery scroll and bind callbacks need no grid work here, so these three are left empty.
     */
    @Override
    public void mediaScrollCanceled(){}

    @Override
    public void mediaScrolled(float dx, float dy){}

    @Override
    public void viewHolderBounded(MediaViewerAdapter.ViewHolder viewHolder){}

    @Override
    public void galleryClosed(MediaData mediaData, float alphaValue, float animationDuration, float realAnimationDuration, float rotationAngle, float animationDelay, boolean mediaIndexChanged) {
        // Returns without changes once the fragment has no base activity.
        Activity activity = getBaseActivity();
        if (activity == null) {
            return;
        }

        // The extra is removed so a recreated fragment opens the plain grid.
        activity.getIntent().removeExtra(EXTRA_SELECTED_IMAGE_INDEX);

        // Any running header animation is cancelled before sliding the header back to 0 over 300
        // ms.
        UIUtils.animate(headerLayout).cancel();
        UIUtils.animate(headerLayout)
                .translationY(0)
                .setDuration(300);


        // If the gallery closed on the same item it opened with, the grid fades back in with the
        // current cell rectangles; otherwise the cell at selectedMediaIndex is made visible again
        // and the list is reloaded.
        if (!mediaIndexChanged) {
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            firstVisibleMediaIndex = layoutManager.findFirstVisibleItemPosition();
            lastVisibleMediaIndex = layoutManager.findLastVisibleItemPosition();

            showOrHideGalleryItems(true, true);
            swipeRefresh.setEnabled(true);
            singleImageMediaDisplayed = false;
        } else {
            swipeRefresh.setEnabled(true);
            singleImageMediaDisplayed = false;
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            View view = layoutManager.getChildAt(selectedMediaIndex - layoutManager.findFirstVisibleItemPosition());
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }

            refreshMediaList();
        }
    }

    @Override
    public void mediaDeleted(Set<MediaData> mediaDataSet) {
        // Only the gallery is notified here; the grid is updated by the delete flow and by
        // onMediaChanged.
        mediaGalleryView.notifyDataSetChanged();
    }

    @Override
    public void onHeaderClicked() {
        RecyclerView rv = recyclerView;
        // Scroll to top is skipped while the gallery is open, since the grid is locked then.
        if (rv != null && !singleImageMediaDisplayed) {
            rv.smoothScrollToPosition(0);
        }
    }

    @Override
    public void mediaLongTapped(MediaItemViewHolder holder, MediaData data, int mediaIndex) {
        // Long taps are ignored during a download, so selection mode cannot start then.
        if (ManagerFactory.mediaManager.isDownloadInProgress()) {
            return;
        }

        // The first long tap vibrates and enters selection mode; later long taps only select their
        // cell.
        if (!selecting) {
            VibrateManager.vibrate(getContext(), VibrateManager.VIBRATE_SHORT);
            toggleSelectionMode();
        }

        holder.setSelected(true, false);
        updateSelectionSubtitle();
    }

    @Override
    public void mediaTapped(final MediaItemViewHolder holder, MediaData data, final int mediaIndex) {
        IMediaManager manager = ManagerFactory.mediaManager;

        // In selection mode a tap toggles the cell; the select-all listener is detached around
        // setChecked so syncing the checkbox does not select or clear every item.
        if (selecting) {
            holder.toggleSelected();
            selectAllCheckBox.setOnCheckedChangeListener(null);
            selectAllCheckBox.setChecked(adapter.isAllSelected());
            selectAllCheckBox.setOnCheckedChangeListener(selectAllCheckBoxListener);
            updateSelectionSubtitle();

        } else {
            swipeRefresh.setRefreshing(false);

            final Activity activity = getBaseActivity();
            // A second tap while the gallery is opening or open is ignored.
            if (singleImageMediaDisplayed) {
                // Don't allow the user to double tap before the image is displayed
                return;
            }

            // The mode is locked before the animation starts: refresh is disabled and the flag
            // blocks further taps and grid scrolling.
            selectedMediaIndex = mediaIndex;
            swipeRefresh.setEnabled(false);
            singleImageMediaDisplayed = true;

            if (activity != null) {
            // For refresh restoring the selected index
                activity.getIntent().putExtra(EXTRA_SELECTED_IMAGE_INDEX, selectedMediaIndex);
            }

            swipeRefresh.setRefreshing(false);
            final View selectedItemView = holder.getItemView();

            // Get location of item to scale it up
            final int[] locations = new int[2];
            // The cell's screen position is where the gallery image starts growing from.
            selectedItemView.getLocationOnScreen(locations);

            if (UIUtils.isRightToLeftApplication(getActivity())) {
                // For right-to-left layouts x is mirrored as screen width minus x minus one cell
                // width. Example: width 1080, grid 1080 and span 3 give a 360 cell, so x = 720
                // becomes 0.
                locations[0] = activity.getResources().getDisplayMetrics().widthPixels - locations[0] - recyclerView.getMeasuredWidth() / recyclerSpan;
            }

            ViewGroup rootView = (ViewGroup) getView();
            // Returns when the fragment has no view, before the header and gallery animations.
            if (rootView == null) {
                // Fragment detached, dont show
                return;
            }

            // The header slides up by its own measured height over 300 ms while the gallery opens.
            UIUtils.animate(headerLayout)
                    .translationY(-headerLayout.getMeasuredHeight())
                    .setDuration(300);

            final int itemWidth = selectedItemView.getMeasuredWidth();
            final int itemHeight = selectedItemView.getMeasuredHeight();

            mediaGalleryView.setMediaList(manager.getMediaList());
            // The y value has the status bar height subtracted, matching the rectangles built in
            // createLocationsList; once the image is shown, the grid fades out and the cell is
            // hidden.
            mediaGalleryView.displayImageFrom(locations[0], locations[1] - UIUtils.getStatusBarHeight(getContext()), itemWidth, itemHeight, mediaIndex, new Callback<Object>() {
                @Override
                public void onSuccess(Object result) {
                    showOrHideGalleryItems(false, true);
                }
            });
        }
    }

    @Override
    public void mediaSelectionChanged() {
        // Share and delete are enabled only with at least one selected item, red and blue when
        // enabled and the disabled colour otherwise.
        int selectedMediaItemsCount = adapter.getSelectedMediaItems().size();

        deleteButton.setEnabled(selectedMediaItemsCount > 0);
        shareButton.setEnabled(selectedMediaItemsCount > 0);
        deleteButton.setTextColor(getResources().getColor(selectedMediaItemsCount > 0 ? R.color.phoneRed : R.color.phoneDisabledColor));
        shareButton.setTextColor(getResources().getColor(selectedMediaItemsCount > 0 ? R.color.phoneBlue : R.color.phoneDisabledColor));
    }

    // --- Private methods ---

    private void refreshMediaList() {
        // Pushes the manager's current list into the adapter and the gallery and applies the same
        // empty and no-permission rules as updateFragmentStateOnMainThread.
        IMediaManager manager = ManagerFactory.mediaManager;
        List<MediaData> mediaList = manager.getMediaList();
        PhoneLog.d(null, TAG, "refreshMediaList - Media list size=" + mediaList.size(), null);

        adapter.setMediaDataList(mediaList);

        emptyLabel.setVisibility(mediaList.size() > 0 || !storagePermissionGranted ? View.INVISIBLE : View.VISIBLE);
        noPermissionsLayout.setVisibility(storagePermissionGranted ? View.INVISIBLE : View.VISIBLE);

        mediaGalleryView.setMediaList(mediaList);
        adapter.setMediaDataList(mediaList);
    }

    /**
     * Measures the visible cells' screen rectangles for the gallery's open and close animations;
     * returns early when the fragment has no activity.
     */
    private void createLocationsList() {
        final Activity activity = getActivity();
        if (activity == null){
            return;
        }

        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

        firstVisibleMediaIndex = layoutManager.findFirstVisibleItemPosition();
        lastVisibleMediaIndex = layoutManager.findLastVisibleItemPosition();

        if (viewHoldersLocationsList == null) {
            viewHoldersLocationsList = new ArrayList<Rect>(lastVisibleMediaIndex - firstVisibleMediaIndex);
        } else {
            viewHoldersLocationsList.clear();
        }

        // Walks from the last visible position down and inserts each rectangle at index 0, so the
        // list ends in ascending position order; a position with no child adds no entry.
        for (int index = lastVisibleMediaIndex; index >= firstVisibleMediaIndex; index--) {
            View view = layoutManager.getChildAt(index - firstVisibleMediaIndex);
            int locations[] = new int[2];

            if (view != null) {
                view.getLocationOnScreen(locations);
                // Top is made relative to the area below the status bar, like the y value passed
                // to displayImageFrom.
                int top = locations[1] - UIUtils.getStatusBarHeight(getContext());

                if (UIUtils.isRightToLeftApplication(getActivity())){
                    int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
                    // In right-to-left layouts x is replaced by the negated mirrored offset.
                    // Example: width 1080, x = 0 and a 360 cell give -(1080 - 0 - 360) = -720.
                    locations[0] = -1 * (screenWidth - locations[0] - recyclerView.getMeasuredWidth() / recyclerSpan);
                }

                viewHoldersLocationsList.add(0, new Rect(locations[0], top, locations[0] + view.getMeasuredWidth(), top + view.getMeasuredHeight()));
            }
        }
    }

    /**
     * Only the views needed by bindListeners and the header are bound here; the progress bar,
     * empty label and no-permission layout are looked up in onCreateView.
     */
    private void bindViews(View v) {
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        selectItemsButton = (Button) UIUtils.findViewById(v, R.id.btnSelectMedia);
        backButton = (ImageButton) v.findViewById(R.id.btnBackTop);
        selectAllCheckBox = (CheckBox) v.findViewById(R.id.checkboxSelectAll);
        shareButton = (Button) v.findViewById(R.id.btnShare);
        deleteButton = (Button) v.findViewById(R.id.btnDelete);
        titleText = (TextView) UIUtils.findViewById(v, R.id.txtTitle);
        subtitleText = (TextView) UIUtils.findViewById(v, R.id.txtSubtitle);
        headerLayout = (RelativeLayout) UIUtils.findViewById(v, R.id.layoutHeader);
        selectionToolbar = (LinearLayout) UIUtils.findViewById(v, R.id.layoutSelectionBar);
        cancelDownloadButton = (Button) UIUtils.findViewById(v, R.id.btnCancelDownload);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerViewMedia);
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Handle the back button the same way as the device's back button
                getActivity().onBackPressed();
            }
        });

        selectItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSelectionMode();
            }
        });

        selectAllCheckBox.setOnCheckedChangeListener(selectAllCheckBoxListener);

        swipeRefresh.setOnRefreshListener(this);

        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHeaderClicked();
            }
        });

        // Cancelling calls requestHotspotState(false), which cancels the download and releases the
        // orientation lock.
        cancelDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestHotspotState(false);
            }
        });
    }

    /**
     * Flips selection mode and, while selecting, disables pull-to-refresh and hides the back
     * button.
     */
    private void toggleSelectionMode() {
        selecting = !selecting;
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setEnabled(!selecting);

        selectItemsButton.setText(selecting ? R.string.cancel : R.string.select);
        backButton.setVisibility(selecting ? View.INVISIBLE : View.VISIBLE);

        adapter.setSelecting(selecting);

        // The toolbar is made visible before it slides up to 0, so the animation can be seen.
        if (selecting) {
            titleText.setText(R.string.select_items);
            titleText.setAllCaps(false);

            subtitleText.setVisibility(View.VISIBLE);

            selectionToolbar.setVisibility(View.VISIBLE);

            UIUtils.animate(selectionToolbar)
                    .translationY(0)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(null);
        } else {
            titleText.setText(R.string.media);
            titleText.setAllCaps(true);
            subtitleText.setVisibility(View.INVISIBLE);

            // Leaving the mode slides the toolbar down by 44dp and sets it invisible when the
            // animation ends.
            UIUtils.animate(selectionToolbar)
                    .translationY(UIUtils.dpToPixels(getActivity(), 44))
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            selectionToolbar.setVisibility(View.INVISIBLE);
                        }
                    });
        }

        updateSelectionSubtitle();
    }

    private void updateSelectionSubtitle() {
        // The subtitle's format argument is the adapter's selected item count, for example 2 for
        // two selected cells.
        int selectedCount = adapter.getSelectedMediaItems().size();
        subtitleText.setText(String.format(getResources().getString(R.string.items_selected), selectedCount));
    }

    /**
     * Kept as a field so mediaTapped can detach and reattach this same instance while syncing the
     * checkbox.
     */
    public CompoundButton.OnCheckedChangeListener selectAllCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            selectAllItems(checked);
        }
    };

    /**
     * Updates the adapter's selection, then loops over the children currently attached to the
     * layout manager and sets each holder's state directly.
     */
    private void selectAllItems(boolean selectAll) {
        if (selectAll) {
            adapter.selectAllMedia();
        } else {
            adapter.selectNoneMedia();
        }

        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        for (int index = 0; index < layoutManager.getChildCount(); index++) {
            MediaItemViewHolder holder = (MediaItemViewHolder) recyclerView.getChildViewHolder(layoutManager.getChildAt(index));
            holder.setSelected(selectAll, true);
        }

        updateSelectionSubtitle();
    }

    /**
     * Posted by onRefresh for 5000 ms; removed by onRefresh, mediaRequireToDownload and
     * openDownloadActionSheet when a reply makes it moot.
     */
    public Runnable refreshTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            swipeRefresh.setRefreshing(false);

            PhoneToast
                    .from(getActivity())
                    .setType(PhoneToast.ERROR)
                    .setMessage(R.string.timeout_receiving_media_list)
                    .show();
        }
    };

    /**
     * Builds the blocking Wi-Fi progress dialog; its title and network name depend on whether the
     * hotspot manager already has hotspot data.
     */
    private void createWifiDialog() {
        final IHotspotManager hotspotManager = ManagerFactory.hotspotManager;
        final FragmentActivity activity = getActivity();
        View view = getView();
        HotspotData hotspotData = hotspotManager.getHotspotData();

        // Without an activity or view no dialog is created and wifiCustomDialog keeps its old
        // value.
        if (activity == null || view == null) {
            return;
        }

        Log.d(TAG, "media - UI createWifiDialog start");
        LayoutInflater inflater = LayoutInflater.from(activity);
        View networkRequestingView = inflater.inflate(R.layout.view_network_requesting, (ViewGroup) view, false);

        // A tap outside cannot close it; when the dialog is dismissed with its listener still
        // attached, the download is cancelled and the field cleared, while dismissWifiDialog
        // removes that listener first so state changes can close it without cancelling.
        CustomDialog.Builder builder = new CustomDialog.Builder(activity)
                .disableBackgroundDismiss()
                .setTitle(hotspotData != null ? R.string.connecting_to_wifi : R.string.enabling_glasses_wifi)
                .setDismissListener(new CustomDialog.DismissListener() {
                    @Override
                    public void dialogDismissed() {
                        wifiCustomDialog = null;
                        requestHotspotState(false);
                        updateFragmentState();
                    }
                });

        builder.setCustomView(networkRequestingView);

        // Kept in a field so updateWifiDialog can change the network name later.
        wifiNetworkNameTextView = (TextView) networkRequestingView.findViewById(R.id.txtNetworkName);
        if (hotspotData != null) {
            wifiNetworkNameTextView.setText(hotspotData.getSsid());
        } else {
            wifiNetworkNameTextView.setText("");
        }

        // Cancel hides the progress bar, closes the dialog through dismissWifiDialog, which
        // detaches its listener, and then cancels the download explicitly.
        networkRequestingView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "media - UI createWifiDialog cancel");

                connectionProgressBar.setVisibility(View.INVISIBLE);
                if (wifiCustomDialog != null) {
                    dismissWifiDialog();
                }

                requestHotspotState(false);
            }
        });

        wifiCustomDialog = builder.show();
    }

    private void showWifiSettingsDialog(final String ssid, final String pass) {
        final IMediaManager mediaManager = ManagerFactory.mediaManager;

        // Any visible dialog is closed before this one is shown.
        CustomDialog.dismissVisibleDialog();
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        PhoneLog.i(getContext(), "Network_Media", " UI - showWifiSettingsDialog started - ssid=" + ssid);
        // The message lists the network name and password so the user can join the glasses'
        // network by hand.
        String message = getString(R.string.error_connecting_wifi) + "\n\nNetwork name: " + ssid + "\nPassword: " + pass + "\n";

        // Dismissing this dialog cancels the download, unless the settings action has removed the
        // listener first.
        CustomDialog.Builder builder = new CustomDialog.Builder((Activity) getContext())
                .setMessage(message)
                .setTitle(R.string.connecting_to_wifi)
                .setDismissListener(new CustomDialog.DismissListener() {
                    @Override
                    public void dialogDismissed() {
                        requestHotspotState(false);
                    }
                });
        builder.addAction(R.string.open_wifi_settings, new CustomDialog.DialogListener() {
            @Override
            public void buttonTapped(CustomDialog customDialog, View view) {
                // The listener is removed before leaving for Wi-Fi settings, so state callbacks do
                // not act on this dialog while another screen is shown; the dialog closes without
                // cancelling the import, which goes on once the user joins the network there.
                customDialog.setDismissListener(null);
                mediaManager.removeListener(MediaFragment.this);
                // The password is put on the clipboard before Wi-Fi settings open, so it can be
                // pasted there.
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("simple text", pass);
                clipboard.setPrimaryClip(clip);

                PhoneToast
                        .from(activity)
                        .setMessage(R.string.password_copied_to_clipboard)
                        .setType(PhoneToast.SUCCESS)
                        .show();
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
        });
        // Close cancels the download.
        builder.addAction(R.string.close, new CustomDialog.DialogListener() {
            @Override
            public void buttonTapped(CustomDialog customDialog, View view) {
                requestHotspotState(false);
            }
        });
        // Stored in wifiCustomDialog, so later state changes close it through dismissWifiDialog.
        wifiCustomDialog = builder.show();
    }

    /**
     * Runs on the Wi-Fi connection failed state; any open Wi-Fi dialog is closed before the
     * outcome dialog is chosen.
     */
    public void networkConnectionTimedOut(){
        PhoneLog.i(getContext(), "Network_Media", " UI -  networkConnectionTimedOut");
        final FragmentActivity activity = getActivity();
        final IHotspotManager hotspotManager = ManagerFactory.hotspotManager;

        if (wifiCustomDialog != null) {
            dismissWifiDialog();
        }

        if (activity == null) {
            return;
        }

        HotspotData hotspotData = hotspotManager.getHotspotData();
        // The settings dialog needs both the network name and the password; if either is missing a
        // generic hotspot error dialog shows instead.
        final String ssid = hotspotData != null ? hotspotData.getSsid(): null;
        final String pass =  hotspotData != null ? hotspotData.getPassword():null;

        View view = getView();
        if (view == null) {
            return;
        }

        // Posted to the view so the progress bar and dialog changes run on the main thread.
        view.post(new Runnable() {
            @Override
            public void run() {
                connectionProgressBar.setVisibility(View.INVISIBLE);

                if (ssid != null && pass != null) {
                    showWifiSettingsDialog(ssid, pass);
                } else {
                    new CustomDialog.Builder(activity)
                        .setTitle(R.string.connecting_to_wifi)
                        .setMessage(R.string.glasses_hotspot_connection_error)
                        .addAction(R.string.close)
                        .show();
                }
            }
        });
    }

    /**
     * Acts only when the dialog is showing; the listener is removed before dismissing so closing
     * from code does not cancel the download.
     */
    private void dismissWifiDialog() {
        if (wifiCustomDialog != null && wifiCustomDialog.isShowing()) {
            wifiCustomDialog.setDismissListener(null);
            wifiCustomDialog.dismiss();
            wifiCustomDialog = null;
        }
    }

    /**
     * A dialog that is already showing is updated in place, so hotspot requested followed by
     * connecting to Wi-Fi changes the title of one dialog instead of stacking two.
     */
    private void showWifiDialog() {
        if (wifiCustomDialog != null && wifiCustomDialog.isShowing()) {
            Log.d(TAG, "media - UI showWifiDialog update");
            updateWifiDialog();
        } else {
            Log.d(TAG, "media - UI showWifiDialog create");
            createWifiDialog();
        }
    }

    private void updateWifiDialog() {
        FragmentActivity activity = getActivity();
        View view = getView();
        final IHotspotManager hotspotManager = ManagerFactory.hotspotManager;

        if (activity == null || view == null) {
            return;
        }

        // Posted, so the field is checked again when it runs in case the dialog was closed in
        // between.
        view.post(new Runnable() {
            @Override
            public void run() {
                HotspotData hotspotData = hotspotManager.getHotspotData();
                if (wifiCustomDialog == null) {
                    return;
                }

                // With hotspot data the dialog reads as connecting and shows the network name;
                // without it, as enabling the glasses' Wi-Fi with an empty name.
                if (hotspotData != null) {
                    wifiCustomDialog.setTitle(R.string.connecting_to_wifi);
                    if(wifiNetworkNameTextView != null) {
                        wifiNetworkNameTextView.setText(hotspotData.getSsid());
                    }
                } else {
                    wifiCustomDialog.setTitle(R.string.enabling_glasses_wifi);
                    if(wifiNetworkNameTextView != null) {
                        wifiNetworkNameTextView.setText("");
                    }
                }
            }
        });
    }

    /**
     * true asks the manager for the hotspot and fixes the screen orientation; false cancels the
     * download and lets the orientation follow the sensor again.
     */
    private void requestHotspotState(boolean request) {
        PhoneLog.i(getContext(), "Network_Media", "MediaFragment requestHotspotState [" + request + "]");

        if (request) {
            ManagerFactory.mediaManager.requestHotspotState();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        } else {
            ManagerFactory.mediaManager.cancelMediaDownload();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    /**
     * Hiding also hides the selected cell; in both cases the visible range and cell rectangles are
     * measured again before the grid's alpha goes to 1 or 0.
     */
    private void showOrHideGalleryItems(boolean show, boolean animate) {
        if (!show) {
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(selectedMediaIndex);
            if (viewHolder != null) {
                viewHolder.itemView.setVisibility(View.INVISIBLE);
            }
        }

        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        firstVisibleMediaIndex = layoutManager.findFirstVisibleItemPosition();
        lastVisibleMediaIndex = layoutManager.findLastVisibleItemPosition();

        createLocationsList();

        float valueTo = show ? 1.0f : 0;
        if (animate) {
            UIUtils.animate(recyclerView)
                    .alpha(valueTo);
        } else {
            recyclerView.setAlpha(valueTo);
        }
    }

    /**
     * In landscape the status bar is hidden, through SingleFragmentActivity when that is the host,
     * otherwise through the window's fullscreen flag.
     */
    private void updateOrientation() {
        Activity activity = getActivity();

        if (activity instanceof SingleFragmentActivity) {
            ((SingleFragmentActivity) activity).setStatusBarVisible(!landscape);
        } else {
            if (landscape) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * No sheet opens while the gallery is open or while one is already showing, so repeated list
     * answers do not stack sheets.
     */
    private void openDownloadActionSheet() {
        Activity activity = getActivity();
        if (activity == null || singleImageMediaDisplayed) {
            return;
        }

        if (actionSheetDialog != null && actionSheetDialog.isShowing()) {
            return;
        }

        int sizeToDownload = ManagerFactory.mediaManager.getNeedsTranscodingMediaSize();
        int mediaToDownloadCount = ManagerFactory.mediaManager.getMediaRequiredToDownloadCount();

        // With nothing new on the glasses, the refresh timeout and spinner are stopped and a
        // no-new-media toast shows unless a toast is already visible.
        if (sizeToDownload == 0 && mediaToDownloadCount == 0) {
            swipeRefresh.removeCallbacks(refreshTimeoutRunnable);
            swipeRefresh.setRefreshing(false);

            if (!PhoneToast.isVisible()) {
                PhoneToast
                        .from(activity)
                        .setMessage(R.string.no_new_media_items)
                        .setType(PhoneToast.SUCCESS)
                        .show();
            }
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        View newMediaView = inflater.inflate(R.layout.view_new_media_to_download, (ViewGroup) getView(), false);
        TextView itemsToDownloadTextView = (TextView) newMediaView.findViewById(R.id.txtItemsToDownload);
        TextView itemsToDownloadTranscodeTextView = (TextView) newMediaView.findViewById(R.id.txtHDItemsToDownload);

        // One item uses the singular strings; any other count is formatted into the plural string,
        // for example 4 new items.
        if (mediaToDownloadCount == 1) {
            TextView itemIsAvailableTextView = (TextView) newMediaView.findViewById(R.id.txtItemAvailable);
            itemIsAvailableTextView.setText(R.string.is_available);
            itemsToDownloadTextView.setText(R.string.one_new_item_found);
        } else {
            String itemsToDownload = String.format(activity.getString(R.string.new_items_found), "" + mediaToDownloadCount);
            itemsToDownloadTextView.setText(itemsToDownload);
        }

        // Same singular and plural choice for the HD items, using the transcoding size value as
        // the count.
        if (sizeToDownload == 1) {
            TextView itemIsAvailableTextView = (TextView) newMediaView.findViewById(R.id.txtItemHDAvailable);
            itemIsAvailableTextView.setText(R.string.is_available_for_usb);
            itemsToDownloadTranscodeTextView.setText(R.string.one_new_hd_item_found);
        } else {
            String itemsToDownload = String.format(activity.getString(R.string.new_hd_items_found), "" + sizeToDownload);
            itemsToDownloadTranscodeTextView.setText(itemsToDownload);
        }

        // The HD section shows only when that value is above zero.
        newMediaView.findViewById(R.id.layoutHDTexts).setVisibility(sizeToDownload > 0 ? View.VISIBLE : View.GONE);

        final NetworkManager.NetworkWatchdogState poorNetworkState = NetworkManager.getPoorNetworkWatchdogState(getActivity());

        // Show the fail warning when the poor network watchdog is enabled,
        // or when its state is unknown and a previous transfer failed
        boolean showFailWarning = (poorNetworkState == NetworkManager.NetworkWatchdogState.UNKNOWN && failedOnce) || poorNetworkState == NetworkManager.NetworkWatchdogState.ENABLED;

        newMediaView.findViewById(R.id.layoutMediaWillFail).setVisibility(showFailWarning ? View.VISIBLE : View.GONE);
        // Lets the user open the system Wi-Fi settings straight from the sheet.
        newMediaView.findViewById(R.id.openWifiSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
        });


        CustomDialog.Builder builder = new CustomDialog.Builder(activity)
                .setTitle(R.string.new_media_found)
                .setCustomView(newMediaView)
                .asActionSheet();

        // Both import actions receive mediaToDownloadCount > 0, so with only HD items they get
        // false.
        builder.addAction(R.string.import_media, new CustomDialog.DialogListener() {
            @Override
            public void buttonTapped(CustomDialog customDialog, View view) {
                // The flag is set before downloadClicked, which hands it to the manager.
                deleteAfterDownload = false;
                downloadClicked();
            }
        }, mediaToDownloadCount > 0);

        builder.addAction(R.string.import_and_delete, CustomDialog.Action.ActionType.NORMAL, new CustomDialog.DialogListener() {
            @Override
            public void buttonTapped(CustomDialog customDialog, View view) {
                deleteAfterDownload = true;
                downloadClicked();
            }
        }, mediaToDownloadCount > 0);

        actionSheetDialog = builder.show();
    }

    /**
     * Chosen by the two import actions and passed to the manager through setDeleteAfterImport.
     */
    public boolean deleteAfterDownload;

    private void downloadClicked() {
        IMediaManager mediaManager = ManagerFactory.mediaManager;
        // A second tap while a download runs is logged and ignored.
        if (mediaManager.isDownloadInProgress()) {
            PhoneLog.i(getActivity(), "Network_Media", "Media download in progress and download clicked, skipping");
            return;
        }

        // Set before the connection and Wi-Fi checks, so a retry after Wi-Fi is enabled keeps the
        // same choice.
        mediaManager.setDeleteAfterImport(deleteAfterDownload);

        // Without a Bluetooth connection a snackbar replaces any earlier one and the import stops
        // here.
        boolean connected = getBtService() != null && (getBtService().getConnectionStatus() == AndroidBtRfClientChannel.eConnectionStatus.Connected);
        if (!connected) {
            if (snackbar != null) {
                snackbar.dismiss();
            }

            View view = getView();
            snackbar = new EvsSnackbar(view, R.string.connect_glasses_first, 0);
            snackbar.show();
            return;
        }

        // Check if Wifi is On
        if (ManagerFactory.networkManager.isWifiOn()) {
            Log.d(TAG, "media - UI downloadClicked Wifi is on");
            showWifiDialog();
            PhoneGAManager.triggerAction(PhoneGACategory.media, PhoneGALabel.media_request, PhoneGAAction.button_tapped);

            // Replace with "Transferring..." view
            selectItemsButton.setVisibility(View.INVISIBLE);

            // Send to glasses that we are starting to download
            requestHotspotState(true);

            connectionProgressBar.setIndeterminate(true);
            connectionProgressBar.setVisibility(View.VISIBLE);
            connectionProgressBar.start();
        } else {
            Log.d(TAG, "media - UI downloadClicked");
            final Activity activity = (Activity)getContext();
            CustomDialog.Builder builder1 = new CustomDialog.Builder(activity);
            builder1.setTitle(R.string.wifi_is_off);
            builder1.setMessage(R.string.wifi_is_off);
            // When isWifiSettingsVisible() is false, the action turns Wi-Fi on and repeats
            // downloadClicked after 2000 ms, so every check runs again; otherwise the action opens
            // the system Wi-Fi settings.
            if (!ManagerFactory.networkManager.isWifiSettingsVisible()) {
                builder1.addAction(R.string.enable_wifi, new CustomDialog.DialogListener() {
                    @Override
                    public void buttonTapped(CustomDialog customDialog, View view) {
                        ManagerFactory.networkManager.setWifiEnabled(true);

                        final View fragmentView = getView();
                        if (fragmentView == null) {
                            return;
                        }

                        fragmentView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                downloadClicked();
                            }
                        }, 2000);
                    }
                });
            } else {
                builder1.addAction(R.string.open_wifi_settings, new CustomDialog.DialogListener() {
                    @Override
                    public void buttonTapped(CustomDialog customDialog, View view) {
                        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                    }
                });
            }
            builder1.addAction(R.string.cancel, null);
            builder1.show();
        }
    }
}
