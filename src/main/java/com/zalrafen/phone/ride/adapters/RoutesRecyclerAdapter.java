/*
 * Lists route entities delivered by a live query as rows showing the name, distance, a map
 * thumbnail and whether the route is on the glasses. setOnGlassesOnly swaps the query from the
 * routes repository. On bind, the adapter hands the holder its units, listener and activity; the
 * holder refreshes its labels only when the route's properties changed, and the thumbnail loads
 * through Glide unless the route exists only on the glasses. Taps open the map or an action sheet
 * that depends on deletion state, pending glasses updates and the Bluetooth connection, and each
 * chosen action goes to the RouteOnActionListener.
 */
package com.zalrafen.phone.ride.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.BaseActivity;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.data.repository.IRouteEntity;
import com.zalrafen.phone.ride.data.repository.couchbase.CBUtils;
import com.zalrafen.phone.ride.data.repository.couchbase.CouchManager;
import com.zalrafen.phone.ride.sync.AutomaticDataDownloader;
import com.zalrafen.phone.ride.utils.DistanceUnits;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.CustomDialog;

import java.util.Map;

public class RoutesRecyclerAdapter extends LiveQueryRecyclerAdapter<RoutesRecyclerAdapter.ViewHolder, IRouteEntity> {

    /**
     * Read once through ZalrafenApi in the constructor and handed to each holder on bind, where it
     * is used to format distances.
     */
    public DistanceUnits distanceUnits;
    /**
     * Copied into each holder on bind. While it is null, holders ignore every tap.
     */
    public RouteOnActionListener routeOnActionListener;
    public BaseActivity activity;

    /**
     * Receives every user action from a row, together with the holder and the route it came from.
     */
    public interface RouteOnActionListener {
        void openMapForRoute(ViewHolder viewHolder, IRouteEntity route);
        void updateRouteOnGlasses(ViewHolder viewHolder,IRouteEntity route);
        void shareRoute(ViewHolder viewHolder,IRouteEntity route);
        void uploadRouteToGlasses(ViewHolder viewHolder,IRouteEntity route);
        void removeRouteFromGlasses(ViewHolder viewHolder, IRouteEntity route);
        void deleteRoute(ViewHolder viewHolder, IRouteEntity route);
    }

    /**
     * Viewholder per row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final TextView nameLabel;
        public final TextView distanceLabel;
        public ImageView difficultyLabel;
        public final ImageView mapViewImage;
        public FrameLayout actionButton;
        public final TextView failedTextView;
        public ImageView onGlassesImage;
        public LinearLayout layoutGlassesOnlyRoute;
        public final ImageView warningDecoratorImage;
        public final View actionsLayout;

        public RouteOnActionListener listener;
        /**
         * The route currently shown. It is replaced on every bind before the change check runs, so
         * actions always use the newest object.
         */
        public IRouteEntity evsRoute;
        public DistanceUnits distanceUnits;
        /**
         * Set by updateEvsRoute. When it is true, the action sheet offers only deletion.
         */
        public boolean failedProcessing;
        public BaseActivity activity;
        /**
         * Thumbnail path last requested for this holder. It is used to skip reloading the same
         * file and to drop bitmaps that arrive after the holder has moved on to another route.
         */
        public String filename;
        /**
         * Properties of the last route shown. The next update compares against them to decide
         * whether the views need refreshing.
         */
        public Map<String, Object> oldProperties;


        public ViewHolder(View itemView) {
            super(itemView);
            nameLabel = itemView.findViewById(R.id.txtName);
            distanceLabel = itemView.findViewById(R.id.txtDistance);
            mapViewImage = itemView.findViewById(R.id.mapView);
            difficultyLabel = itemView.findViewById(R.id.viewDifficulty);
            actionButton = (FrameLayout) UIUtils.findViewById(itemView,R.id.btnActionUploadDownload);
            onGlassesImage = itemView.findViewById(R.id.imgOnGlasses);
            failedTextView = itemView.findViewById(R.id.txtFailedProcessing);
            layoutGlassesOnlyRoute = (LinearLayout) UIUtils.findViewById(itemView, R.id.layoutGlassesOnlyRoute);
            warningDecoratorImage = (ImageView) UIUtils.findViewById(itemView,R.id.imgWarningOnRoute);

            // Only the actions area and the map image register this holder as their click
            // listener.
            actionsLayout = UIUtils.findViewById(itemView, R.id.layoutActions);
            actionsLayout.setOnClickListener(this);
            mapViewImage.setOnClickListener(this);
        }

        /**
         * Builds the sheet from the route's state, and glasses-only routes count as deleted. A
         * route on the glasses that needs an update gets update, remove, view details and delete,
         * but no share. A deleted route keeps only the upload or remove entry.
         */
        private void showActionSheet() {
            if (failedProcessing) {
                showFailedProcessingActionSheet();
                return;
            }

            String description = null;

            boolean isDeleted = evsRoute.getStatus() == IRouteEntity.Status.DELETED || evsRoute.isGlassesOnlyRoute();
            boolean glassesRequireUpdate = !isDeleted && evsRoute.isOnGlasses() && evsRoute.isGlassesRequireUpdate();
            if (glassesRequireUpdate) {
                Resources res = this.activity.getResources();
                String routeStr = res.getString(R.string.route);
                // The update message is formatted with the route string twice, once as written and
                // once lower-cased.
                description = String.format(res.getString(R.string.glasses_require_update), routeStr, routeStr.toLowerCase());
            }

            CustomDialog.Builder builder = new CustomDialog.Builder(activity)
                    .setTitle(evsRoute.getName())
                    .setMessage(description)
                    .asActionSheet()
                    ;

            // The glasses actions receive this flag. It is false both when getBTService returns
            // null and when the service is not in the Connected state.
            boolean isConnected = (activity.getBTService() != null) && (activity.getBTService().getConnectionStatus() == AndroidBtRfClientChannel.eConnectionStatus.Connected);

            if (glassesRequireUpdate)
                builder.addAction(R.string.update_route_on_glasses, R.drawable.ic_ride_error, CustomDialog.Action.ActionType.NORMAL, new CustomDialog.DialogListener() {
                    @Override
                    public void buttonTapped(CustomDialog dialog, View button) {
                        listener.updateRouteOnGlasses(ViewHolder.this, evsRoute);
                    }
                }, isConnected);

            // A single entry covers both directions: remove is styled as a warning and upload as
            // normal. The tap handler checks isOnGlasses again, so it acts on the route's state at
            // the moment of the tap.
            builder.addAction(evsRoute.isOnGlasses() ? R.string.remove_from_glasses : R.string.upload_to_glasses, evsRoute.isOnGlasses() ? CustomDialog.Action.ActionType.WARNING : CustomDialog.Action.ActionType.NORMAL, new CustomDialog.DialogListener() {
                    @Override
                    public void buttonTapped(CustomDialog dialog, View button) {
                        if (evsRoute.isOnGlasses())
                            listener.removeRouteFromGlasses(ViewHolder.this,evsRoute);
                        else
                            listener.uploadRouteToGlasses(ViewHolder.this,evsRoute);
                    }
                }, isConnected);

            if (!isDeleted && !glassesRequireUpdate)
                builder.addAction(R.string.share_route_file, new CustomDialog.DialogListener() {
                    @Override
                    public void buttonTapped(CustomDialog dialog, View button) {
                        listener.shareRoute(ViewHolder.this,evsRoute);
                    }
                });

            if (!isDeleted) {
                builder.addAction(R.string.view_details, new CustomDialog.DialogListener() {
                    @Override
                    public void buttonTapped(CustomDialog dialog, View button) {
                        listener.openMapForRoute(ViewHolder.this,evsRoute);
                    }
                });
                builder.addAction(R.string.delete, CustomDialog.Action.ActionType.WARNING, new CustomDialog.DialogListener() {
                    @Override
                    public void buttonTapped(CustomDialog dialog, View button) {
                        listener.deleteRoute(ViewHolder.this,evsRoute);
                    }
                });
            }

            builder.show();
        }
        /**
         * Used when processing failed, and delete is the only action offered.
         */
        private void showFailedProcessingActionSheet() {
            CustomDialog.Builder builder = new CustomDialog.Builder(activity)
                    .setTitle(evsRoute.getName())
                    .asActionSheet()
                    ;

            builder.addAction(R.string.delete, CustomDialog.Action.ActionType.WARNING, new CustomDialog.DialogListener() {
                @Override
                public void buttonTapped(CustomDialog dialog, View button) {
                    listener.deleteRoute(ViewHolder.this,evsRoute);
                }
            });

            builder.show();
        }

        @Override
        public void onClick(View view) {

            // Taps do nothing until onBindViewHolder has supplied a listener.
            if (listener != null) {
                switch (view.getId()) {
                    case R.id.btnActionUploadDownload:
                    case R.id.layoutActions:
                        showActionSheet();
                        break;
                    case R.id.mapView:
                        listener.openMapForRoute(this, evsRoute);
                        break;
                }
            }
        }

        /**
         * Returns false and leaves every view untouched when the new properties equal the previous
         * ones, so rebinding an unchanged route costs no view work. The route reference is stored
         * before the check, so the action sheet always sees the latest object.
         */
        public boolean updateEvsRoute(IRouteEntity evsRoute) {
            this.evsRoute = evsRoute;

            boolean changed = !CBUtils.isPropertiesEquals(oldProperties, evsRoute.getProperties());
            oldProperties = evsRoute.getProperties();

            if (!changed)
                return false;

            // A route counts as failed when it is not glasses-only and its status is either
            // missing or FAILED. Failed rows hide the map image and show the failure text instead.
            failedProcessing = !evsRoute.isGlassesOnlyRoute() && (evsRoute.getStatus() == null || evsRoute.getStatus() == IRouteEntity.Status.FAILED);

            this.nameLabel.setText(evsRoute.getName());
            this.mapViewImage.setVisibility(failedProcessing ? View.GONE : View.VISIBLE);
            this.failedTextView.setVisibility(failedProcessing ? View.VISIBLE : View.GONE);
            this.onGlassesImage.setVisibility(View.VISIBLE);
            this.onGlassesImage.setImageResource(evsRoute.isOnGlasses() ? R.drawable.ic_route_on_glasses : R.drawable.ic_route_not_on_glasses);

            this.actionButton.clearAnimation();

            float distance = evsRoute.getLengthMeters();
            this.distanceLabel.setText(UIUtils.formatDistance(distance, this.distanceUnits, false));
            this.difficultyLabel.setVisibility(View.INVISIBLE);

            return true;
        }

    }

    public RoutesRecyclerAdapter(BaseActivity activity) {
        this.activity = activity;
        this.distanceUnits = ZalrafenApi.getDistanceUnits(activity);
    }

    /**
     * Loads the route thumbnail into the holder without blocking the bind. Holders are recycled,
     * so the path is recorded on the holder before the request and checked again when the bitmap
     * arrives. A late result for a route the holder no longer shows is dropped.
     */
    private void bindViewHolderImageView(final RoutesRecyclerAdapter.ViewHolder viewHolder, final int position) {

        final Context context = viewHolder.itemView.getContext();

        // Glide.with does not accept a destroyed activity, so binding stops here once the screen
        // is torn down. The cast expects the row's context to be an Activity.
        if (((Activity) context).isDestroyed()) {
            return;
        }

        final IRouteEntity route = viewHolder.evsRoute;
        final String filepath = "file://" + route.getThumbnailPath();
        // The path matches the last request for this holder, so the image already shown, or still
        // loading, is kept.
        if (filepath.equals(viewHolder.filename)) return;    // no change in image path
        viewHolder.filename = filepath;
        // The placeholder replaces the previous route's picture while the new file loads.
        viewHolder.mapViewImage.setImageResource(R.drawable.ic_empty_route);

        SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL,Target.SIZE_ORIGINAL) {

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // The placeholder stays in place, and the route is passed to
                // validateRouteEntityData on the shared downloader instance.
                AutomaticDataDownloader.instance.validateRouteEntityData(route);
            }

            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                if (filepath.equals(viewHolder.filename))
                    viewHolder.mapViewImage.setImageBitmap(resource);
            }
        };

        // The row is measured with the screen size as its upper bound, and the resulting width and
        // height become the decode size. On a 1080 by 1920 screen, for example, the bitmap is
        // sized to at most 1080 wide.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        viewHolder.itemView.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));

        // Disk caching is turned off, so each request decodes the file itself rather than a Glide
        // disk copy, scaled to the measured row size.
        Glide.with(context)
                .asBitmap()
                .load(filepath)
                .apply(
                    new RequestOptions()
                            .override(viewHolder.itemView.getMeasuredWidth(), viewHolder.itemView.getMeasuredHeight())
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                )
                .into(target);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_routes, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RoutesRecyclerAdapter.ViewHolder holder, int position) {
        // updateEvsRoute runs only after the holder has its units, listener and activity, because
        // the distance label it sets depends on those units.
        IRouteEntity route = getItemAtPosition(position);
        holder.distanceUnits = this.distanceUnits;
        holder.listener = this.routeOnActionListener;
        holder.activity = this.activity;
        holder.updateEvsRoute(route);
        holder.distanceLabel.setBackgroundColor(Color.TRANSPARENT);

        // The warning badge shows for a route that is on the glasses, needs an update and does not
        // have DELETED status.
        boolean needUpdate = route.isGlassesRequireUpdate() && route.isOnGlasses() && route.getStatus() != IRouteEntity.Status.DELETED;
        holder.warningDecoratorImage.setVisibility(needUpdate ? View.VISIBLE : View.GONE);

        if (route.isGlassesOnlyRoute()) {
            // a glasses only route -- rather than the default image we'll add a note that it's on glasses
            holder.layoutGlassesOnlyRoute.setVisibility(View.VISIBLE);
            // Glasses-only rows hide the thumbnail and the on-glasses icon and skip the image load
            // entirely.
            holder.mapViewImage.setVisibility(View.INVISIBLE);
            holder.onGlassesImage.setVisibility(View.INVISIBLE);

        } else {
            // Visibility is restored here because a recycled holder may last have shown a
            // glasses-only route. updateEvsRoute resets this icon only when the properties
            // changed.
            if (holder.onGlassesImage.getVisibility() != View.VISIBLE)
                holder.onGlassesImage.setVisibility(View.VISIBLE);

            if (holder.layoutGlassesOnlyRoute.getVisibility() != View.INVISIBLE)
                holder.layoutGlassesOnlyRoute.setVisibility(View.INVISIBLE);

            bindViewHolderImageView(holder, position);
        }
    }


    /**
     * Chooses between the query for routes on the glasses and the query for all active routes,
     * then passes it to setQuery.
     */
    public void setOnGlassesOnly(boolean onGlasses) {

        if (onGlasses) {
            setQuery(CouchManager.instance.getRoutesRepository().getAllRoutesOnGlassesQuery());
        } else {
            setQuery(CouchManager.instance.getRoutesRepository().getAllActiveViewQuery());
        }
    }

    /**
     * Holders pick up the listener during bind, so every row is rebound to receive the new one.
     */
    public void setRouteOnActionListener(RouteOnActionListener listener) {
        this.routeOnActionListener = listener;
        notifyDataSetChanged();
    }
}
