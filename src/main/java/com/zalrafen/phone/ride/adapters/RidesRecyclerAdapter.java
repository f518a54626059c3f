/*
 * A RecyclerView adapter that shows ride entities from a live query, one card per ride, with the
 * card's visible sections chosen by the ride's status. Each bind copies the adapter's listener,
 * activity and adapter reference into the ViewHolder, so a holder's tap handlers only work after
 * its first bind. Taps become status-specific dialogs or calls on RideOnActionListener, and
 * analytics events are sent along the way. For READY rides, a map thumbnail is loaded with Glide
 * from a local file path; a missing path or a failed load asks AutomaticDataDownloader to validate
 * the ride's data. filterByPendingSync swaps the backing query between pending-post rides and
 * posted rides.
 */
package com.zalrafen.phone.ride.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.bt.service.AndroidBtManagerService;
import com.zalrafen.phone.ride.data.repository.IPostRideEntity;
import com.zalrafen.phone.ride.data.repository.IRideEntity;
import com.zalrafen.phone.ride.data.repository.couchbase.CBUtils;
import com.zalrafen.phone.ride.data.repository.couchbase.CouchManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.sync.AutomaticDataDownloader;
import com.zalrafen.phone.ride.utils.DistanceUnits;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAAction;
import com.zalrafen.phone.ride.utils.analytics.PhoneGACategory;
import com.zalrafen.phone.ride.utils.analytics.PhoneGALabel;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAManager;
import com.zalrafen.phone.ride.widgets.CustomDialog;
import com.zalrafen.phone.ride.widgets.SubtitledText;
import com.zalrafen.shared.events.toGlasses.DeleteRideActivityRequestEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Items come from the superclass via getItemAtPosition and setQuery. distanceUnits is read once in
 * the constructor, so a later change to the unit setting shows only if the public field is
 * reassigned or a new adapter is built.
 */
public class RidesRecyclerAdapter extends LiveQueryRecyclerAdapter<RidesRecyclerAdapter.ViewHolder, IRideEntity> {

    public final Activity activity;
    /**
     * Copied into every holder on each bind, so setting it after rows are bound reaches a row only
     * when that row is next bound.
     */
    public RideOnActionListener rideOnActionListener;
    public DistanceUnits distanceUnits;

    public RidesRecyclerAdapter(Activity activity) {
        super();
        this.activity = activity;
        distanceUnits = ZalrafenApi.getDistanceUnits(activity);
    }


    /**
     * Caches the row's views and acts as the single click listener for six of them. The activity,
     * adapter, rideOnActionListener and evsRide fields stay null until onBindViewHolder fills
     * them, and they are overwritten on every rebind because RecyclerView reuses holders across
     * rides.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public IRideEntity.Status status;
        /**
         * Starts false, so the first updateRideData call made while online counts as a
         * connectivity change.
         */
        public boolean previouslyHasInternet;
        public RidesRecyclerAdapter adapter;

        public final SubtitledText distanceLabel;
        public final SubtitledText movingTimeLabel;
        public final SubtitledText averageSpeedLabel;
        public final TextView nameLabel;
        public final TextView dateText;
        public final TextView animatedTitle;
        public final ImageView blinkingImage;
        public View stateReadyLayout;
        public View statusLayoutPendingPost;
        public View statusAnimatedText;
        public View statusNewRide;
        public View statusLayoutUploadFailed;
        public View statusLayoutFailed;
        public View statusRideDataLayout;
        public final View statusInternetLayout;

        public final ImageView mapViewButton;
        public final View actionButton;
        public final Button uploadButton;
        public final View noGpsDataText;
        public String rideId;
        public RideOnActionListener rideOnActionListener;
        public IRideEntity evsRide;
        public Activity activity;
        /**
         * Properties seen at the previous updateRideData call; the next call compares against them
         * to detect a change.
         */
        public Map<String, Object> oldProperties;

        public ViewHolder(View v) {
            super(v);
            nameLabel = v.findViewById(R.id.txtName);
            noGpsDataText = v.findViewById(R.id.txtNoGpsData);
            stateReadyLayout = v.findViewById(R.id.layoutReady);
            statusLayoutPendingPost = v.findViewById(R.id.layoutPendingPost);
            statusAnimatedText = v.findViewById(R.id.layoutAnimatedText);
            statusLayoutUploadFailed = v.findViewById(R.id.layoutUploadFailed);
            statusLayoutFailed = v.findViewById(R.id.statusLayoutFailed);
            statusRideDataLayout = v.findViewById(R.id.layoutRideData);
            statusInternetLayout = v.findViewById(R.id.layoutNoInternet);
            blinkingImage = UIUtils.findViewById(v, R.id.blinkingImage);
            animatedTitle = UIUtils.findViewById(v, R.id.txtAnimatedTitle);
            statusNewRide= UIUtils.findViewById(v, R.id.layoutNewRide);
            mapViewButton = v.findViewById(R.id.mapView);

            actionButton = v.findViewById(R.id.btnActionUploadDownload);
            uploadButton = v.findViewById(R.id.btnUpload);
            distanceLabel = UIUtils.findViewById(v, R.id.txtDistance);
            movingTimeLabel = UIUtils.findViewById(v, R.id.txtMovingTime);
            averageSpeedLabel = UIUtils.findViewById(v, R.id.txtAverageSpeed);
            dateText = v.findViewById(R.id.txtDate);
            // The try-again button is not kept in a field; it only needs the click wiring.
            v.findViewById(R.id.btnTryAgain).setOnClickListener(this);
            nameLabel.setOnClickListener(this);
            dateText.setOnClickListener(this);
            uploadButton.setOnClickListener(this);
            actionButton.setOnClickListener(this);
            mapViewButton.setOnClickListener(this);
        }

        /**
         * Shows a confirmation dialog. Confirming sends a delete request naming the ride's pending
         * upload file to the glasses over Bluetooth, shows a toast and logs analytics. Nothing in
         * the local store is changed here.
         */
        private void discardRide() {
            CustomDialog.Builder builder = new CustomDialog.Builder(activity)
                    .setTitle(R.string.discard_ride)
                    .setMessage(String.format(activity.getResources().getString(R.string.discard_ride_description), evsRide.getRideName()));
            builder.addAction(R.string.discard, new CustomDialog.DialogListener() {
                        @Override
                        public void buttonTapped(CustomDialog dialog, View v) {

                            String file = evsRide.getPendingUploadFilename();
                            // Delete the activity on the Glass side
                            DeleteRideActivityRequestEvent e = new DeleteRideActivityRequestEvent(file);
                            AndroidBtManagerService.sendMessageToGlasses(activity, e);
                            Toast.makeText(activity, "Ride Discarded", Toast.LENGTH_SHORT).show();
                            PhoneGAManager.triggerAction(PhoneGACategory.rides, PhoneGALabel.ride_discard_request, PhoneGAAction.button_tapped);
                        }
                    });
            // Cancel has no listener, so it only closes the dialog.
            builder.addAction(R.string.cancel);
            builder.show();
        }

        /**
         * Does nothing when no listener has been set on the adapter before this row was bound.
         */
        private void syncRideClicked() {
            if (rideOnActionListener != null) {
                rideOnActionListener.syncRideToServer(this, evsRide);
            }
        }

        /**
         * Adds a warning-styled delete entry that calls the listener's deleteRide. The analytics
         * event is sent even when the listener is null.
         */
        private void createDeleteAction(CustomDialog.Builder builder){
            builder.addAction(R.string.delete_ride, CustomDialog.Action.ActionType.WARNING, new CustomDialog.DialogListener() {
                @Override
                public void buttonTapped(CustomDialog dialog, View v) {
                    if (rideOnActionListener != null) {
                        rideOnActionListener.deleteRide(ViewHolder.this, evsRide);
                    }
                    PhoneGAManager.triggerAction(PhoneGACategory.rides, PhoneGALabel.ride_create_route_from_ride, PhoneGAAction.button_tapped);
                }
            });
        }

        /**
         * Builds an action sheet titled with the ride name, whose entries depend on status.
         * PROCESSING never gets here because onClick returns first. UPLOADING has no case, so for
         * that status the sheet opens with a title and no actions.
         */
        private void showActionSheet() {
            CustomDialog.Builder builder = new CustomDialog.Builder(activity)
                    .setTitle(evsRide.getRideName())
                    .asActionSheet();
            switch (evsRide.getStatus()) {
                case PENDING_POST:
                    builder.addAction(R.string.sync_ride, new CustomDialog.DialogListener() {
                        @Override
                        public void buttonTapped(CustomDialog dialog, View v) {
                            if (rideOnActionListener != null) {
                                rideOnActionListener.syncRideToServer(ViewHolder.this, evsRide);
                                // Unlike the other entries, this analytics event is sent only when
                                // a listener exists.
                                PhoneGAManager.triggerAction(PhoneGACategory.rides, PhoneGALabel.ride_sync_ride, PhoneGAAction.button_tapped);
                            }
                        }
                    });
                    builder.addAction(R.string.discard_ride, CustomDialog.Action.ActionType.WARNING, new CustomDialog.DialogListener() {
                        @Override
                        public void buttonTapped(CustomDialog dialog, View v) {
                            discardRide();
                        }
                    });
                    break;
                case READY:
                    createDeleteAction(builder);

                    // Uses the same test as mapClicked: both route actions need location data and
                    // a reduced route URL.
                    if (evsRide.hasLocationData() && (evsRide.getReducedRouteUrl() != null)) {

                        builder.addAction(R.string.create_route, new CustomDialog.DialogListener() {
                            @Override
                            public void buttonTapped(CustomDialog dialog, View v) {
                                if (rideOnActionListener != null) {
                                    rideOnActionListener.shareRide(ViewHolder.this, evsRide);
                                }
                                PhoneGAManager.triggerAction(PhoneGACategory.rides, PhoneGALabel.ride_create_route_from_ride, PhoneGAAction.button_tapped);
                            }
                        });

                        builder.addAction(R.string.view_details, new CustomDialog.DialogListener() {
                            @Override
                            public void buttonTapped(CustomDialog dialog, View v) {
                                if (rideOnActionListener != null) {
                                    rideOnActionListener.openMapForRoute(ViewHolder.this, evsRide);
                                }
                                PhoneGAManager.triggerAction(PhoneGACategory.rides, PhoneGALabel.ride_show_details, PhoneGAAction.button_tapped);
                            }
                        });
                    }
                    break;
                case UPLOAD_FAILED:
                    builder.addAction(R.string.try_again, new CustomDialog.DialogListener() {
                        @Override
                        public void buttonTapped(CustomDialog dialog, View v) {
                            tryUploadAgain();
                        }
                    });
                    break;
                case FAILED:
                    createDeleteAction(builder);
                    break;
                case NEW:
                    createDeleteAction(builder);
                    break;
                case PENDING_UPLOAD:
                case CREATED:
                   createDeleteAction(builder);
                   break;
            }
            builder.show();
        }

        /**
         * Acts only for UPLOAD_FAILED. It fetches or creates the post-ride record, resets its
         * retry count and saves it, then redraws this row. Finally it broadcasts the sync intent
         * so upload work can pick the ride up again.
         */
        private void tryUploadAgain() {
            IRideEntity.Status status = evsRide.getStatus();
            if (status == IRideEntity.Status.UPLOAD_FAILED) {
                IPostRideEntity postRide = CouchManager.instance.getPostRidesRepository().getOrCreateByRideEntity(evsRide);
                postRide.resetRetries();
                postRide.save();
                // Rebinds this holder from the item now at its adapter position, so the row
                // reflects the saved record without waiting for the query to refresh.
                adapter.bindViewHolder(this, getAdapterPosition());
                PhoneGAManager.triggerAction(PhoneGACategory.rides, PhoneGALabel.upload_ride_try_again, PhoneGAAction.button_tapped);
                Intent i = new Intent("com.zalrafen.phone.sync.sync");
                // Limiting the intent to this app's package keeps other apps from receiving the
                // sync broadcast.
                i.setPackage(activity.getPackageName());
                activity.sendBroadcast(i);
            }
        }

        @Override
        public void onClick(View v) {
            // Rides in PROCESSING ignore every tap on the card.
            IRideEntity.Status status = evsRide.getStatus();
            if (status == IRideEntity.Status.PROCESSING) {
                return;
            }

            switch (v.getId()) {
                case R.id.btnActionUploadDownload:
                    showActionSheet();
                    break;

                case R.id.mapView:
                    mapClicked();
                    break;

                case R.id.btnTryAgain:
                    tryUploadAgain();
                    break;

                // Tapping the name or date syncs a PENDING_POST ride and opens the map for any
                // other status; mapClicked then applies its own guards.
                case R.id.txtName:
                case R.id.txtDate:
                    if (status == IRideEntity.Status.PENDING_POST) {
                        syncRideClicked();
                    } else {
                        mapClicked();
                    }
                    break;

                case R.id.btnUpload:
                    // This is the last case, so it needs no break.
                    syncRideClicked();
            }
        }

        /**
         * Quietly ignores the tap unless a listener is set and the ride has both location data and
         * a reduced route URL, the same inputs the thumbnail needs.
         */
        private void mapClicked() {
            if (rideOnActionListener == null || !evsRide.hasLocationData() || (evsRide.getReducedRouteUrl() == null)) {
                return;
            }
            rideOnActionListener.openMapForRoute(ViewHolder.this, evsRide);
        }

        /**
         * Stores the ride and returns true when connectivity differs from this holder's previous
         * call or the properties differ from the last ones seen. Example: a fresh holder bound
         * while online has previouslyHasInternet false and hasInternetConnection true, so the
         * result is true. onBindViewHolder ignores the result but relies on the fields this method
         * sets.
         */
        public boolean updateRideData(IRideEntity evsRide) {
            boolean hasInternetConnection = ManagerFactory.networkManager.hasInternetConnection();
            boolean isInternetChanged = previouslyHasInternet != hasInternetConnection;
            previouslyHasInternet = hasInternetConnection;
            this.evsRide = evsRide;

            boolean isChanged = isInternetChanged || !CBUtils.isPropertiesEquals(oldProperties, evsRide.getProperties());
            // Keeps whatever getProperties returns, ready for the next comparison. Because holders
            // are reused, that comparison may be against a different ride's properties.
            oldProperties = evsRide.getProperties();

            if (isChanged){
                Log.d("RideAdapter", "Ride is changed : " + evsRide.getId());
            }

            return isChanged;
        }
    }

    @Override
    public RidesRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so layout params are resolved.
        View v = LayoutInflater.from(activity).inflate(R.layout.row_rides, parent, false);
        // Outline clipping exists from Lollipop on; on older versions the row is not clipped to
        // its outline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            v.setClipToOutline(true);
        }
        RidesRecyclerAdapter.ViewHolder holder = new RidesRecyclerAdapter.ViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(RidesRecyclerAdapter.ViewHolder holder, int position) {
        // updateRideData must run first. It sets holder.evsRide, which the click handlers and
        // bindViewHolderRideImage read, and it refreshes previouslyHasInternet, which
        // hasNoInternet uses below.
        final IRideEntity evsRide = getItemAtPosition(position);
        holder.updateRideData(evsRide);

        holder.nameLabel.setText(evsRide.getRideName());
        holder.distanceLabel.setText(UIUtils.formatDistance(evsRide.getDistanceMeters(), distanceUnits, false));
        holder.averageSpeedLabel.setText(UIUtils.speedToString(evsRide.getAverageSpeedInKPH(), distanceUnits));
        holder.movingTimeLabel.setText(UIUtils.secondsToString(evsRide.getMovingTimeSecs()));

        // Refreshed on every bind so a reused holder never keeps a stale listener or adapter.
        holder.rideOnActionListener = rideOnActionListener;
        holder.activity = activity;
        holder.adapter = this;

        // A zero resource id means no icon or title is loaded into the animated status area for
        // this status.
        int iconResId = 0;
        int textResId = 0;
        boolean isPendingPost = false;
        boolean isUploadFailed = false;
        boolean isFailed = false;
        boolean isUploading = false;
        boolean isProcessing = false;
        boolean isNewRide = false;
        boolean hasRideData = false;
        boolean isReady = false;

        IRideEntity.Status status = evsRide.getStatus();
        holder.rideId = evsRide.getRideId();
        holder.status = status;

        // Maps each status to one display state. PENDING_UPLOAD, CREATED and UPLOADING all show as
        // uploading, and only PENDING_POST and READY show the ride data block.
        switch (status) {
            case PENDING_POST: {
                isPendingPost = true;
                hasRideData = true;
                break;
            }
            case PENDING_UPLOAD:
            case CREATED:
            case UPLOADING:
                iconResId = R.drawable.ic_uploading;
                textResId = R.string.uploading_ride;
                isUploading = true;
                break;
            case UPLOAD_FAILED:
                isUploadFailed = true;
                break;
            case NEW:
                isNewRide = true;
                break;
            case PROCESSING: {
                iconResId = R.drawable.ic_processing;
                textResId = R.string.processing_ride;
                isProcessing = true;
                break;
            }
            case READY:
                isReady = true;
                hasRideData = true;
                break;
            case FAILED:
                isFailed = true;
                break;
        }

        // The no-internet hint only applies to rides that are waiting on the network
        boolean hasNoInternet = !holder.previouslyHasInternet && (isProcessing || isUploading);

        // reset
        float alphaInt = 1;
        // Reset to full opacity on each bind because a holder that last showed a PENDING_POST ride
        // still has the dimmed 0.5 and 0.8 alphas.
        holder.nameLabel.setAlpha(alphaInt);
        holder.dateText.setAlpha(alphaInt);

        // Name and date are visible only for READY and PENDING_POST; the pending-post name is
        // dimmed more than its date.
        if (isReady) {
            holder.nameLabel.setVisibility(View.VISIBLE);
            holder.dateText.setVisibility(View.VISIBLE);
        } else if (isPendingPost) {
            holder.nameLabel.setVisibility(View.VISIBLE);
            alphaInt = 0.5f;
            holder.nameLabel.setAlpha(alphaInt);
            holder.dateText.setVisibility(View.VISIBLE);
            alphaInt = 0.8f;
            holder.dateText.setAlpha(alphaInt);
        } else {
            holder.nameLabel.setVisibility(View.GONE);
            holder.dateText.setVisibility(View.GONE);
        }

        holder.stateReadyLayout.setVisibility(isReady ? View.VISIBLE : View.GONE);
        holder.statusLayoutPendingPost.setVisibility(isPendingPost ? View.VISIBLE : View.GONE);
        // Shows the animated text only for uploading or processing while online. Example: a
        // PROCESSING ride while offline gives hasNoInternet true, so this area is hidden and the
        // no-internet layout below is shown instead.
        holder.statusAnimatedText.setVisibility(!isUploading && !isProcessing || hasNoInternet ? View.GONE : View.VISIBLE);
        holder.statusNewRide.setVisibility(isNewRide ? View.VISIBLE : View.GONE);
        holder.statusLayoutUploadFailed.setVisibility(isUploadFailed ? View.VISIBLE : View.GONE);
        holder.statusLayoutFailed.setVisibility(isFailed ? View.VISIBLE : View.GONE);
        holder.statusRideDataLayout.setVisibility(hasRideData ? View.VISIBLE : View.GONE);
        holder.uploadButton.setVisibility(isPendingPost ? View.VISIBLE : View.GONE);
        holder.statusInternetLayout.setVisibility(hasNoInternet ? View.VISIBLE : View.GONE);

        // When iconResId is zero, the blinking image and title keep whatever an earlier bind left,
        // but their container is hidden by the line above. The isDestroyed check keeps Glide from
        // being started for a destroyed activity, which it rejects.
        if (iconResId != 0) {
            if (!activity.isDestroyed()) {
                Glide.with(activity)
                        .load(iconResId)
                        .apply(new RequestOptions().dontAnimate())
                        .into(holder.blinkingImage);
            }
            holder.animatedTitle.setText(textResId);
        }

        // A new SimpleDateFormat is built on every bind, using the default locale and time zone.
        // Any exception is swallowed, so the date text keeps its previous content, possibly from
        // another ride shown in this holder.
        try {
            DateFormat outputFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            Date date = new Date(evsRide.getRideStartLocalTime());
            String output = outputFormatter.format(date);
            holder.dateText.setText(output);
        } catch (Exception ex) {
        }

        // Only READY rides get a map thumbnail; other statuses hide the layout that holds it.
        if (isReady) {
            bindViewHolderRideImage(holder, position);
        }

    }

    /**
     * Reads the ride from holder.evsRide, which updateRideData set, rather than from the adapter.
     * A placeholder is set before the asynchronous load so a reused holder never briefly shows
     * another ride's map.
     */
    private void bindViewHolderRideImage(ViewHolder holder, int position) {
        IRideEntity evsRide = holder.evsRide;
        Context context = holder.itemView.getContext();
        if (evsRide == null) {
            PhoneLog.e(context, "App", "Null evsRide");
            return;
        }

        // The "no GPS data" text shows unless the ride has both location data and a reduced route
        // URL.
        holder.noGpsDataText.setVisibility(
                evsRide.hasLocationData() && (evsRide.getReducedRouteUrl() != null) ? View.GONE : View.VISIBLE
        );
        final ImageView mapImage = holder.mapViewButton;
        mapImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        IRideEntity.Status status = evsRide.getStatus();
        if (status != IRideEntity.Status.READY) {
            mapImage.setImageResource(R.drawable.bg_ride_overlay);
            return;
        }
        mapImage.setImageResource(R.drawable.ic_empty_route);

        SimpleTarget<Bitmap> simpleTarget;
        simpleTarget = new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                // The holder may be rebound before the bitmap arrives, so a result is dropped
                // unless holder.evsRide is still the same object this load began with.
                if (holder.evsRide != evsRide) {
                    return;
                }
                // Fitted placeholders switch to center-crop only once a real thumbnail arrives.
                mapImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mapImage.setImageBitmap(resource);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // A failed load does not change the placeholder; it only asks the downloader to
                // validate this ride's data.
                AutomaticDataDownloader.instance.validateRideEntityData(evsRide);
            }
        };

        // Measures the row with the screen size as an upper bound so Glide can decode the
        // thumbnail at the row's measured size instead of the full file size.
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();

        holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(displaymetrics.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(displaymetrics.heightPixels, View.MeasureSpec.AT_MOST));
        String path = evsRide.getThumbnailPath();
        if (!activity.isDestroyed() && path != null) {
            Glide.with(context)
                    .asBitmap()
                    .load("file://" + path)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)
                            .override(holder.itemView.getMeasuredWidth(), holder.itemView.getMeasuredHeight()))
                    .into(simpleTarget);
        } else {
            // With no thumbnail path, or when the activity is destroyed, the ride data is
            // validated and the empty-route placeholder stays.
            AutomaticDataDownloader.instance.validateRideEntityData(evsRide);
            mapImage.setImageResource(R.drawable.ic_empty_route);
        }
    }

    /**
     * true switches to the pending-post rides query and false to the posted rides query; the
     * superclass's setQuery applies the change.
     */
    public void filterByPendingSync(boolean isPostFilter) {
        if (isPostFilter) {
            setQuery(CouchManager.instance.getRidesRepository().getPendingPostRidesQuery());
        } else {
            setQuery(CouchManager.instance.getRidesRepository().getPostedRidesQuery());
        }
    }

    /**
     * Holders pick up the new listener only on their next bind.
     */
    public void setRideOnActionListener(RideOnActionListener rideOnActionListener) {
        this.rideOnActionListener = rideOnActionListener;
    }

    /**
     * Callbacks for row actions. Each receives the holder and the ride it showed at the time of
     * the tap.
     */
    public interface RideOnActionListener {
        void openMapForRoute(ViewHolder viewHolder, IRideEntity evsRide);

        void syncRideToServer(ViewHolder viewHolder, IRideEntity evsRide);

        void deleteRide(ViewHolder viewHolder, IRideEntity evsRide);

        void shareRide(ViewHolder viewHolder, IRideEntity evsRide);
    }
}
