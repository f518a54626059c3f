/*
 * Exposes a stored route as typed getters and setters, each reading or writing one property
 * through the CBEntity helpers with a constant of the nested Properties enum as the key.
 * Enum-valued properties are read with UNKNOWN as the fallback, and the update time is kept as
 * epoch milliseconds parsed from a string. setOnGlasses ties two flags together, clearing the
 * require-update flag when the route is marked as on the glasses.
 */
package com.zalrafen.phone.ride.data.repository.couchbase;

import com.zalrafen.phone.ride.data.repository.IRouteEntity;
import com.zalrafen.phone.ride.utils.UIUtils;

import java.util.Date;

public class CBRouteEntity extends CBEntity implements IRouteEntity {

    public CBRouteEntity(DocumentData metaData) {
        super(metaData);
    }

    @Override
    public Difficulty getDifficulty() {
        // UNKNOWN is the default handed to getEnum, so callers get a value rather than null;
        // getStatus works the same way.
        return getEnum(Difficulty.values(),Properties.difficulty,Difficulty.UNKNOWN);
    }

    @Override
    public float getElevationGain() {
        return getFloat(Properties.elevationGain);
    }

    @Override
    public boolean getFavorite() {
        return getBoolean(Properties.favorite);
    }

    @Override
    public float getLengthMeters() {
        return getFloat(Properties.lengthMeters);
    }

    @Override
    public String getName() {
        return getString(Properties.name);
    }

    @Override
    public String getPrivacy() {
        return getString(Properties.privacy);
    }

    @Override
    public String getReducedRouteUrl() {
        return getString(Properties.reducedRouteUrl);
    }

    @Override
    public String getRouteFilenameOnGlasses() {
        return getString(Properties.filenameOnGlasses);
    }

    @Override
    public String getRouteUrl() {
        return getString(Properties.routeUrl);
    }

    @Override
    public Status getStatus() {
        return getEnum(Status.values(),Properties.status,Status.UNKNOWN);
    }

    @Override
    public String getThumbnailPath() {
        return getString(Properties.thumbnailPath);
    }

    @Override
    public String getTimeString() {
        return getString(Properties.time);
    }

    /**
     * Epoch milliseconds as written by setUpdateTimeString.
     */
    @Override
    public long getUpdateTime() {
        return getLong(Properties.updateTime);
    }

    @Override
    public Date getUpdateTimeAsDate() {
        // Wraps the stored milliseconds; a stored 0, which setUpdateTimeString writes for a string
        // it could not parse, gives the Unix epoch.
        return new Date(getUpdateTime());
    }

    @Override
    public boolean isGlassesOnlyRoute() {
        return getBoolean(Properties.glassesOnlyRoute);
    }

    @Override
    public boolean isGlassesRequireUpdate() {
        return getBoolean(Properties.glassesRequireUpdate);
    }

    @Override
    public boolean isOnGlasses() {
        return getBoolean(Properties.onGlasses);
    }

    @Override
    public boolean isReducedRouteFileDownloaded() {
        return getBoolean(Properties.reducedRouteFileDownloaded);
    }

    @Override
    public boolean isRouteFileDownloaded() {
        return getBoolean(Properties.routeFileDownloaded);
    }

    @Override
    public boolean isUploadingToGlasses() {
        // Backed by the property named updating, not one named after this method.
        return getBoolean(Properties.updating);
    }

    @Override
    public void setDifficulty(Difficulty diff) {
        setValue(Properties.difficulty, diff);
    }

    @Override
    public void setElevationGain(float meters) {
        setValue(Properties.elevationGain,meters);
    }

    @Override
    public void setFavorite(boolean favorite) {
        setValue(Properties.favorite,favorite);
    }

    @Override
    public void setLengthMeters(float meters) {
        setValue(Properties.lengthMeters,meters);
    }

    @Override
    public void setName(String name) {
        setValue(Properties.name,name);
    }

    @Override
    public void setPrivacy(String privacy) {
        setValue(Properties.privacy,privacy);
    }

    @Override
    public void setReducedRouteFileDownloaded(boolean downloaded) {
        setValue(Properties.reducedRouteFileDownloaded, downloaded);
    }

    @Override
    public void setThumbnailPath(String path) {
        setValue(CBRideEntity.Properties.thumbnailPath,path);
    }

    @Override
    public void setReducedRouteUrl(String url) {
        setValue(Properties.reducedRouteUrl,url);
    }

    @Override
    public void setRouteFileDownloaded(boolean downloaded) {
        setValue(Properties.routeFileDownloaded, downloaded);
    }

    @Override
    public void setRouteFilenameOnGlasses(String filename) {
        setValue(Properties.filenameOnGlasses,filename);
    }

    @Override
    public void setRouteUrl(String url) {
        setValue(Properties.routeUrl, url);
    }

    @Override
    public void setStatus(Status newStatus) {
        setValue(Properties.status, newStatus);
    }

    @Override
    public void setTimeString(String time) {
        setValue(Properties.time,time);
    }

    @Override
    public void setUpdateTimeString(String dateString) {
        // Parses with a seconds-precision pattern that has no fraction and no zone suffix, unlike
        // the ride parser's pattern.
        Date date = UIUtils.formatStringToDate(dateString,"yyyy-MM-dd'T'HH:mm:ss");
        long time = 0;
        // If parsing yields null, 0 is stored, so the old update time is overwritten rather than
        // kept.
        if (date != null) {
            time = date.getTime();
        }
        setValue(Properties.updateTime,time);
    }

    @Override
    public void setGlassesOnlyRoute(boolean isGlassesOnly) {
        setValue(Properties.glassesOnlyRoute, isGlassesOnly);
    }

    @Override
    public void setOnGlasses(boolean on) {
        // The require-update flag is cleared only when setValue returns true and on is true;
        // setting on to false never touches it.
        if (setValue(Properties.onGlasses, on)) {
            if (on) {
                setGlassesRequireUpdate(false);
            }
        }
    }

    @Override
    public void setUploadingToGlasses(boolean uploading) {
        setValue(Properties.updating, uploading);
    }

    @Override
    public void setGlassesRequireUpdate(boolean value) {
        setValue(Properties.glassesRequireUpdate,value);
    }

    /**
     * Keys for each stored route property, passed by the getters and setters above to the CBEntity
     * helpers.
     */
    public enum Properties {
        difficulty,
        elevationGain,
        favorite,
        name,
        originalUrl,
        reducedRouteUrl,
        privacy,
        routeUrl,
        status,
        time,
        lengthMeters,
        updateTime,
        onGlasses,
        glassesOnlyRoute,
        routeFileDownloaded,
        reducedRouteFileDownloaded,
        filenameOnGlasses,
        glassesRequireUpdate,
        updating,
        thumbnailPath;
    }
}
