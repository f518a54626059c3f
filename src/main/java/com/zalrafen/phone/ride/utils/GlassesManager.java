/*
 * Keeps the phone's latest copy of what the glasses report (battery, GPS, storage, sensors, ride,
 * OTA, adjustment and system information) and passes each change to registered listeners through
 * forEachOnMainThread. Each listener is picked by the sub-interface it implements. State comes in
 * through Bluetooth and Wi-Fi receiver callbacks. onDataReceived handles the OTA and workout
 * results that onContextChanged subscribes to. Requests go out through AndroidBtManagerService or
 * the Bt service. The OTA service state is saved as an enum ordinal in preferences, and while the
 * glasses download or install, a one-second countdown runs on backgroundHandler.
 * glassesWifiReceiver is created only in onContextChanged, so the Wi-Fi methods need that call to
 * have run first.
 */
package com.zalrafen.phone.ride.utils;

import android.app.Activity;
import android.content.Context;

import com.zalrafen.phone.ride.bt.service.AndroidBtManagerService;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.bt.service.BluetoothEventBus;
import com.zalrafen.phone.ride.bt.service.IGlassesService;
import com.zalrafen.phone.ride.bt.service.bluetoothevents.AdjustmentStateDataAdapter;
import com.zalrafen.phone.ride.data.GlassesVersion;
import com.zalrafen.phone.ride.data.repository.IWorkoutEntity;
import com.zalrafen.phone.ride.data.repository.IWorkoutRepository;
import com.zalrafen.phone.ride.data.repository.couchbase.CouchManager;
import com.zalrafen.phone.ride.managers.BaseManager;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.IGlassesManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.managers.capabilities.OtaFlowCapability;
import com.zalrafen.phone.ride.receivers.GlassesWifiReceiver;
import com.zalrafen.shared.data.friends.FriendInformation;
import com.zalrafen.shared.data.friends.FriendsStaticResponse;
import com.zalrafen.shared.data.training.TrainingWorkout;
import com.zalrafen.shared.events.fromGlasses.AdjustmentState;
import com.zalrafen.shared.events.fromGlasses.BatteryState;
import com.zalrafen.shared.events.fromGlasses.BleDeviceState;
import com.zalrafen.shared.events.fromGlasses.BleDevicesState;
import com.zalrafen.shared.events.fromGlasses.CameraState;
import com.zalrafen.shared.events.fromGlasses.EvsOutMsg;
import com.zalrafen.shared.events.fromGlasses.GpsState;
import com.zalrafen.shared.events.fromGlasses.OtaState;
import com.zalrafen.shared.events.fromGlasses.OutMsgType;
import com.zalrafen.shared.events.fromGlasses.RideState;
import com.zalrafen.shared.events.fromGlasses.StorageState;
import com.zalrafen.shared.events.fromGlasses.SystemInformation;
import com.zalrafen.shared.events.toGlasses.Event;
import com.zalrafen.shared.events.toGlasses.EventType;
import com.zalrafen.shared.events.toGlasses.FriendsInfoEvent;
import com.zalrafen.shared.events.toGlasses.OTARequestEvent;
import com.zalrafen.shared.events.toGlasses.WorkoutEvent;
import com.zalrafen.shared.utils.SimpleGSON;
import com.zalrafen.shared.wifi.WifiConnectionStatus;
import com.zalrafen.shared.wifi.WifiResult;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class GlassesManager extends BaseManager<GlassesManager.GlassesApiListener> implements IGlassesManager, BluetoothEventBus.BluetoothDataListener, GlassesWifiReceiver.GlassesWifiListener {


    /**
     * Countdown start, in seconds, used when the glasses report INSTALLING.
     */
    public static final int OTA_COUNTDOWN_TIMEOUT_SECONDS = 180;
    /**
     * Countdown start used for DOWNLOADING: 30 * 60 = 1800 seconds.
     */
    public static final int OTA_COUNTDOWN_DOWNLOAD_TIMEOUT_SECONDS = 30 * 60;

    /**
     * Static serializer for the static friends sender and for workout uploads; the instance mGson
     * parses incoming OTA JSON.
     */
    public static final SimpleGSON gson = new SimpleGSON();

    // GPS state
    public GpsState gpsState;
    public GlassesWifiReceiver glassesWifiReceiver;
    public GlassesVersion glassesVersion;
    public SystemInformation glassesInformation;
    public RideState rideState;
    public BatteryState batteryState;
    public StorageState storage;
    public BleDevicesState bleDevicesState;
    public GlassesVersion otaGlassesVersionAvailable;
    public OtaState otaState;
    public CameraState cameraState;
    public AdjustmentState adjustmentState;
    public static final String TAG = "GlassesManager";
    public SimpleGSON mGson = new SimpleGSON();


    /**
     * Registered here and unregistered in onDestroy; until it is registered, adjustmentState is
     * never filled.
     */
    public GlassesManager() {
        adjustStateAdapter.register();
    }

    public interface GlassesVersionAvailableListener extends GlassesApiListener {
        void updateAvailable(GlassesVersion version);
    }

    /**
     * Marker base type. Dispatch tests each listener with instanceof against the sub-interfaces
     * below, so one listener may implement several of them and get each kind of event.
     */
    public interface GlassesApiListener {

    }

    public interface GlassesApiUpdatedListener extends GlassesApiListener {

        void glassesApiUpdated();
    }

    public interface GlassesWifiStateChangedListener extends GlassesApiListener {

        void onWifiStateChanged(WifiConnectionStatus ws);

        void onWifiListReceived(WifiResult[] results);
    }

    public interface OtaStateChangedListener extends GlassesApiListener {

        void onOtaStateChanged(OtaState ota);

        void onOtaInstallationCountdownChanged(int seconds);
    }


    public interface GlassesRideStateChangedListener extends GlassesApiListener {
        void rideStateChanged(RideState rideState);
    }

    /**
     * Sends the bytes to the glasses as they are, with no callback; null data sends nothing.
     */
    public static void updateWithFriendsData(Context context, byte[] data) {
        if (data == null) return;
        AndroidBtManagerService.sendMessageToGlasses(context, EventType.FRIENDS_DATA, data, null);
    }

    /**
     * Wraps the array in a FriendsStaticResponse and sends it as JSON under the event type derived
     * from FriendsInfoEvent; nothing is sent if either argument is null.
     */
    public static void updateWithFriendsInfoData(Context context, FriendInformation[] friendsStatic) {
        if (friendsStatic != null && context != null) {
            FriendsStaticResponse response = new FriendsStaticResponse();
            response.friendsStatic = friendsStatic;
            AndroidBtManagerService.sendMessageToGlasses(context, EventType.eventTypeFromClass(FriendsInfoEvent.class), gson.toJson(response), null);
        }
    }

    public void connectToWifi(String ssid, String passwordEncoded) {
        glassesWifiReceiver.connectToWifi(ssid, passwordEncoded);
    }
    /**
     * Disconnects from the SSID in the current status; with no receiver or no status it returns at
     * once.
     */
    public void disconnectWifi() {
        WifiConnectionStatus wifiConnectionStatus = getWifiConnectionStatus();
        if (wifiConnectionStatus == null) return;
        String ssid = wifiConnectionStatus.SSID;
        glassesWifiReceiver.disconnectWifi(ssid);
    }

    @Override
    public AdjustmentState getAdjustmentState() {
        return adjustmentState;
    }

    @Override
    public BatteryState getBatteryState() {
        return batteryState;
    }

    @Override
    public BleDevicesState getBleDevicesState() {
        return bleDevicesState;
    }

    public SystemInformation getGlassesInformation()
    {
        return glassesInformation;
    }
    @Override
    public GlassesVersion getGlassesVersion() {
        return glassesVersion;
    }

    @Override
    public GpsState getGpsState() {
        return gpsState;
    }


    /**
     * Seconds left, as shown to OtaStateChangedListener; set by startOtaInstallationCountdown and
     * lowered once per tick, never below -1.
     */
    public int otaCountdownSeconds;

    @Override
    public int getOtaCountdownSeconds() {
        return otaCountdownSeconds;
    }

    @Override
    public GlassesVersion getOtaGlassesVersionAvailable() {
        return otaGlassesVersionAvailable;
    }

    @Override
    public OtaState getOtaState() {
        // Before any state has arrived, the state is rebuilt from the saved ordinal (IDLE by
        // default) with percentage 0, and the real one is requested; the reply later replaces it
        // through setOtaState.
        if (otaState == null) {
            int i = EvsPhonePreferencesManager.getInstance().getInt(EvsPhonePreferencesManager.Keys.OTA_STATE_ORDINAL, OtaState.ServiceState.IDLE.ordinal());
            OtaState.ServiceState serviceState = OtaState.ServiceState.values()[i];
            otaState = new OtaState();
            otaState.serviceState = serviceState;
            otaState.precentage = 0;
            requestOtaState();
            PhoneLog.d(null, TAG, "otaState is null, creating from persistence and requesting one " + serviceState, null);
        }

        // Without OtaFlowCapability, every call forces IDLE and saves it, whatever was saved or
        // received before.
        if (!ManagerFactory.capabilitiesManager.isCapabilitySupported(new OtaFlowCapability())) {
            if (otaState == null) otaState = new OtaState();
            otaState.serviceState = OtaState.ServiceState.IDLE;
            EvsPhonePreferencesManager.getInstance().putInt(EvsPhonePreferencesManager.Keys.OTA_STATE_ORDINAL, OtaState.ServiceState.IDLE.ordinal());
            otaState.precentage = 0;
        }

        return otaState;
    }


    @Override
    public RideState getRideState() {
        return rideState;
    }

    @Override
    public StorageState getStorageState() {
        return storage;
    }

    @Override
    public WifiConnectionStatus getWifiConnectionStatus() {
        if (glassesWifiReceiver != null)
            return glassesWifiReceiver.getWifiConnectionState();

        return null;
    }

    /**
     * Ids already requested; within this class ids are only added, so each workout id is requested
     * at most once per manager instance.
     */
    public HashSet<String> workoutIdRequestedSet = new HashSet<>();


    @Override
    public void getWorkoutFromGlasses(Context context, String workoutId) {

        if (workoutIdRequestedSet.contains(workoutId))
            return;

        workoutIdRequestedSet.add(workoutId);

        WorkoutEvent ev = new WorkoutEvent(WorkoutEvent.WorkoutAction.WORKOUT_DATA_REQUEST);
        ev.setWorkoutId(workoutId);
        AndroidBtManagerService.sendMessageToGlasses(context, ev);


    }

    @Override
    public void getWorkoutsListFromGlasses(Context context) {
        // A list request carries no workout id and no payload.
        sendWorkoutRequestToGlasses(context, null, WorkoutEvent.WorkoutAction.LIST_REQUEST);
    }

    @Override
    public boolean hasConfiguredGlasses() {
        return AndroidBtManagerService.hasConfiguredGlasses();
    }

    @Override
    public boolean isGlassesConnected() {
        // Any status other than Connected counts as not connected.
        return ManagerFactory.getBtService().getConnectionStatus() == AndroidBtRfClientChannel.eConnectionStatus.Connected;
    }

    /**
     * General "changed" signal: only GlassesApiUpdatedListener implementers are called, with no
     * argument, so they read new values through the getters. Battery, sensor, GPS and storage
     * updates use it.
     */
    public void notifyListeners() {

        forEachOnMainThread(new Callback<GlassesApiListener>() {

            @Override
            public void on(GlassesApiListener listener) {

                if (listener instanceof GlassesApiUpdatedListener) {
                    ((GlassesApiUpdatedListener) listener).glassesApiUpdated();
                }

            }
        });

    }

    @Override
    public void onBatteryStateChanged(BatteryState state) {

        this.batteryState = state;

        notifyListeners();

    }

    @Override
    public void onConnectionState(final WifiConnectionStatus connectionStatus) {
        forEachOnMainThread(new Callback<GlassesApiListener>() {

            @Override
            public void on(GlassesApiListener listener) {

                if (listener instanceof GlassesWifiStateChangedListener) {
                    ((GlassesWifiStateChangedListener) listener).onWifiStateChanged(connectionStatus);
                }

            }
        });
    }

    /**
     * Each call replaces the Wi-Fi receiver: the old one is unregistered and its listener cleared
     * first, so it can no longer call back. The cast means getContext() must be an Activity here,
     * or a ClassCastException is thrown.
     */
    @Override
    public void onContextChanged() {

        // register for incoming BLE messages
        BluetoothEventBus.instance.addBluetoothDataListener(this, OutMsgType.otaState,
                OutMsgType.workoutListResult, OutMsgType.workoutUploadResult, OutMsgType.workoutDeleteResult);

        if (glassesWifiReceiver != null) {
            glassesWifiReceiver.unregisterReceivers();
            glassesWifiReceiver.setListener(null);
            glassesWifiReceiver = null;
        }

        glassesWifiReceiver = new GlassesWifiReceiver((Activity) getContext());
        glassesWifiReceiver.setListener(this);
        glassesWifiReceiver.registerReceivers();


    }

    /**
     * Non-null while a delayed "done" send is pending; later delayed requests do nothing until it
     * runs or a zero-delay call cancels it.
     */
    public Runnable sendOtaDoneRunnable;
    @Override
    public void onDataReceived(OutMsgType outMsgType, byte[] bytes1, byte[] bytes2) {
        // Only the first byte array is read; its content string feeds both branches.
        String out = EvsOutMsg.extractContentString(bytes1);
        switch (outMsgType) {
            case otaState:
                PhoneLog.d(getContext(), "OTA", "GlassesManager#onDataReceived=" + out, null);
                // The parsed state goes through setOtaState, which saves it, restarts the
                // countdown and notifies listeners.
                setOtaState(mGson.fromJson(out, OtaState.class));

                break;
            case workoutListResult:
            case workoutUploadResult:
            case workoutDeleteResult:
                // Failed results, or results with no content, leave the stored workouts unchanged.
                if (EvsOutMsg.isResultOk(bytes1) && out != null) {
                    updateWorkoutsOnGlasses(outMsgType, out);
                }
                break;
        }
    }

    /**
     * Marks the workouts the glasses hold, as RoutesReceiver does for routes: the list names all
     * of them (ids separated by ';'), an upload or removal result names the one workout.
     */
    private void updateWorkoutsOnGlasses(OutMsgType type, String content) {
        IWorkoutRepository workouts = CouchManager.instance.getWorkoutRepository();
        if (type == OutMsgType.workoutListResult) {
            // For example, content "a;b" gives [a, b]: a stored workout marked on the glasses but
            // missing from the list is flipped off, one in the list but unmarked is flipped on,
            // and only flipped entities are saved.
            List<String> ids = Arrays.asList(content.split(";"));
            for (IWorkoutEntity workout : workouts.getAllViewQuery().run()) {
                if (workout != null && workout.isOnGlasses() != ids.contains(workout.getId())) {
                    workout.setOnGlasses(!workout.isOnGlasses());
                    workout.save();
                }
            }
            return;
        }
        // For upload and delete, the content is the single workout id. An upload marks the workout
        // as on the glasses and clears its update flag, a delete marks it off, and an unknown id
        // is ignored.
        IWorkoutEntity workout = workouts.getEntityById(content);
        if (workout != null) {
            workout.setOnGlasses(type == OutMsgType.workoutUploadResult);
            if (type == OutMsgType.workoutUploadResult) {
                workout.setGlassesRequireUpdate(false);
            }
            workout.save();
        }
    }

    @Override
    public void onDestroy() {


        // Releases the adapter registered in the constructor and the receivers registered in
        // onContextChanged.
        adjustStateAdapter.unregister();

        if (glassesWifiReceiver != null) {
            glassesWifiReceiver.unregisterReceivers();
            glassesWifiReceiver = null;
        }
    }

    @Override
    public void onGlassesSensorsChanged(BleDevicesState state) {
        bleDevicesState = state;

        notifyListeners();
    }

    @Override
    public void onGlassesSingleSensorChanged(BleDeviceState state) {
        // Replaces in place every entry whose type equals the incoming type; a type not already in
        // the array is not added. This needs onGlassesSensorsChanged to have set bleDevicesState
        // first.
        BleDeviceState[] states = bleDevicesState.devices;
        for (int i = 0; i < states.length; i++) {
            if (states[i].type.equals(state.type)) {
                states[i] = state;
            }

        }
        notifyListeners();
    }

    @Override
    public void onGpsStateUpdated(GpsState obj) {

        // store
        gpsState = obj;
        notifyListeners();


    }

    @Override
    public void onPause() {
        // Only the resumed flag changes; receivers and subscriptions stay active.
        isResumed = false;
    }

    @Override
    public void onResume() {
        isResumed = true;
    }




    @Override
    public void onRideStateChanged(final RideState state) {
        this.rideState = state;


        // Ride changes go only to GlassesRideStateChangedListener, not through notifyListeners.
        forEachOnMainThread(new Callback<GlassesApiListener>() {

            @Override
            public void on(GlassesApiListener listener) {

                if (listener instanceof GlassesRideStateChangedListener) {
                    ((GlassesRideStateChangedListener) listener).rideStateChanged(state);
                }

            }
        });


    }

    @Override
    public void onStorageStateChanged(StorageState state) {
        this.storage = state;
        notifyListeners();
    }

    /**
     * Only UPLOAD_WORKOUT carries a payload, the workout as JSON. The workout id is set whenever
     * the entity yields a glasses workout; otherwise the event is sent without one.
     */
    private void sendWorkoutRequestToGlasses(Context context, IWorkoutEntity workoutEntity, WorkoutEvent.WorkoutAction action) {

        WorkoutEvent ev = new WorkoutEvent(action);
        TrainingWorkout trainingWorkout = null;

        byte[] payload = null;

        if (workoutEntity != null) {
            trainingWorkout = workoutEntity.getGlassesWorkout();

        }
        if (action == WorkoutEvent.WorkoutAction.UPLOAD_WORKOUT && trainingWorkout!= null) {

            String url = trainingWorkout.getUserImageUrl();
            // The image URL is cleared so it stays out of the JSON, then put back so the workout
            // object keeps it.
            trainingWorkout.setUserImageUrl(null);
            String jsonString = gson.toJson(trainingWorkout);
            payload = jsonString.getBytes();
            trainingWorkout.setUserImageUrl(url);

        }

        if (trainingWorkout != null)
            ev.setWorkoutId(trainingWorkout.getId());

        AndroidBtManagerService.sendMessageToGlasses(context, ev, payload);

    }

    /**
     * While the state is INSTALLING or DOWNLOADING, each tick reports the current value to OTA
     * listeners, lowers it by one and schedules the next tick a second later. Ticking stops when
     * the state is null or leaves those two. Example from 180: listeners see 180, 179, ..., 0,
     * then -1 on every later tick.
     */
    public Runnable otaCountdownRunnable = new Runnable() {


        @Override
        public void run() {

            if (otaState == null) return;


            boolean isInstalling = otaState.serviceState == OtaState.ServiceState.INSTALLING
                    || otaState.serviceState == OtaState.ServiceState.DOWNLOADING;

            if (!isInstalling) {
                return;
            }

            forEachOnMainThread(new Callback<GlassesApiListener>() {
                @Override
                public void on(GlassesApiListener listener) {

                    if (listener instanceof OtaStateChangedListener) {
                        ((OtaStateChangedListener) listener).onOtaInstallationCountdownChanged(otaCountdownSeconds);
                    }


                }
            });

            otaCountdownSeconds--;

            if (otaCountdownSeconds < 0) {
                otaCountdownSeconds = -1;
            }

            // Removing before posting keeps only one tick pending, so a restart cannot run two
            // countdowns side by side.
            backgroundHandler.removeCallbacks(otaCountdownRunnable);
            backgroundHandler.postDelayed(otaCountdownRunnable, 1000);
        }
    };

    @Override
    public void requestOtaState() {


        if (!(ManagerFactory.capabilitiesManager.isCapabilitySupported(new OtaFlowCapability()))) {
            return;
        }
        OTARequestEvent ev = new OTARequestEvent(OTARequestEvent.OTAOperation.OtaState);
        ManagerFactory.getBtService().sendEventToGlasses(ev);

    }


    @Override
    public void uploadWorkoutToGlasses(Context context, IWorkoutEntity workoutEntity) {
        sendWorkoutRequestToGlasses(context, workoutEntity, WorkoutEvent.WorkoutAction.UPLOAD_WORKOUT);
    }

    @Override
    public void removeWorkoutFromGlasses(Context context, IWorkoutEntity workoutEntity) {
        sendWorkoutRequestToGlasses(context, workoutEntity, WorkoutEvent.WorkoutAction.DELETE_WORKOUT);
    }
    @Override
    public void sendEventToGlasses(IGlassesService service, Event event, com.zalrafen.phone.ride.utils.Callback<Void> callback) {
        service.sendEventToGlasses(event, callback);
    }
    @Override
    public void updateAvailable(final GlassesVersion version) {
        this.otaGlassesVersionAvailable = version;
        forEachOnMainThread(new Callback<GlassesApiListener>() {
            @Override
            public void on(GlassesApiListener listener) {
                if (listener instanceof GlassesVersionAvailableListener) {
                    ((GlassesVersionAvailableListener) listener).updateAvailable(version);
                }

            }
        });
    }

    @Override
    public Res updateGlassesWithGPSData(AndroidBtManagerService service, boolean isGpsEnabled)
    {
        return Res.OK();
    }
    @Override
    public void updateWifiState(final WifiConnectionStatus connectionStatus) {
        notifyGlassesWifiStateChanged(connectionStatus);

    }




    /**
     * Asks the receiver for both the network list and the connection status; it needs
     * glassesWifiReceiver from onContextChanged.
     */
    public void requestWifiNetworks() {
        glassesWifiReceiver.requestWifiNetworks();
        glassesWifiReceiver.requestConnectionStatus();
    }

    @Override
    public void connectingToWifi(String SSID) {

    }

    @Override
    public void wifiListRequested() {

    }



    @Override
    public void wifiListReceived(final WifiResult[] results) {
        forEachOnMainThread(new Callback<GlassesApiListener>() {
            @Override
            public void on(GlassesApiListener listener) {

                if (listener instanceof GlassesWifiStateChangedListener) {
                    ((GlassesWifiStateChangedListener) listener).onWifiListReceived(results);
                }

            }
        });
    }


    private void notifyGlassesWifiStateChanged(final WifiConnectionStatus state) {
        forEachOnMainThread(new Callback<GlassesApiListener>() {

            @Override
            public void on(GlassesApiListener listener) {

                if (listener instanceof GlassesWifiStateChangedListener) {
                    ((GlassesWifiStateChangedListener) listener).onWifiStateChanged(state);
                }

            }
        });
    }

    @Override
    public void setGlassesInformation(SystemInformation systemInformation) {

        this.glassesInformation = systemInformation;

        if (this.glassesInformation != null)
            glassesVersion = new GlassesVersion(getContext(), glassesInformation.version,null);

    }
    @Override
    public void setOtaState(final OtaState otaState) {

        // Logs only when the state differs from the stored one, while the steps below run on every
        // call.
        if (this.otaState == null || !this.otaState.equals(otaState))
            PhoneLog.d(getContext(), "OTA", "GlassesManager#setOtaState received otaState=" + otaState, null);

        // Saved so getOtaState can rebuild it later; a null state or null serviceState is saved as
        // IDLE. Stored values are ordinals, so reordering ServiceState changes what saved values
        // mean.
        EvsPhonePreferencesManager.getInstance().putInt(EvsPhonePreferencesManager.Keys.OTA_STATE_ORDINAL, otaState == null || otaState.serviceState == null ? OtaState.ServiceState.IDLE.ordinal() : otaState.serviceState.ordinal());

        this.otaState = otaState;

        boolean isInstalling = this.otaState != null && (this.otaState.serviceState == OtaState.ServiceState.INSTALLING || this.otaState.serviceState == OtaState.ServiceState.DOWNLOADING);

        // Each active update restarts the countdown from its full value; for example, a repeated
        // DOWNLOADING message resets it to 1800.
        if (isInstalling) {
            startOtaInstallationCountdown();
        }

        forEachOnMainThread(new Callback<GlassesApiListener>() {
            @Override
            public void on(GlassesApiListener listener) {

                if (listener instanceof OtaStateChangedListener) {
                    ((OtaStateChangedListener) listener).onOtaStateChanged(otaState);
                }

            }
        });

    }





    @Override
    public void sendOtaDoneToGlasses(int delayMillis) {

        PhoneLog.d(getContext(), "OTA", "sendOtaDoneToGlasses with delay " + delayMillis + " otaState=" + (otaState != null ? otaState.serviceState : "N/A"), null);
        if (otaState != null && (otaState.serviceState == OtaState.ServiceState.FAILED || otaState.serviceState == OtaState.ServiceState.FINISHED)) {
            if (delayMillis == 0) {
                if (sendOtaDoneRunnable != null) {
                    UIUtils.backgroundHandler.removeCallbacks(sendOtaDoneRunnable);
                    sendOtaDoneRunnable = null;
                }
                PhoneLog.d(getContext(), "OTA", "sendOtaDoneToGlasses Sending 'done' to glasses", null);

                OTARequestEvent event = new OTARequestEvent(OTARequestEvent.OTAOperation.Done);
                ManagerFactory.getBtService().sendEventToGlasses(event);
            } else if (sendOtaDoneRunnable == null) {
                PhoneLog.d(getContext(), "OTA", "sendOtaDoneToGlasses Setting delayed send to " + delayMillis + " millis", null);
                sendOtaDoneRunnable = new Runnable() {
                    @Override
                    public void run() {
                        sendOtaDoneRunnable = null;
                        sendOtaDoneToGlasses(0);
                    }
                };

                UIUtils.backgroundHandler.postDelayed(sendOtaDoneRunnable, delayMillis);
            }
        }
    }

    @Override
    public void sendOtaDoneToGlasses() {
        sendOtaDoneToGlasses(0);
    }

    private void startOtaInstallationCountdown() {

        // INSTALLING starts at 180; any other state, in practice DOWNLOADING from setOtaState,
        // starts at 1800.
        boolean isInstalling = this.otaState != null && this.otaState.serviceState == OtaState.ServiceState.INSTALLING;

        otaCountdownSeconds = isInstalling ? OTA_COUNTDOWN_TIMEOUT_SECONDS : OTA_COUNTDOWN_DOWNLOAD_TIMEOUT_SECONDS;

        backgroundHandler.removeCallbacks(this.otaCountdownRunnable);
        // The first tick runs without delay, so listeners see the full value at once.
        backgroundHandler.post(otaCountdownRunnable);

    }


    /**
     * Accepts a state only if posXYZ splits into exactly three ';'-separated parts, such as
     * "1;2;3"; other states are ignored and the previous value stays. adjustmentState is never
     * reset to null here, so only the first accepted state triggers the device-information update.
     */
    public final AdjustmentStateDataAdapter adjustStateAdapter = new AdjustmentStateDataAdapter() {

        @Override
        public void onAdjustmentState(AdjustmentState state) {

            String[] splits = state.posXYZ.split(";");
            if (splits.length != 3)
                return;

            boolean firstTime = GlassesManager.this.adjustmentState == null;
            GlassesManager.this.adjustmentState = state;
            if (firstTime) {
                ZalrafenApi.updateDeviceInformationIfNeeded(GlassesManager.this.getContext());
            }

        }

        @Override
        public void onAdjustmentStateFailed(String err) {

        }
    };


}
