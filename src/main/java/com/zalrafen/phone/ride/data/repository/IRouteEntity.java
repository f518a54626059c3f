/*
 * Stored route record holding name, difficulty, length, elevation gain, favorite, privacy, status
 * and URLs. It also tracks flags for route files downloaded, on the glasses, uploading,
 * glasses-only and needing a glasses update, plus the filename on the glasses, a thumbnail path
 * and update time.
 */
package com.zalrafen.phone.ride.data.repository;

import com.zalrafen.phone.ride.R;

import java.util.Date;

public interface IRouteEntity extends IEntity {
    enum Status {
        NEW, PROCESSING, READY, FAILED, DELETED, UNKNOWN;

        /**
         * Lower-cases the input before matching, so "Ready" gives READY. Any text outside the five
         * cases, such as "archived", falls through to UNKNOWN. A null argument throws
         * NullPointerException from toLowerCase.
         */
        public static Status fromServerString(String statusStr) {
            switch (statusStr.toLowerCase()) {
                case "new": return NEW;
                case "ready": return READY;
                case "failed": return FAILED;
                case "processing": return PROCESSING;
                case "deleted": return DELETED;
            }
            return UNKNOWN;
        }
    }

    enum Difficulty {
            /**
             * Each constant carries an Android string resource id for its display label, and
             * UNKNOWN maps to its own unknown string.
             */
            EASY(R.string.easy), MEDIUM(R.string.medium), HARD(R.string.hard), UNKNOWN(R.string.unknown);

            public final int stringResource;
            Difficulty(int stringResource) { this.stringResource = stringResource; }

            public int getStringResource() { return stringResource; }

            /**
             * Matches the same way as Status.fromServerString: "HARD" gives HARD, text outside the
             * three cases, such as "extreme", gives UNKNOWN, and null throws.
             */
            public static Difficulty fromServerString(String str) {
            switch (str.toLowerCase()) {
                case "easy": return EASY;
                case "medium": return MEDIUM;
                case "hard": return HARD;
            }
            return UNKNOWN;
        }
    }

    String getName();

    void setName(String name);

    Difficulty getDifficulty();

    void setDifficulty(Difficulty difficulty);

    float getLengthMeters();

    void setLengthMeters(float lengthMeters);

    float getElevationGain();

    void setElevationGain(float elevationGain);

    boolean getFavorite();

    void setFavorite(boolean favorite);

    /**
     * Privacy here is a plain string, unlike the Privacy enum on ride entities.
     */
    String getPrivacy();

    void setPrivacy(String privacy);

    String getRouteUrl();

    void setRouteUrl(String routeUrl);

    Status getStatus();

    void setStatus(Status status);

    String getReducedRouteUrl();

    void setReducedRouteUrl(String reducedRouteUrl);

    boolean isRouteFileDownloaded();

    void setRouteFileDownloaded(boolean routeFileDownloaded);

    String getRouteFilenameOnGlasses();

    void setRouteFilenameOnGlasses(String routeFilenameOnGlasses);

    boolean isReducedRouteFileDownloaded();

    void setReducedRouteFileDownloaded(boolean reducedRouteFileDownloaded);

    void setOnGlasses(boolean onGlasses);

    boolean isOnGlasses();

    boolean isUploadingToGlasses();

    void setUploadingToGlasses(boolean uploadingToGlasses);

    boolean isGlassesOnlyRoute();

    void setGlassesOnlyRoute(boolean glassesOnlyRoute);

    /**
     * Takes the update time as a string, while getUpdateTime returns a long and
     * getUpdateTimeAsDate a Date.
     */
    void setUpdateTimeString(String updateTime);

    String getTimeString();

    void setTimeString(String updatedTimeString);

    long getUpdateTime();

    Date getUpdateTimeAsDate();

    String getThumbnailPath();

    void setThumbnailPath(String thumbnailPath);

    boolean isGlassesRequireUpdate();

    void setGlassesRequireUpdate(boolean glassesRequireUpdate);
}
