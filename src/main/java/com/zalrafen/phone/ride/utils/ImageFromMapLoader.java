/*
 * Draws a route from MapData onto a Google map, snapshots it, caches the snapshot as a JPEG and
 * hands it to an ImageView or a Target, or just draws the route into a caller's MapView. Requests
 * are Builder objects kept in a FIFO list and handled one at a time: loadNextBuilder takes the
 * head, and work hops between a main-thread Handler for map calls and a background HandlerThread
 * for route loading and file I/O. Each path that ends a builder clears loadMapInProgress and calls
 * loadNextBuilder again. Without a caller MapView, a cached file is tried first; otherwise a
 * hidden off-screen MapView added to the activity's content view is reused for rendering. init
 * must be given an activity before anything is dequeued, and destroy removes the hidden view and
 * pauses the queue until the next init.
 */
package com.zalrafen.phone.ride.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.data.MapData;
import com.zalrafen.phone.ride.data.repository.IEntity;
import com.zalrafen.phone.ride.data.repository.couchbase.CBUtils;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own map-ready and snapshot callback, so both act on executingBuilder, the single
 * builder in flight.
 */
public class ImageFromMapLoader implements OnMapReadyCallback, GoogleMap.SnapshotReadyCallback {

    /**
     * Set by init; hosts the hidden MapView and supplies resources and the logging context.
     */
    private Activity activity;
    /**
     * Hidden map view shared by builders without their own MapView; created lazily in
     * createNewBitmap and removed in destroyMapView.
     */
    private MapView lastActivityMapView;

    /**
     * Pending builders: appended at the tail, including ones returned after a failed map load, and
     * removed from the head.
     */
    private List<Builder> buildersList = new ArrayList<>();

    /**
     * Map the current builder is drawn on, either the shared hidden map or the builder's own
     * MapView map; set in onMapReady.
     */
    private GoogleMap googleMap;
    /**
     * Map of the hidden view, set only once its async callback fires; while it is null, shared-map
     * builders are sent back to the queue.
     */
    private GoogleMap sharedGoogleMap;

    /**
     * Most recently added route line, on whichever map was drawn last; removed before the next
     * shared-map draw or by clearPolygon.
     */
    private Polyline mapPolyline;

    private static String TAG = "ImageFromMap";

    // True while a builder is being processed; only one builder is processed at a time
    private boolean loadMapInProgress;
    /**
     * Set by destroy and cleared by init; while set, loadNextBuilder dequeues nothing.
     */
    private boolean destroyed;

    private static ImageFromMapLoader instance;
    /**
     * Builder taken from the queue head and currently rendering; replaced only when
     * loadNextBuilder starts the next one.
     */
    private Builder executingBuilder;
    /**
     * Start and end markers added in either mode; only clearPolygon takes them off their maps.
     */
    private List<Marker> markersOnMapList = new ArrayList<>();
    /**
     * Markers on the hidden map only, removed before each new shared-map draw and emptied in
     * destroyMapView.
     */
    private List<Marker> sharedMapMarkersList = new ArrayList<>();

    /**
     * Runs view and GoogleMap calls on the UI thread.
     */
    private final Handler mainHandler;
    /**
     * Runs route reading and bitmap file I/O on this instance's own HandlerThread.
     */
    private final Handler backgroundHandler;

    /**
     * One request: the route data, where the result goes and how it is framed; an into method
     * completes it and queues it on a loader.
     */
    public static class Builder {

        private ImageFromMapLoader mapLoader;
        private MapData mapData;
        private MapView mapView;
        private ImageView imageView;
        private Target target;
        /**
         * Zero means unset; the into methods for an ImageView or Target fill it with a default
         * size.
         */
        private int height;
        private int width;
        /**
         * Passed to GoogleMap.setPadding, so the route is fitted inside the map area left after
         * these insets.
         */
        private int topPadding, bottomPadding, leftPadding, rightPadding;
        /**
         * Pixels of space kept between the route's bounding box and the padded map edge by
         * newLatLngBounds.
         */
        private int cameraPadding;
        /**
         * When set, a marker is placed at the first and last route points.
         */
        private boolean addRouteMarkers;

        private boolean animateCamera;

        // Set while awaiting Google Maps' onMapLoaded callback for this builder.
        // Cleared when the callback arrives or when the builder is returned to the queue.
        private boolean waitingForGoogleMaps;

        /**
         * Fields start at zero, false or null; the fluent setters below fill them and return this
         * for chaining.
         */
        public Builder() {
        }

        public Builder load(MapData mapData) {
            this.mapData = mapData;
            return this;
        }

        public Builder using(ImageFromMapLoader imageFromMapLoader) {
            mapLoader = imageFromMapLoader;
            return this;
        }

        public Builder setDimensions(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setMapPadding(int leftPadding, int topPadding, int rightPadding, int bottomPadding) {
            this.leftPadding = leftPadding;
            this.topPadding = topPadding;
            this.rightPadding = rightPadding;
            this.bottomPadding = bottomPadding;
            return this;
        }

        public Builder addRouteMarkers() {
            this.addRouteMarkers = true;
            return this;
        }

        public Builder animateCamera() {
            this.animateCamera = true;
            return this;
        }

        public Builder setCameraPadding(int cameraPadding) {
            this.cameraPadding = cameraPadding;
            return this;
        }

        /**
         * Draws into the given view's own map; with no ImageView or Target also set, the route is
         * drawn and no snapshot is taken.
         */
        public void into(MapView mapView) {
            this.mapView = mapView;
            // A loader chosen with using() wins; otherwise the shared instance is used.
            if (mapLoader == null) {
                mapLoader = ImageFromMapLoader.getInstance();
            }
            mapLoader.run(this);
        }

        public void into(ImageView imageView) {
            this.imageView = imageView;
            // Unset sizes fall back to the measured size, which stays 0 if the view has not been
            // measured yet.
            if (width == 0) {
                width = imageView.getMeasuredWidth();
            }
            if (height == 0) {
                height = imageView.getMeasuredHeight();
            }
            if (mapLoader == null) {
                mapLoader = ImageFromMapLoader.getInstance();
            }
            mapLoader.run(this);
        }

        /**
         * Always queues on the shared instance, ignoring using(), and reports loadFailed at once
         * if init has never run.
         */
        public void into(Target target) {
            this.target = target;
            if (ImageFromMapLoader.getInstance().activity == null) {
                target.loadFailed("ImageFromMapLoader not initialized");
                return;
            }
            DisplayMetrics displayMetrics = ImageFromMapLoader.getInstance().activity.getResources().getDisplayMetrics();
            // Unset sizes fall back to the screen, e.g. a 1080 by 2340 pixel display sizes the
            // hidden map at 1080 by 2340.
            if (width == 0) {
                width = displayMetrics.widthPixels;
            }
            if (height == 0) {
                height = displayMetrics.heightPixels;
            }

            ImageFromMapLoader.getInstance().run(this);
        }

        /**
         * Equality rests on mapData alone, so two builders for the same data but different
         * destinations count as duplicates.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Builder)) {
                return false;
            }
            Builder that = (Builder) o;
            return mapData.equals(that.mapData);
        }

        @Override
        public int hashCode() {
            return mapData.hashCode();
        }
    }

    /**
     * Each instance starts its own HandlerThread, whose single thread runs posted background tasks
     * in posting order.
     */
    public ImageFromMapLoader() {
        mainHandler = new Handler(Looper.getMainLooper());
        HandlerThread handlerThread = new HandlerThread("ImageFromMapThread");
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * The duplicate check only covers queued builders; the executing one was already removed, so
     * the same data can be queued again while it renders. A duplicate without a Target is dropped
     * silently.
     */
    private void run(final Builder builder) {
        if (buildersList.contains(builder)) {
            if (builder.target != null) {
                builder.target.loadFailed("Already working on this builder. " + CBUtils.getHumanReadableIdentifier((IEntity) builder.mapData.getData()));
            }
        } else {
            buildersList.add(builder);
            loadNextBuilder();
        }
    }

    /**
     * Starts the head builder unless the queue is empty, one is already in progress or the loader
     * is destroyed; callers invoke it freely and it returns early in those cases.
     */
    private void loadNextBuilder() {
        if (buildersList.size() == 0) {
            return;
        }
        PhoneLog.i(activity, TAG, "#loadNextBuilder - load next builder size (" + buildersList.size() +
                ") with id " + CBUtils.getHumanReadableIdentifier((IEntity) buildersList.get(0).mapData.getData()) + " inProgress=" + loadMapInProgress + " destroyed=" + destroyed);
        if (loadMapInProgress) {
            PhoneLog.i(activity, TAG, "#loadNextBuilder - Already in progress, returning");
            return;
        } else if (destroyed) {
            PhoneLog.i(activity, TAG, "#loadNextBuilder - Unable to load next, destroyed!");
            return;
        }
        loadMapInProgress = true;
        // Setting the flag before the async hop stops a second call from starting another builder
        // in the meantime.
        executingBuilder = buildersList.remove(0);

        // A builder with its own MapView skips the cache and renders directly; others first try
        // the cached file on the background thread.
        if (executingBuilder.mapView != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    createNewBitmap(executingBuilder);
                }
            });
        } else {
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadCachedBitmapOrCreateNew(executingBuilder);
                }
            });
        }
    }

    /**
     * Runs on the main thread, as MapView creation and layout require.
     */
    private void createNewBitmap(final Builder builder) {
        if (builder.mapView == null) {
            PhoneLog.i(activity, TAG, "createNewBitmap into mapView for entity=" + CBUtils.getHumanReadableIdentifier((IEntity) builder.mapData.getData()));
            boolean hasCreatedMapView = false;
            if (lastActivityMapView == null) { // The loader reuses the same mapView - Updating the layout parameters allows us to load the bitmap
                lastActivityMapView = new MapView(activity);
                ViewGroup contentViewGroup = (ViewGroup) activity.findViewById(android.R.id.content);
                contentViewGroup.addView(lastActivityMapView);
                // The MapView lifecycle is driven by hand because the view is created here rather
                // than by the activity's layout.
                lastActivityMapView.onCreate(new Bundle());
                DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                // Shifting up by one screen height keeps the view laid out and rendering while out
                // of sight.
                lastActivityMapView.setTranslationY(-1 * displayMetrics.heightPixels); // Move the map view off screen, one screen height up
                lastActivityMapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                        sharedGoogleMap = map;
                        ImageFromMapLoader.this.onMapReady(map);
                    }
                });
                lastActivityMapView.onResume();
                hasCreatedMapView = true;
            }
            // The shared view is resized to this builder's dimensions so the snapshot has that
            // size.
            ViewGroup.LayoutParams layoutParams = lastActivityMapView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = builder.width;
                layoutParams.height = builder.height;
            } else {
                layoutParams = new ViewGroup.LayoutParams(builder.width, builder.height);
            }
            lastActivityMapView.setLayoutParams(layoutParams);
            // A newly created MapView loads its map async, so the builder goes back to the queue until the map is ready
            if (!hasCreatedMapView && sharedGoogleMap != null) { // Just updating the layout params is not enough, we need to re-render the google maps
                onMapReady(sharedGoogleMap);
            } else {
                PhoneLog.i(activity, TAG, "createNewBitmap no mapView for entity=" + CBUtils.getHumanReadableIdentifier((IEntity) builder.mapData.getData()) + " Returning to queue");
                // On the first pass the map is not ready yet; the builder is requeued, reporting
                // loadFailed to a Target, and comes back here until sharedGoogleMap is set.
                returnBuilderToQueue(builder);
            }
        } else {
            PhoneLog.i(activity, TAG, "createNewBitmap No map View getting map async");
            // The builder's own map answers through this loader's onMapReady.
            builder.mapView.getMapAsync(this);
        }
    }

    /**
     * Lazily created on first call; getInstance is also used by Builder.into.
     */
    public static ImageFromMapLoader getInstance() {
        if (instance == null) {
            instance = new ImageFromMapLoader();
        }
        return instance;
    }

    public static Builder build() {
        return new Builder();
    }

    /**
     * Calling again with the same live activity does nothing; a different activity, or one after
     * destroy, tears the old state down first.
     */
    public void init(Activity activity) {
        PhoneLog.i(activity, TAG, "ImageFromMapLoader - Init called");
        if (this.activity != null) {
            if (this.activity.equals(activity) && !destroyed) { // sanity check, we should not call init twice on activity life-cycle
                return;
            } else {
                destroy();
            }
        }
        // Prepares the Maps SDK before any MapView is created for this activity.
        MapsInitializer.initialize(activity);
        this.activity = activity;
        destroyed = false;
        if (this == instance) {
            PhoneLog.i(activity, TAG, "Image loader lifecycle init with size " + buildersList.size());
        }
        // Resumes builders that were queued while no activity was set or while destroyed.
        loadNextBuilder();
    }

    /**
     * Repeat calls return early; queued builders stay in the list and run again after the next
     * init.
     */
    public void destroy() {
        if (this == instance) {
            PhoneLog.i(activity, TAG, "Image loader lifecycle destroy with size " + buildersList.size());
        }
        if (destroyed) {
            return;
        }
        destroyed = true;
        loadMapInProgress = false;
        destroyMapView();
    }

    /**
     * Runs on the background thread so the disk check and decode stay off the UI thread.
     */
    private void loadCachedBitmapOrCreateNew(final Builder builder) {
        PhoneLog.i(activity, TAG, "loadCachedBitmapOrCreateNew for entity=" + CBUtils.getHumanReadableIdentifier((IEntity) builder.mapData.getData()));

        String filename = generateThumbnailFilename(builder);

        File imageFile = new File(filename);
        if (imageFile.exists()) {
            final Bitmap bitmap = BitmapFactory.decodeFile(filename);
            // A cached image goes through onSnapshotReady just like a fresh one, whose save step
            // then finds the file and skips writing.
            if (bitmap != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSnapshotReady(bitmap);
                    }
                });
                return;
            } else {
                // An undecodable file is deleted so the rendering below writes a new one.
                imageFile.delete();
            }
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                createNewBitmap(builder);
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        PhoneLog.i(activity, TAG, "#onMapReady Map is ready running entity " + CBUtils.getHumanReadableIdentifier((IEntity) executingBuilder.mapData.getData()));
        this.googleMap = googleMap;

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // Route coordinates are read on the background thread, then drawing returns to the
                // main thread.
                final LatLng[] route = executingBuilder.mapData.getRouteCoordinates();
                PhoneLog.i(activity, TAG, "#onMapReady Route for entity " + CBUtils.getHumanReadableIdentifier((IEntity) executingBuilder.mapData.getData()) + " Contains " +
                        (route != null ? route.length : " NULL ") + " points");
                // With a null route a Target hears loadFailed here and again when the empty
                // snapshot reaches onSnapshotReady.
                if (route == null && executingBuilder.target != null) {
                    PhoneLog.i(activity, TAG, "#onMapReady loading failed, no route for ID=" + CBUtils.getHumanReadableIdentifier((IEntity) executingBuilder.mapData.getData()));
                    executingBuilder.target.loadFailed("#onMapReady Missing route data");
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadImageFromRouteCoordinates(route);
                    }
                });
            }
        });
    }

    // Draw the route on the map and request a snapshot; without coordinates an empty snapshot is reported
    private void loadImageFromRouteCoordinates(LatLng[] route) {
        // On the shared hidden map the previous route line and its markers are removed before a new one is drawn. A
        // builder's own MapView keeps its earlier lines until clearPolygon is called.
        if (mapPolyline != null && executingBuilder.mapView == null) {
            mapPolyline.remove();
        }
        if (executingBuilder.mapView == null) {
            for (Marker marker : sharedMapMarkersList) {
                marker.remove();
            }
            sharedMapMarkersList.clear();
        }

        // An empty or null route skips drawing and reports a null bitmap, which fails the Target
        // and releases the queue.
        if (route == null || route.length == 0) {
            PhoneLog.i(activity, TAG, "loadImageFromRouteCoordinates for entity " + CBUtils.getHumanReadableIdentifier((IEntity) executingBuilder.mapData.getData()) + " No latLng - Calling onSnapshotReady");
            onSnapshotReady(null);
        } else {
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.add(route);

            // Every route point goes into the bounds, so the camera frames the whole line; a
            // single point gives a zero-size box.
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            for (LatLng loc : route) {
                boundsBuilder.include(loc);
            }

            renderMapAndGetSnapshot(polylineOptions, route, boundsBuilder);
        }
    }

    /// Move camera to the route coordinates relevant to entity, add marker and call for snapshot
    private void renderMapAndGetSnapshot(PolylineOptions polylineOptions, LatLng[] route, LatLngBounds.Builder boundsBuilder) {
        PhoneLog.i(activity, TAG, "renderMapAndGetSnapshot START for entity " + CBUtils.getHumanReadableIdentifier((IEntity) executingBuilder.mapData.getData()));
        // Thickness is stored in dp and converted to pixels for the device density.
        int lineWidth = UIUtils.dpToPixels(activity, executingBuilder.mapData.getRouteThicknessInDP());
        int color = executingBuilder.mapData.getRouteColor();

        // With no map the builder is failed and the queue moves on instead of waiting.
        if (googleMap == null) {
            loadMapInProgress = false;
            executingBuilder.waitingForGoogleMaps = false;
            if (executingBuilder.target != null) {
                executingBuilder.target.loadFailed("GoogleMap is null");
            }
            loadNextBuilder();
            return;
        }

        googleMap.setPadding(executingBuilder.leftPadding, executingBuilder.topPadding, executingBuilder.rightPadding, executingBuilder.bottomPadding);

        // The zIndex of 1 is replaced below by the MapData's own zIndex.
        mapPolyline = googleMap.addPolyline(polylineOptions.color(color).width(lineWidth).clickable(false).zIndex(1));
        if (executingBuilder.addRouteMarkers) {
            MarkerOptions startMarkerOptions = new MarkerOptions().position(route[0]).icon(executingBuilder.mapData.getMarkerColor()).title(executingBuilder.mapData.getMarkerTitle());
            Marker startToFinish = googleMap.addMarker(startMarkerOptions);
            markersOnMapList.add(startToFinish);

            MarkerOptions endMarkerOptions = new MarkerOptions().position(route[route.length - 1]).icon(executingBuilder.mapData.getMarkerColor()).title(activity.getResources().getString(R.string.end_point));
            Marker endToFinish = googleMap.addMarker(endMarkerOptions);
            markersOnMapList.add(endToFinish);
            // Only hidden-map markers are tracked for automatic removal before the next shared
            // draw.
            if (executingBuilder.mapView == null) {
                sharedMapMarkersList.add(startToFinish);
                sharedMapMarkersList.add(endToFinish);
            }
        }

        // The MapData keeps a reference to the line drawn for it.
        executingBuilder.mapData.setPolyline(mapPolyline);
        mapPolyline.setZIndex(executingBuilder.mapData.getZIndex());
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        LatLngBounds bounds = boundsBuilder.build();

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, executingBuilder.cameraPadding);
        // Any exception from the camera or map calls becomes a null snapshot, which still releases
        // the queue.
        try {
            PhoneLog.i(activity, TAG, "renderMapAndGetSnapshot moving camera for entity "
                    + CBUtils.getHumanReadableIdentifier((IEntity) executingBuilder.mapData.getData()) + " Padding: " + executingBuilder.cameraPadding);

            if (executingBuilder.animateCamera) {
                googleMap.animateCamera(cameraUpdate);
            } else {
                googleMap.moveCamera(cameraUpdate);
            }

            PhoneLog.i(activity, TAG, "renderMapAndGetSnapshot setting padding on map for entity "
                    + CBUtils.getHumanReadableIdentifier((IEntity) executingBuilder.mapData.getData()) +
                    " left:" + executingBuilder.leftPadding + " top:" + executingBuilder.topPadding + " right:" + executingBuilder.rightPadding + " bottom:" + executingBuilder.bottomPadding);
            // Padding is set again after the camera move, before the map-loaded wait begins.
            googleMap.setPadding(executingBuilder.leftPadding, executingBuilder.topPadding, executingBuilder.rightPadding, executingBuilder.bottomPadding);
            // With no ImageView or Target there is nothing to snapshot, so the builder is done
            // once the route is drawn.
            if (executingBuilder.imageView == null && executingBuilder.target == null) {
                PhoneLog.i(activity, TAG, "no target or image view for entity " + CBUtils.getHumanReadableIdentifier((IEntity) executingBuilder.mapData.getData()) +
                        (executingBuilder.mapView != null ? " But there is mapView" : ""));
                loadMapInProgress = false;
                loadNextBuilder();
            } else {
                PhoneLog.i(activity, TAG, "On map loaded called: " + (executingBuilder.imageView != null ? "Hash imageView " : "") + (executingBuilder.target != null ? "Has target" : "")
                        + CBUtils.getHumanReadableIdentifier((IEntity) executingBuilder.mapData.getData()));
                // Captured in a local so the timeout and load callback act on this builder even
                // after executingBuilder changes.
                final Builder waitingForGoogleMapsBuilder = executingBuilder;
                // If Google Maps has not reported loading within 7000 ms, the builder is requeued
                // rather than blocking the queue.
                mainHandler.postDelayed(new Runnable() {  // Make sure google call back is not stuck forever
                    @Override
                    public void run() {
                        if (waitingForGoogleMapsBuilder.waitingForGoogleMaps) {
                            returnBuilderToQueue(waitingForGoogleMapsBuilder);
                        }
                    }
                }, 7000);

                // Set after posting the timeout, but both run on the main thread, so the flag is
                // set before the timeout can check it.
                waitingForGoogleMapsBuilder.waitingForGoogleMaps = true;
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        onGoogleMapLoaded(waitingForGoogleMapsBuilder);
                    }
                });
            }
        } catch (Exception e) {
            PhoneLog.i(activity, TAG, "Exception on entity " + CBUtils.getHumanReadableIdentifier((IEntity) executingBuilder.mapData.getData()) + " e=" + e.getMessage());
            onSnapshotReady(null);
        }
    }

    /**
     * A load callback arriving after the timeout already requeued the builder finds the flag
     * cleared and is ignored.
     */
    private void onGoogleMapLoaded(final Builder builder) {
        if (!builder.waitingForGoogleMaps) {
            return;
        }
        builder.waitingForGoogleMaps = false;
        Runnable googleMapWaitRunnable = new Runnable() {
            @Override
            public void run() {
                PhoneLog.i(activity, TAG, "Map loaded! destroyed=" + destroyed + " on entity " + CBUtils.getHumanReadableIdentifier((IEntity) executingBuilder.mapData.getData()));
                // With a null map only a Target builder is failed and the queue moved on; after
                // destroy the builder is requeued to run after the next init.
                if (googleMap == null) {
                    if (builder.target != null) {
                        builder.target.loadFailed("GoogleMap is null");
                        loadMapInProgress = false;
                        loadNextBuilder();
                    }
                } else if (!destroyed) {
                    googleMap.snapshot(ImageFromMapLoader.this);
                } else {
                    returnBuilderToQueue(builder);
                }
            }
        };
        mainHandler.post(googleMapWaitRunnable);
    }

    /**
     * Appends the builder at the tail for a later retry and calls loadNextBuilder to start the
     * next one.
     */
    private void returnBuilderToQueue(final Builder builder) {
        PhoneLog.i(activity, TAG, "GoogleMap not loaded for " + CBUtils.getHumanReadableIdentifier((IEntity) builder.mapData.getData()) + " Returning it to queue. queueSize=" + buildersList.size());
        // In-progress is released only when the returned builder equals the executing one,
        // compared by mapData.
        if (builder.equals(executingBuilder)) {
            loadMapInProgress = false;
        }
        builder.waitingForGoogleMaps = false;
        // A Target is told loadFailed on every retry, so it may hear loadFailed and later
        // onThumbnailCreated for the same data.
        if (builder.target != null) {
            builder.target.loadFailed("GoogleMap not loaded");
        }
        buildersList.add(builder);
        loadNextBuilder();
    }

    @Override
    public void onSnapshotReady(final Bitmap bitmap) {
        // Captured before the queue is released below, since loadNextBuilder may replace
        // executingBuilder before the posted tasks run.
        final Builder builder = executingBuilder;
        PhoneLog.i(activity, TAG, "#onSnapshotReady Snapshot ready! for entity " + CBUtils.getHumanReadableIdentifier((IEntity) executingBuilder.mapData.getData()) +
                " Path=" + builder.mapData.getPath());
        // The file is written off the main thread, and the view and Target are updated only after
        // the write finishes.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                final String filename = generateThumbnailFilename(builder);
                if (bitmap != null) {
                    PhoneLog.i(activity, TAG, "#onSnapshotReady Saving bitmap for " + CBUtils.getHumanReadableIdentifier((IEntity) executingBuilder.mapData.getData()) + " filename=" + filename);
                    saveBitmapOnBackgroundThread(bitmap, filename);
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (builder.imageView != null && bitmap != null) {
                            PhoneLog.i(activity, TAG, "#onSnapshotReady got imageView for " + CBUtils.getHumanReadableIdentifier((IEntity) executingBuilder.mapData.getData()));
                            builder.imageView.setImageBitmap(bitmap);
                        }
                        // Notify if target given
                        if (builder.target != null) {
                            if (bitmap != null) {
                                PhoneLog.i(activity, TAG, "#onSnapshotReady Notifying on success for " + CBUtils.getHumanReadableIdentifier((IEntity) executingBuilder.mapData.getData()));
                                builder.target.onThumbnailCreated(filename);
                            } else {
                                builder.target.loadFailed("#onSnapshotReady Bitmap is null for " + CBUtils.getHumanReadableIdentifier((IEntity) executingBuilder.mapData.getData()));
                            }
                        }
                    }
                });
            }
        });
        // The queue is released at once; a following builder's cache check is posted after this
        // save task on the same single thread, so it runs after the write.
        loadMapInProgress = false;
        loadNextBuilder();
    }

    /**
     * The name depends only on the data id and not on size, e.g. id abc becomes the thumbnail
     * directory path followed by abc.jpg, so one cached image serves every requested size.
     */
    private String generateThumbnailFilename(Builder builder) {
        return FileUtils.getThumbnailImagePath(activity) + builder.mapData.getId() + ".jpg";
    }

    /**
     * An existing file is kept, not overwritten; new files are JPEG at quality 60.
     */
    private void saveBitmapOnBackgroundThread(Bitmap bitmap, String filename) {
        FileOutputStream out = null;
        try {
            File outputFile = new File(filename);
            if (outputFile.exists()) {
                return;
            }
            out = new FileOutputStream(outputFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
            PhoneLog.i(activity, TAG, "Snapshot saved for entity " + CBUtils.getHumanReadableIdentifier((IEntity) executingBuilder.mapData.getData()));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void destroyMapView() {
        if (lastActivityMapView != null) {
            // onDestroy is always called; the view is always
            // detached and the references are always cleared.
            lastActivityMapView.onDestroy();
            ViewGroup parent = (ViewGroup) lastActivityMapView.getParent();
            if (parent != null) {
                parent.removeView(lastActivityMapView);
            }
            lastActivityMapView = null;
            googleMap = null;
            sharedGoogleMap = null;
            sharedMapMarkersList.clear();
        }
    }

    /**
     * Removes all tracked markers from their maps and the last drawn route line; lines drawn
     * before it are not tracked here.
     */
    public void clearPolygon() {
        for (Marker marker : markersOnMapList) {
            marker.remove();
        }
        if (mapPolyline == null) {
            return;
        }
        mapPolyline.remove();
    }

    /**
     * Receives the saved thumbnail path on success or a message on each failure or retry.
     */
    public interface Target {
        void onThumbnailCreated(String thumbnailPath);

        void loadFailed(String message);
    }
}
