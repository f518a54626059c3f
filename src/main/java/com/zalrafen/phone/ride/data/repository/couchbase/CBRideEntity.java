/*
 * Wraps one stored ride document as an IRideEntity, reading and writing each field through
 * CBEntity's typed getters and setValue under the Properties keys. Most setters store their value
 * directly. Two derive extra fields: setServerStatus maps the server's status word onto the local
 * Status, and setPendingUploadFilename parses start time, distance, average speed and moving
 * seconds out of an upload file name. setStatus writes a sync log line only when setValue returns
 * true.
 */
package com.zalrafen.phone.ride.data.repository.couchbase;

import android.content.Context;

import com.zalrafen.phone.ride.data.repository.IRideEntity;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.utils.UIUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CBRideEntity extends CBEntity implements IRideEntity {
    public CBRideEntity(DocumentData documentData) {
        super(documentData);
    }

    @Override
    public boolean isSharedToStrava() {
        return getBoolean(Properties.sharedToStrava);
    }

    @Override
    public Privacy getPrivacy() {
        // A stored value that matches no Privacy constant, or no stored value, comes back as
        // Privacy.UNKNOWN through the fallback argument.
        return getEnum(Privacy.values(), Properties.privacy, Privacy.UNKNOWN);
    }

    @Override
    public String getRouteId() {
        return getString(Properties.routeId);
    }

    @Override
    public long getRideStartLocalTime() {
        return getLong(Properties.rideStartLocalTime);
    }

    @Override
    public Status getStatus() {
        return getEnum(Status.values(), Properties.status, Status.UNKNOWN);
    }

    @Override
    public float getDistanceMeters() {
        return getFloat(Properties.distanceMeters);
    }

    @Override
    public long getMovingTimeSecs() {
        // The stored number is read as an int and widened to long, so it holds the same range that
        // setMovingTimeSecs(int) can write.
        return getInt(Properties.movingTimeSecs);
    }

    @Override
    public String getReducedRouteUrl() {
        return getString(Properties.reducedRouteUrl);
    }

    @Override
    public float getAverageSpeedInKPH() {
        return getFloat(Properties.averageSpeed);
    }

    public String getRouteName() {
        return getString(Properties.routeName);
    }

    @Override
    public String getRideId() {
        return getString(Properties.rideId);
    }

    public Date getUpdateTime() {
        // The field holds epoch milliseconds, as written by setUpdateTime.
        return new Date(getLong(Properties.updateTime));
    }

    @Override
    public String getRideName() {
        return getString(Properties.name);
    }

    @Override
    public String getPendingUploadFilename() {
        return  getString(Properties.pendingUploadFilename);
    }

    public String getUserImageUrl() {
        return getString(Properties.userImageUrl);
    }

    public String getUserId() {
        return getString(Properties.userId);
    }

    @Override
    public String getThumbnailPath() {
        return getString(Properties.thumbnailPath);
    }

    @Override
    public void setSharedToStrava(boolean status) {
        setValue(Properties.sharedToStrava,status);
    }

    @Override
    public void setPrivacy(Privacy privacy) {
        setValue(Properties.privacy,privacy);
    }

    @Override
    public void setRouteId(String routeId) {
        setValue(Properties.routeId,routeId);
    }

    @Override
    public void setStatus(Status status) {
        // The log line is written only when setValue returns true, so calls that get false from
        // setValue leave no sync log entry.
        if (setValue(Properties.status,status))
            PhoneLog.i(CouchManager.instance.getContext(), "RidesSync", "[" + getId() + "] Ride name=" + getRideName() + " id=" + getRideId() + " setting status=" + status);
    }

    @Override
    public void setDistanceMeters(float distanceMeters) {
        setValue(Properties.distanceMeters,distanceMeters);
    }

    @Override
    public void setMovingTimeSecs(int secs) {
        setValue(Properties.movingTimeSecs,secs);
    }

    @Override
    public void setReducedRouteUrl(String url) {
        setValue(Properties.reducedRouteUrl,url);
    }

    @Override
    public void setAverageSpeedInKPH(double avgSpeed) {
        setValue(Properties.averageSpeed,avgSpeed);
    }

    @Override
    public void setRouteName(String routeName) {
        setValue(Properties.routeName,routeName);
    }

    @Override
    public void setRideName(String rideName) {
        setValue(Properties.name,rideName);
    }

    @Override
    public void setRideStartLocalTime(long timestamp) {
        setValue(Properties.rideStartLocalTime,timestamp);
    }

    @Override
    public void setRideId(String rideId) {
        setValue(Properties.rideId,rideId);
    }

    @Override
    public void setUpdateTime(Date updateTime) {
        // Stored as epoch milliseconds, so getUpdateTime can rebuild the Date from a long. A null
        // updateTime throws NullPointerException here before anything is stored.
        setValue(Properties.updateTime,updateTime.getTime());
    }

    public Date getLastStatsUpdateTime() {
        return new Date(getLong(Properties.lastStatsUpdateTime));
    }

    public void setLastStatsUpdateTime(Date updateDateTime) {
        setValue(Properties.lastStatsUpdateTime,updateDateTime);
    }

    @Override
    public void setServerStatus(String serverStatus)
    {
        // The raw server string is stored first, so it is kept even when it maps to no local
        // Status.
        setValue(Properties.serverStatus,serverStatus);

        Status status;
        // A null serverStatus throws NullPointerException at this switch, after the raw value has
        // already been stored.
        switch (serverStatus){
            case "ready":
                status = Status.READY;
                break;
            case "new":
                status = Status.NEW;
                break;
            case "processing":
                status = Status.PROCESSING;
                break;
            case "failed":
                status = Status.FAILED;
                break;
            case "deleted":
                status = Status.DELETED;
                break;
            default:
                // An unrecognised word such as "archived" leaves the local status as it was,
                // instead of clearing it.
                status = null;
        }
        if (status != null)
        setStatus(status);
    }

    @Override
    public void setPendingUploadFilename(Context context,String filename) {
        // The full name is stored before any parsing, so it is kept even when the name has the
        // wrong shape or fails to parse.
        setValue(Properties.pendingUploadFilename, filename);
        // name parts: start time, distance, avg speed, moving secs, and two more parts
        String [] args = filename.split("_");
        float distance;

        // Names that do not split into exactly six parts on "_" set no derived fields. For a
        // six-part name, args[1] "1200.5" becomes the distance, args[2] "18.2" the average speed
        // and args[3] "3600" the moving seconds.
        if (args.length != 6) return;
        // This parse is outside the try block, so a non-numeric distance part throws
        // NumberFormatException out of the method.
        distance = Float.parseFloat(args[1]);
        // Keeps only the text after the last "/" of the first part. When there is no "/",
        // lastIndexOf returns -1 and the whole part is used.
        String dateString = args[0].substring(args[0].lastIndexOf("/")+1);
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss-SSSZ");
            long rideStartTime = format.parse(dateString).getTime();
            setRideStartLocalTime(rideStartTime);
            setAverageSpeedInKPH(Double.parseDouble(args[2]));
            setDistanceMeters(distance);
            // Called after the start time, speed and distance are stored, so the default name is
            // built from this entity with those values already set.
            setRideName(UIUtils.getDefaultRideName(context,this));
            setValue(Properties.movingTimeSecs, Integer.parseInt(args[3]));
        }catch (Exception e)
        {
            // A parse failure partway through leaves the setters that already ran applied, and the
            // rest unset.
            e.printStackTrace();
        }

    }

    @Override
    public void setThumbnailPath(String thumbnailPath) {
        setValue(Properties.thumbnailPath, thumbnailPath);
    }

    @Override
    public boolean hasLocationData() {
        // Passes true as the fallback, so a ride with no stored flag counts as having location
        // data.
        return getBoolean(Properties.hasLocationData, true);
    }

    @Override
    public void setHasLocationData(boolean hasLocationData) {
        setValue(Properties.hasLocationData, hasLocationData);
    }

    public void setUserId(String userId) {
        setValue(Properties.userId, userId);
    }

    public void setUserImageUrl(String userImageUrl) {
        setValue(Properties.userImageUrl, userImageUrl);
    }

    /**
     * Each constant is the key for one stored ride property, passed to the CBEntity getters and to
     * setValue.
     */
    public enum Properties{
        rideId,
        updateTime,
        name,
        userImageUrl,
        userId,
        sharedToStrava,
        privacy,
        lastStatsUpdateTime,
        serverStatus,
        status,
        distanceMeters,
        movingTimeSecs,
        reducedRouteUrl,
        averageSpeed,
        rideStartLocalTime,
        pendingUploadFilename,
        routeId,
        routeName,
        thumbnailPath,
        hasLocationData;


    }
}
