/*
 * Lists the kinds of outgoing messages, each with a SimpleGSON name override, and lets a value
 * travel in an Android Parcel as its ordinal int. writeToParcel writes ordinal() and CREATOR reads
 * it back by indexing values(), so sender and receiver depend on the same constant order.
 */
package com.zalrafen.shared.events.fromGlasses;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrafen.shared.utils.SimpleGSON;

/**
 * An enum of the possible out message types
 */
public enum OutMsgType implements Parcelable {

    /**
     * Declaration order fixes each ordinal, and parcels carry that ordinal. Inserting, removing or
     * reordering constants changes which type a number decodes to, so new constants belong at the
     * end.
     */
    @SimpleGSON.NameOverride("routesListResult") routesListResult,
    @SimpleGSON.NameOverride("routeUploadResult") routeUploadResult,
    @SimpleGSON.NameOverride("routeDeleteResult") routeDeleteResult,
    @SimpleGSON.NameOverride("previewImage") previewImage,
    @SimpleGSON.NameOverride("rideSetupFile") rideSetupFile,
    @SimpleGSON.NameOverride("rideActivities") rideActivities,
    @SimpleGSON.NameOverride("rideActivityGpx") rideActivityGpx,
    @SimpleGSON.NameOverride("rideActivityDeleteResult") rideActivityDeleteResult,
    @SimpleGSON.NameOverride("imalive") imalive,
    @SimpleGSON.NameOverride("openUrl") openUrl,
    @SimpleGSON.NameOverride("hotspotDataResult") hotspotDataResult,
    @SimpleGSON.NameOverride("mediaFilesListResult") mediaFilesListResult,
    @SimpleGSON.NameOverride("wifiListResult") wifiListResult,
    @SimpleGSON.NameOverride("wifiConnectionResult") wifiConnectionResult,
    @SimpleGSON.NameOverride("bugReportResult") bugReportResult,
    @SimpleGSON.NameOverride("canGenerateBugReportResult") canGenerateBugReportResult,
    @SimpleGSON.NameOverride("phoneNotificationResult") phoneNotificationResult,
    @SimpleGSON.NameOverride("rideFileActivitySummaryResult") rideFileActivitySummaryResult,
    @SimpleGSON.NameOverride("rideUnSyncedActivitiesResult") rideUnSyncedActivitiesResult,
    @SimpleGSON.NameOverride("systemInformationResult") systemInformationResult,
    @SimpleGSON.NameOverride("getHTTP") getHTTP,
    @SimpleGSON.NameOverride("gpsFileSaveResult") gpsFileSaveResult,
    @SimpleGSON.NameOverride("batteryState") batteryState,
    @SimpleGSON.NameOverride("rideState") rideState,
    @SimpleGSON.NameOverride("cameraState") cameraState,
    @SimpleGSON.NameOverride("cyclingSingleSensorState") cyclingSingleSensorState,
    @SimpleGSON.NameOverride("cyclingFullSensorsState") cyclingFullSensorsState,
    @SimpleGSON.NameOverride("otaState") otaState,
    @SimpleGSON.NameOverride("glassesStorageState") glassesStorageState,
    @SimpleGSON.NameOverride("gpsState") gpsState,
    @SimpleGSON.NameOverride("friendsLocationShareState") friendsLocationShareState,
    @SimpleGSON.NameOverride("AdjustmentState") AdjustmentState,
    @SimpleGSON.NameOverride("workoutListResult") workoutListResult,
    @SimpleGSON.NameOverride("workoutUploadResult") workoutUploadResult,
    @SimpleGSON.NameOverride("workoutDeleteResult") workoutDeleteResult,
    @SimpleGSON.NameOverride("workoutDataRequestResult") workoutDataRequestResult,
    @SimpleGSON.NameOverride("initialSetupDone") initialSetupDone,
    @SimpleGSON.NameOverride("filesCountRequestResult") filesCountRequestResult,
    /**
     * The only constant whose serialized name differs from its Java name; it is written as kv.
     */
    @SimpleGSON.NameOverride("kv") keyValue,
    @SimpleGSON.NameOverride("glassesTokenRequest") glassesTokenRequest,
    @SimpleGSON.NameOverride("eventsLogReportResult") eventsLogReportResult,
    @SimpleGSON.NameOverride("connectionRejected") connectionRejected;

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(ordinal());
    }

    /**
     * Android looks up this static CREATOR field to rebuild values from a Parcel.
     */
    public static final Parcelable.Creator<OutMsgType> CREATOR = new Parcelable.Creator<OutMsgType>() {
        public OutMsgType createFromParcel(Parcel in) {
            // Indexes values() with the int it reads. Valid indexes run from 0 to 41 for these 42
            // constants, so -1 or 42 throws ArrayIndexOutOfBoundsException.
            return OutMsgType.values()[in.readInt()];
        }

        // Returns an array of nulls of the requested size, as Parcelable.Creator requires.
        public OutMsgType[] newArray(int size) {
            return new OutMsgType[size];
        }
    };
}
