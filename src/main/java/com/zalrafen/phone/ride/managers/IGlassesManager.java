/*
 * Declares the glasses-side API: connection and configuration checks, system information and
 * version, OTA state and countdown, and the last-known ride, battery, storage, GPS, adjustment and
 * BLE sensor states. Most states come as a getter paired with an on...Changed or update method
 * that takes a new value. Request, send, upload and remove methods cover workouts, Wi‑Fi commands
 * and events.
 */
package com.zalrafen.phone.ride.managers;

import android.content.Context;

import com.zalrafen.phone.ride.bt.service.AndroidBtManagerService;
import com.zalrafen.phone.ride.bt.service.IGlassesService;
import com.zalrafen.phone.ride.data.GlassesVersion;
import com.zalrafen.phone.ride.data.repository.IWorkoutEntity;
import com.zalrafen.phone.ride.utils.Callback;
import com.zalrafen.phone.ride.utils.GlassesManager;
import com.zalrafen.phone.ride.utils.Res;
import com.zalrafen.shared.events.fromGlasses.AdjustmentState;
import com.zalrafen.shared.events.fromGlasses.BatteryState;
import com.zalrafen.shared.events.fromGlasses.BleDeviceState;
import com.zalrafen.shared.events.fromGlasses.BleDevicesState;
import com.zalrafen.shared.events.fromGlasses.GpsState;
import com.zalrafen.shared.events.fromGlasses.OtaState;
import com.zalrafen.shared.events.fromGlasses.RideState;
import com.zalrafen.shared.events.fromGlasses.StorageState;
import com.zalrafen.shared.events.fromGlasses.SystemInformation;
import com.zalrafen.shared.events.toGlasses.Event;
import com.zalrafen.shared.wifi.WifiConnectionStatus;

public interface IGlassesManager extends IBaseManager<GlassesManager.GlassesApiListener> {


    boolean isGlassesConnected();

    boolean hasConfiguredGlasses();

    void updateAvailable(GlassesVersion version);

    /**
     * Takes the Bluetooth service to use and whether the GPS data being sent is real, and returns
     * a Res.
     */
    Res updateGlassesWithGPSData(AndroidBtManagerService btService, boolean isUploadingRealGPS);

    SystemInformation getGlassesInformation();
    void setGlassesInformation(SystemInformation newSystemInfo);

    GlassesVersion getGlassesVersion();

    GlassesVersion getOtaGlassesVersionAvailable();

    void setOtaState(OtaState otaState);

    /**
     * Overloaded with a version that sends it after a delay.
     */
    void sendOtaDoneToGlasses();

    void sendOtaDoneToGlasses(int delayMillis);

    OtaState getOtaState();

    int getOtaCountdownSeconds();

    void requestOtaState();

    void getWorkoutsListFromGlasses(Context context);

    /**
     * A workout is fetched by its String id, but removed or uploaded as an IWorkoutEntity; each
     * workout call takes a Context.
     */
    void getWorkoutFromGlasses(Context context, String workoutId);

    AdjustmentState getAdjustmentState();

    RideState getRideState();

    void onRideStateChanged(RideState rideState);

    BatteryState getBatteryState();

    void onBatteryStateChanged(BatteryState batteryState);

    void onGlassesSensorsChanged(BleDevicesState bleDevicesState);

    /**
     * Takes one sensor's state, while onGlassesSensorsChanged takes the whole set.
     */
    void onGlassesSingleSensorChanged(BleDeviceState bleDeviceInfoState);

    void onGpsStateUpdated(GpsState gpsState);

    StorageState getStorageState();

    void onStorageStateChanged(StorageState storageState);

    BleDevicesState getBleDevicesState();

    WifiConnectionStatus getWifiConnectionStatus();

    void updateWifiState(WifiConnectionStatus status);

    void requestWifiNetworks();

    void disconnectWifi();

    void connectToWifi(String ssid, String password);

    GpsState getGpsState();

    void removeWorkoutFromGlasses(Context context, IWorkoutEntity mEntity);

    void uploadWorkoutToGlasses(Context context, IWorkoutEntity mEntity);

    /**
     * Sends one event over the given service; the Callback<Void> signals completion only and
     * carries no value.
     */
    void sendEventToGlasses(IGlassesService service, Event event, Callback<Void> callback);

}
