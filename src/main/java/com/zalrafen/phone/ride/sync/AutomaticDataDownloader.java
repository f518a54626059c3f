/*
 * Keeps route files and map thumbnails on local storage for ride and route entities, doing the
 * work on one background handler thread. Entities in READY state become MapData items, which are
 * queued without duplicates and processed as a batch after a short delay. For each item the code
 * checks whether the route file and thumbnail already exist, then writes a placeholder "no data"
 * image, downloads the route file, or renders a thumbnail from the map. Callbacks clear the item's
 * in-progress mark and store the thumbnail path on the entity. init must run before entities are
 * accepted, and each updater scans existing entities before subscribing to change events until
 * destroy.
 */
package com.zalrafen.phone.ride.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.data.MapData;
import com.zalrafen.phone.ride.data.RideMapData;
import com.zalrafen.phone.ride.data.RouteMapData;
import com.zalrafen.phone.ride.data.repository.IEntity;
import com.zalrafen.phone.ride.data.repository.IRideEntity;
import com.zalrafen.phone.ride.data.repository.IRouteEntity;
import com.zalrafen.phone.ride.data.repository.couchbase.CBTypedRepository;
import com.zalrafen.phone.ride.data.repository.couchbase.CBUtils;
import com.zalrafen.phone.ride.data.repository.couchbase.CouchManager;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.receivers.DownloadState;
import com.zalrafen.phone.ride.utils.DownloadRouteFiles;
import com.zalrafen.phone.ride.utils.FileUtils;
import com.zalrafen.phone.ride.utils.ImageFromMapLoader;
import com.zalrafen.phone.ride.utils.UIUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Shared through the static instance, though the public constructor allows more; every object owns
 * its own background thread.
 */
public class AutomaticDataDownloader {
    /**
     * Created during class initialization, so the background thread starts the first time the
     * class is used.
     */
    public static final AutomaticDataDownloader instance = new AutomaticDataDownloader();

    /**
     * Delay in milliseconds after a new READY entity. Each arrival removes and reposts the
     * runnable, so a burst of changes is processed once, 300 ms after the last one.
     */
    private static final int DOWNLOAD_NEW_ITEM_DELAY = 300;
    /**
     * Longer 3000 ms wait used only after thumbnail rendering fails, before the queue is processed
     * again.
     */
    private static final int DOWNLOAD_PENDING_ITEM_DELAY = 3000;

    /**
     * Guarded by this object's monitor in addToPendingList and downloadPendingMapData; duplicates
     * are detected with MapData equality through contains.
     */
    public final List<MapData> pendingDownloadsList = new ArrayList<>();
    /**
     * Holds getDataIdentifier keys for items whose download or rendering has started and not yet
     * reported back. Such items are not queued again and not rendered a second time.
     */
    public Set<String> downloadInProgressIdsSet = new HashSet<>();
    public Context context;
    /**
     * Checked by the validate methods and the runnable; false before init and after destroy.
     */
    public boolean initialized;
    public Handler backgroundHandler;
    /**
     * Kept as a single object so removeCallbacks can cancel a scheduled run before a new one is
     * posted.
     */
    public final Runnable downloadPendingRunnable = new Runnable() {
        @Override
        public void run() {
            // A run posted before destroy still fires, but this check makes it do nothing.
            if (!initialized) {
                return;
            }
            downloadPendingMapData();
        }
    };

    /**
     * Make each updater start once, and let destroy remove a listener only if it was added.
     */
    public boolean rideUpdaterStarted;
    public boolean routeUpdaterStarted;

    /**
     * Starts the looper thread that runs every batch posted through backgroundHandler.
     */
    public AutomaticDataDownloader() {
        // Background thread that processes the pending downloads
        HandlerThread broadcastThread = new HandlerThread("AutomaticDataDownloaderThread");
        // The thread must be started before getLooper; otherwise there is no looper to hand to the
        // Handler.
        broadcastThread.start();
        backgroundHandler = new Handler(broadcastThread.getLooper());
    }

    /**
     * Drops queued items and in-progress marks, cancels a scheduled batch and unsubscribes from
     * both repositories; init can enable the object again afterwards.
     */
    public void destroy() {
        initialized = false;
        pendingDownloadsList.clear();
        downloadInProgressIdsSet.clear();
        backgroundHandler.removeCallbacks(downloadPendingRunnable);

        if (rideUpdaterStarted) {
            CouchManager.instance.getRidesRepository().removeEntityChangedListener(rideEntityChangedListener);
            rideUpdaterStarted = false;
        }

        if (routeUpdaterStarted) {
            CouchManager.instance.getRoutesRepository().removeEntityChangedListener(routeEntityChangedListener);
            routeUpdaterStarted = false;
        }
    }

    /**
     * Only the first call has effect. It keeps the application context rather than the caller's,
     * so a short-lived component passed in is not retained.
     */
    public void init(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        this.context = context.getApplicationContext();
    }

    /**
     * Validates every ride the repository's all-items query returns, then subscribes to later
     * changes. If init has not run, each validation returns at once, but the flag is still set and
     * the listener is still added.
     */
    public void startRidesUpdater() {
        if (rideUpdaterStarted) {
            return;
        }
        rideUpdaterStarted = true;

        Iterator<IRideEntity> entities = CouchManager.instance.getRidesRepository().getAllViewQuery().run().iterator();
        while (entities.hasNext()) {
            validateRideEntityData(entities.next());
        }
        CouchManager.instance.getRidesRepository().addEntityChangedListener(rideEntityChangedListener);
    }

    public void startRoutesUpdater() {
        if (routeUpdaterStarted) {
            return;
        }
        routeUpdaterStarted = true;

        // The same scan-then-subscribe order as for rides.
        Iterator<IRouteEntity> entities = CouchManager.instance.getRoutesRepository().getAllViewQuery().run().iterator();
        while (entities.hasNext()) {
            validateRouteEntityData(entities.next());
        }
        CouchManager.instance.getRoutesRepository().addEntityChangedListener(routeEntityChangedListener);
    }

    /**
     * Only READY rides are queued, as a single RideMapData built with the flag true; other
     * statuses are ignored until a later change event.
     */
    public void validateRideEntityData(IRideEntity iRideEntity) {
        if (!initialized) {
            return;
        }

        if (iRideEntity.getStatus() == IRideEntity.Status.READY) {
            RideMapData rideMapData = new RideMapData(context, iRideEntity, true);
            addToPendingList(rideMapData);

            // Removing before posting restarts the debounce, so there is never more than one
            // scheduled run.
            backgroundHandler.removeCallbacks(downloadPendingRunnable);
            backgroundHandler.postDelayed(downloadPendingRunnable, DOWNLOAD_NEW_ITEM_DELAY);
        }
    }

    public void validateRouteEntityData(IRouteEntity iRouteEntity) {
        if (!initialized) {
            return;
        }

        // Glasses-only routes get no file or thumbnail here.
        if (iRouteEntity.isGlassesOnlyRoute()) {
            return;
        }

        // Each READY route queues two items, built with the flag true and false, so both variants
        // are checked and downloaded separately.
        if (iRouteEntity.getStatus() == IRouteEntity.Status.READY) {
            RouteMapData routeMapData = new RouteMapData(context, iRouteEntity, true);
            addToPendingList(routeMapData);

            routeMapData = new RouteMapData(context, iRouteEntity, false);
            addToPendingList(routeMapData);

            backgroundHandler.removeCallbacks(downloadPendingRunnable);
            backgroundHandler.postDelayed(downloadPendingRunnable, DOWNLOAD_NEW_ITEM_DELAY);
        }
    }

    /**
     * Synchronized because it is called from repository listener threads and from rendering
     * callbacks while the background thread may be iterating the list. Items that are in progress
     * or already pending are dropped with a log line.
     */
    private synchronized void addToPendingList(MapData mapData) {
        //-------------- Check if already working on it ---------------------
        if (downloadInProgressIdsSet.contains(getDataIdentifier(mapData))) {
            PhoneLog.d(context, "Thumbnails", "Already WORKING ON IT id "
                    + CBUtils.getHumanReadableIdentifier((IEntity) mapData.getData())
                    + " Ignoring - " + getDataIdentifier(mapData), null);
            return;
        }

        //-------------- Check if already in pending queue --------------------
        if (pendingDownloadsList.contains(mapData)) {
            PhoneLog.d(context, "Thumbnails", "Id "
                    + CBUtils.getHumanReadableIdentifier((IEntity) mapData.getData()) + " already in pending", null);
            return;
        }
        pendingDownloadsList.add(mapData);
    }


    /**
     * Runs on the background thread and holds the monitor for the whole batch, so additions from
     * other threads wait until iteration and clearing are done.
     */
    private void downloadPendingMapData() {
        synchronized (this) {
            for (MapData mapData : pendingDownloadsList) {
                downloadSingleMapData(mapData);
            }

            pendingDownloadsList.clear();
        }
    }

    /**
     * Chooses one of four outcomes: placeholder image, route download, map rendering, or nothing
     * when both the file and the thumbnail already exist.
     */
    private void downloadSingleMapData(MapData mapData) {
        //----------------- Check if thumbnail already valid ---------------------
        boolean thumbnailExists = isThumbnailExists(mapData);

        //---------------- Check if route file already exists ---------------
        File file = null;
        boolean routeFileExists = false;
        String pos = mapData.getRouteUrl();
        String fileName = null;
        // An explicit file name wins. Otherwise the last URL segment is used, e.g.
        // ".../maps/track.gpx" gives "track.gpx"; with no slash, lastIndexOf is -1 and
        // substring(0) keeps the whole string.
        if (mapData.getRouteFilename() != null) {
            fileName = FileUtils.decodeUrl(mapData.getRouteFilename());
        } else if (pos != null) {
            fileName = FileUtils.decodeUrl(pos.substring(pos.lastIndexOf("/") + 1));
        }
        if (fileName != null) {
            file = new File(mapData.getPath(), fileName);
        }
        // A zero-length file counts as missing, so an empty earlier download is fetched again.
        if (file != null && file.exists() && file.length() > 0) {
            routeFileExists = true;
        }

        final IEntity mapDataOwner = (IEntity) mapData.getData();
        if (!routeFileExists) {
            // Only rides report location data; routes are assumed to have it.
            boolean hasLocationData = true;
            if (mapDataOwner instanceof IRideEntity) {
                hasLocationData = ((IRideEntity) mapDataOwner).hasLocationData();
            }

            if (!hasLocationData || mapData.getRouteUrl() == null) {
                if (!thumbnailExists) {
                    // Save NO DATA bitmap
                    String noDataThumbnailPath = FileUtils.getThumbnailImagePath(context) + mapData.getId() + ".jpg";

                    saveNoDataBitmap(noDataThumbnailPath);

                    //Update thumbnailPath
                    if (mapDataOwner instanceof IRideEntity) {
                        PhoneLog.i(context, "Thumbnails", "Setting ride thumbnailPath for "
                                + CBUtils.getHumanReadableIdentifier(mapDataOwner) + " to path: " + noDataThumbnailPath
                                + "(Previous: " + ((IRideEntity) mapDataOwner).getThumbnailPath() + ")");
                        ((IRideEntity) mapDataOwner).setThumbnailPath(noDataThumbnailPath);
                    }
                    if (mapDataOwner instanceof IRouteEntity) {
                        PhoneLog.i(context, "Thumbnails", "Setting route thumbnailPath for "
                                + CBUtils.getHumanReadableIdentifier(mapDataOwner) + " to path: " + noDataThumbnailPath
                                + "(Previous: " + ((IRouteEntity) mapDataOwner).getThumbnailPath() + ")");
                        ((IRouteEntity) mapDataOwner).setThumbnailPath(noDataThumbnailPath);
                    }
                }
                PhoneLog.i(context, "Thumbnails", "No route data for id: "
                        + CBUtils.getHumanReadableIdentifier(mapDataOwner)
                        + " - STOPPED WORKING ON IT - " + getDataIdentifier(mapData));
                // The item may never have been marked, in which case this removal has no effect.
                downloadInProgressIdsSet.remove(getDataIdentifier(mapData));
                return;
            } else {
                // Only the reduced variant goes on to rendering, from the download callback.
                downloadRouteFile(mapData);
                // downloadRouteFile will call generateThumbnailForMapData if needed
            }
        } else if (!thumbnailExists) { // Route exists but image doesn't
            // The file is already present, so rendering can start right away without a download.
            generateThumbnailForMapData(mapData);
        }
    }

    /**
     * Marks the item before starting the download, so re-queue attempts during it are ignored.
     * PROGRESS updates are not logged. FAILED only clears the mark, and the item is queued again
     * on its entity's next change event.
     */
    private void downloadRouteFile(final MapData mapData) {
        PhoneLog.i(context, "Thumbnails",
                "downloadRouteFile for id " + CBUtils.getHumanReadableIdentifier((IEntity) mapData.getData())
                        + " - START WORKING ON IT - " + getDataIdentifier(mapData));
        downloadInProgressIdsSet.add(getDataIdentifier(mapData));

        DownloadRouteFiles.DownloadListener<MapData> downloadListener = new DownloadRouteFiles.DownloadListener<MapData>() {
            @Override
            public void downloadRouteData(MapData data, DownloadState status, int progress) {
                final Object mapDataOwner = mapData.getData();

                if (status != DownloadState.PROGRESS) {
                    PhoneLog.i(context, "Thumbnails",
                            "downloadRouteData status for id [" + CBUtils.getHumanReadableIdentifier((IEntity) mapDataOwner)
                            + "] is " + status + " load reduced=" + mapData.isLoadReducedRoute());
                }
                if (status == DownloadState.FAILED) {
                    PhoneLog.i(context, "Thumbnails",
                            "downloadRouteData (FAILED) downloading file for id: "
                                    + CBUtils.getHumanReadableIdentifier((IEntity) mapDataOwner)
                                    + " - STOPPED WORKING ON IT - " + getDataIdentifier(mapData));
                    downloadInProgressIdsSet.remove(getDataIdentifier(mapData));
                } else if (status == DownloadState.COMPLETED || status == DownloadState.COMPLETED_NO_NEED
                        || status == DownloadState.COMPLETED_BITMAP) {
                    PhoneLog.i(context, "Thumbnails",
                            "downloadRouteData (" + status + ") downloading file for id: "
                                    + CBUtils.getHumanReadableIdentifier((IEntity) mapDataOwner)
                                    + " - STOPPED WORKING ON IT - " + getDataIdentifier(mapData));
                    // The mark must be cleared first, because generateThumbnailForMapData refuses
                    // items that are still marked.
                    downloadInProgressIdsSet.remove(getDataIdentifier(mapData));

                    // Of the two route variants, only the one reporting isLoadReducedRoute
                    // triggers rendering; the other only stores its file.
                    if (mapData.isLoadReducedRoute()) {
                        generateThumbnailForMapData(mapData);
                    }
                }
            }
        };
        DownloadRouteFiles.download(context, downloadListener, mapData);
    }

    /**
     * Checks again because it is called from download callbacks as well as from the batch. It
     * renders the map at the item's dimensions with 12 dp camera padding and no map padding.
     */
    private void generateThumbnailForMapData(final MapData mapData) {
        if (isThumbnailExists(mapData)) {
            PhoneLog.d(context, "Thumbnails",
                    "generateThumbnailForMapData Thumbnail already exists, ignoring request for Id "
                            + CBUtils.getHumanReadableIdentifier((IEntity) mapData.getData()), null);
            return;
        }

        if (downloadInProgressIdsSet.contains(getDataIdentifier(mapData))) {
            PhoneLog.i(context, "Thumbnails", "unable to generate image for Id "
                    + CBUtils.getHumanReadableIdentifier((IEntity) mapData.getData()) + " download already in progress");
            return;
        }

        PhoneLog.i(context, "Thumbnails",
                "generateThumbnailForMapData for id " + CBUtils.getHumanReadableIdentifier((IEntity) mapData.getData())
                        + " - START WORKING ON IT - " + getDataIdentifier(mapData));
        downloadInProgressIdsSet.add(getDataIdentifier(mapData));

        Rect dimension = mapData.getMapDimensions();
        int padding = UIUtils.dpToPixels(context, 12.0F);
        final IEntity data = (IEntity) mapData.getData();
        ImageFromMapLoader.build().load(mapData)
                .setDimensions(dimension.width(), dimension.height())
                .setCameraPadding(padding)
                .setMapPadding(0, 0, 0, 0)
                .into(new ImageFromMapLoader.Target() {
                    @Override
                    public void loadFailed(String error) {
                        PhoneLog.e(context, "Thumbnails", "Thumbnail failed with error '" + error
                                + "' to create for id " + CBUtils.getHumanReadableIdentifier((IEntity) mapData.getData())
                                + " - STOPPED WORKING ON IT - " + getDataIdentifier(mapData));
                        downloadInProgressIdsSet.remove(getDataIdentifier(mapData));

                        // A failed render clears the mark and re-queues the item with the longer
                        // delay, so rendering is retried every 3000 ms while it keeps failing.
                        addToPendingList(mapData);
                        backgroundHandler.removeCallbacks(downloadPendingRunnable);
                        backgroundHandler.postDelayed(downloadPendingRunnable, DOWNLOAD_PENDING_ITEM_DELAY);
                    }

                    @Override
                    public void onThumbnailCreated(String thumbnailPath) {
                        PhoneLog.i(context, "Thumbnails", "Thumbnail created for id "
                                + CBUtils.getHumanReadableIdentifier((IEntity) mapData.getData())
                                + " - STOPPED WORKING ON IT - " + getDataIdentifier(mapData));
                        downloadInProgressIdsSet.remove(getDataIdentifier(mapData));
                        // The two type checks are independent, so an entity implementing both
                        // interfaces gets the path set twice.
                        if (data instanceof IRideEntity) {
                            PhoneLog.i(context, "Thumbnails", "Setting ride thumbnailPath for "
                                    + CBUtils.getHumanReadableIdentifier((IEntity) mapData.getData()) + " to path: "
                                    + thumbnailPath + "(Previous: "
                                    + ((IRideEntity) data).getThumbnailPath() + ")");
                            ((IRideEntity) data).setThumbnailPath(thumbnailPath);
                        }
                        if (data instanceof IRouteEntity) {
                            PhoneLog.i(context, "Thumbnails", "Setting route thumbnailPath for "
                                    + CBUtils.getHumanReadableIdentifier((IEntity) mapData.getData()) + " to path: "
                                    + thumbnailPath + "(Previous: "
                                    + ((IRouteEntity) data).getThumbnailPath() + ")");
                            ((IRouteEntity) data).setThumbnailPath(thumbnailPath);
                        }
                    }
                });
    }

    /**
     * Identifier "abc" gives "abc-true" for the reduced variant and "abc-false" for the other, so
     * the two are tracked separately.
     */
    private String getDataIdentifier(MapData mapData) {
        return mapData.getId() + "-" + mapData.isLoadReducedRoute();
    }

    /**
     * A null path, a missing file or a zero-length file all count as no thumbnail. Entities of
     * neither type always report false. The route check runs second, so its path wins if both
     * types apply.
     */
    private boolean isThumbnailExists(MapData mapData) {
        boolean thumbnailExists = false;

        final Object tData = mapData.getData();
        String thumbnailPath = null;
        if (tData instanceof IRideEntity) {
            thumbnailPath = ((IRideEntity) tData).getThumbnailPath();
        }
        if (tData instanceof IRouteEntity) {
            thumbnailPath = ((IRouteEntity) tData).getThumbnailPath();
        }
        if (thumbnailPath != null) {
            File file = new File(thumbnailPath);
            if (file.exists() && file.length() > 0) {
                thumbnailExists = true;
            }
        }
        return thumbnailExists;
    }

    /**
     * Only changes trigger validation; additions and deletions are ignored by this listener.
     */
    public CBTypedRepository.EntityChangeListener<IRideEntity> rideEntityChangedListener = new CBTypedRepository.EntityChangeListener<IRideEntity>() {
        @Override
        public void onEntityAdded(IRideEntity entity, boolean allDocumentsAdded) {
        }

        @Override
        public void onEntityChanged(IRideEntity entity, boolean allDocumentsAdded) {
            validateRideEntityData(entity);
        }

        @Override
        public void onEntityDeleted(IRideEntity entity, boolean allDocumentsAdded) {
        }
    };

    /**
     * Mirrors the ride listener, passing changed routes to validateRouteEntityData.
     */
    public CBTypedRepository.EntityChangeListener<IRouteEntity> routeEntityChangedListener = new CBTypedRepository.EntityChangeListener<IRouteEntity>() {
        @Override
        public void onEntityAdded(IRouteEntity entity, boolean allDocumentsAdded) {
        }

        @Override
        public void onEntityChanged(IRouteEntity entity, boolean allDocumentsAdded) {
            validateRouteEntityData(entity);
        }

        @Override
        public void onEntityDeleted(IRouteEntity entity, boolean allDocumentsAdded) {
        }
    };

    /**
     * Decodes the bundled placeholder drawable and writes it as a JPEG at the given path, deleting
     * any older file first.
     */
    private void saveNoDataBitmap(String thumbPath) {

        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_route_no_data);

        File file = new File(thumbPath);
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(file);
            // Quality 60 on the 0–100 JPEG scale.
            bmp.compress(Bitmap.CompressFormat.JPEG, 60, out);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally, so it is released even when compress throws a
            // runtime exception.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
