/*
 * Uploads finished rides that are queued as post-ride entities in the local database. A live query
 * over ready-to-post entries calls scheduleSync on every change. syncNow walks the ready entries:
 * it marks those at MAX_RETRIES as UPLOAD_FAILED, skips discarded, not-ready or submitted ones,
 * and posts the rest once 30 s have passed since their last retry. Posting is a chain of async
 * steps: postEntity sets UPLOADING and resolves the file path, uploadRideForPath sends the file,
 * uploadLogsForPath sends any rating, and uploadCompletedForPath marks the entry submitted and
 * removes its folder.
 */
package com.zalrafen.phone.ride.sync.handlers;

import com.zalrafen.phone.ride.data.repository.DataChangedListener;
import com.zalrafen.phone.ride.data.repository.IChangeEvent;
import com.zalrafen.phone.ride.data.repository.ILiveQuery;
import com.zalrafen.phone.ride.data.repository.IPostRideEntity;
import com.zalrafen.phone.ride.data.repository.IRideEntity;
import com.zalrafen.phone.ride.data.repository.couchbase.CouchManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.sync.ServerSyncService;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.FileUtils;
import com.zalrafen.phone.ride.utils.UIUtils;

import java.io.File;
import java.util.List;

public class RidesSyncHandler extends ServerSyncHandler implements DataChangedListener<IPostRideEntity> {
    /**
     * The minimum gap between attempts for one entity, compared against getLastRetryTime in
     * syncNow.
     */
    public static final long RETRY_DELAY_MILLIS = 30 * 1000; // 30 seconds
    /**
     * Once an entity reaches this count, its ride is marked UPLOAD_FAILED and no longer posted by
     * syncNow.
     */
    public static final int MAX_RETRIES = 6;
    /**
     * Timeout in milliseconds passed to uploadRide.
     */
    public static final int HTTP_REQUEST_TIMEOUT = 15000;//15 Seconds

    /**
     * Started in the constructor and stopped in onDestroy; every change it reports leads to
     * scheduleSync.
     */
    public final ILiveQuery<IPostRideEntity> liveQuery;

    public RidesSyncHandler(ServerSyncService service) {
        super(service);
        liveQuery = CouchManager.instance.getPostRidesRepository().getAllReadyToPostQuery().toLiveQuery();
        liveQuery.addChangeListener(this);
        liveQuery.start();
    }

    /**
     * Example: an entity with 2 retries whose ride is not READY has its status set to UPLOADING
     * and saved, its upload timestamp updated, and then the ride file sent.
     */
    private void postEntity(final IPostRideEntity postRideEntity) {
        String localRideFilepath = postRideEntity.getLocalRideFilepath();
        int retriesCount = postRideEntity.getRetriesCount();
        final IRideEntity rideEntity = postRideEntity.getRideEntity();
        
        // A ride that is already READY is only marked submitted, so it drops out of future runs
        // without another request.
        if(rideEntity.getStatus() == IRideEntity.Status.READY) {
            // Already done
            // make sure no further requests
            PhoneLog.d(service, "RidesSync", "Ride " + rideEntity.getRideName() + " ID=" + rideEntity.getRideId() + " Already in status ready, but trying to post",null);
            postRideEntity.setSubmitted(true);
            postRideEntity.save();
            return;
        }
        // At or past MAX_RETRIES the ride is marked UPLOAD_FAILED and nothing is sent.
        if(retriesCount >= MAX_RETRIES) {
            //Reached max retries
            rideEntity.setStatus(IRideEntity.Status.UPLOAD_FAILED);
            rideEntity.save();
            postRideEntity.save();
            return;
        }
        PhoneLog.i(service, "RidesSync", "Ride " + rideEntity.getRideName() + " setting status uploading Filename=" + localRideFilepath);
        rideEntity.setStatus(IRideEntity.Status.UPLOADING);
        rideEntity.save();

        // The status and timestamp are saved before the network call, so they persist even if the
        // request never completes.
        postRideEntity.updateUploadTimestamp();
        postRideEntity.save();

        // The path is rebuilt from the pending-sync rides directory plus the base name of the
        // pending upload filename, for example ".../ride1.dat" becomes that directory followed by
        // "ride1.dat". This assumes the directory string ends with a separator.
        if(localRideFilepath == null){
            String filename = postRideEntity.getRideEntity().getPendingUploadFilename();
            localRideFilepath = new File(filename).getName();
            localRideFilepath = FileUtils.getPendingSyncRidesDir(service) + localRideFilepath;
            String msg = "uploadRide: failed to retrieve local ride filepath, regenerating" +
                    " for ride " + postRideEntity.getRideEntity().getRideId() +
                    " name: " + postRideEntity.getRideEntity().getRideName() +
                    " Time: " + postRideEntity.getRideEntity().getRideStartLocalTime() +
                    " Filepath: " + localRideFilepath;
            PhoneLog.e(service, "RidesSync", msg);
            postRideEntity.setLocalRideFilepath(localRideFilepath);
        }
        uploadRideForPath(postRideEntity, localRideFilepath);
    }

    /**
     * Final step: marks the entity submitted, deletes the folder that held the ride file, and
     * refreshes the user's statistics 2 s later on the background handler.
     */
    private void uploadCompletedForPath(IPostRideEntity postRideEntity) {
        postRideEntity.getRideEntity().getStatus();
        postRideEntity.setSubmitted(true);
        postRideEntity.save();

        // posted successfully, we can remove file
        String path = postRideEntity.getLocalRideFilepath();
        // The path must contain "/"; for example "/d/ride1/log.dat" becomes "/d/ride1".
        path = path.substring(0, path.lastIndexOf("/"));
        File rideFolder = new File(path);
        // File.delete removes a directory only when it is empty.
        rideFolder.delete();

        UIUtils.backgroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ManagerFactory.accountManager.updateUserStatistics();
            }
        }, 2000);


    }

    private void uploadLogsForPath(final IPostRideEntity postRideEntity) {
        // A rating of -1 means there is no feedback, so the chain goes straight to completion.
        if(postRideEntity.getRating() == -1) { // no rating to send
            uploadCompletedForPath(postRideEntity);
            return;
        }

        // send feedback to server
        ZalrafenApi.uploadRideFeedback(service, postRideEntity.getUserRemarks(), postRideEntity.getRideEntity().getRideId(),
                postRideEntity.getRating(), postRideEntity.getFeatures(), null, new ZalrafenApi.RequestCompleted<String>() {
                    @Override
                    public void RequestFailed(String errorMessage) {
                        PhoneLog.e(service, "RidesSync", "Feedback posting failed: " + errorMessage);
                        // The entity stays unsubmitted, so a later run posts it again; the ride
                        // file is already deleted by then, so uploadRideForPath moves straight to
                        // this feedback step.
                        service.syncError(); // retry later...
                    }

                    @Override
                    public void RequestCompleted(String result) {
                        uploadCompletedForPath(postRideEntity);
                    }
                });
    }
    
    private void uploadRideForPath(final IPostRideEntity postRideEntity, String rideFilePath) {
        final File file = new File(rideFilePath);
        // Past MAX_RETRIES the attempt is only logged and skipped.
        if(postRideEntity.getRetriesCount() > MAX_RETRIES){
            PhoneLog.i(service, "RidesSync", "Failed to upload ride [" + rideFilePath +
                    "] to the server after " + postRideEntity.getRetriesCount() + " retries");
            return;
        }

        // A missing file is treated as already uploaded, which is how a retry resumes at the
        // feedback step after an earlier run sent and deleted the file.
        if (!file.exists()) {//failed to find ride log file
            uploadLogsForPath(postRideEntity);
            return;
        }
        ZalrafenApi.uploadRide(service.getApplicationContext(), postRideEntity, file, new ZalrafenApi.RequestCompleted<String>() {
            @Override
            public void RequestFailed(String errorMessage) {
                PhoneLog.e(service, "RidesSync", "uploadRide: failed : " + errorMessage);
                // The failure is counted and saved; the next attempt waits for both the 60 s
                // syncError run and the 30 s retry gap.
                service.syncError();//retry later...
                postRideEntity.addRetry();
                postRideEntity.save();
            }

            @Override
            public void RequestCompleted(String result) {
                PhoneLog.i(service, "RidesSync", "uploadRide requestCompleted");
                // Feedback is sent only after the local file is deleted; if deletion fails, the
                // entity stays unsubmitted and the still-present file is uploaded again on the
                // next run.
                if (file.delete()) {
                    uploadLogsForPath(postRideEntity);
                } else {
                    String msg = "uploadRide: failed : failed to delete ride file [" + postRideEntity.getLocalRideFilepath() + "]";
                    PhoneLog.e(service, "RidesSync", msg);
                    service.syncError();//retry later...
                }
            }
        }, HTTP_REQUEST_TIMEOUT);
    }

    @Override
    public void changed(IChangeEvent<IPostRideEntity> event) {
        // Any change to the ready-to-post set schedules a sync in 200 ms.
        service.scheduleSync();
    }

    @Override
    public void onDestroy() {
        liveQuery.removeChangeListener(this);
        liveQuery.stop();
    }

    @Override
    public boolean syncNow() {
        //get list of ready to sync rides
        List<IPostRideEntity> readyRides = CouchManager.instance.getPostRidesRepository().getAllReadyToPostEntities();
        if(readyRides.isEmpty()) {
            return false;
        }
        PhoneLog.i(service, "RidesSync", "Sync rides in background started");
        for (IPostRideEntity rideEntity : readyRides) {
            // Check if the ride is over max retries
            if(rideEntity.getRetriesCount() >= MAX_RETRIES) {
                IRideEntity ride = rideEntity.getRideEntity();
                PhoneLog.i(service, "RidesSync", "Ride " + ride.getRideId() + " Reached max retries");
                if(ride.getStatus() != IRideEntity.Status.UPLOAD_FAILED) {
                    ride.setStatus(IRideEntity.Status.UPLOAD_FAILED);
                    ride.save();
                }
                continue;
            }

            // Time to retry has passed
            boolean timeToSync = System.currentTimeMillis() - rideEntity.getLastRetryTime() > RETRY_DELAY_MILLIS;
            String rideName = rideEntity.getRideName();
            PhoneLog.i(service, "RidesSync", "Ride " + rideName + " Time to sync passed: " + timeToSync);
            
            // Discarded entries are flagged as submitted; these, and entries that are not ready or
            // already submitted, are skipped.
            if(rideEntity.isDiscarded() || !rideEntity.isReadyToPost() || rideEntity.isSubmitted()) {
                if(rideEntity.isDiscarded()) {
                    rideEntity.setSubmitted(true);
                }

                continue;
            }
            if(timeToSync) {
                PhoneLog.i(service, "RidesSync", "Ride " + rideName + " posting now");
                postEntity(rideEntity);
            }
            else {
                // Retry delay not reached yet, try again later
                PhoneLog.i(service, "RidesSync", "Ride " + rideName + " sync delayed");
                // While any ride is waiting for its retry gap, the next run is set 60 s out,
                // replacing the periodic run queued earlier.
                service.syncError();
            }

        }

        return true;
    }
}
