/*
 * Posting record for one ride. It references the ride entity both as an object and by id, and
 * holds user input: name, remarks, rating and integer feature scores. It also keeps flags for
 * ready-to-post, submitted and discarded, a local ride file path, a pending upload filename, and a
 * retry count with the last retry time.
 */
package com.zalrafen.phone.ride.data.repository;

import java.util.Map;

public interface IPostRideEntity extends IEntity {

    IRideEntity getRideEntity();

    String getPendingUploadFilename();

    void setRideEntity(IRideEntity ridesEntity);

    boolean isSubmitted();

    void setSubmitted(boolean submitted);

    boolean isReadyToPost();

    void setReadyToPost(boolean readyToPost);

    void setReadyToPost();

    void setDiscarded();

    String getUserRemarks();

    void setUserRemarks(String userRemarks);

    int getRating();

    void setRating(int rating);

    Map<String, Integer> getFeatures();

    void setFeatures(Map<String, Integer> features);

    void addRetry();

    void resetRetries();

    int getRetriesCount();

    long getLastRetryTime();

    void updateUploadTimestamp();

    String getRideName();

    void setRideName(String rideName);

    String getRideEntityId();

    String getLocalRideFilepath();

    void setLocalRideFilepath(String localRideFilepath);

    boolean isDiscarded();
}
