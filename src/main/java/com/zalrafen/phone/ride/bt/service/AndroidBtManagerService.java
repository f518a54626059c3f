/*
 * Runs the link to the glasses as a started, foreground service and exposes it through a binder
 * and the static runningService field. Connecting, reconnecting and disconnecting all run on one
 * background HandlerThread, because a connect blocks. Listener callbacks, the barometer and
 * location feeds and the notification are handled on the main thread. Channel status reports drive
 * the rest: Connected resets the retry count, sends the time and starts the feeds; Disconnected
 * stops the feeds and schedules a retry. After MAX_CONNECTION_RETRIES retries in a row, a report
 * goes to the callbacks instead. Each incoming message first goes to the event bus, then to the
 * glasses manager by type, and is then broadcast if its type has an action.
 */
package com.zalrafen.phone.ride.bt.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.bt.service.sensors.BarometerSender;
import com.zalrafen.phone.ride.managers.EvsLocationManager;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.GPSFilesUpdaterManager;
import com.zalrafen.phone.ride.managers.IGlassesManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.utils.Callback;
import com.zalrafen.phone.ride.utils.FileSenderHelper;
import com.zalrafen.phone.ride.utils.Res;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.shared.events.common.EvsMsg;
import com.zalrafen.shared.events.fromGlasses.BatteryState;
import com.zalrafen.shared.events.fromGlasses.BleDeviceState;
import com.zalrafen.shared.events.fromGlasses.BleDevicesState;
import com.zalrafen.shared.events.fromGlasses.EvsOutMsg;
import com.zalrafen.shared.events.fromGlasses.GlassesTokenRequest;
import com.zalrafen.shared.events.fromGlasses.GpsState;
import com.zalrafen.shared.events.fromGlasses.OutMsgType;
import com.zalrafen.shared.events.fromGlasses.RideState;
import com.zalrafen.shared.events.fromGlasses.StorageState;
import com.zalrafen.shared.events.fromGlasses.SystemInformation;
import com.zalrafen.shared.events.toGlasses.Event;
import com.zalrafen.shared.events.toGlasses.EventType;
import com.zalrafen.shared.events.toGlasses.HotspotEvent;
import com.zalrafen.shared.events.toGlasses.ImAliveAckEvent;
import com.zalrafen.shared.events.toGlasses.ListMediaEvent;
import com.zalrafen.shared.events.toGlasses.LocationEvent;
import com.zalrafen.shared.events.toGlasses.RoutesRequestEvent;
import com.zalrafen.shared.events.toGlasses.TimeEvent;
import com.zalrafen.shared.utils.SimpleGSON;

import java.io.File;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's Bluetooth service: owns the classic (RFCOMM) link to the configured glasses, keeps
 * reconnecting it, sends events to the glasses and hands every message from them to the
 * BluetoothEventBus, the glasses manager and the broadcasts the receivers listen for. It also
 * runs the BLE central used by the initial-setup pairing.
 */
public class AndroidBtManagerService extends Service implements IGlassesService,
        AndroidBtRfClientChannel.IChannelStatusListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        EvsLocationManager.LocationChangedListener {

    public static final String TAG = "Communication";
    public static final String NOTIFICATION_CHANNEL_ID = "glasses_connection";
    public static final int NOTIFICATION_ID = 1001;
    /**
     * Failed connect attempts in a row after which reconnecting stops until resetRetriesAttempt.
     */
    public static final int MAX_CONNECTION_RETRIES = 5;
    /**
     * Delay between a Disconnected report and the next connect attempt.
     */
    public static int RECONNECT_DELAY_MS = 5000;

    /**
     * The running instance, the target of the static sendMessageToGlasses calls; null while the
     * service is not created.
     */
    public static AndroidBtManagerService runningService;

    /**
     * Shared by every sendEventToGlasses call to turn an event into the JSON part of a message.
     */
    public static final SimpleGSON gson = new SimpleGSON();

    /**
     * Broadcast action for each message type a receiver listens for.
     */
    public static final Map<OutMsgType, String> broadcastActions = new EnumMap<>(OutMsgType.class);

    static {
        // Message types with no entry here are never broadcast: handleMessage sends a broadcast
        // only when this map has an action for the type.
        broadcastActions.put(OutMsgType.wifiListResult, "com.zalrafen.wifiListResult");
        broadcastActions.put(OutMsgType.wifiConnectionResult, "com.zalrafen.wifiConnectionResult");
        broadcastActions.put(OutMsgType.canGenerateBugReportResult, "com.zalrafen.cangeneratelog");
        broadcastActions.put(OutMsgType.bugReportResult, "com.zalrafen.logfile");
        broadcastActions.put(OutMsgType.previewImage, "com.zalrafen.screenImage");
        broadcastActions.put(OutMsgType.routesListResult, "com.zalrafen.routeList");
        broadcastActions.put(OutMsgType.rideFileActivitySummaryResult, "com.zalrafen.phone.ride.download");
        broadcastActions.put(OutMsgType.rideUnSyncedActivitiesResult, "com.zalrafen.phone.ride.list");
        broadcastActions.put(OutMsgType.rideActivities, "com.zalrafen.phone.ride.new");
    }

    public class BluetoothBinder extends Binder {
        public AndroidBtManagerService getService() {
            return AndroidBtManagerService.this;
        }
    }

    /**
     * The RFCOMM channel to the glasses; its messages are handled by the service.
     */
    public class GlassesChannel extends AndroidBtRfClientChannel {

        public GlassesChannel(BluetoothAdapter adapter, BluetoothDevice device) {
            // The service is passed both as the context and as the status listener, so every
            // status change of this channel reaches reportChannelStatus.
            super(AndroidBtManagerService.this, adapter, device, AndroidBtManagerService.this);
        }

        @Override
        public void onMessageReceived(Object type, byte[] json, byte[] binary) {
            // The channel reports types as Object; every type this channel delivers is taken to be
            // an OutMsgType.
            handleMessage((OutMsgType) type, json, binary);
        }

        @Override
        public void onMessageReading(Object type, long total, long read) {
            handleMessageProgress((OutMsgType) type, total, read);
        }
    }

    /**
     * Returned from every bind; bound clients reach the service instance through getService.
     */
    public final IBinder mBinder = new BluetoothBinder();
    /**
     * Copy-on-write, so callbacks can be added or removed while the main thread is looping over
     * them to notify.
     */
    public final List<IBluetoothCallback> callbacks = new CopyOnWriteArrayList<>();
    public Handler mainHandler;
    /**
     * Handler on the single BtServiceThread. Everything posted here runs one task at a time, in
     * order, so the channel field is replaced and connected only from that thread.
     */
    public Handler connectHandler;
    public GlassesChannel channel;
    /**
     * Cleared by disconnectDevice and onDestroy to stop every automatic connect; set again by
     * resetRetriesAttempt.
     */
    public boolean autoConnect = true;
    /**
     * Disconnected reports since the last successful connect or reset; scheduleReconnect compares
     * it with MAX_CONNECTION_RETRIES.
     */
    public int failedAttempts;
    public SystemInformation glassesInformation;
    public BarometerSender barometerSender;
    public GPSFilesUpdaterManager gpsFilesUpdaterManager;
    public boolean listeningToLocation;
    public boolean gattStarted;
    /**
     * -1 is never a real percent, so the first progress report of a run is always broadcast.
     */
    public int lastProgressPercent = -1;

    public Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            connectToConfiguredGlasses();
        }
    };

    /**
     * The app's close broadcast stops the service; time and time-zone changes are passed on to the
     * glasses.
     */
    public BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrafen.phone.close".equals(action)) {
                // The stop is posted to the main thread instead of being run inside onReceive.
                mainHandler.post(new StopServiceRunnable(AndroidBtManagerService.this));
            } else {
                // Covers both ACTION_TIME_CHANGED and ACTION_TIMEZONE_CHANGED; the glasses get the
                // current time and zone again.
                sendTime();
            }
        }
    };

    /* ============================== Static API ============================== */

    public static boolean hasConfiguredGlasses() {
        return getConfiguredAddress() != null;
    }

    /**
     * The saved glasses address, or null when none is saved ("None" means none).
     */
    public static String getConfiguredAddress() {
        String address = EvsPhonePreferencesManager.getInstance().getString(EvsPhonePreferencesManager.Keys.CONNECT_BLUETOOTH, null);
        // Example: a saved value of "None" and a missing value both give null, so
        // hasConfiguredGlasses is false in either case.
        return (address == null || address.equals("None")) ? null : address;
    }

    public static void sendMessageToGlasses(Context context, Event event) {
        sendMessageToGlasses(context, event, null);
    }

    public static void sendMessageToGlasses(Context context, Event event, byte[] binData) {
        // Copied to a local so the null check and the call use the same instance even if onDestroy
        // clears the field in between.
        AndroidBtManagerService service = runningService;
        if (service == null) {
            PhoneLog.w(context, TAG, "Bluetooth service not running, " + event.getClass().getSimpleName() + " not sent");
            return;
        }
        service.sendEventToGlasses(event, binData);
    }

    public static void sendMessageToGlasses(Context context, EventType type, byte[] json, byte[] binData) {
        AndroidBtManagerService service = runningService;
        if (service == null) {
            PhoneLog.w(context, TAG, "Bluetooth service not running, " + type + " not sent");
            return;
        }
        service.sendDataToGlasses(type, json, binData, null);
    }

    public static void sendMessageToGlasses(Context context, EventType type, String json, byte[] binData) {
        // A null JSON string stays null rather than becoming an empty array.
        sendMessageToGlasses(context, type, json == null ? null : json.getBytes(), binData);
    }

    /* ============================== Lifecycle ============================== */

    @Override
    public void onCreate() {
        super.onCreate();
        PhoneLog.i(this, "AppLifecycle", "AndroidBtManagerService onCreate");
        // Set first, so static sends made while the rest of onCreate runs already find the
        // service.
        runningService = this;
        mainHandler = new Handler(Looper.getMainLooper());
        HandlerThread thread = new HandlerThread("BtServiceThread");
        thread.start();
        // The thread's looper is quit at the end of onDestroy, which ends the thread.
        connectHandler = new Handler(thread.getLooper());

        // payloads of 32 KB and more are handed to the receivers through files in this folder
        EvsMsg.setIPCDirectory(new File(getCacheDir(), "ipcCache"));

        barometerSender = new BarometerSender(this);
        gpsFilesUpdaterManager = new GPSFilesUpdaterManager(this);
        // the location feed runs with no screen open too, so the location manager needs a context
        ManagerFactory.locationManager.init(this);
        // Called during onCreate, so the service runs in the foreground from the start.
        startForeground(NOTIFICATION_ID, buildNotification());

        IntentFilter filter = new IntentFilter("com.zalrafen.phone.close");
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // From Android 13 the flag keeps other apps from sending to this receiver; system
        // broadcasts such as the time changes still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(serviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(serviceReceiver, filter);
        }
        // Lets pairing or clearing the glasses, and switching GPS sharing, reach the link through
        // onSharedPreferenceChanged.
        EvsPhonePreferencesManager.getInstance().registerOnSharedPreferenceChangeListener(this);

        // the BLE central used by the initial setup; start() may wait for the adapter
        connectHandler.post(new Runnable() {
            @Override
            public void run() {
                gattStarted = GATTCentralService.getInstance().start(AndroidBtManagerService.this);
                if (!gattStarted) {
                    PhoneLog.e(AndroidBtManagerService.this, TAG, "GATTCentralService did not start");
                }
            }
        });
        // Posted after the GATT start on the same thread, so the first connect attempt waits until
        // the BLE central has started or failed.
        connectHandler.post(connectRunnable);

        // the notification listener forwards notifications only while the app is running
        Intent opened = new Intent("com.zalrafen.phone.opened");
        // setPackage limits the broadcast to this app.
        opened.setPackage(getPackageName());
        sendBroadcast(opened);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        PhoneLog.i(this, "AppLifecycle", "AndroidBtManagerService onDestroy");
        // Cleared first, so static sends made during teardown are logged and dropped instead of
        // reaching a service that is going away.
        runningService = null;
        autoConnect = false;
        unregisterReceiver(serviceReceiver);
        EvsPhonePreferencesManager.getInstance().unregisterOnSharedPreferenceChangeListener(this);
        stopGlassesFeeds();
        gpsFilesUpdaterManager.destroy();
        // Drops every pending connect and reconnect task before the final task is posted, so no
        // new connect starts after the disconnect.
        connectHandler.removeCallbacksAndMessages(null);
        connectHandler.post(new Runnable() {
            @Override
            public void run() {
                if (channel != null) {
                    channel.disconnect();
                }
                if (gattStarted) {
                    GATTCentralService.getInstance().stop();
                }
                // Quit last, after the disconnect and the GATT stop, because both run on this
                // looper's thread.
                connectHandler.getLooper().quit();
            }
        });
        super.onDestroy();
    }

    /* ============================== Connection ============================== */

    /**
     * Runs on the service thread, as the channel's connect blocks until it succeeds or fails.
     */
    private void connectToConfiguredGlasses() {
        String address = getConfiguredAddress();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Example: the channel is for AA:BB:.. and the preference now holds another address or
        // "None", so the old channel is closed and reported Disconnected before anything else
        // happens. The address comparison ignores case.
        if (channel != null && (address == null || !address.equalsIgnoreCase(channel.getDevice().getAddress()))) {
            // the configured glasses were cleared or replaced
            channel.disconnect();
            channel = null;
            notifyStatusChanged(AndroidBtRfClientChannel.eConnectionStatus.Disconnected);
        }
        if (!autoConnect || address == null || adapter == null) {
            return;
        }
        // A channel that is Connecting or Connected is left alone, so repeated posts of
        // connectRunnable do not open a second connect.
        if (channel != null && channel.getConnectionStatus() != AndroidBtRfClientChannel.eConnectionStatus.Disconnected) {
            return;
        }
        if (channel == null) {
            // The address is upper-cased because getRemoteDevice accepts only upper-case hex
            // addresses. The channel object is kept and reused for later reconnects to the same
            // glasses.
            channel = new GlassesChannel(adapter, adapter.getRemoteDevice(address.toUpperCase()));
        }
        channel.connect();
    }

    @Override
    public void reportChannelStatus(AndroidBtRfClientChannel reporter, AndroidBtRfClientChannel.eConnectionStatus status,
                                    String errcode, String errMsg, BluetoothDevice device) {
        // Reports from a channel that has already been replaced or cleared are ignored, so they
        // cannot trigger a reconnect or a status change for the current one.
        if (reporter != channel) {
            return;
        }
        PhoneLog.i(this, TAG, "Channel status " + status + " " + errcode + " " + errMsg);
        switch (status) {
            case Connected:
                failedAttempts = 0;
                // The time is sent before the feeds start, so it is the first thing the glasses
                // get on a new link.
                sendTime();
                startGlassesFeeds();
                break;
            case Disconnected:
                stopGlassesFeeds();
                // Each Disconnected report also counts as a failed attempt, whether the connect
                // failed or an open link dropped.
                scheduleReconnect();
                break;
        }
        notifyStatusChanged(status);
    }

    private void scheduleReconnect() {
        // Nothing is counted when automatic connects are off or no glasses are saved.
        if (!autoConnect || !hasConfiguredGlasses()) {
            return;
        }
        failedAttempts++;
        if (failedAttempts > MAX_CONNECTION_RETRIES) {
            // Example: five retries have already failed, so the sixth Disconnected makes
            // failedAttempts 6; attempts is then 5, and no further connect is scheduled.
            final int attempts = failedAttempts - 1;
            PhoneLog.w(this, TAG, "Connection keeps failing after " + attempts + " attempts");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (IBluetoothCallback callback : callbacks) {
                        callback.deviceConnectionKeepFailing(attempts);
                    }
                }
            });
            return;
        }
        // Removing before posting keeps at most one delayed connect pending.
        connectHandler.removeCallbacks(connectRunnable);
        connectHandler.postDelayed(connectRunnable, RECONNECT_DELAY_MS);
    }

    private void notifyStatusChanged(final AndroidBtRfClientChannel.eConnectionStatus status) {
        // Read on the calling thread; the callbacks and the notification text are then updated on
        // the main thread.
        final String glassesName = getPairedGlassesName();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updateNotification();
                for (IBluetoothCallback callback : callbacks) {
                    callback.StatusChanged(status, glassesName);
                }
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // resetRetriesAttempt connects to the new address, or closes the link through
        // connectToConfiguredGlasses when the address was cleared.
        if (EvsPhonePreferencesManager.Keys.CONNECT_BLUETOOTH.getName().equals(key)) {
            // glasses were paired (or forgotten): connect to the saved ones
            resetRetriesAttempt();
        } else if (EvsPhonePreferencesManager.Keys.SHARE_GPS.getName().equals(key) && hasConnectedDevice()) {
            // GPS sharing switched in the settings while linked: the feeds restart as it now says
            stopGlassesFeeds();
            // The restart re-reads SHARE_GPS, so the location listener is added or left off to
            // match the new value.
            startGlassesFeeds();
        }
    }

    /* ============================== Phone state to the glasses ============================== */

    private void sendTime() {
        // The event carries both the phone's default time zone and its current time in
        // milliseconds.
        sendEventToGlasses(new TimeEvent(TimeZone.getDefault(), System.currentTimeMillis()));
    }

    private void startGlassesFeeds() {
        // Both the start and the stop are posted to the main thread, where listeningToLocation is
        // read and written. The flag keeps the service from being added twice as a location
        // listener.
        final EvsPhonePreferencesManager preferences = EvsPhonePreferencesManager.getInstance();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // nothing sets SHARE_BAROMETER; the sender itself skips a phone without a pressure sensor
                barometerSender.start();
                if (preferences.getBoolean(EvsPhonePreferencesManager.Keys.SHARE_GPS, false) && !listeningToLocation) {
                    listeningToLocation = true;
                    ManagerFactory.locationManager.addListener(AndroidBtManagerService.this);
                }
            }
        });
    }

    private void stopGlassesFeeds() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                barometerSender.stop();
                if (listeningToLocation) {
                    listeningToLocation = false;
                    ManagerFactory.locationManager.removeListener(AndroidBtManagerService.this);
                }
            }
        });
    }

    @Override
    public void locationChanged(Location location) {
        if (location != null) {
            // Dropped with a warning when the glasses are not connected, because
            // sendEventToGlasses returns false then.
            sendEventToGlasses(new LocationEvent(location));
        }
    }

    /* ============================== Messages from the glasses ============================== */

    /**
     * Called on the channel's reading thread. A message that cannot be handled is logged and
     * dropped, so it does not take the link down.
     */
    public void handleMessage(OutMsgType type, byte[] json, byte[] binary) {
        try {
            // Every message reaches the event bus before any type-specific handling, including
            // types the switch below does not handle.
            BluetoothEventBus.instance.onReceived(type, json, binary);
            IGlassesManager glassesManager = ManagerFactory.glassesManager;
            switch (type) {
                case systemInformationResult:
                    glassesInformation = EvsOutMsg.extractContentObject(json, SystemInformation.class);
                    glassesManager.setGlassesInformation(glassesInformation);
                    // Runs only after the new system information has been stored, both here and in
                    // the glasses manager.
                    ZalrafenApi.validateGlassesOTA(this);
                    break;
                case batteryState:
                    glassesManager.onBatteryStateChanged(EvsOutMsg.extractContentObject(json, BatteryState.class));
                    break;
                case gpsState:
                    glassesManager.onGpsStateUpdated(EvsOutMsg.extractContentObject(json, GpsState.class));
                    break;
                case rideState:
                    glassesManager.onRideStateChanged(EvsOutMsg.extractContentObject(json, RideState.class));
                    break;
                case glassesStorageState:
                    glassesManager.onStorageStateChanged(EvsOutMsg.extractContentObject(json, StorageState.class));
                    break;
                case cyclingFullSensorsState:
                    glassesManager.onGlassesSensorsChanged(EvsOutMsg.extractContentObject(json, BleDevicesState.class));
                    break;
                case cyclingSingleSensorState:
                    glassesManager.onGlassesSingleSensorChanged(EvsOutMsg.extractContentObject(json, BleDeviceState.class));
                    break;
                case imalive:
                    // Each imalive message is answered right away with an acknowledgement.
                    sendEventToGlasses(new ImAliveAckEvent());
                    break;
                case glassesTokenRequest:
                    GlassesTokenRequest request = EvsOutMsg.extractContentObject(json, GlassesTokenRequest.class);
                    // The token request is made with the serial sent by the glasses.
                    ZalrafenApi.getGlassesTokens(this, request.Serial, null);
                    break;
                default:
                    break;
            }

            // A message whose handling above threw an exception is not broadcast, because the
            // catch skips this step.
            String action = broadcastActions.get(type);
            if (action != null) {
                Intent intent = new Intent(action);
                EvsMsg.fillIntent(intent, json, binary, false);
                sendGlassesBroadcast(intent, type);
            }
        } catch (Exception e) {
            PhoneLog.e(this, TAG, "Failed to handle " + type, e);
        }
    }

    /**
     * Progress of a long message is broadcast for the ride and log downloads, once per percent.
     */
    public void handleMessageProgress(OutMsgType type, long total, long read) {
        if (type != OutMsgType.rideFileActivitySummaryResult && type != OutMsgType.bugReportResult) {
            return;
        }
        // Example: total 2000 and read 500 give 25. A total of 0 gives 0 instead of dividing by
        // zero.
        int percent = total > 0 ? (int) (read * 100 / total) : 0;
        // A report with read 0 is always broadcast, so the start of a new transfer goes out even
        // when the percent matches the last run.
        if (percent == lastProgressPercent && read != 0) {
            return;
        }
        lastProgressPercent = percent;
        Intent intent = new Intent(broadcastActions.get(type));
        intent.putExtra("progress", read);
        intent.putExtra("total", total);
        sendGlassesBroadcast(intent, type);
    }

    private void sendGlassesBroadcast(Intent intent, OutMsgType type) {
        // The type is sent as its ordinal, so the sender and the receivers must use the same
        // OutMsgType order.
        intent.putExtra(Event.PKT_TYPE, type.ordinal());
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /* ============================== IGlassesService ============================== */

    @Override
    public void addCallback(IBluetoothCallback bc) {
        // Null and duplicate callbacks are ignored, so each callback is notified once per change.
        if (bc != null && !callbacks.contains(bc)) {
            callbacks.add(bc);
        }
    }

    @Override
    public void removeCallback(IBluetoothCallback bc) {
        callbacks.remove(bc);
    }

    @Override
    public void clearCallbacks() {
        callbacks.clear();
    }

    @Override
    public void clearConfiguredDevice() {
        // "None" is what the readers of this preference take as no glasses; the change listener
        // then drops the link
        EvsPhonePreferencesManager.getInstance().putString(EvsPhonePreferencesManager.Keys.CONNECT_BLUETOOTH, "None");
    }

    @Override
    public AndroidBtRfClientChannel.eConnectionStatus getConnectionStatus() {
        // Copied once, so the null check and the status read use the same channel; no channel
        // counts as Disconnected.
        GlassesChannel c = channel;
        return c == null ? AndroidBtRfClientChannel.eConnectionStatus.Disconnected : c.getConnectionStatus();
    }

    @Override
    public boolean reqListMedia(long sinceTimeStamp) {
        return sendEventToGlasses(new ListMediaEvent(sinceTimeStamp));
    }

    @Override
    public String getPairedGlassesName() {
        // The saved name is used first; without one, the name reported by the current channel's
        // device is used, and with neither the result is null.
        String name = EvsPhonePreferencesManager.getInstance().getString(EvsPhonePreferencesManager.Keys.CONNECT_BLUETOOTH_NAME, null);
        GlassesChannel c = channel;
        if (name == null && c != null) {
            name = c.getDevice().getName();
        }
        return name;
    }

    @Override
    public boolean sendEventToGlasses(Event event) {
        return sendEventToGlasses(event, null, null);
    }

    @Override
    public boolean sendEventToGlasses(Event event, Callback<Void> callback) {
        return sendEventToGlasses(event, null, callback);
    }

    @Override
    public boolean sendEventToGlasses(Event event, byte[] rawData) {
        return sendEventToGlasses(event, rawData, null);
    }

    @Override
    public boolean sendEventToGlasses(Event event, byte[] rawData, Callback<Void> callback) {
        // The event type and the JSON body both come from the event itself; rawData travels as the
        // binary part.
        return sendDataToGlasses(EventType.eventTypeFromEvent(event), gson.toJson(event).getBytes(), rawData, callback);
    }

    /**
     * Queues the message on the channel; false (and the callback's error) when the glasses are not
     * connected.
     */
    @Override
    public boolean sendDataToGlasses(EventType eventType, byte[] jsonMsg, byte[] data, Callback<Void> cb) {
        // Read once, so a channel swapped on the service thread between the check and the write
        // cannot be used half-checked.
        GlassesChannel c = channel;
        if (c == null || c.getConnectionStatus() != AndroidBtRfClientChannel.eConnectionStatus.Connected) {
            PhoneLog.w(this, TAG, "Glasses not connected, " + eventType + " not sent");
            if (cb != null) {
                cb.onError(-1, new IllegalStateException("Glasses not connected"));
            }
            return false;
        }
        // Returning true means only that the message was handed to the channel; delivery is
        // reported through the callback.
        c.write(eventType, jsonMsg, data, cb);
        return true;
    }

    /**
     * Drops the link and stops reconnecting until resetRetriesAttempt.
     */
    @Override
    public Res disconnectDevice() {
        // autoConnect is cleared before the disconnect, so the channel's own Disconnected report
        // hits the autoConnect check in scheduleReconnect and schedules no retry.
        autoConnect = false;
        connectHandler.removeCallbacks(connectRunnable);
        connectHandler.post(new Runnable() {
            @Override
            public void run() {
                // Does nothing when the link is already down, so repeated calls do not send extra
                // Disconnected notifications.
                if (channel != null && channel.getConnectionStatus() != AndroidBtRfClientChannel.eConnectionStatus.Disconnected) {
                    channel.disconnect();
                    stopGlassesFeeds();
                    notifyStatusChanged(AndroidBtRfClientChannel.eConnectionStatus.Disconnected);
                }
            }
        });
        return Res.OK();
    }

    @Override
    public boolean reqHotspotStatechange(boolean enableHotspot) {
        return sendEventToGlasses(new HotspotEvent(enableHotspot, true));
    }

    @Override
    public void resetRetriesAttempt() {
        // Set on the calling thread so a connect that runs from now on is allowed; the count is
        // reset on the service thread, where it is also updated.
        autoConnect = true;
        connectHandler.post(new Runnable() {
            @Override
            public void run() {
                failedAttempts = 0;
                // A delayed retry that is still pending is dropped, because a connect is made
                // right here.
                connectHandler.removeCallbacks(connectRunnable);
                connectToConfiguredGlasses();
            }
        });
    }

    @Override
    public void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with the same NOTIFICATION_ID replaces the foreground notification instead of
        // adding another one.
        manager.notify(NOTIFICATION_ID, buildNotification());
    }

    private android.app.Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists does not make a second one, so this is called
            // on every rebuild.
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        String name = getPairedGlassesName();
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(getString(R.string.app_name))
                .setContentText((name != null ? name + ": " : "") + getConnectionStatus())
                .setOngoing(true)
                .build();
    }

    @Override
    public SystemInformation getGlassesInformation() {
        return glassesInformation;
    }

    @Override
    public BluetoothDevice getConnectedDevice() {
        GlassesChannel c = channel;
        // A channel that is still connecting or is down gives null, so hasConnectedDevice is true
        // only while linked.
        if (c != null && c.getConnectionStatus() == AndroidBtRfClientChannel.eConnectionStatus.Connected) {
            return c.getDevice();
        }
        return null;
    }

    @Override
    public boolean hasConnectedDevice() {
        return getConnectedDevice() != null;
    }

    /**
     * Sends the route file to the glasses: the route id and file name in the event, the file
     * content as its binary part. The glasses answer with routeUploadResult.
     */
    @Override
    public Res uploadRoute(String routeId, String filePath) {
        byte[] fileData = FileSenderHelper.loadFileBytes(filePath);
        if (fileData == null) {
            // The route is checked before any event is built; an unreadable file never reaches the
            // glasses.
            return Res.Error("Cannot read route file " + filePath);
        }
        RoutesRequestEvent event = new RoutesRequestEvent(RoutesRequestEvent.RouteAction.UPLOAD_ROUTE);
        event.setRouteId(routeId);
        // NO_WRAP keeps the encoded file name on one line inside the JSON.
        event.fileNameBase64 = Base64.encodeToString(new File(filePath).getName().getBytes(), Base64.NO_WRAP);
        // With the glasses down, this returns an error rather than queuing the route for later.
        if (!sendEventToGlasses(event, fileData)) {
            return Res.Error("Glasses not connected");
        }
        return Res.OK();
    }
}
