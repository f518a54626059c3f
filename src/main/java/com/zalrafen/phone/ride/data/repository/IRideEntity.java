/*
 * Stored ride record holding name, start time, distance, moving time, average speed, status and
 * privacy enums, route link, reduced route URL, thumbnail, pending upload file, and Strava sharing
 * and location flags.
 */
package com.zalrafen.phone.ride.data.repository;

import android.content.Context;

import java.util.Date;

public interface IRideEntity extends IEntity {
    enum Privacy { PUBLIC, PRIVATE, UNKNOWN }
    /**
     * One enum covers both the upload-side values and the processing values.
     */
    enum Status { PENDING_POST, PENDING_UPLOAD, UPLOADING, CREATED, UPLOAD_FAILED, NEW, PROCESSING, READY, FAILED, DELETED, DISCARDED, UNKNOWN }

    String getRideName();

    void setRideName(String rideName);

    void setRouteName(String rideName);

    long getRideStartLocalTime();

    void setRideStartLocalTime(long time);

    float getDistanceMeters();

    void setDistanceMeters(float distanceMeters);

    long getMovingTimeSecs();

    /**
     * The setter takes an int while the getter returns a long, so a value set here is limited to
     * the int range.
     */
    void setMovingTimeSecs(int movingTimeSecs);

    /**
     * Takes the server status as a raw string, while getStatus and setStatus work with the Status
     * enum.
     */
    void setServerStatus(String status);

    Status getStatus();

    void setStatus(Status status);

    Privacy getPrivacy();

    void setPrivacy(Privacy privacy);

    boolean hasLocationData();

    void setHasLocationData(boolean hasLocation);

    boolean isSharedToStrava();

    void setSharedToStrava(boolean sharedToStrava);

    String getRideId();
    void setRideId(String rideId);

    float getAverageSpeedInKPH();

    /**
     * Takes a double while getAverageSpeedInKPH returns a float.
     */
    void setAverageSpeedInKPH(double averageSpeedInKPH);

    String getRouteId();
    void setRouteId(String routeId);

    String getReducedRouteUrl();

    void setReducedRouteUrl(String reducedRouteUrl);

    String getPendingUploadFilename();

    void setPendingUploadFilename(Context context, String filePath);

    String getThumbnailPath();

    void setThumbnailPath(String thumbnailPath);

    void setUpdateTime(Date updateTime);
}
