package com.zalrafen.standin.glasses;

import android.util.Base64;

import com.zalrafen.shared.data.userdata.EvsUserData;
import com.zalrafen.shared.data.userdata.Screens;
import com.zalrafen.shared.data.userdata.ScreensInfo;
import com.zalrafen.shared.events.common.KeyValueEvent;
import com.zalrafen.shared.events.fromGlasses.AdjustmentState;
import com.zalrafen.bluetooth.DeviceType;
import com.zalrafen.shared.events.fromGlasses.BatteryState;
import com.zalrafen.shared.events.fromGlasses.BleDeviceState;
import com.zalrafen.shared.events.fromGlasses.BleDevicesState;
import com.zalrafen.shared.events.fromGlasses.CameraState;
import com.zalrafen.shared.events.fromGlasses.EvsOutMsg;
import com.zalrafen.shared.events.fromGlasses.FilesCountState;
import com.zalrafen.shared.events.fromGlasses.InitialSetupDone;
import com.zalrafen.shared.events.fromGlasses.OtaState;
import com.zalrafen.shared.events.fromGlasses.OutMsgType;
import com.zalrafen.shared.events.fromGlasses.StorageState;
import com.zalrafen.shared.events.fromGlasses.SystemInformation;
import com.zalrafen.shared.events.toGlasses.BarometerEvent;
import com.zalrafen.shared.events.toGlasses.CameraModeRequestEvent;
import com.zalrafen.shared.events.toGlasses.ControllEvent;
import com.zalrafen.shared.events.toGlasses.DeleteRideActivityRequestEvent;
import com.zalrafen.shared.events.toGlasses.EventType;
import com.zalrafen.shared.events.toGlasses.HotspotEvent;
import com.zalrafen.shared.events.toGlasses.InitialSetupMessage;
import com.zalrafen.shared.events.toGlasses.ListMediaEvent;
import com.zalrafen.shared.events.toGlasses.LocationEvent;
import com.zalrafen.shared.events.toGlasses.OTARequestEvent;
import com.zalrafen.shared.events.toGlasses.RideActivitySummaryRequestEvent;
import com.zalrafen.shared.events.toGlasses.RideActivitySyncedRequestEvent;
import com.zalrafen.shared.events.toGlasses.RoutesRequestEvent;
import com.zalrafen.shared.events.toGlasses.ScreenSetupEvent;
import com.zalrafen.shared.events.toGlasses.ScreenStreamRequestEvent;
import com.zalrafen.shared.events.toGlasses.StorageDeleteRequestEvent;
import com.zalrafen.shared.events.toGlasses.WebUserDataEvent;
import com.zalrafen.shared.events.toGlasses.WiFiRequestEvent;
import com.zalrafen.shared.events.toGlasses.WorkoutEvent;
import com.zalrafen.shared.utils.SimpleGSON;
import com.zalrafen.shared.wifi.WifiConnectionStatus;
import com.zalrafen.shared.wifi.WifiResult;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Part of the glasses stand-in (not the app): the glasses' own small state (media, rides, routes,
 * workouts, Wi-Fi, OTA, camera, display position, screens, log, the phone's last location and
 * pressure) and its answers to the phone's requests, in the reply envelope {"res","dta","msg"} the
 * app reads.
 */
public class GlassesState {
    static final SimpleGSON gson = new SimpleGSON();
    static final String[] SCREENS = {"Speed", "Navigation", "Heart rate"};

    /**
     * One picture or video on the glasses.
     */
    public static class Media {
        public final String path;
        public final long size;
        public final long createdMillis;
        public final boolean hd;
        /**
         * The phone acknowledged it over the hotspot.
         */
        public volatile boolean downloaded;

        public Media(String path, long size, long createdMillis, boolean hd) {
            this.path = path;
            this.size = size;
            this.createdMillis = createdMillis;
            this.hd = hd;
        }
    }

    final GlassesStandIn glasses;
    public String name;
    public String version = "0.2.1-release.1100";
    public String serial = "SA0000000001";
    public String phoneName;
    public BatteryState battery = new BatteryState();
    /**
     * Its sensors: a heart-rate belt it is connected to and a speed sensor it knows but can't reach.
     */
    public final BleDevicesState sensors = new BleDevicesState();
    public long totalSpaceBytes = 8L * 1024 * 1024 * 1024;
    public final List<Media> media = new CopyOnWriteArrayList<>();
    /**
     * Rides not yet synced: file name to distance in meters.
     */
    public final Map<String, Integer> rides = new LinkedHashMap<>();
    public final Map<String, byte[]> routes = new LinkedHashMap<>();
    public final Map<String, byte[]> workouts = new LinkedHashMap<>();
    public final Map<String, String> wifiPasswords = new LinkedHashMap<>();
    public final WifiConnectionStatus wifi = new WifiConnectionStatus();
    /**
     * How long its join to a Wi-Fi network takes; it answers once the attempt is over, joined or
     * not.
     */
    public long wifiJoinMillis = 2000;
    public OtaState ota = new OtaState();
    public final AdjustmentState adjustment = new AdjustmentState();
    public final CameraModeRequestEvent camera = new CameraModeRequestEvent(CameraModeRequestEvent.VideoMode.MODE_SOCIAL,
            CameraModeRequestEvent.PictureMode.NORMAL, CameraModeRequestEvent.CameraTilt.HIGH);
    public int x, y, z = 90;
    public boolean borders;
    /**
     * The firmware its update server offers (the glasses look once they are on Wi-Fi); null for
     * none.
     */
    public String onlineVersion;
    public int screen;
    public boolean streaming;
    public final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * The last location and pressure reading the phone sent.
     */
    public volatile LocationEvent location;
    public volatile BarometerEvent barometer;
    /**
     * The rider's profile as the phone last sent it, and the ride screens in it.
     */
    public EvsUserData profile;
    public Screens[] rideScreens;

    GlassesState(GlassesStandIn glasses, String name) {
        this.glasses = glasses;
        this.name = name;
        battery.precentage = 80;
        long day = 24L * 3600 * 1000;
        long now = System.currentTimeMillis();
        for (String path : new String[]{"/media/IMG_0001.jpg", "/media/VID_0002.mp4", "/media/HD/VID_0003.mp4"}) {
            media.add(new Media(path, GlassesHotspot.file(path).length, now - (path.contains("IMG") ? 2 : 1) * day, path.contains("HD")));
        }
        // named as the glasses name a ride: start_distance m_average km/h_moving s_and two parts the app doesn't read
        rides.put("2024-05-01T08-00-00-000+0000_21400_24.6_3132_1_1.zip", 21_400);
        rides.put("2024-05-02T08-00-00-000+0000_35800_25.1_5135_1_1.zip", 35_800);
        wifiPasswords.put("Home", "home-password");
        wifiPasswords.put("Cafe", "");
        wifi.isWifiOn = true;
        adjustment.volume = 0.5f;
        adjustment.brightness = 0.7f;
        adjustment.posXYZ = "0;0;" + z;
        sensors.devices = new BleDeviceState[]{sensor(DeviceType.HeartRate, "HRM-Dual", BleDeviceState.DeviceState.CONNECTED),
                sensor(DeviceType.SpeedOnly, "Speed 2", BleDeviceState.DeviceState.DISCONNECTED)};
    }

    static BleDeviceState sensor(DeviceType type, String name, BleDeviceState.DeviceState state) {
        BleDeviceState sensor = new BleDeviceState();
        sensor.type = type;
        sensor.name = name;
        sensor.state = state;
        sensor.isConfigured = true;
        return sensor;
    }

    static String ok(Object content) {
        return EvsOutMsg.createOutEventResult("OK", "", content);
    }

    static String error(String message) {
        return EvsOutMsg.createOutEventResult("Error", message, null);
    }

    void reply(OutMsgType type, String json) {
        glasses.send(type, json, null);
    }

    /**
     * The set-up message over BLE: remembers the phone and answers initialSetupDone.
     */
    String answerSetup(EventType type, String json) {
        if (type != EventType.INITIAL_SETUP) {
            return null;
        }
        phoneName = gson.fromJson(json, InitialSetupMessage.class).deviceName;
        log.add("set up with " + phoneName);
        InitialSetupDone done = new InitialSetupDone();
        done.result = true;
        return ok(done);
    }

    /**
     * A new RFCOMM link: the glasses report who they are and their battery.
     */
    void linked() {
        log.add("linked");
        SystemInformation info = new SystemInformation();
        info.version = version;
        info.glassesName = name;
        info.serial = serial;
        info.hardwareType = "raptorplus";
        info.mtu = 1024;
        info.availableStorageBytes = (float) (totalSpaceBytes - usedBytes());
        reply(OutMsgType.systemInformationResult, ok(info));
        sendState();
    }

    /**
     * What the glasses push on a new link and when it changes: battery, storage, sensors and a running update.
     */
    public void sendState() {
        reply(OutMsgType.batteryState, ok(battery));
        reply(OutMsgType.glassesStorageState, ok(storage()));
        reply(OutMsgType.cyclingFullSensorsState, ok(sensors));
        if (ota.serviceState != OtaState.ServiceState.IDLE) {
            reply(OutMsgType.otaState, ok(ota));
        }
    }

    long usedBytes() {
        long used = 0;
        for (Media m : media) {
            used += m.size;
        }
        return used;
    }

    /**
     * Answers one message from the phone (on the link's reader thread).
     */
    void answer(EventType type, String json, byte[] binary) {
        log.add(System.currentTimeMillis() + " " + type + " " + json);
        switch (type) {
            case MEDIA_FILELIST: {
                long since = gson.fromJson(json, ListMediaEvent.class).lastTimestamp;
                StringBuilder list = new StringBuilder();
                for (Media m : media) {
                    if (m.createdMillis > since) {
                        list.append(list.length() > 0 ? ";" : "").append(m.path).append(':').append(m.size).append(':').append(m.createdMillis).append(m.hd ? ":true" : "");
                    }
                }
                reply(OutMsgType.mediaFilesListResult, ok(list.toString()));
                break;
            }
            case HOTSPOT_CTR:
                if (!gson.fromJson(json, HotspotEvent.class).reqHotspotState) {
                    glasses.hotspot.stop();
                } else try {
                    reply(OutMsgType.hotspotDataResult, ok(glasses.hotspot.start()));
                } catch (IOException e) {
                    reply(OutMsgType.hotspotDataResult, error(e.toString()));
                }
                break;
            case FULL_STORAGE_DATA_REQUEST:
                reply(OutMsgType.glassesStorageState, ok(storage()));
                break;
            case FILES_COUNT_REQUEST:
                reply(OutMsgType.filesCountRequestResult, ok(filesCount()));
                break;
            case STORAGE_DELETE_REQUEST: {
                StorageDeleteRequestEvent request = gson.fromJson(json, StorageDeleteRequestEvent.class);
                for (StorageDeleteRequestEvent.DeleteItem item : request.getItemsToDelete()) {
                    for (Media m : media) {
                        if (item == (m.hd ? StorageDeleteRequestEvent.DeleteItem.MEDIA_HD : m.downloaded
                                ? StorageDeleteRequestEvent.DeleteItem.MEDIA_DOWNLOADED : StorageDeleteRequestEvent.DeleteItem.MEDIA_NEW)) {
                            media.remove(m);
                        }
                    }
                }
                reply(OutMsgType.glassesStorageState, ok(storage()));
                break;
            }
            case GET_RIDE_UNSYNCED_ACTIVITIES:
                reply(OutMsgType.rideUnSyncedActivitiesResult, ok(String.join(";", rides.keySet())));
                break;
            case GET_RIDE_ACTIVITY_SUMMARY: {
                String file = gson.fromJson(json, RideActivitySummaryRequestEvent.class).fileName;
                if (rides.containsKey(file)) {
                    glasses.send(OutMsgType.rideFileActivitySummaryResult, ok(file), rideZip(file));
                } else {
                    reply(OutMsgType.rideFileActivitySummaryResult, error("No ride " + file));
                }
                break;
            }
            case RIDE_ACTIVITY_POSTED_TO_SERVER:
                rides.remove(gson.fromJson(json, RideActivitySyncedRequestEvent.class).fileName);
                break;
            case DELETE_RIDE_ACTIVITY: {
                String file = gson.fromJson(json, DeleteRideActivityRequestEvent.class).fileName;
                reply(OutMsgType.rideActivityDeleteResult, rides.remove(file) != null ? ok(file) : error("No ride " + file));
                break;
            }
            case ROUTES_REQUEST:
                answerRoutes(gson.fromJson(json, RoutesRequestEvent.class), binary);
                break;
            case WORKOUT_REQUEST:
                answerWorkouts(gson.fromJson(json, WorkoutEvent.class), binary);
                break;
            case GENERATE_BUG_REPORT:
                reply(OutMsgType.canGenerateBugReportResult, ok(true));
                glasses.send(OutMsgType.bugReportResult, ok("glassesLogs.zip"), zip("glasses.log", String.join("\n", log).getBytes()));
                break;
            case WIFI:
                answerWifi(gson.fromJson(json, WiFiRequestEvent.class));
                break;
            case OTA:
                answerOta(gson.fromJson(json, OTARequestEvent.class).mOperation);
                break;
            case CAMERA_MODE_SETUP: {
                CameraModeRequestEvent request = gson.fromJson(json, CameraModeRequestEvent.class);
                if (request.videoMode != null && request.videoMode != CameraModeRequestEvent.VideoMode.MODE_UNCHANGED) {
                    camera.videoMode = request.videoMode;
                }
                if (request.pictureMode != null && request.pictureMode != CameraModeRequestEvent.PictureMode.MODE_UNCHANGED) {
                    camera.pictureMode = request.pictureMode;
                }
                if (request.cameraTilt != null && request.cameraTilt != CameraModeRequestEvent.CameraTilt.MODE_UNCHANGED) {
                    camera.cameraTilt = request.cameraTilt;
                }
                reply(OutMsgType.cameraState, ok(new CameraState()));
                break;
            }
            case SCREEN_SETUP: {
                ScreenSetupEvent request = gson.fromJson(json, ScreenSetupEvent.class);
                x += request.mdX != null ? request.mdX : 0;
                y += request.mdY != null ? request.mdY : 0;
                z += request.mScaledXPix != null ? request.mScaledXPix : 0;
                borders = request.mShowBorders != null ? request.mShowBorders : borders;
                adjustment.posXYZ = x + ";" + y + ";" + z;
                reply(OutMsgType.AdjustmentState, ok(adjustment));
                break;
            }
            case SCREEN_STREAM_REQUEST:
                streaming = gson.fromJson(json, ScreenStreamRequestEvent.class).mStreamIsOn;
                sendScreen();
                break;
            case CONTROL: {
                ControllEvent.ControllType control = gson.fromJson(json, ControllEvent.class).controllType;
                if (control == ControllEvent.ControllType.PIC || control == ControllEvent.ControllType.VID) {
                    // the camera takes a picture or a short video
                    boolean video = control == ControllEvent.ControllType.VID;
                    String path = String.format("/media/%s_%04d.%s", video ? "VID" : "IMG", media.size() + 1, video ? "mp4" : "jpg");
                    media.add(new Media(path, GlassesHotspot.file(path).length, System.currentTimeMillis(), false));
                } else if (control == ControllEvent.ControllType.RIGHT || control == ControllEvent.ControllType.DOWN) {
                    screen = (screen + 1) % SCREENS.length;
                } else if (control == ControllEvent.ControllType.LEFT || control == ControllEvent.ControllType.UP) {
                    screen = (screen + SCREENS.length - 1) % SCREENS.length;
                }
                // the new screen is the acknowledgement
                sendScreen();
                break;
            }
            case LOCATION:
                location = gson.fromJson(json, LocationEvent.class);
                break;
            case BAROMETER:
                barometer = gson.fromJson(json, BarometerEvent.class);
                break;
            case USER_WEB_PREFERENCES:
                profile = gson.fromJson(gson.fromJson(json, WebUserDataEvent.class).RawJsonUserData, EvsUserData.class);
                rideScreens = gson.fromJson(profile.getScreensInfo(), ScreensInfo.class).getScreens();
                break;
            case KEY_VALUE: {
                KeyValueEvent kv = gson.fromJson(json, KeyValueEvent.class);
                log.add("kv " + kv.mKey + "=" + kv.mValue);
                break;
            }
            default:
                break;
        }
    }

    void answerRoutes(RoutesRequestEvent request, byte[] binary) {
        switch (request.mAction) {
            case LIST_REQUEST:
                // the list goes as plain text, names separated by ';'
                reply(OutMsgType.routesListResult, String.join(";", routes.keySet()));
                break;
            case UPLOAD_ROUTE: {
                String file = new String(Base64.decode(request.fileNameBase64, Base64.DEFAULT));
                routes.put(file, binary);
                reply(OutMsgType.routeUploadResult, binary != null ? ok(request.routeId) : error("No route data"));
                break;
            }
            case DELETE_ROUTE:
                reply(OutMsgType.routeDeleteResult, routes.remove(request.message) != null ? ok(request.message) : error("No route " + request.message));
                break;
            case DELETE_ALL_ROUTES:
                routes.clear();
                reply(OutMsgType.routeDeleteResult, ok(""));
                break;
            default:
                break;
        }
    }

    void answerWorkouts(WorkoutEvent request, byte[] binary) {
        String id = request.workoutId;
        switch (request.mAction) {
            case LIST_REQUEST:
                reply(OutMsgType.workoutListResult, ok(String.join(";", workouts.keySet())));
                break;
            case UPLOAD_WORKOUT:
                workouts.put(id, binary);
                reply(OutMsgType.workoutUploadResult, ok(id));
                break;
            case DELETE_WORKOUT:
                reply(OutMsgType.workoutDeleteResult, workouts.remove(id) != null ? ok(id) : error("No workout " + id));
                break;
            case WORKOUT_DATA_REQUEST:
                glasses.send(OutMsgType.workoutDataRequestResult, workouts.containsKey(id) ? ok(id) : error("No workout " + id), workouts.get(id));
                break;
        }
    }

    void answerWifi(WiFiRequestEvent request) {
        switch (request.mOperation) {
            case Scan: {
                List<WifiResult> results = new ArrayList<>();
                int level = 4;
                for (Map.Entry<String, String> network : wifiPasswords.entrySet()) {
                    WifiResult result = new WifiResult();
                    result.SSID = network.getKey();
                    result.networkSecured = !network.getValue().isEmpty();
                    result.passwordNeeded = result.networkSecured;
                    result.level = level--;
                    results.add(result);
                }
                reply(OutMsgType.wifiListResult, ok(results.toArray(new WifiResult[0])));
                return;
            }
            case Connect: {
                Thread join = new Thread(() -> {
                    try {
                        Thread.sleep(wifiJoinMillis);
                    } catch (InterruptedException e) {
                        return;
                    }
                    String password = wifiPasswords.get(request.mSSID);
                    wifi.isConnected = wifi.isWifiOn && password != null && password.equals(request.mPassword == null ? "" : request.mPassword);
                    // a failed join reports the network it tried
                    wifi.SSID = request.mSSID;
                    reply(OutMsgType.wifiConnectionResult, ok(wifi));
                }, "glasses stand-in Wi-Fi join");
                join.setDaemon(true);
                join.start();
                return;
            }
            case Disconnect:
                wifi.isConnected = false;
                wifi.SSID = null;
                break;
            case AdapterOff:
                wifi.isWifiOn = false;
                wifi.isConnected = false;
                wifi.SSID = null;
                break;
            case AdapterOn:
                wifi.isWifiOn = true;
                break;
            default:
                break;
        }
        reply(OutMsgType.wifiConnectionResult, ok(wifi));
    }

    /**
     * The update: ready to download once on Wi-Fi with another firmware online, then download and
     * install step by step (each step reported), then a restart with the new version.
     */
    synchronized void answerOta(OTARequestEvent.OTAOperation operation) {
        OtaState.ServiceState state = ota.serviceState;
        if (operation == OTARequestEvent.OTAOperation.Done && (state == OtaState.ServiceState.FINISHED || state == OtaState.ServiceState.FAILED)) {
            ota = new OtaState();
        } else if (operation == OTARequestEvent.OTAOperation.Download && state == OtaState.ServiceState.READY_TO_DOWNLOAD) {
            progress(OtaState.ServiceState.DOWNLOADING);
            return;
        } else if (operation == OTARequestEvent.OTAOperation.Install && state == OtaState.ServiceState.READY_TO_INSTALL) {
            progress(OtaState.ServiceState.INSTALLING);
            return;
        }
        if (ota.serviceState == OtaState.ServiceState.IDLE && wifi.isConnected && onlineVersion != null && !onlineVersion.equals(version)) {
            ota.serviceState = OtaState.ServiceState.READY_TO_DOWNLOAD;
            ota.version = onlineVersion;
        }
        reply(OutMsgType.otaState, ok(ota));
    }

    void progress(final OtaState.ServiceState step) {
        ota.serviceState = step;
        ota.precentage = 0;
        reply(OutMsgType.otaState, ok(ota));
        Thread worker = new Thread(() -> {
            try {
                while (ota.precentage < 100) {
                    Thread.sleep(150);
                    ota.precentage += 25;
                    reply(OutMsgType.otaState, ok(ota));
                }
            } catch (InterruptedException e) {
                return;
            }
            if (step == OtaState.ServiceState.DOWNLOADING) {
                ota.serviceState = OtaState.ServiceState.READY_TO_INSTALL;
                reply(OutMsgType.otaState, ok(ota));
            } else {
                // restarts with the new firmware and reports the result on the next link
                version = ota.version;
                ota.serviceState = OtaState.ServiceState.FINISHED;
                glasses.dropLink();
            }
        }, "glasses stand-in OTA");
        worker.setDaemon(true);
        worker.start();
    }

    StorageState storage() {
        StorageState storage = new StorageState();
        storage.totalSpaceBytes = totalSpaceBytes;
        storage.busySpaceBytes = usedBytes();
        storage.freeSpaceBytes = totalSpaceBytes - storage.busySpaceBytes;
        for (Media m : media) {
            if (m.path.endsWith(".mp4")) {
                storage.moviesSizeKB += m.size / 1024;
            } else {
                storage.picturesSizeKB += m.size / 1024;
            }
        }
        storage.routesSizeKB = routes.size() * 64;
        storage.ridesSizeKB = rides.size() * 128;
        return storage;
    }

    FilesCountState filesCount() {
        FilesCountState count = new FilesCountState();
        for (Media m : media) {
            if (m.hd) {
                count.hdVideos++;
            } else if (m.downloaded) {
                count.downloadedImages += m.path.endsWith(".mp4") ? 0 : 1;
                count.downloadedVideos += m.path.endsWith(".mp4") ? 1 : 0;
            } else if (m.path.endsWith(".mp4")) {
                count.newSocialVideos++;
            } else {
                count.newImages++;
            }
        }
        return count;
    }

    /**
     * The ride file: a zip holding the ride's summary (from its name's fields) and its track, points
     * (lat, lon) heading north over the ride's distance.
     */
    public byte[] rideZip(String file) {
        String[] f = file.replace(".zip", "").split("_");
        StringBuilder track = new StringBuilder();
        for (int i = 0; i <= 20; i++) {
            track.append(i > 0 ? "," : "").append("[").append(32 + rides.get(file) * i / 20.0 / 111_320).append(",34.8]");
        }
        long start;
        try {
            start = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss-SSSZ").parse(f[0]).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
        String summary = "{\"startTime\":" + start + ",\"distanceMeters\":" + f[1] + ",\"avgSpeedKph\":" + f[2]
                + ",\"movingTimeSec\":" + f[3] + ",\"track\":[" + track + "]}";
        return zip(file.replace(".zip", ".json"), summary.getBytes());
    }

    static byte[] zip(String entry, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content);
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * While streaming is on, the current screen goes to the phone as a PNG in previewImage.
     */
    void sendScreen() {
        if (!streaming) {
            return;
        }
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(screen / (float) SCREENS.length, 0.6f, 0.5f));
        g.fillRect(0, 0, 160, 90);
        g.setColor(Color.WHITE);
        g.drawString(SCREENS[screen], 8, 48);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            return;
        }
        glasses.send(OutMsgType.previewImage, ok(SCREENS[screen]), png.toByteArray());
    }
}
