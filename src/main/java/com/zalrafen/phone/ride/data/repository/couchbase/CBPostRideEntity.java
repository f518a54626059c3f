/*
 * Stores a post-ride record as properties of one document, keyed by the names of the Properties
 * constants. The record holds rating, remarks, feature counts, file paths, retry bookkeeping and
 * readiness flags. It links to its ride only by id and resolves the ride through the rides
 * repository on every call. Every setter goes through setValue, so each change is written to the
 * document and followed by a delayed save.
 */
package com.zalrafen.phone.ride.data.repository.couchbase;

import com.zalrafen.phone.ride.data.repository.IPostRideEntity;
import com.zalrafen.phone.ride.data.repository.IRideEntity;

import java.util.Map;

/**
 * Couch DB Entity for PostRide
 */
public class CBPostRideEntity extends CBEntity implements IPostRideEntity {

    /**
     * Constant names are the stored property keys, and the repository's views read readyToPost,
     * submitted, discarded and rideEntityId by these names, so renaming one leaves existing
     * documents unread.
     */
    enum Properties {
        rideEntityId,
        rating,
        userRemarks,
        features,
        rideFilepath,
        logsFilepath,
        rideName,
        discarded,
        retries,
        submitted,
        lastRetryTime,
        readyToPost
    }

    public CBPostRideEntity(DocumentData documentData) {
        super(documentData);
    }

    @Override
    public void addRetry() {
        // The count is read with a default of 0, so a record never retried goes from absent to 1.
        int newRetries = getRetriesCount() + 1;
        setValue(Properties.retries, newRetries);
    }

    @Override
    public Map<String, Integer> getFeatures() {
        return getMap(Properties.features);
    }

    @Override
    public long getLastRetryTime() {
        return getLong(Properties.lastRetryTime);
    }

    @Override
    public String getLocalRideFilepath() {
        // null is the fallback, so an unset path returns null.
        return  getString(Properties.rideFilepath,null);

    }

    @Override
    public String getPendingUploadFilename() {
        IRideEntity rideEntity = getRideEntity();
        return rideEntity != null ? rideEntity.getPendingUploadFilename() : null;
    }

    @Override
    public int getRating() {
        return getInt(Properties.rating);
    }

    @Override
    public int getRetriesCount() {
        return getInt(Properties.retries, 0);
    }

    @Override
    public IRideEntity getRideEntity() {
        // The ride is looked up by the stored id on every call; no ride object is cached.
        return CouchManager.instance.getRidesRepository().getEntityById(getRideEntityId());
    }

    @Override
    public String getRideEntityId() {
        return getString(Properties.rideEntityId);
    }

    @Override
    public String getRideName() {
        String rideTitle = getString(Properties.rideName);
        // The name is copied in only when the ride exists; otherwise null is returned and the
        // lookup repeats on the next call.
        if(rideTitle == null)
        {
            // fall back to the ride's own name and store it
            IRideEntity rideEntity = getRideEntity();
            if(rideEntity != null)
            {
                rideTitle = rideEntity.getRideName();
                setRideName(rideTitle);
                // Forces an immediate save after setRideName has already scheduled a delayed one.
                save();
            }
        }

        return rideTitle;
    }

    @Override
    public String getUserRemarks() {
        return getString(Properties.userRemarks);
    }

    @Override
    public boolean isDiscarded() {
        return getBoolean(Properties.discarded);
    }

    @Override
    public boolean isReadyToPost() {
        // An absent value reads as false.
        return getBoolean(Properties.readyToPost,false);
    }

    @Override
    public boolean isSubmitted() {
        return getBoolean(Properties.submitted);
    }

    @Override
    public void resetRetries() {
        setValue(Properties.retries, 0);
    }

    @Override
    public void setDiscarded() {
        // Two separate writes, each with its own delayed save; the ready-to-sync view drops
        // discarded records whatever their readiness.
        setValue(Properties.discarded, true);
        setReadyToPost();
    }

    @Override
    public void setFeatures(Map<String, Integer> features) {
        setValue(Properties.features, features);
    }

    @Override
    public void setLocalRideFilepath(String localRideFilepath) {
        setValue(Properties.rideFilepath, localRideFilepath);
    }

    @Override
    public void setRating(int rating) {
        setValue(Properties.rating, rating);
    }

    @Override
    public void setReadyToPost(boolean state) {
        setValue(Properties.readyToPost, state);
    }

    @Override
    public void setRideEntity(IRideEntity rideEntity) {
        // rideEntity must be non-null, and only its id is stored.
        setValue(Properties.rideEntityId, rideEntity.getId());
    }

    @Override
    public void setRideName(String rideName) {
        setValue(Properties.rideName, rideName);
    }

    @Override
    public void setSubmitted(boolean submitted) {

        setValue(Properties.submitted, submitted);
        saveDelayed();
    }

    @Override
    public void setUserRemarks(String userRemarks) {
        setValue(Properties.userRemarks, userRemarks);
    }

    @Override
    public void updateUploadTimestamp() {
        // Stores wall-clock milliseconds since the epoch.
        setValue(Properties.lastRetryTime, System.currentTimeMillis());
    }

    @Override
    public void setReadyToPost() {
        setReadyToPost(true);
    }
}
