/*
 * Talks to the ride server for the phone app. It builds request paths and JSON bodies, sends them
 * through the shared IServerAPIManager from ManagerFactory, and turns replies into local state.
 * Login stores the access and refresh tokens in private SharedPreferences, then loads the user
 * profile and the friends service configuration; most later calls check isLoggedIn against those
 * stored tokens. Replies land in the CouchManager repositories, in EvsPhonePreferencesManager
 * keys, or in static fields such as userData, rideConfiguration and friendsServerConfiguration,
 * and several are forwarded to the glasses over Bluetooth. initCommunicationAPI gives the API
 * manager its base URL, device id, logger and current tokens.
 */
package com.zalrafen.phone.ride.utils;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.zalrafen.phone.ride.activities.LoginActivity;
import com.zalrafen.phone.ride.bt.service.AndroidBtManagerService;
import com.zalrafen.phone.ride.data.GlassesVersion;
import com.zalrafen.phone.ride.data.RideScreenConfiguration;
import com.zalrafen.phone.ride.data.WheelSize;
import com.zalrafen.phone.ride.data.repository.IPostRideEntity;
import com.zalrafen.phone.ride.data.repository.IRideEntity;
import com.zalrafen.phone.ride.data.repository.IRideScreenEntity;
import com.zalrafen.phone.ride.data.repository.IRideScreensRepository;
import com.zalrafen.phone.ride.data.repository.IRouteEntity;
import com.zalrafen.phone.ride.data.repository.IWorkoutEntity;
import com.zalrafen.phone.ride.data.repository.IWorkoutRepository;
import com.zalrafen.phone.ride.data.repository.couchbase.CouchManager;
import com.zalrafen.phone.ride.data.server.GlassesOTAVersion;
import com.zalrafen.phone.ride.data.server.LegalData;
import com.zalrafen.phone.ride.data.server.stats.StatsData;
import com.zalrafen.phone.ride.managers.EvsFriendsManager;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.sync.AutomaticDataDownloader;
import com.zalrafen.shared.data.SharedConstants;
import com.zalrafen.shared.data.friends.FriendDynamicData;
import com.zalrafen.shared.data.friends.FriendInformation;
import com.zalrafen.shared.data.friends.FriendsDynamicResponse;
import com.zalrafen.shared.data.friends.FriendsStaticResponse;
import com.zalrafen.shared.data.server.FriendsServerConfiguration;
import com.zalrafen.shared.data.userdata.EvsGeneralServerResponse;
import com.zalrafen.shared.data.userdata.EvsRoute;
import com.zalrafen.shared.data.userdata.EvsRoutesInfo;
import com.zalrafen.shared.data.userdata.EvsUserData;
import com.zalrafen.shared.data.userdata.Screens;
import com.zalrafen.shared.data.userdata.ScreensInfo;
import com.zalrafen.shared.events.common.KeyValueEvent;
import com.zalrafen.shared.events.fromGlasses.AdjustmentState;
import com.zalrafen.shared.events.fromGlasses.SystemInformation;
import com.zalrafen.shared.events.toGlasses.AuthEvent;
import com.zalrafen.shared.events.toGlasses.WebUserDataEvent;
import com.zalrafen.shared.http.HTTPHelper;
import com.zalrafen.shared.http.IAPILogger;
import com.zalrafen.shared.http.IServerAPIManager;
import com.zalrafen.shared.http.ServerAPIManager;
import com.zalrafen.shared.http.ServerRequestCallback;
import com.zalrafen.shared.utils.SimpleGSON;

import java.io.File;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A static helper class that manages all interaction with the server in terms of communicating and reading data.
 *
 */
public class ZalrafenApi {

    /**
     * Server root used when the stored production flag is false; getBaseUrl picks between this and
     * the production root below.
     */
    public static final String ZALRAFEN_DEFAULT_DEBUG_URL = "https://stage.ridecloud.example";
    /**
     * Production server root, returned by getBaseUrl when no override is stored and the flag is
     * true or absent; getIsProductionUrl compares against it.
     */
    public final static String ZALRAFEN_DEFAULT_BASE_URL = "https://go.ridecloud.example";

    public static final String TAG = "ZalrafenApi";
    /**
     * Starts true so that the first successful updateGlassesWithAWebUserData passes userData to
     * the profile manager; setUserData recomputes it on every assignment and that method clears it
     * after notifying.
     */
    private static boolean isUserDataChanged = true;
    public static final String CALLBACK_URI = "http://api.ridecloud.example/";
    /**
     * Holds the "first last" display name written after a profile load; isLoggedIn copies it into
     * LoggedInUserName on each call.
     */
    public static final String PREFERENCES_NAME_KEY = "ZalrafenUserName";
    /**
     * The access and refresh token keys must both hold non-empty strings for isLoggedIn to return
     * true; logout writes empty strings into them.
     */
    public static final String PREFERENCES_TOKEN_KEY = "ZalrafenAccess_token";
    /**
     * When this key exists, getBaseUrl returns its value and ignores the production flag, so
     * setDebugBaseUrl has no visible effect while it is set.
     */
    public static final String PREFERENCES_BASE_URL = "ZalrafenBaseUrl";
    /**
     * Boolean switch between the production and debug roots, written by setDebugBaseUrl and, when
     * first missing, by getBaseUrl itself.
     */
    public static final String PREFERENCES_IS_PRODUCTION = "ZalrafenIsProduction";
    public static final String PREFERENCES_REFRESH_TOKEN_KEY = "Zalrafen_Refresh_token";
    /**
     * One shared parser serves every reply in this class and also serialises userData, the screens
     * info and the ride screen configuration back to JSON.
     */
    public static SimpleGSON mGson = new SimpleGSON();
    /**
     * Name of the private SharedPreferences file that holds the tokens, the name, the raw profile,
     * the base URL settings and the device id.
     */
    public static final String PREFERENCES_PACKAGE = "com.zalrafen.raptor";
    /**
     * Minutes passed to the server as lastSeenBefore in friend queries; it stays at 60 until a
     * friends configuration with a parsable maxQueryLastSeenMinutes arrives.
     */
    private static int maxLastSeenMinutes = 60;

    /**
     * Broadcast action sent by Logout, limited to this app's own package so only its receivers
     * hear it.
     */
    public static final String INT_LOGOUT = "com.zalrafen.user.logout";

    /**
     * Set to firstName + " " + lastName after a profile load, reread from preferences by every
     * isLoggedIn call, and emptied by clearAllData.
     */
    public static String LoggedInUserName = "";
    /**
     * In-memory copy of the short device id; getShortEvsDeviceUUID fills it once and returns it on
     * every later call.
     */
    public static String _device_id = null;
    public static final String FRIENDS_DEVICE_ID_KEY = "com.zalrafen.friends_device_id";
    /**
     * Guards onStart so its startup requests go out only once per process.
     */
    public static boolean initialized = false;
    /**
     * Parsed friends service settings, loaded from the cached JSON or the server; while null,
     * getAreFriendsEnabled answers false.
     */
    private static FriendsServerConfiguration friendsServerConfiguration;
    
    /**
     * Key under which the last accepted profile JSON is stored; the empty string written at logout
     * counts as absent for getUserData and getRawUserData.
     */
    public static final String RAW_USER_DATA_KEY = "rawUserData";

    /**
     * Result callback used across this class: RequestFailed receives a readable message,
     * RequestCompleted the typed result, or null or raw content where the type is left raw.
     */
    public interface RequestCompleted<T> {
        public void RequestFailed(String error);

        public void RequestCompleted(T state);
    }

    /**
     * Relative endpoint paths; the API manager is given the base URL separately through
     * getBaseUrl. Segments in braces are placeholders that callers swap out with String.replace
     * before sending.
     */
    private class API {
        public static final String V1 = "/api/v1";
        protected static final String V2 = "/api/v2";
        protected static final String AuthV2 = "/auth/v2";
        public static final String V1_1 = "/api/v1.1";
        /**
         * {shortIdDevice} is replaced by the six-character id from getShortEvsDeviceUUID in
         * sendAppDetailsToServer.
         */
        protected static final String AppDetails = V1 + "/user/update/{shortIdDevice}/appDetails";
        protected static final String Feedback = V1 + "/feedback";
        final class User {
            protected static final String Base = V2 + "/user";
            public static final String ScreensDefaults = Base + "/ride/screenConfig/default";
            protected static final String ScreensGet = Base + "/ride/screenConfig";
            protected static final String ScreensUpdate = Base + "/ride/screenConfig";
            protected static final String updateDetails = V1 + "/user/update/details";
            protected static final String Details = V1 + "/mobile/user/extra";
            protected static final String Screens = Base + "/ride/screenConfig/views";
        }
        final class Training {
            public static final String Base = V1 + "/training/workout";
            public static final String get = Base;
        }
        final class Activity {
            public static final String Base = V1 + "/activity";
            protected static final String info = Base + "/{id}/info";
            public static final String get = Base;
            public static final String getId = Base + "/{id}";
            /**
             * {type} becomes "saved" or "discarded" in uploadSummaryFile, so the path ends as
             * record?recordType=saved or record?recordType=discarded.
             */
            public static final String record = Base + "/record?recordType={type}";
            protected static final String create = Base + "/create";
            protected static final String delete = Base + "/{id}/remove";
        }

        final class ServiceConfig {
            public static final String Base = V1 + "/services/configurations";
            protected static final String friends = Base + "/friends";
        }
        final class Friends {
            public static final String Base = V2 + "/friends";
            public static final String UpdateLocationAndGetFriends = Base + "/update_location_and_get_friends/";
            public static final String get = Base;
            /**
             * Ends with "?" so getFriendsFullDataAsync can append its repeated user= parameters
             * directly.
             */
            public static final String FullData = Base + "/fullData?";
        }
        final class Auth {
            protected static final String EmailLogin = AuthV2 + "/mobile/local/login";
            protected static final String EmailRegister = AuthV2 + "/mobile/local/register";
            protected static final String Facebook = AuthV2 + "/mobile/facebook";
            protected static final String Google = AuthV2 + "/mobile/google";
        }
        final class Glasses {
            protected static final String Base = AuthV2;
            /**
             * {serial} is replaced by the glasses serial number in getGlassesTokens.
             */
            public static final String firstTimeToken =  Base+"/glassesFirstTimeToken/{serial}";
        }
    }

    /**
     * Turns a flat string map into JSON request bytes; a null map gives an empty array, and
     * {"email":"a"} becomes the bytes of {"email":"a"}.
     */
    public static byte[] BodyParamsToBytes(Map<String, String> params) {
        if (params == null) {
            return new byte[0];
        }
        // Every value is put as a string, so numbers passed through this map reach the server as
        // JSON strings.
        JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // String.getBytes() without an argument encodes with the platform default charset.
        byte[] postData = jsonObject.toString().getBytes();
        return postData;
    }

    /**
     * Completes any login: the tokens are saved to preferences before anything else because
     * getZalrafenConfigurationServerInfoAsync checks isLoggedIn, which reads them back from there.
     */
    public static void HandleAuthCallback(Context context, String access_token, String refresh_token, RequestCompleted loginCompletedHandler) {
        saveTokens(context, access_token, refresh_token);
        // Hands the same tokens to the API manager so the authenticated requests that follow carry
        // them.
        ManagerFactory.apiCall().setTokens(access_token, refresh_token);
        // The caller's handler is driven only by the profile load; the configuration request below
        // reports only to the log.
        getUserDataAsync(context, loginCompletedHandler);
        // Runs alongside the profile request; on failure it retries every 30 seconds on its own.
        getZalrafenConfigurationServerInfoAsync(context, new RequestCompleted<String>() {
            @Override
            public void RequestFailed(String error) {
                PhoneLog.i(context, TAG, "Failed to load Configuration Server info.");
            }

            @Override
            public void RequestCompleted(String state) {
                PhoneLog.i(context, TAG, "Configuration Server info ready and loaded.");
            }
        });
    }

    /**
     * Signs the user out. FIRST_TIME_SETUP is set back to true so the next sign-in goes through
     * first-time setup again, and local data is cleared before the API manager drops its tokens.
     */
    public static void Logout(final Context context) {
        EvsPhonePreferencesManager.getInstance().putBoolean(EvsPhonePreferencesManager.Keys.FIRST_TIME_SETUP, true);
        PhoneLog.i(context, TAG, "logout");
        clearAllData(context);
        // Empty strings, not null, are handed to the manager here; saveTokens is not called, so
        // its null check and the login screen launch do not run.
        ManagerFactory.apiCall().setTokens("", "");
        // Stops the API manager after its tokens are emptied.
        ManagerFactory.apiCall().stop();

        // The logout broadcast goes out last, after data and tokens are gone, so receivers see a
        // logged-out state.
        Intent intent = new Intent(INT_LOGOUT);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Wipes everything tied to the signed-in user: preferences, tokens, cached profile, route and
     * ride files, the image cache and the local database. The order matters: defaults are written
     * again after the preferences are removed, and transaction ids are reset to 0 so the next sync
     * downloads everything.
     */
    public static void clearAllData(final Context context) {
        // clear relevant preferences
        EvsPhonePreferencesManager.getInstance().remove("isDevelopmentActive");
        EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.DEMO_MODE);
        EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.SCREEN_BROADCAST);
        EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.PHONE_MODEL);
        EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.PHONE_MANUFACTURER);
        EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.PHONE_APP_VERSION);
        EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.PHONE_OS_VERSION);
        EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.GLASSES_NAME);
        EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.GLASSES_OS_VERSION);
        EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.GLASSES_SERIAL_NUMBER);
        EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.GLASSES_SCREEN_X);
        EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.GLASSES_SCREEN_Y);
        EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.GLASSES_SCREEN_Z);
        EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.GLASSES_MODEL);
        EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.CAMERA_TILT);
        EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.DONT_SHOW_FEEDBACK);
        EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.LAST_RIDES_TRANSACTION_ID);
        EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.LAST_ROUTES_TRANSACTION_ID);
        EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.VIDEO_QUALITY);
        EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.PICTURE_QUALITY);
        EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.PROFILE_LAST_UPDATE_TIME);
        EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.RIDE_SCREENS_LAST_UPDATE_TIME);
        EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.SHOW_FRIENDS_CIRCLE);
        EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.SHARE_GPS);
        EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.SHARE_BAROMETER);
        EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.SHARE_PHONE);
        // The SHARE_* and SCREEN_BROADCAST keys were just removed, so this writes their defaults
        // again (GPS on, the others off) and later reads see defined values.
        initializeDefaultsIfNotSet(context);
        // Stops the automatic downloader before the files and database it works on are deleted
        // below.
        AutomaticDataDownloader.instance.destroy();
        // Clears the routes download guard so the next user's first getUserRoutesInfoAsync is not
        // skipped.
        routesDownloadInProgress = false;
        EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.REQUESTED_BATTERY_OPTIMIZATION);
        // Tokens and raw profile are overwritten with empty strings; isLoggedIn treats empty
        // tokens as logged out and getUserData ignores a raw value of length 1 or less.
        updateSharedPreferences(context, PREFERENCES_TOKEN_KEY, "");
        updateSharedPreferences(context, PREFERENCES_REFRESH_TOKEN_KEY, "");
        updateSharedPreferences(context, RAW_USER_DATA_KEY, "");
        LoggedInUserName = "";
        // Dropping userData also marks it as changed whenever a profile was loaded before.
        setUserData(null);
        // Tells the Android backup service that app data changed, so the cleared preferences are
        // backed up rather than the old ones.
        BackupManager bm = new BackupManager(context);
        bm.dataChanged();

        // clear last transaction IDs
        EvsPhonePreferencesManager.getInstance().putLong(EvsPhonePreferencesManager.Keys.LAST_ROUTES_TRANSACTION_ID, 0);
        EvsPhonePreferencesManager.getInstance().putLong(EvsPhonePreferencesManager.Keys.LAST_RIDES_TRANSACTION_ID, 0);

        // clear disk cache of glide
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Glide.get(context).clearDiskCache();
            }
        };
        // Glide's clearDiskCache must run off the main thread, hence the post to the background
        // handler.
        UIUtils.backgroundHandler.post(r);

        // clear local files
        deleteAllFiles(context, FileUtils.getDefaultRoutesDir(context));
        // Each call removes only the files directly inside the folder; see deleteAllFiles.
        deleteAllFiles(context, FileUtils.getServerRidesDir(context));
        deleteAllFiles(context, FileUtils.getThumbnailImagePath(context));
        deleteAllFiles(context, FileUtils.getPendingSyncRidesDir(context));

        // delete couchbase database
        CouchManager.instance.clearDatabase();

        // Refreshes the Bluetooth service notification after the logged-in state is gone.
        ManagerFactory.getBtService().updateNotification();
    }

    /**
     * Deletes the direct entries of a folder. A missing path or a non-directory is ignored, and
     * File.delete leaves non-empty subdirectories in place.
     */
    public static void deleteAllFiles(final Context context, String folder) {
        File f = new File(folder);
        // f.list() can still return null on an I/O error, which the next check covers.
        if (f.exists() && f.isDirectory()) {
            String[] files = f.list();
            if (files != null && files.length > 0) {
                // Each delete result is ignored, so an undeletable file stays silently.
                for (String fileName : files) {
                    new File(f, fileName).delete();
                }
                // Whenever at least one entry existed, the Glide disk cache is also cleared on the
                // background handler, because images may have been loaded from these files.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        Glide.get(context).clearDiskCache();
                    }
                };
                UIUtils.backgroundHandler.post(r);
            }
        }
    }

    /**
     * Loads the friends service configuration and applies its limits. When not logged in it fails
     * at once and does not retry; after a server error it schedules itself again after 30 seconds.
     */
    public static void getZalrafenConfigurationServerInfoAsync(final Context context, final RequestCompleted<String> completedCallback) {
        if (!isLoggedIn(context)) {
            Log.e(TAG, "GET FRIENDS configuration: not logged in");
            completedCallback.RequestFailed("Not logged in");
            return;
        }
        Log.d(TAG, "GET FRIENDS configuration: requesting");
        // The true flag is the one every call made after login passes, unlike the login and legal
        // requests.
        ManagerFactory.apiCall().get(API.ServiceConfig.friends, true, new ServerRequestCallback() {
            @Override
            public void onSuccess(EvsGeneralServerResponse response) {
                Log.d(TAG, "GET FRIENDS configuration: "+response.content);
                PhoneLog.e(context, "Friends", "CONFIG:" +  response.content);
                // The whole reply is kept as the in-memory configuration before any field is
                // parsed, so getAreFriendsEnabled sees it even if parsing fails below.
                friendsServerConfiguration = mGson.fromJson(response.content, FriendsServerConfiguration.class);
                try {
                    // Both values share one try block: if the last-seen minutes are not a number,
                    // the distance limit is not stored either and the previous minutes stay.
                    maxLastSeenMinutes = Integer.parseInt(friendsServerConfiguration.getMaxQueryLastSeenMinutes());
                    EvsPhonePreferencesManager.getInstance().putInt(EvsPhonePreferencesManager.Keys.FRIENDS_MAX_DISTANCE_IN_METERS, Integer.parseInt(friendsServerConfiguration.getMaxQueryDistanceMeter()));
                } catch (NumberFormatException ignored) {}
                try {
                    // The maximum poll interval comes as a string and is parsed, while the default
                    // interval already arrives as an int; a failure in either leaves both manager
                    // settings as they were.
                    int value = Integer.parseInt(friendsServerConfiguration.getMaxQueryIntervalSec());
                    int defaultValue = friendsServerConfiguration.getDefaultQueryIntervalSec();
                    EvsFriendsManager.instance.setMaxPollIntervalSecs(value);
                    EvsFriendsManager.instance.setDefaultQueryIntervalSec(defaultValue);
                } catch (Exception ignored) {}
                try {
                    // A non-numeric user limit leaves the manager's current limit untouched.
                    int maxQueryUsers = Integer.parseInt(friendsServerConfiguration.getMaxQueryUsers());
                    EvsFriendsManager.instance.setMaxQueryUsers(maxQueryUsers);
                } catch (Exception e) {
                }

                // The raw JSON is cached so loadConfigurationServerData can restore the
                // configuration at the next start before the network answers.
                EvsPhonePreferencesManager.getInstance().putString(EvsPhonePreferencesManager.Keys.FRIENDS_JSON_CONFIG, response.content);
                if (completedCallback != null)
                    completedCallback.RequestCompleted(null);
            }

            @Override
            public void onError(final int error, final String message) {
                Log.e(TAG, "GET FRIENDS configuration FAILED: " + error + ", " + message);
                // The failure is reported on every attempt, so a callback passed here may see
                // RequestFailed many times before one RequestCompleted.
                completedCallback.RequestFailed("Error code " + error);
                PhoneLog.e(context, "CommunicationServer", "Failed to retrieve server configuration" + " [ Data [" + error  + "]]");

                // Posts the retry to the main looper after 30*1000 = 30000 ms. Retries continue
                // until a request succeeds or the user is no longer logged in, since the retried
                // call checks isLoggedIn first.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getZalrafenConfigurationServerInfoAsync(context, completedCallback);
                    }
                }, 30*1000);
            }
        });
    }

    /**
     * Restores the cached friends configuration at once, then asks the server for a fresh one.
     */
    public static void loadConfigurationServerData(final Context context) {
        try {
            String configJson = EvsPhonePreferencesManager.getInstance().getString(EvsPhonePreferencesManager.Keys.FRIENDS_JSON_CONFIG, null);
            // Only the in-memory configuration is restored from cache; maxLastSeenMinutes and the
            // friends manager limits keep their values until the server reply arrives.
            if (configJson != null) {
                friendsServerConfiguration = mGson.fromJson(configJson, FriendsServerConfiguration.class);
                PhoneLog.i(context, "Friends", "Loading defaults friends configuration from prefs: " + configJson);
            } else {
                PhoneLog.i(context, "Friends", "No friends data in prefs " + configJson);
            }
        } catch (Exception e) {
            PhoneLog.i(context, "Friends", "Failed loading defaults configuration from prefs");
            EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.FRIENDS_JSON_CONFIG);
        }
        // Always refreshes from the server, whether or not a cached copy was found.
        getZalrafenConfigurationServerInfoAsync(context, new RequestCompleted<String>() {
            @Override
            public void RequestFailed(String error) {
                PhoneLog.i(context, TAG, "Failed to load Configuration Server info: " + error);
            }

            @Override
            public void RequestCompleted(String state) {
                PhoneLog.i(context, TAG, "Configuration Server info ready and loaded");
            }
        });
    }

    /**
     * Fetches one activity by id and stores it through the rides repository; a reply that is not
     * valid JSON or that the repository rejects is reported as RequestFailed with the exception
     * message.
     */
    public static void getSingleRide(final Context context, String rideId, final RequestCompleted<IRideEntity> completedCallback) {
        PhoneLog.i(context, "CommunicationServer", "Rides QueryLatestRides START");
        ServerRequestCallback serverRequestCallback = new ServerRequestCallback() {
            @Override
            public void onSuccess(EvsGeneralServerResponse response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.content);
                    // getOrUpdateRideEntity merges the server JSON into the local database, so the
                    // callback gets the stored entity rather than a detached copy.
                    IRideEntity ride = CouchManager.instance.getRidesRepository().getOrUpdateRideEntity(jsonObject);
                    if(completedCallback!=null)
                        completedCallback.RequestCompleted(ride);
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                    e.printStackTrace();
                    if(completedCallback!=null)
                        completedCallback.RequestFailed(e.getMessage());
                }
            }

            @Override
            public void onError(final int error, final String message) {
                if(completedCallback!=null)
                    completedCallback.RequestFailed("Error code " + error);
            }
        };

        ManagerFactory
                .apiCall()
                .get(API.Activity.getId.replace("{id}", rideId), true, serverRequestCallback);
    }

    /**
     * Incremental ride sync keyed by the last stored transaction id; the server reply carries a
     * new transactionId that becomes the starting point of the next call.
     */
    public static void queryLatestRides(final Context context, final RequestCompleted<List<IRideEntity>> completedCallback) {
        PhoneLog.i(context, "CommunicationServer", "Rides QueryLatestRides START");
        String requestData;
        try {
            JSONObject requestJson = new JSONObject();
            JSONObject filter = new JSONObject();
            filter.put("category", "me");
            // 0 means no sync has completed yet, for example after install or logout.
            long lastTransactionId = EvsPhonePreferencesManager.getInstance().getLong(EvsPhonePreferencesManager.Keys.LAST_RIDES_TRANSACTION_ID, 0);
            // First sync: only "ready" rides, with pagination begin 0 and limit 50, so at most the
            // first 50 are fetched in one request.
            if (lastTransactionId == 0) {
                filter.put("status", "ready");
                JSONObject pagination = new JSONObject();
                pagination.put("begin", 0);
                pagination.put("limit", 50);
                requestJson.put("pagination", pagination);

            } else {
                // Later syncs ask for every status including "deleted" and send no pagination, so
                // the repository also learns about rides removed or still processing on the
                // server.
                JSONArray filter_status = new JSONArray();
                filter_status.put("processing");
                filter_status.put("ready");
                filter_status.put("failed");
                filter_status.put("deleted");
                filter.put("status", filter_status);
            }
            // Body sent on a first sync:
            // {"pagination":{"begin":0,"limit":50},"filter":{"category":"me","status":"ready"},"lastTransactionId":0}.
            requestJson.put("filter", filter);
            requestJson.put("lastTransactionId", lastTransactionId);

            requestData = requestJson.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            e.printStackTrace();
            completedCallback.RequestFailed(e.getMessage());
            return;
        }

        // Encoded with the platform default charset, like the other JSON bodies here.
        byte[] postData = requestData.getBytes();
        PhoneLog.i(context, TAG, "rides request: " + requestData);
        ServerRequestCallback serverRequestCallback = new ServerRequestCallback() {
            @Override
            public void onSuccess(EvsGeneralServerResponse response) {
                // The new transaction id is stored before the ride list is parsed, so even if no
                // rides parse, the next call asks only for changes after it.
                long transactionId = Long.parseLong(mGson.getStringByName(response.content, "transactionId"));
                EvsPhonePreferencesManager.getInstance().putLong(EvsPhonePreferencesManager.Keys.LAST_RIDES_TRANSACTION_ID, transactionId);
                // Each ride is merged into the local database while the list is built; see
                // jsonStringToEvsRidesList.
                List<IRideEntity> evsRideList = jsonStringToEvsRidesList(response.content);

                PhoneLog.i(context, "CommunicationServer", "Rides QueryLatestRides received " + evsRideList.size() + " rides with transactionId=" + transactionId);

                completedCallback.RequestCompleted(evsRideList);

            }

            @Override
            public void onError(final int error, final String message) {
                completedCallback.RequestFailed("Error code " + error);
            }
        };

        ManagerFactory
                .apiCall()
                .post(API.Activity.get, true, postData, serverRequestCallback);
    }

    /**
     * Downloads one page of routes and calls itself for the next page until the server returns an
     * empty page. Pages collect in _tempRoutesResult and are written to the database only by
     * completeDownloadRoutes, on the final page or on an error.
     */
    private static void getUserRoutesInfoAsync(final Context context, final int from, final int limit, final RequestCompleted completedCallback) {
        PhoneLog.i(context, "CommunicationServer", "Routes getUserRoutesInfoAsync START startIndex=" + from + " limit=" + limit);
        // Checked again on every page, so a logout during a download ends it here and clears the
        // in-progress flag.
        if (!isLoggedIn(context)) {
            routesDownloadInProgress = false;
            PhoneLog.i(context, "CommunicationServer", "Routes getUserRoutesInfoAsync Failed - Not logged in");
            completedCallback.RequestFailed("Not logged in");
            return;
        }
        // Set before the request so the public getUserRoutesInfoAsync refuses to start a second
        // download while pages are still arriving.
        routesDownloadInProgress = true;
        String requestData;
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("category", "my");
            JSONArray filter_status = new JSONArray();
            // Same transaction scheme as rides: 0 asks only for "ready" routes, a stored id asks
            // for every status so deletions and state changes are delivered.
            long lastTransactionId = EvsPhonePreferencesManager.getInstance().getLong(EvsPhonePreferencesManager.Keys.LAST_ROUTES_TRANSACTION_ID, 0);
            if (lastTransactionId == 0) {
                filter_status.put("ready");
            } else {
                filter_status.put("new");
                filter_status.put("processing");
                filter_status.put("ready");
                filter_status.put("failed");
                filter_status.put("deleted");
            }
            requestJson.put("status", filter_status);
            requestJson.put("lastTransactionId", lastTransactionId);
            // Unlike rides, routes always send pagination, with the begin and limit of the current
            // page.
            JSONObject pagination = new JSONObject();
            pagination.put("begin", from);
            pagination.put("limit", limit);
            requestJson.put("pagination", pagination);
            requestData = requestJson.toString();
        } catch (Exception e) {
            // A body that cannot be built still writes whatever earlier pages collected before the
            // flag is cleared.
            PhoneLog.e(context, "CommunicationServer", "Routes getUserRoutesInfoAsync Exception creating json", e);
            Log.e(TAG, e.getLocalizedMessage(), e);
            e.printStackTrace();
            completedCallback.RequestFailed(e.getMessage());

            completeDownloadRoutes(context);
            routesDownloadInProgress = false;
            return;
        }
        byte[] postData = requestData.getBytes();

        ServerRequestCallback serverRequestCallback = new ServerRequestCallback() {
            @Override
            public void onSuccess(EvsGeneralServerResponse response) {
                // The transaction id of each page is read but only the one from the empty final
                // page is saved.
                EvsRoutesInfo evsRoutesInfo = mGson.fromJson(response.content, EvsRoutesInfo.class);
                PhoneLog.i(context, "CommunicationServer", "Routes getUserRoutesInfoAsync received " + _tempRoutesResult.size() + " routes with transactionId=" +  evsRoutesInfo.transactionId);
                // Pages are appended in order, so the accumulator holds every route seen so far in
                // this download.
                _tempRoutesResult.addAll(evsRoutesInfo.routes);
                // The transaction id is stored only here, on the empty page, so a download that
                // fails midway repeats from the old id next time.
                if (evsRoutesInfo.routes.size() == 0) { // We don't have anymore routes to download
                    EvsPhonePreferencesManager.getInstance().putLong(EvsPhonePreferencesManager.Keys.LAST_ROUTES_TRANSACTION_ID, evsRoutesInfo.transactionId);
                    completeDownloadRoutes(context);
                    completedCallback.RequestCompleted(null);
                } else { // get more routes by incrementing index
                    // Moves to the next page with the same size: begin 0, 50 → 50, 50 → 100, 50,
                    // and so on until a page comes back empty.
                    getUserRoutesInfoAsync(context, from + limit, limit, completedCallback);
                }
            }

            @Override
            public void onError(final int error, final String message) {
                PhoneLog.i(context, "CommunicationServer", "Routes getUserRoutesInfoAsync Failed with error code=" + error + " message=" + message);
                // Routes already received are still written to the database on error, even though
                // the transaction id is not advanced.
                completeDownloadRoutes(context);
                if(completedCallback!=null)
                    completedCallback.RequestFailed("Error code " + error);
                routesDownloadInProgress = false;
            }
        };
        ManagerFactory
                .apiCall()
                .post(APIBuilder.Route.get.build(), true, postData, serverRequestCallback);
    }

    /**
     * Asks the server to remove the activity with this entity's ride id; the local entity is not
     * changed here.
     */
    public static void deleteRide(Context context, IRideEntity rideEntity, final RequestCompleted completedCallback) {
        // {id} is replaced by rideEntity.getRideId().
        String deleteCall = API.Activity.delete;
        deleteCall = deleteCall.replace("{id}", rideEntity.getRideId());
        ManagerFactory
                .apiCall()
                .post(deleteCall, true, new ServerRequestCallback() {
                    @Override
                    public void onSuccess(EvsGeneralServerResponse response) {
                        completedCallback.RequestCompleted(null);
                    }

                    @Override
                    public void onError(int error, String message) {
                        completedCallback.RequestFailed("Error code " + error);
                    }
                });
    }

    /**
     * Writes every downloaded route into the routes repository, then clears the download flags of
     * routes whose local files are incomplete, so a later download step fetches them again.
     */
    private static void completeDownloadRoutes(Context context) {
        PhoneLog.i(context , "CommunicationServer", "Routes getUserRoutesInfoAsync received completed size " + _tempRoutesResult.size() + " routes");
        // Works on a copy of the accumulator, so the loop reads a fixed list.
        ArrayList<EvsRoute> negItems = new ArrayList(_tempRoutesResult);
        for (EvsRoute item : negItems) {
            CouchManager.instance.getRoutesRepository().createOrUpdateRouteByEvsRoute(item);
        }

        // reset the download flags of routes whose local files are incomplete
        for (IRouteEntity r : CouchManager.instance.getRoutesRepository().getAllViewQuery().run()) {
            // Routes marked deleted are left as they are.
            if (r.getStatus() == IRouteEntity.Status.DELETED) continue;
            String routeUrl = r.getRouteUrl();
            // The file name is whatever follows the last "/" of the route URL:
            // ".../routes/abc.zip" gives "abc.zip"; with no URL it is null.
            String fileName = routeUrl!=null?routeUrl.substring(routeUrl.lastIndexOf("/") + 1):null;
            // All three derived files are looked up in the default routes directory under the same
            // prefix.
            File path = new File(FileUtils.getDefaultRoutesDir(context));
            String prefix = FileUtils.getFilePrefix(fileName);
            boolean haveCSV     = new File(path, prefix + ".CSV").exists();
            boolean haveGeo     = new File(path, prefix + ".geojson").exists();
            boolean haveJpg     = new File(path, prefix + ".jpg").exists();
            // A route counts as complete only when the .CSV, .geojson and .jpg files all exist; a
            // single missing one sends it on.
            if (haveCSV && haveGeo && haveJpg) {
                continue;
            }

            // A route with neither flag set is already marked for download, so it needs no change.
            if (!r.isRouteFileDownloaded() && !r.isReducedRouteFileDownloaded()) {
                continue;
            }

            // Both the full and the reduced route file flags are cleared together.
            r.setRouteFileDownloaded(false);
            r.setReducedRouteFileDownloaded(false);
        }
        // Clears the guard so the next public getUserRoutesInfoAsync call may start a new
        // download.
        routesDownloadInProgress = false;
    }

    /**
     * Fetches the training workouts and syncs them with the local workout repository; the callback
     * receives the list that updateWorkoutsDatabase returns.
     */
    public static void getWorkoutsFromServerAsync(final Context context, final RequestCompleted<List<String>> completedCallback, boolean forceDownload) {
        ServerRequestCallback serverRequestCallback = new ServerRequestCallback() {
            @Override
            public void onError(int error, String message) {
                completedCallback.RequestFailed("ERROR=" + error + " " + message);
            }

            @Override
            public void onSuccess(EvsGeneralServerResponse response) {
                try {
                    // A reply without a "workouts" array becomes null and is handled as an empty
                    // list, so no local workout changes.
                    List<String> ids = updateWorkoutsDatabase(extractWorkoutsArray(new JSONObject(response.content)));
                    completedCallback.RequestCompleted(ids);
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                    e.printStackTrace();
                    completedCallback.RequestFailed(e.getMessage());
                }
            }
        };

        ManagerFactory
                .apiCall()
                .get(API.Training.Base, true, serverRequestCallback);
    }

    /**
     * Returns the "workouts" array, or null when the key is missing or is not an array.
     */
    private static JSONArray extractWorkoutsArray(JSONObject json) {
        JSONArray array = null;
        // Checked first so a missing key gives null without the exception path.
        if (!json.has("workouts")) {
            return array;
        }

        try {
            array = json.getJSONArray("workouts");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return array;
    }

    /**
     * Brings local workouts in line with the server list: every listed workout is created or
     * updated and marked as on the server, and every previously listed workout now missing is
     * unflagged or deleted.
     */
    private static List<String> updateWorkoutsDatabase(JSONArray array) {
        ArrayList<String> updatedEntities = new ArrayList<>();
        if (array == null)
            return updatedEntities;

        IWorkoutRepository workoutRepository = CouchManager.instance.getWorkoutRepository();
        // Ids of workouts that were on the server at the last sync; the loop removes each one seen
        // again, leaving only those the server dropped.
        List<String> keys = workoutRepository.getWorkoutsOnServerQuery().getIds();
        // A malformed element is skipped, so its id, if it was known before, stays in keys and is
        // handled as dropped below.
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject json = array.getJSONObject(i);
                IWorkoutEntity entity = workoutRepository.createOrUpdateByJSON(json);
                if (!entity.isOnServer()) {
                    entity.setOnServer(true);
                }
                // Removes the id by value, because keys is a List<String> and the argument is a
                // String.
                keys.remove(entity.getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Example: local server-flagged workouts {a, b, c} and a reply with a and c leave keys =
        // {b}, so only b is touched here.
        for (String key : keys) {
            IWorkoutEntity entity = workoutRepository.getEntityById(key);
            if (entity != null) {
                // A dropped workout still on the glasses is kept locally and only loses its server
                // flag; otherwise it is deleted.
                if (entity.isOnGlasses()) {
                    entity.setOnServer(false);
                } else {
                    entity.delete();
                }
            }
        }

        return updatedEntities;
    }

    /**
     * Returns the in-memory profile, loading it from the stored raw JSON the first time; it stays
     * null when nothing usable is stored.
     */
    public static EvsUserData getUserData(Context context) {
        if (userData == null) {
            // Same file as PREFERENCES_PACKAGE, and the literal key below equals
            // RAW_USER_DATA_KEY.
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_PACKAGE, context.MODE_PRIVATE);
            String rawUserData = prefs.getString("rawUserData", null);
            // Length above 1 skips both a missing value and the empty string written at logout.
            if (rawUserData != null && rawUserData.length() > 1) {
                setUserDataFromJson(rawUserData);
            }
        }
        return userData;
    }

    /**
     * Loads the user profile, updates userData and the ride screens repository, and stores the raw
     * JSON and display name. The handler may be null; it receives the raw JSON on success.
     */
    public static void getUserDataAsync(final Context context, final RequestCompleted loginCompletedHandler ){
        String getDataCall = API.User.Details;
        ServerRequestCallback serverRequestCallback = new ServerRequestCallback() {
            @Override
            public void onSuccess(EvsGeneralServerResponse response) {
                // A delivered reply with a non-OK result is reported as RequestFailed with the
                // server's message.
                if (response.isResultOK()) {
                    try {
                        // userData is replaced before the screens are parsed, so if the screens
                        // step throws, memory already holds the new profile but preferences keep
                        // the old one.
                        setUserDataFromJson(response.content);
                        String screensInfoJson = userData.getScreensInfo();
                        ScreensInfo scr = mGson.fromJson(screensInfoJson, ScreensInfo.class);
                        IRideScreensRepository rideScreensService = CouchManager.instance.getRideScreensRepository();
                        rideScreensService.updateScreens(scr.getScreens());

                    } catch (Exception e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                        e.printStackTrace();
                        if(loginCompletedHandler != null)
                            loginCompletedHandler.RequestFailed(e.getMessage());
                        return;
                    }
                    // The raw JSON is persisted only after parsing and the screens update
                    // succeeded, so getUserData at the next start reads a profile that parsed
                    // once.
                    updateSharedPreferences(context, RAW_USER_DATA_KEY, response.content);

                    // A missing first or last name shows up as the text "null" in the display
                    // name.
                    LoggedInUserName = userData.getFirstName() + " " + userData.getLastName();

                    updateSharedPreferences(context, PREFERENCES_NAME_KEY, LoggedInUserName);
                    // Logs only that the name exists, not the name itself.
                    PhoneLog.i(context, TAG, "LoggedInUserName = " + "Exists");
                    if(loginCompletedHandler != null)
                        loginCompletedHandler.RequestCompleted(response.content);
                } else {
                    // Server-side failure inside a delivered reply, as opposed to the transport
                    // error handled in onError.
                    if(loginCompletedHandler != null)
                        loginCompletedHandler.RequestFailed(response.message);
                }
            }

            @Override
            public void onError(final int statusCode, final String requestFailedMessage) {
                if(loginCompletedHandler != null)
                    loginCompletedHandler.RequestFailed("Error: statusCode=" + statusCode + " message=" + requestFailedMessage );
            }
        };
        ManagerFactory
                .apiCall()
                .get(getDataCall, true, serverRequestCallback);
    }

    /**
     * Asks the server for first-time glasses tokens for a serial number and forwards them to the
     * glasses; the caller gets the raw reply.
     */
    public static void getGlassesTokens(final Context context, final String serialParam, final RequestCompleted<String> completedCallback) {
        // A null serial fails at once, because String.replace cannot take a null replacement.
        if (serialParam == null) {
            if (completedCallback != null) {
                completedCallback.RequestFailed("serial can't be null");
            }
            return;
        }
        String getDataCall = API.Glasses.firstTimeToken;
        // {serial} is replaced with the serial as given, without URL encoding.
        getDataCall = getDataCall.replace("{serial}", serialParam);
        ServerRequestCallback serverRequestCallback = new ServerRequestCallback() {
            @Override
            public void onSuccess(EvsGeneralServerResponse response) {
                // The caller is told first; the tokens are sent to the glasses afterwards in the
                // same callback.
                if (completedCallback != null) {
                    completedCallback.RequestCompleted(response.content);
                }
                // Both tokens are read by name from the reply and wrapped in one AuthEvent for the
                // Bluetooth service.
                String accessToken = mGson.getStringByName(response.content, "accessToken");
                String refreshToken = mGson.getStringByName(response.content, "refreshToken");
                AuthEvent authEvent = new AuthEvent(accessToken, refreshToken);
                AndroidBtManagerService.sendMessageToGlasses(context, authEvent);
            }

            @Override
            public void onError(final int statusCode, final String requestFailedMessage) {
                if (completedCallback != null) {
                    completedCallback.RequestFailed("Error: " + statusCode + " message: " + requestFailedMessage);
                }
            }
        };
        ManagerFactory
                .apiCall()
                .get(getDataCall, true, serverRequestCallback);
    }

    /**
     * Downloads the ride screen configuration from a full URL with a blocking HTTP GET and a 10000
     * ms timeout, so it must run on a thread that may block.
     */
    public static void getRideScreensConfigurationFromURL(final String url, final RequestCompleted<RideScreenConfiguration> completedCallback) {
        HashMap<String, String> params = new HashMap<>();
        PhoneLog.d(null, "CommunicationServer", "loadRideScreens getRideScreensConfigurationFromURL START", null);
        // An empty parameter map is passed, so the URL is requested as given.
        HTTPHelper.HTTPReply reply = HTTPHelper.httpGet(url, params, 10000);
        // Only a 200 reply with a body is parsed into a RideScreenConfiguration.
        if (reply.httpCode == 200 && reply.data != null) {
            String response = new String(reply.data);
            PhoneLog.d(null, "CommunicationServer", "loadRideScreens getRideScreensConfigurationFromURL response received OK", null);
            try {
                // The constructor reads the configuration from the parsed JSON; a JSONException is
                // reported as RequestFailed.
                RideScreenConfiguration screenConfig = new RideScreenConfiguration(new JSONObject(response));
                if (completedCallback != null) {
                    completedCallback.RequestCompleted(screenConfig);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if(completedCallback != null)
                    completedCallback.RequestFailed(e.getMessage());
            }
        }
    }

    /**
     * Two-step load: the server first answers with a JSON object whose "url" field names where the
     * configuration lives, then that URL is fetched directly.
     */
    public static void getRideScreensConfigurationFromServerAsync(final Context context, final RequestCompleted<RideScreenConfiguration> completedCallback) {
        PhoneLog.d(null, "CommunicationServer", "loadRideScreens getRideScreensConfigurationFromServerAsync START", null);

        String getDataCall = API.User.Screens;
        ServerRequestCallback serverRequestCallback = new ServerRequestCallback() {
            @Override
            public void onSuccess(EvsGeneralServerResponse response) {
                PhoneLog.d(null, "CommunicationServer", "loadRideScreens getRideScreensConfigurationFromServerAsync onSuccess", null);
                // The second step runs inside this server callback, so the blocking download
                // happens on whatever thread the API manager delivers on.
                String url = mGson.getStringByName(response.content, "url");
                getRideScreensConfigurationFromURL(url, completedCallback);
            }

            @Override
            public void onError(final int statusCode, final String requestFailedMessage) {
                PhoneLog.d(null, "CommunicationServer", "loadRideScreens getRideScreensConfigurationFromServerAsync onError " + statusCode + " message=" + requestFailedMessage, null);
                if (completedCallback != null)
                    completedCallback.RequestFailed(requestFailedMessage);
            }
        };

        ManagerFactory
                .apiCall()
                .get(getDataCall, true, serverRequestCallback);
    }

    /**
     * Loads the user's saved ride screens, stores them in the ride screens repository and in
     * userData, returns the repository's server list, and sends the updated profile to the
     * glasses.
     */
    public static void getRideScreensFromServerAsync(final Callback<List<Screens>> callback) {
        PhoneLog.d(null, "CommunicationServer", "loadRideScreens getRideScreensFromServerAsync START", null);
        String getDataCall = API.User.ScreensGet;
        ServerRequestCallback serverRequestCallback = new ServerRequestCallback() {
            @Override
            public void onSuccess(EvsGeneralServerResponse response) {
                try {
                    PhoneLog.d(null, "CommunicationServer", "loadRideScreens getRideScreensFromServerAsync onSuccess content="+ (response.content!=null?(response.content.length() + " bytes"):"N/A"), null);
                    JSONObject result = new JSONObject(response.content);
                    // The reply wraps the screens under "screensInfo"; that nested value is passed
                    // on as a JSON string.
                    String screensInfoJson = result.get("screensInfo").toString();

                    // Parsed before the local copy is written, so both the repository and userData
                    // get the same screens.
                    ScreensInfo scr = mGson.fromJson(screensInfoJson, ScreensInfo.class);

                    // local copy:
                    userData.setScreensInfo(screensInfoJson);

                    // The repository receives the screens array; the callback below reads back its
                    // server list, not the parsed array.
                    IRideScreensRepository rideScreensService = CouchManager.instance.getRideScreensRepository();
                    rideScreensService.updateScreens(scr.getScreens());

                    if (callback != null) {
                        // A null callback skips only the result; the profile is still sent to the
                        // glasses.
                        callback.onSuccess(rideScreensService.getServerScreensList());
                    }
                    // The profile goes out with a null context, after userData already holds the
                    // new screens.
                    sendUserProfileToGlasses(null);

                } catch (JSONException e) {
                    // A reply that is not the expected JSON is only logged; the callback is not
                    // called in that case.
                    PhoneLog.e(null, "CommunicationServer", "loadRideScreens getRideScreensFromServerAsync onSuccess failed to parse", e);
                }
            }

            @Override
            public void onError(final int statusCode, final String requestFailedMessage) {
                PhoneLog.d(null, "CommunicationServer", "loadRideScreens getRideScreensFromServerAsync onError=" + statusCode + " message=" + requestFailedMessage, null);
                if (callback != null)
                    callback.onError(statusCode, new RuntimeException(requestFailedMessage));
            }
        };

        ManagerFactory
                .apiCall()
                .get(getDataCall, true, serverRequestCallback);
    }

    /**
     * Parses the "activities" array and merges each ride into the local database. A JSON error
     * stops parsing and returns the rides merged so far.
     */
    private static List<IRideEntity> jsonStringToEvsRidesList(String jsonArrString) {
        List<IRideEntity> evsRidesRespond = new ArrayList<>();
        try {
            JSONObject jsonResponse = new JSONObject(jsonArrString);
            // A reply without "activities" throws here and gives an empty list.
            JSONArray jsonArr = jsonResponse.getJSONArray("activities");
            for (int i = 0; i < jsonArr.length(); ++i) {
                JSONObject jsonRide = (JSONObject) jsonArr.get(i);
                IRideEntity rideEntity = CouchManager.instance.getRidesRepository().getOrUpdateRideEntity(jsonRide);
                Log.d("Database", "Got EvsRide for rideId=" + rideEntity.getRideId());
                evsRidesRespond.add(rideEntity); // add to the result list
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return evsRidesRespond;
    }

    /**
     * Public entry for the route download: it does nothing while a download is running, otherwise
     * it starts a fresh one from page 0 with 50 routes per page.
     */
    public static void getUserRoutesInfoAsync(Context context, RequestCompleted completedCallback) {
        // The early return also skips the callback, so a caller during a running download gets no
        // answer.
        if (routesDownloadInProgress) return;
        // The accumulator is cleared only when a new download starts, never during paging.
        _tempRoutesResult.clear();
        getUserRoutesInfoAsync(context, 0, 50, completedCallback);
    }

    /**
     * Fetches the user statistics; a negative from, to or limit is sent as an empty string, so
     * from=-1, to=1000, limit=5 give "", "1000" and "5".
     */
    public static void getUserStats(int from, int to, int limit, final Callback<StatsData> statsCallback) {
        // Values are concatenated as given; no range check is made besides the sign.
        String startDate = from >= 0 ? "" + from : "";
        String endDate = to >= 0 ? "" + to : "";
        String activitiesLimit = limit >= 0 ? "" + limit : "";
        ServerRequestCallback serverRequestCallback = new ServerRequestCallback() {
            @Override
            public void onSuccess(EvsGeneralServerResponse response) {
                StatsData data = mGson.fromJson(response.content, StatsData.class);
                if(statsCallback != null)
                    statsCallback.onSuccess(data);
                Log.d(TAG, "Stats=" + data);
            }

            @Override
            public void onError(final int statusCode, final String requestFailedMessage) {
                Log.d(TAG, "Stats=" + requestFailedMessage);
                if(statsCallback != null)
                    statsCallback.onError(statusCode, null);
            }
        };
        ManagerFactory
                .apiCall()
                .get(APIBuilder.build(APIBuilder.User.Stats, startDate, endDate, activitiesLimit), true, serverRequestCallback);
    }

    /**
     * Requests full data for a list of friend ids, broadcasts the raw reply inside the app, and
     * returns the parsed static friend entries.
     */
    public static void getFriendsFullDataAsync(final Context context, List<String> users, final RequestCompleted<FriendInformation[]> completedCallback) {
        if (!isLoggedIn(context)) {
            completedCallback.RequestFailed("Not logged in");
            return;
        }
        PhoneLog.i(context, TAG, "getFriendsShareDataAsync");
        // Repeats the user parameter per id: ["a", "b"] gives fullData?user=a&user=b. The ids are
        // not URL encoded.
        String urlAppend = API.Friends.FullData + "user="+ StringUtils.join(users, "&user=");

        ServerRequestCallback serverRequestCallback = new ServerRequestCallback() {
            @Override
            public void onError(int error, String message) {
                completedCallback.RequestFailed("ERROR=" + error + " message: " + message);
            }

            @Override
            public void onSuccess(EvsGeneralServerResponse response) {
                // The raw JSON is broadcast as extra "data" to this package before the callback
                // runs.
                Intent intent = new Intent("com.zalrafen.friends.data");
                intent.putExtra("data", response.content);
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
                // The callback receives only the friendsStatic array of the parsed reply.
                FriendsStaticResponse response1 = mGson.fromJson(response.content, com.zalrafen.shared.data.friends.FriendsStaticResponse.class);
                completedCallback.RequestCompleted(response1.friendsStatic);
            }
        };

        ManagerFactory
                .apiCall()
                .get(urlAppend, true, serverRequestCallback);
    }

    /**
     * Writes a default only for sharing keys that are missing, so existing choices survive: GPS
     * sharing defaults to on, barometer, phone and screen broadcast to off.
     */
    public static void initializeDefaultsIfNotSet(Context con) {
        EvsPhonePreferencesManager manager = EvsPhonePreferencesManager.getInstance();
        // Same check-then-write as the three blocks below, through the helper.
        setDefaultValueIfNeeded(manager, EvsPhonePreferencesManager.Keys.SHARE_GPS, true);
        if (!manager.contains(EvsPhonePreferencesManager.Keys.SHARE_BAROMETER)) {
            manager.putBoolean(EvsPhonePreferencesManager.Keys.SHARE_BAROMETER, false);
        }
        if (!manager.contains(EvsPhonePreferencesManager.Keys.SCREEN_BROADCAST)){
            manager.putBoolean(EvsPhonePreferencesManager.Keys.SCREEN_BROADCAST, false);
        }
        if (!manager.contains(EvsPhonePreferencesManager.Keys.SHARE_PHONE)) {
            manager.putBoolean(EvsPhonePreferencesManager.Keys.SHARE_PHONE, false);
        }
    }

    /**
     * Writes the boolean only when the key is absent, so an existing false is not overwritten by a
     * default true.
     */
    public static void setDefaultValueIfNeeded(EvsPhonePreferencesManager manager, EvsPhonePreferencesManager.Keys key, boolean value) {
        if (!manager.contains(key)) {
            manager.putBoolean(key, value);
        }
    }

    /**
     * Stores the production flag as the opposite of isDebug and reinitialises the API manager so
     * the new root and stored tokens take effect.
     */
    public static void setDebugBaseUrl(Context con, boolean isDebug){
        // Has no effect on getBaseUrl while a PREFERENCES_BASE_URL override is stored.
        updateSharedPreferences(con, PREFERENCES_IS_PRODUCTION, !isDebug);
        initCommunicationAPI(con);
    }


    /**
     * A stored base URL (the ZalrafenBaseUrl setting) is used whenever it is set. Otherwise the
     * server root comes from the production flag; if the flag is absent too, the production URL
     * is used and the flag is written, so the next call takes the flag branch.
     */
    public static String getBaseUrl(Context context){
        // Reads the same private preferences file that updateSharedPreferences writes.
        SharedPreferences prefs = context.getSharedPreferences(ZalrafenApi.PREFERENCES_PACKAGE, context.MODE_PRIVATE);
        if (prefs.contains(PREFERENCES_BASE_URL))
            return prefs.getString(PREFERENCES_BASE_URL, ZALRAFEN_DEFAULT_BASE_URL);
        if( prefs.contains(PREFERENCES_IS_PRODUCTION) ){
            boolean isProduction = prefs.getBoolean(PREFERENCES_IS_PRODUCTION, true);
            if ( !isProduction ) {
                return ZALRAFEN_DEFAULT_DEBUG_URL;
            }
            else {
                return ZALRAFEN_DEFAULT_BASE_URL;
            }
        } else { // no key PREFERENCES_IS_PRODUCTION, probably migrating...
            // Reached only when neither the override nor the flag is stored.
            String defaultUrl = ZALRAFEN_DEFAULT_BASE_URL;
            // PREFERENCES_BASE_URL was found absent above, so this lookup yields the production
            // root and the flag is stored as true.
            String url = context.getSharedPreferences(PREFERENCES_PACKAGE, context.MODE_PRIVATE).
                    getString(PREFERENCES_BASE_URL, defaultUrl);
            // After this write the migration branch never runs again for this install.
            updateSharedPreferences(context, PREFERENCES_IS_PRODUCTION, url.equals(ZALRAFEN_DEFAULT_BASE_URL)); // default production
            return url;
        }
    }

    /**
     * True only when the resolved base URL is exactly the production root; a stored override that
     * differs counts as not production.
     */
    public static boolean getIsProductionUrl(Context context){
        return getBaseUrl(context).equals(ZALRAFEN_DEFAULT_BASE_URL);
    }

    /**
     * Sets up the shared API manager: reads the stored tokens, routes its logging to PhoneLog,
     * gives it the base URL source, device id and token-change listener, then installs the tokens.
     * Calling it again, as setDebugBaseUrl does, repeats the whole setup.
     */
    public static void initCommunicationAPI(final Context con){

        // Either token may be null before the first login; they are passed to setTokens as read.
        String token = fetchKeyFromSharedPreferences(con, ZalrafenApi.PREFERENCES_TOKEN_KEY);
        String refToken = fetchKeyFromSharedPreferences(con, ZalrafenApi.PREFERENCES_REFRESH_TOKEN_KEY);
        IServerAPIManager api = ManagerFactory.apiCall();
        // Every manager log line lands under the "CommunicationServer" tag with this class's TAG
        // prefixed; debug messages are logged at info level.
        api.setLogger(new IAPILogger() {
            @Override
            public void d(String tag, String message) {
                PhoneLog.i(con, "CommunicationServer", TAG + ":" + message);
            }

            @Override
            public void e(String tag, String message) {
                PhoneLog.e(con, "CommunicationServer", TAG + ":" + message);
            }

            @Override
            public void i(String tag, String message) {
                PhoneLog.i(con, "CommunicationServer", TAG + ":" + message);
            }

            @Override
            public void e(String tag, String message, Throwable throwable) {
                PhoneLog.e(con, "CommunicationServer", TAG + ":" + message, throwable);
            }
        });
        // The UrlManager looks the base URL up through getBaseUrl when the manager asks, rather
        // than fixing a string now.
        api.init(new ServerAPIManager.UrlManager() {
            @Override
            public String getBaseUrl() {
                return ZalrafenApi.getBaseUrl(con);
            }
        }, ZalrafenApi.getShortEvsDeviceUUID(con), new ServerAPIManager.ITokenChangeListener() {
            @Override
            public void onTokenChange(String accessToken, String refreshToken) {
                // Refreshed tokens are persisted through saveTokens, which logs out and opens the
                // login screen if either one is null.
                saveTokens(con, accessToken, refreshToken);
            }
        });
        // The tokens are set after init so they apply to the freshly initialised manager.
        api.setTokens(token, refToken);
        // Starts the legal data request as part of setup; it needs no login.
        validateLegalURLs(con);
    }

    /**
     * Reports whether both tokens are present and non-empty; as a side effect it reloads
     * LoggedInUserName from preferences on every call.
     */
    public static boolean isLoggedIn(Context context) {
        // Overwrites the in-memory display name even when the method returns false.
        LoggedInUserName = fetchKeyFromSharedPreferences(context, PREFERENCES_NAME_KEY);
        String access_token = fetchKeyFromSharedPreferences(context, PREFERENCES_TOKEN_KEY);
        String refresh_token = fetchKeyFromSharedPreferences(context, PREFERENCES_REFRESH_TOKEN_KEY);
        // Null and empty are both treated as missing, which covers the empty strings written by
        // clearAllData.
        if(access_token == null || access_token.length() == 0 || refresh_token == null || refresh_token.length() == 0)
            return false;
        else
            return true;
    }

    /**
     * Shared by all login and register calls: adds the device id, posts the map as JSON and on
     * success passes the returned tokens to HandleAuthCallback, whose profile load then answers
     * the handler.
     */
    public static void loginToServer(final Context context, String url, Map<String, String> params, final RequestCompleted loginCompletedHandler) {
        // Modifies the caller's map; a caller-supplied "deviceId" would be overwritten.
        params.put("deviceId", getShortEvsDeviceUUID(context));
        // All values, including the device id, are sent as JSON strings.
        byte[] postData = BodyParamsToBytes(params);
        ServerRequestCallback serverRequestCallback = new ServerRequestCallback() {
            @Override
            public void onSuccess(EvsGeneralServerResponse response) {
                String accessToken = mGson.getStringByName(response.content, "accessToken");
                String refreshToken = mGson.getStringByName(response.content, "refreshToken");
                PhoneLog.i(context, "login", "login to server success");
                // The handler is not told here; it hears back only after the profile request that
                // HandleAuthCallback starts.
                HandleAuthCallback(context, accessToken, refreshToken, loginCompletedHandler);
            }

            @Override
            public void onError(final int statusCode, final String requestFailedMessage) {
                loginCompletedHandler.RequestFailed(requestFailedMessage);
                PhoneLog.e(context, "login", "Login to server failed status=" + statusCode + " message=" + requestFailedMessage);
            }
        };

        // Posted with false where calls made after login pass true.
        ManagerFactory
                .apiCall()
                .post(url, false, postData, serverRequestCallback);
    }

    /**
     * Email login; the body becomes {"email":..., "password":..., "deviceId":...}.
     */
    public static void loginWithEmail(Context context, String email, String password, RequestCompleted loginCompletedHandler) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        loginToServer(context, API.Auth.EmailLogin, params, loginCompletedHandler);
    }

    /**
     * Login with a token from an external sign-in provider; the body carries "token" and
     * "deviceId".
     */
    public static void loginWithFacebookToken(Context context, String token, RequestCompleted loginCompletedHandler) {
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        loginToServer(context, API.Auth.Facebook, params, loginCompletedHandler);
    }

    /**
     * Provider login that sends both the server auth code and the token.
     */
    public static void loginWithGoogleToken(Context context, String serverAuthCode, String token, RequestCompleted loginCompletedHandler) {
        Map<String, String> params = new HashMap<>();
        params.put("serverAuthCode", serverAuthCode);
        params.put("token", token);
        loginToServer(context, API.Auth.Google, params, loginCompletedHandler);
    }

    /**
     * Registration goes through the same token handling as login, so a successful registration
     * leaves the user signed in.
     */
    public static void registerWithEmail(Context context, String email, String password, String firstName, String lastName, RequestCompleted loginCompletedHandler) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        params.put("firstName", firstName);
        params.put("lastName", lastName);
        loginToServer(context, API.Auth.EmailRegister, params, loginCompletedHandler);
    }

    /**
     * One-time startup work: refreshes the profile when logged in and always starts the ride
     * screen configuration download.
     */
    public static void onStart(Context context) {
        // Later calls return here, so resuming the app does not repeat these requests.
        if(initialized)
            return;
        // The null handler means profile load results are not reported to anyone.
        if (isLoggedIn(context)) {
            ZalrafenApi.getUserDataAsync(context, null);
        }
        initialized = true;
        // Runs even when logged out; the server decides whether the unauthenticated request
        // succeeds.
        loadRideScreensConfigFromServer(context);
    }

    /**
     * Resets the user's ride screens to the server defaults: fetches the defaults, stores them in
     * userData, posts them as the user's screens, and on success returns the screens parsed from
     * userData.
     */
    public static void restoreScreenRides(final Context context, final Callback<ScreensInfo> callback) {
        ServerRequestCallback serverRequestCallback = new ServerRequestCallback() {
            @Override
            public void onSuccess(EvsGeneralServerResponse response) {
                try {
                    JSONObject result = new JSONObject(response.content);
                    JSONObject screensInfo = null;
                    // The defaults are nested twice: the reply's screensInfo object holds another
                    // screensInfo object, which is what gets used.
                    if (result.has("screensInfo")) {
                        // Without a "screensInfo" key the value stays null and the check below
                        // turns it into an error.
                        screensInfo = (JSONObject) ((JSONObject) result.get("screensInfo")).get("screensInfo");
                    }
                    JSONObject requestJson = new JSONObject();
                    requestJson.put("screensInfo", screensInfo);
                    // The local error path only logs; the callback is not called when the defaults
                    // cannot be read.
                    if (screensInfo == null) {
                        onError(-1, "Failed to read screens info");
                        return;
                    }
                    // userData is updated before the server accepts the change, so memory shows
                    // the defaults even if the post fails.
                    userData.setScreensInfo(screensInfo.toString());
                    // The ?ut= query carries the current time in milliseconds with the update.
                    ManagerFactory
                            .apiCall()
                            .post(API.User.ScreensUpdate + "?ut=" + System.currentTimeMillis(), true, requestJson.toString().getBytes(), new ServerRequestCallback() {
                                @Override
                                public void onSuccess(EvsGeneralServerResponse updateResponse) {
                                    // The result is rebuilt from userData, so it reflects the
                                    // defaults written above.
                                    callback.onSuccess(getScreensInfo());
                                    PhoneLog.i(context, "Set default screens succeeded");
                                }

                                @Override
                                public void onError(final int statusCode, final String requestFailedMessage) {
                                    callback.onError(statusCode, new RuntimeException(requestFailedMessage));
                                    PhoneLog.e(context, "Failed to set default screens to user message: " + requestFailedMessage);
                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(final int statusCode, final String requestFailedMessage) {
                PhoneLog.e(context, "Failed to retrieve default screens with message: " + requestFailedMessage);
            }
        };

        ManagerFactory
                .apiCall()
                .get(API.User.ScreensDefaults, true, serverRequestCallback);
    }

    /**
     * Reloads the profile from the server, merges the locally stored screens into it, notifies the
     * profile manager if the profile changed, and sends it to the glasses.
     */
    public static void updateGlassesWithAWebUserData(final Context context, final RequestCompleted callback) {
        getUserDataAsync(context, new RequestCompleted<String>() {
            @Override
            public void RequestFailed(String error) {
                PhoneLog.i(context, TAG, "updateGlassesWithAWebUserData: Failed sending user data to glasses " + error);
                if(callback!=null)
                    callback.RequestFailed(error);
            }

            @Override
            public void RequestCompleted(String state) {
                // Only a non-empty local screen list replaces the screens in userData; otherwise
                // the server's screens inside the profile stay.
                List<IRideScreenEntity> rideScreens = CouchManager.instance.getRideScreensRepository().getScreensList();
                if(rideScreens != null && !rideScreens.isEmpty()) {
                    List<Screens> serverScreens = CouchManager.instance.getRideScreensRepository().getServerScreensList();
                    // The repository's server list is written into userData's screensInfo, so the
                    // glasses receive the local screen setup.
                    ZalrafenApi.updateProfileWithRideScreens(context, serverScreens);
                }
                // The flag set by setUserData during the reload decides whether the profile
                // manager hears about it; it is cleared right after so repeated calls with
                // identical data stay quiet.
                if(isUserDataChanged) {
                    Log.d(TAG, "dataChanged: updateGlassesWithAWebUserData");
                    ManagerFactory.profileManager.dataChanged(userData);
                    isUserDataChanged = false;
                }
                // Sent whether or not the profile changed.
                ZalrafenApi.sendUserProfileToGlasses(context);
                if(callback!=null)
                    callback.RequestCompleted(state);
            }
        });
    }

    /**
     * Tells the glasses which server root the phone uses, as key "baseServerUrl" in a
     * KeyValueEvent addressed to any package.
     */
    public static void updateGlassesWithWebUrl(final Context context) {
        String baseUrl = getBaseUrl(context);
        // The URL is resolved by getBaseUrl at send time, so an override or debug root is what the
        // glasses get.
        AndroidBtManagerService.sendMessageToGlasses(context, new KeyValueEvent("INT_CONFIG_UPDATE_REQUEST_SYS", "baseServerUrl", baseUrl, SharedConstants.PACKAGE_ANY));
    }

    /**
     * Serialises the current in-memory userData and sends it as raw JSON to the glasses; a null
     * profile is sent as whatever the serialiser makes of null.
     */
    public static void sendUserProfileToGlasses(Context context) {
        WebUserDataEvent webEvent = new WebUserDataEvent();
        // Uses the static userData, not getUserData, so nothing is loaded from preferences here.
        webEvent.RawJsonUserData = mGson.toJson(userData);
        AndroidBtManagerService.sendMessageToGlasses(context, webEvent);
    }

    /**
     * Replaces only the screens array inside the profile's screensInfo JSON and keeps every other
     * field of that object.
     */
    public static void updateProfileWithRideScreens(Context context, final List<Screens> screens) {
        EvsUserData userData = ZalrafenApi.getUserData(context);
        // Goes through getUserData, so the profile is loaded from preferences if not yet in
        // memory; with none stored nothing changes.
        if(userData == null)
            return;

        String screensInfoJson = userData.getScreensInfo();
        ScreensInfo scr = mGson.fromJson(screensInfoJson, ScreensInfo.class);
        // Copies the list into an array of the exact size; later changes to the caller's list do
        // not reach the profile.
        scr.setScreens(screens.toArray(new Screens[screens.size()]));
        userData.setScreensInfo(mGson.toJson(scr));
    }

    /**
     * Writes the given screens into userData, then posts the updated screensInfo together with the
     * repository's last update time.
     */
    public static void updateRideScreens(final Context context, List<Screens> rideScreens, final Callback<Void> requestCallback) {
        PhoneLog.d(null, "RideScreensSyncHandler", "API#updateRideScreens START", null);
        // Needs userData already in memory; without it the method returns without calling
        // requestCallback.
        if (userData == null) {
            PhoneLog.d(context, "RideScreensSyncHandler", "No userData - returning", null);
            return;
        }
        // userData is changed before the server is asked, so memory holds the new screens even if
        // the post fails.
        updateProfileWithRideScreens(context, rideScreens);
        String screensInfoJson = userData.getScreensInfo();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("screensInfo", new JSONObject(screensInfoJson));
            // The same update time is sent in the body and, below, as the ut query value.
            jsonObj.put("updateTime", CouchManager.instance.getRideScreensRepository().getLastUpdateTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String requestData = jsonObj.toString();
        // Read again separately for the URL; only a positive time leads to a request.
        long timeUpdated = CouchManager.instance.getRideScreensRepository().getLastUpdateTime();
        final String timeUrl;
        // Example: a last update time of 1234 gives the path ".../screenConfig?ut=1234".
        if(timeUpdated > 0) {
            timeUrl = "?ut=" + timeUpdated;
            PhoneLog.d(context, "RideScreensSyncHandler", "Updating screens at time=" + timeUrl, null);
        } else {
            PhoneLog.d(context, "RideScreensSyncHandler", "timeUpdated is " + timeUpdated + " - returning", null);
            // With no positive update time, success is reported without any request, so callers
            // treat this as nothing to sync.
            requestCallback.onSuccess(null);
            return;
        }

        byte[] postData = requestData.getBytes();

        ServerRequestCallback serverRequestCallback = new ServerRequestCallback() {
            @Override
            public void onSuccess(EvsGeneralServerResponse response) {
                PhoneLog.d(null, "RideScreensSyncHandler", "API call Succeeded", null);
                requestCallback.onSuccess(null);
            }

            @Override
            public void onError(final int statusCode, final String requestFailedMessage) {
                PhoneLog.d(null, "RideScreensSyncHandler", "API call Failed with status=" + statusCode + " message=" + requestFailedMessage, null);
                requestCallback.onError(statusCode, new RuntimeException(requestFailedMessage));
            }
        };

        ManagerFactory
                .apiCall()
                .post( API.User.ScreensUpdate + timeUrl, true, postData, serverRequestCallback);
        PhoneLog.d(null, "RideScreensSyncHandler", "API#updateRideScreens END", null);
    }

    /**
     * Parses the screensInfo JSON of the in-memory profile; userData must be set before this is
     * called.
     */
    public static ScreensInfo getScreensInfo() {
        String screensInfoJson = userData.getScreensInfo();
        ScreensInfo scr = mGson.fromJson(screensInfoJson, ScreensInfo.class);
        return scr;
    }

    /**
     * Asks the server whether newer glasses firmware exists. An update is reported only when the
     * response carries a non-empty data file URL; an answer without one (glasses up to date) or a
     * request error clears any earlier "update available" state.
     */
    public static void validateGlassesOTA(final Context context) {
        // Needs a known glasses version; without one no request is made and the current update
        // state is left as it is.
        GlassesVersion glassesVersion = ManagerFactory.glassesManager.getGlassesVersion();
        // The early return also leaves glassesManager untouched, unlike the server error path
        // below.
        if (glassesVersion == null) {
            PhoneLog.i(context, "App", "No glasses version found to validate with server");
            return;
        }

        JSONObject requestJson = new JSONObject();
        try {
            // An empty or missing hardware type falls back to a fixed model name so the server
            // always gets a model.
            String glassesModel = ManagerFactory.glassesManager.getGlassesInformation().hardwareType;
            if(glassesModel == null || glassesModel.isEmpty())
                glassesModel = "raptorplus";
            requestJson.put("version", glassesVersion.getVersion());
            requestJson.put("model", glassesModel);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        byte[] postData = requestJson.toString().getBytes();
        PhoneLog.i(context, TAG, "OTA Version sending: " + requestJson.toString());

        ServerRequestCallback serverRequestCallback = new ServerRequestCallback() {
            @Override
            public void onSuccess(EvsGeneralServerResponse response) {
                GlassesOTAVersion glassesOTAVersion = mGson.fromJson(response.content, GlassesOTAVersion.class);
                // Firmware counts as available only when the reply has a non-empty data file URL;
                // version and description come from the same reply.
                if (glassesOTAVersion.getDataFileUrl() != null && !glassesOTAVersion.getDataFileUrl().isEmpty()) {
                    GlassesVersion available = new GlassesVersion(context, glassesOTAVersion.getVersion(), glassesOTAVersion.getDescription());
                    ManagerFactory.glassesManager.updateAvailable(available);
                } else {
                    // A reply without a file URL clears any update state reported earlier.
                    ManagerFactory.glassesManager.updateAvailable(null);
                }
                PhoneLog.i(context, TAG, "OTA Version " + response.content);
            }

            @Override
            public void onError(final int error, final String message) {
                PhoneLog.i(context, TAG, "OTA Version failed " + error + " message=" + message);
                // A failed check also clears the update state instead of keeping an older result.
                ManagerFactory.glassesManager.updateAvailable(null);
            }
        };

        ManagerFactory
                .apiCall()
                .post(APIBuilder.OTA.build(), true, postData, serverRequestCallback);
    }

    /**
     * Snapshot of phone and glasses details last accepted by the server. The constructor loads the
     * saved values, each setter sets objectChanged when the new value differs, and save stores
     * them only after the server confirms.
     */
    private static class ServerAppDetails {
        public String phoneModel;
        public String phoneMan;
        public String phoneAppVersion;
        public String phoneOSVersion;
        public String glassesName;
        public String glassesOSVersion;
        public String glassesSerial;
        public String screenX;
        public String screenY;
        public String screenZ;
        public String glassesModel;
        /**
         * Never reset after being set, so one changed field is enough for the whole set to be
         * sent.
         */
        public boolean objectChanged;

        /**
         * Missing values start as empty strings, so the first real value always counts as a
         * change.
         */
        public ServerAppDetails() {
            EvsPhonePreferencesManager manager = EvsPhonePreferencesManager.getInstance();
            this.phoneModel = manager.getString(EvsPhonePreferencesManager.Keys.PHONE_MODEL, "");
            this.phoneMan = manager.getString(EvsPhonePreferencesManager.Keys.PHONE_MANUFACTURER, "");
            this.phoneAppVersion = manager.getString(EvsPhonePreferencesManager.Keys.PHONE_APP_VERSION, "");
            this.phoneOSVersion = manager.getString(EvsPhonePreferencesManager.Keys.PHONE_OS_VERSION, "");
            this.glassesName = manager.getString(EvsPhonePreferencesManager.Keys.GLASSES_NAME, "");
            this.glassesOSVersion = manager.getString(EvsPhonePreferencesManager.Keys.GLASSES_OS_VERSION, "");
            this.glassesSerial = manager.getString(EvsPhonePreferencesManager.Keys.GLASSES_SERIAL_NUMBER, "");
            this.screenX = manager.getString(EvsPhonePreferencesManager.Keys.GLASSES_SCREEN_X, "");
            this.screenY = manager.getString(EvsPhonePreferencesManager.Keys.GLASSES_SCREEN_Y, "");
            this.screenZ = manager.getString(EvsPhonePreferencesManager.Keys.GLASSES_SCREEN_Z, "");
            this.glassesModel = manager.getString(EvsPhonePreferencesManager.Keys.GLASSES_MODEL, "");
        }

        /**
         * Maps fields to the server's names; the serial goes as "glassesSn" and the manufacturer
         * as "phoneManufacturer".
         */
        public void addTo(Map<String, String> params) {
            params.put("glassesModel", glassesModel);
            params.put("glassesSn", glassesSerial);
            params.put("phoneModel", phoneModel);
            params.put("phoneOSVersion", phoneOSVersion);
            params.put("glassesOSVersion", glassesOSVersion);
            params.put("glassesName", glassesName);
            params.put("phoneManufacturer", phoneMan);
            params.put("phoneAppVersion", phoneAppVersion);
            params.put("screenX", screenX);
            params.put("screenY", screenY);
            params.put("screenZ", screenZ);
        }

        /**
         * True once any setter saw a different value since construction.
         */
        public boolean isSomethingChanged() {
            return objectChanged;
        }

        /**
         * Writes every field back so the next snapshot compares against what the server has.
         */
        public void save() {
            EvsPhonePreferencesManager manager = EvsPhonePreferencesManager.getInstance();
            manager.putString(EvsPhonePreferencesManager.Keys.PHONE_MODEL, this.phoneModel);
            manager.putString(EvsPhonePreferencesManager.Keys.PHONE_MANUFACTURER,this.phoneMan);
            manager.putString(EvsPhonePreferencesManager.Keys.PHONE_APP_VERSION,this.phoneAppVersion);
            manager.putString(EvsPhonePreferencesManager.Keys.PHONE_OS_VERSION,this.phoneOSVersion);
            manager.putString(EvsPhonePreferencesManager.Keys.GLASSES_NAME,this.glassesName);
            manager.putString(EvsPhonePreferencesManager.Keys.GLASSES_OS_VERSION,this.glassesOSVersion);
            manager.putString(EvsPhonePreferencesManager.Keys.GLASSES_SERIAL_NUMBER,this.glassesSerial);
            manager.putString(EvsPhonePreferencesManager.Keys.GLASSES_SCREEN_X,this.screenX);
            manager.putString(EvsPhonePreferencesManager.Keys.GLASSES_SCREEN_Y,this.screenY);
            manager.putString(EvsPhonePreferencesManager.Keys.GLASSES_SCREEN_Z,this.screenZ);
            manager.putString(EvsPhonePreferencesManager.Keys.GLASSES_MODEL,this.glassesModel);
        }

        /**
         * Each setter compares with UIUtils.notEqual before assigning; setting the same value
         * again does not mark a change.
         */
        public void setPhoneModel(String phoneModel) {
            if (UIUtils.notEqual(this.phoneModel, phoneModel)) {
                this.objectChanged = true;
            }
            this.phoneModel = phoneModel;
        }

        public void setPhoneMan(String phoneMan) {
            if (UIUtils.notEqual(this.phoneMan, phoneMan)) {
                this.objectChanged = true;
            }
            this.phoneMan = phoneMan;
        }

        public void setPhoneAppVersion(String phoneAppVersion) {
            if (UIUtils.notEqual(this.phoneAppVersion, phoneAppVersion)) {
                this.objectChanged = true;
            }
            this.phoneAppVersion = phoneAppVersion;
        }

        public void setPhoneOSVersion(String phoneOSVersion) {
            if (UIUtils.notEqual(this.phoneOSVersion, phoneOSVersion)) {
                this.objectChanged = true;
            }
            this.phoneOSVersion = phoneOSVersion;
        }

        public void setGlassesName(String glassesName) {
            if (UIUtils.notEqual(this.glassesName, glassesName)) {
                this.objectChanged = true;
            }
            this.glassesName = glassesName;
        }

        public void setGlassesOSVersion(String glassesOSVersion) {
            if (UIUtils.notEqual(this.glassesOSVersion, glassesOSVersion)) {
                this.objectChanged = true;
            }
            this.glassesOSVersion = glassesOSVersion;
        }

        public void setGlassesSerial(String glassesSerial) {
            if (UIUtils.notEqual(this.glassesSerial, glassesSerial)) {
                this.objectChanged = true;
            }
            this.glassesSerial = glassesSerial;
        }

        public void setScreenX(String screenX) {
            if (UIUtils.notEqual(this.screenX, screenX)) {
                this.objectChanged = true;
            }
            this.screenX = screenX;
        }

        public void setScreenY(String screenY) {
            if (UIUtils.notEqual(this.screenY, screenY)) {
                this.objectChanged = true;
            }
            this.screenY = screenY;
        }

        public void setScreenZ(String screenZ) {
            if (UIUtils.notEqual(this.screenZ, screenZ)) {
                this.objectChanged = true;
            }
            this.screenZ = screenZ;
        }

        public void setGlassesModel(String model) {
            if (UIUtils.notEqual(this.glassesModel, model)) {
                this.objectChanged = true;
            }
            this.glassesModel = model;
        }
    }

    /**
     * Posts the details as JSON to the device-specific path; only on success are they saved
     * locally, so a failed send leaves the old values and the next comparison sees the change
     * again.
     */
    public static void sendAppDetailsToServer(final Context context, final ServerAppDetails details) {
        Map<String, String> map = new HashMap<>();
        details.addTo(map);
        String link = API.AppDetails;
        // {shortIdDevice} becomes this install's six-character device id.
        link = link.replace("{shortIdDevice}", getShortEvsDeviceUUID(context));

        ServerRequestCallback requestCallback = new ServerRequestCallback() {
            @Override
            public void onSuccess(EvsGeneralServerResponse response) {
                // Save all app details
                details.save();
            }

            @Override
            public void onError(final int statusCode, final String requestFailedMessage) {
                PhoneLog.e(context, "CommunicationServer", "Failed to send app details");
            }
        };

        ManagerFactory
                .apiCall()
                .post(link, true, BodyParamsToBytes(map), requestCallback);
    }

    /**
     * Starts the device details update only when a context is present and the user is logged in.
     */
    public static void updateDeviceInformationIfNeeded(Context context) {
        if (context != null && ZalrafenApi.isLoggedIn(context)){
            updateDeviceInformationInBackground(context);
        }
    }

    /**
     * Collects phone, glasses and screen position details, compares them with the last accepted
     * set and posts them only when something changed.
     */
    public static void updateDeviceInformationInBackground(final Context context) {
        if (context != null && ZalrafenApi.isLoggedIn(context)) {
            SystemInformation systemInfo = ManagerFactory.getBtService().getGlassesInformation();
            AdjustmentState adjustmentState = ManagerFactory.glassesManager.getAdjustmentState();
            String[] parts = null;
            if(adjustmentState!=null){
                // The position string must have three parts: "12;-3;40" gives X "12", Y "-3", Z
                // "40"; any other part count leaves the screen values as saved.
                parts = adjustmentState.posXYZ.split(";");
            }

            PackageManager manager = context.getPackageManager();
            PackageInfo info = null;

            ServerAppDetails details = new ServerAppDetails();

            details.setPhoneModel(Build.MODEL);
            details.setPhoneMan(Build.MANUFACTURER);
            details.setPhoneOSVersion(Build.VERSION.RELEASE);
            // Fields not set here keep their saved values, so missing glasses or adjustment data
            // never counts as a change.
            if(parts != null && parts.length == 3){
                details.setScreenX(parts[0]);
                details.setScreenY(parts[1]);
                details.setScreenZ(parts[2]);
            }
            // Glasses fields are taken from the Bluetooth service only when it reports system
            // information.
            if (systemInfo != null) {
                details.setGlassesModel(systemInfo.hardwareType);
                details.setGlassesName(systemInfo.glassesName);
                details.setGlassesOSVersion(systemInfo.version);
                details.setGlassesSerial(systemInfo.serial);
            }

            // app version as installed on the phone
            try {
                // The app version is the installed package's versionName; if the lookup fails the
                // saved version stays.
                info = manager.getPackageInfo(context.getPackageName(), 0);
                details.setPhoneAppVersion(info.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Nothing is sent when every setter saw the saved value.
            if (details.isSomethingChanged()) {
                sendAppDetailsToServer(context, details);
            }
        }
    }

    /**
     * Returns a six-character id for this install, created once from 62 possible symbols per
     * position (62^6 = 56,800,235,584 combinations) and kept in preferences and memory.
     */
    public static String getShortEvsDeviceUUID(Context context) {
        // After the first call the cached value is returned without reading preferences.
        if (_device_id != null && _device_id.length() > 0) {
            return _device_id;
        }

        // A stored id is reused so the id stays the same across process restarts.
        String deviceId = context.getSharedPreferences(PREFERENCES_PACKAGE, context.MODE_PRIVATE).getString(FRIENDS_DEVICE_ID_KEY, null);
        if (deviceId == null || deviceId.length() <= 0) {
            // 26 lowercase letters, 26 uppercase characters and 10 digits, so each position has 62
            // choices.
            String symbols = "abcdefghijklmnopqrstuvwxyzABSDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
            // Seeded with the current time in milliseconds; two ids created in the same
            // millisecond would match.
            Random random = new Random(System.currentTimeMillis());
            char[] buf = new char[6];

            for (int idx = 0; idx < buf.length; ++idx) {
                buf[idx] = symbols.charAt(random.nextInt(symbols.length()));
            }
            deviceId = new String(buf);
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_PACKAGE, context.MODE_PRIVATE);
            // commit writes synchronously, so the id is on disk before it is returned.
            prefs.edit().putString(FRIENDS_DEVICE_ID_KEY, deviceId).commit();
        }

        // Cached so later calls skip preferences entirely.
        _device_id = deviceId;
        return _device_id;
    }

    /**
     * Synchronous write of a string to the private preferences file; a failed commit is only
     * logged.
     */
    public static void updateSharedPreferences(Context context, String key, String token) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_PACKAGE, context.MODE_PRIVATE);
        // A null value removes the key, which is how SharedPreferences treats putString with null.
        if (!prefs.edit().putString(key, token).commit()) {
            PhoneLog.e(context, "App", "String-Unable to write key " + key);
        }
    }

    /**
     * Boolean variant with the same synchronous commit and failure log.
     */
    public static void updateSharedPreferences(Context context, String key, Boolean token) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_PACKAGE, context.MODE_PRIVATE);
        if (!prefs.edit().putBoolean(key, token).commit()) {
            PhoneLog.e(context, "App", "Boolean-Unable to write key " + key);
        }
    }

    /**
     * Returns null when the key is absent.
     */
    public static String fetchKeyFromSharedPreferences(Context context, String key) {
        String access_token = context.getSharedPreferences(PREFERENCES_PACKAGE, context.MODE_PRIVATE).getString(key, null);
        return access_token;
    }

    /**
     * The third argument is the default returned when the key is absent.
     */
    public static String fetchKeyFromSharedPreferences(Context context, String key, String version) {
        String access_token = context.getSharedPreferences(PREFERENCES_PACKAGE, context.MODE_PRIVATE).getString(key, version);
        return access_token;
    }

    /**
     * Persists both tokens; if either is null, the user is logged out and the login screen is
     * opened.
     */
    public static void saveTokens(Context context, String access_token, String refresh_token) {
        updateSharedPreferences(context, PREFERENCES_TOKEN_KEY, access_token);
        updateSharedPreferences(context, PREFERENCES_REFRESH_TOKEN_KEY, refresh_token);
        PhoneLog.i(context, "App", "Saving Access and refresh tokens Access=" + (access_token != null ? "Exists" : "Missing") + " Refresh=" + (refresh_token == null ? "Missing" : "Exists"));
        // Checked after the write, so a null token is removed from preferences before Logout
        // clears the rest.
        if(access_token == null || refresh_token == null){
            Logout(context);
            // called with the application context on a refresh thread, so it needs a new task
            context.startActivity(new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Posts name, units and bike wheel details to the server; on success it reloads the profile
     * and sends it to the glasses.
     */
    public static void sendProfileToServer(final Context context, final Callback<Void> requestCallback) {
        JSONObject requestJson = new JSONObject();
        try {
            String tireSize = "";
            double circumference = 0;
            // Without a wheel size the server gets an empty tire size and circumference 0.
            WheelSize wheelSize = ManagerFactory.profileManager.getWheelSize();
            if (wheelSize != null) {
                tireSize = wheelSize.tireSize;
                circumference = wheelSize.wheelCircumference;
            }
            JSONObject prefs = new JSONObject();
            // Units are sent as the unit text of the profile manager's current setting.
            prefs.put("units", ManagerFactory.profileManager.getUnits().getUnitText());
            JSONObject bikeDetails = new JSONObject();
            bikeDetails.put("tireSize", tireSize);
            bikeDetails.put("wheelCircumference", circumference);
            // Names come from getUserData, so a profile stored only in preferences is loaded
            // first; any exception while building the body is caught and printed.
            requestJson.put("firstName", getUserData(context).getFirstName());
            requestJson.put("lastName", getUserData(context).getLastName());
            requestJson.put("preferences", prefs);
            requestJson.put("bikeDetails", bikeDetails);

            byte[] postData = requestJson.toString().getBytes();

            ServerRequestCallback serverRequestCallback = new ServerRequestCallback() {
                @Override
                public void onSuccess(EvsGeneralServerResponse response) {
                    // The caller hears of success before the glasses refresh, which runs with a
                    // null handler.
                    requestCallback.onSuccess(null);
                    updateGlassesWithAWebUserData(context, null);
                }

                @Override
                public void onError(final int statusCode, final String requestFailedMessage) {
                    requestCallback.onError(statusCode, new RuntimeException(requestFailedMessage));
                }
            };

            ManagerFactory
                    .apiCall()
                    .post( API.User.updateDetails, true, postData, serverRequestCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the legal data without authentication and hands it to the account manager; errors
     * are only logged.
     */
    public static void validateLegalURLs(final Context context) {
        ServerRequestCallback serverRequestCallback = new ServerRequestCallback() {
            @Override
            public void onError(int error, String message) {
                PhoneLog.e(context, "CommunicationServer", "Failed to retrieve legal URLs");
            }

            @Override
            public void onSuccess(EvsGeneralServerResponse response) {
                String content = response.content;
                LegalData legalData = mGson.fromJson(content, LegalData.class);
                // The account manager receives the parsed LegalData as is.
                ManagerFactory.accountManager.updateLegalData(legalData);
                PhoneLog.i(context, TAG, "Legal json" + content);
            }
        };

        // Sent with false like the login requests, since it runs during setup before a login may
        // exist.
        ManagerFactory
                .apiCall()
                .get(APIBuilder.Legal.build(), false, serverRequestCallback);

    }

    /**
     * Uploads an analytics events file as multipart part "file"; success reports true.
     */
    public static void uploadAnalyticEvents(final Context context, final File file, final RequestCompleted<Boolean> completedCallback) {
        PhoneLog.i(context, "RidesSync", "uploading events for Path: " + file.getAbsolutePath());

        String stringUrl = APIBuilder.Events.build();
        // The file is sent as given; this method does not check that it exists.
        Map<String, File> files = Collections.singletonMap("file", file);

        ServerRequestCallback serverRequestCallback = new ServerRequestCallback() {
            @Override
            public void onSuccess(EvsGeneralServerResponse response) {
                PhoneLog.i(context, "RidesSync", "uploadRideFile for file path: " + file.getAbsolutePath() + " succeeded " + response.message);
                if (completedCallback != null)
                    completedCallback.RequestCompleted(true);
            }

            @Override
            public void onError(final int error, final String message) {
                if (completedCallback != null) {
                    completedCallback.RequestFailed("ERROR=" + error + " Message: " + message);
                }
            }
        };

        ManagerFactory
                .apiCall()
                .postMultipart(stringUrl, null, files, serverRequestCallback);
    }

    /**
     * Uploads a ride in two steps: create the activity by name, record the returned id on the ride
     * entity, then upload the zip file to that activity. A ride that already has an id goes
     * straight to the second step.
     */
    public static void uploadRide(final Context context, IPostRideEntity postRideEntity, final File rideZipFile, final RequestCompleted completedCallback, int attempt) {
        // A missing callback is a programming error and throws instead of failing quietly.
        if (completedCallback == null) {
            throw new InvalidParameterException("callback must be supplied");
        }
        // Needs a ride name that is not blank and an existing zip file; rideZipFile itself must
        // not be null, since it is dereferenced.
        if (postRideEntity == null || postRideEntity.getRideName() == null || postRideEntity.getRideName().trim().isEmpty() || !rideZipFile.exists()) {
            completedCallback.RequestFailed("Wrong parameters");
            return;
        }
        if (!isLoggedIn(context)) {
            completedCallback.RequestFailed("Please login first");
            return;
        }
        // The ride entity decides between creating a new activity and reusing an existing one.
        final IRideEntity rideEntity = postRideEntity.getRideEntity();
        // the activity already exists on the server, only the file is missing
        if (rideEntity.getRideId() != null) {
            uploadRideFileToActivity(context, rideZipFile, rideEntity.getRideId(), completedCallback);
            return;
        }
        PhoneLog.i(context, "RidesSync", "uploadRide for name: " + postRideEntity.getRideName());
        Map<String, String> params = new HashMap<>();
        // The name is trimmed, so "  Morning  " is sent as "Morning".
        params.put("name", postRideEntity.getRideName().trim());

        ServerRequestCallback serverRequestCallback = new ServerRequestCallback() {
            @Override
            public void onSuccess(EvsGeneralServerResponse response) {
                // The new activity id is read from the "id" field of the reply.
                String rideId = mGson.getStringByName(response.content, "id");
                rideEntity.setStatus(IRideEntity.Status.CREATED);
                rideEntity.setRideId(rideId);
                // Saved before the file upload, so a failure in the next step keeps the id and a
                // later call resumes at the file step.
                rideEntity.save();
                PhoneLog.i(context, "RidesSync", "uploadRide activity created: " + response.content);
                // The callback is answered by the file upload with the activity id.
                uploadRideFileToActivity(context, rideZipFile, rideId, completedCallback);
            }

            @Override
            public void onError(final int error, final String message) {
                completedCallback.RequestFailed("Error code " + error);
            }
        };

        ManagerFactory
                .apiCall()
                .post(API.Activity.create, true, BodyParamsToBytes(params), serverRequestCallback);
    }

    /**
     * Posts ride feedback as multipart: a "data" field with JSON holding score, optional remarks,
     * activity id and per-feature scores, plus an optional "file" part.
     */
    public static void uploadRideFeedback(final Context context, String remarks, final String rideId, int score, Map<String, Integer> featureScores, File file, final RequestCompleted completedCallback) {
        if (completedCallback == null) {
            throw new InvalidParameterException("callback must be supplied");
        }
        if (!isLoggedIn(context)) {
            completedCallback.RequestFailed("Please login first");
            return;
        }
        PhoneLog.i(context, TAG, "uploadRideFeedback: score " + score);
        PhoneLog.i(context, TAG, "uploadRideFeedback: rideId " + rideId);
        if (file != null && file.exists()) {
            PhoneLog.i(context, "RidesSync", "uploadRideFeedback for id: " + rideId + " path: " + file.getAbsolutePath());
        }
        // A null map counts as zero features, so no "feedbacks" array is added.
        int featuresCount = featureScores == null ? 0 : featureScores.size();
        PhoneLog.i(context, "RidesSync", "uploadRideFeedback for id: " + rideId + " featuresCount: " + featuresCount);
        JSONObject requestJson;
        try {
            requestJson = new JSONObject();
            // Scores are sent as strings, for example 4 becomes "4".
            requestJson.put("score", Integer.toString(score));
            if (remarks != null && !remarks.trim().isEmpty()) {
                // Remarks are trimmed and URL-encoded as UTF-8 inside the JSON: "too fast" becomes
                // "too+fast".
                requestJson.put("userRemarks", URLEncoder.encode(remarks.trim(), "UTF-8"));
            }
            if (rideId != null && !rideId.trim().isEmpty()) {
                requestJson.put("activityId", rideId.trim());
            }
            // Each entry becomes {"feedback": name, "score": "n"}, for example {"brightness": 3}
            // gives {"feedback":"brightness","score":"3"}.
            if (featuresCount > 0) {
                JSONArray feedbacks = new JSONArray();
                for (String feature : featureScores.keySet()) {
                    JSONObject feedback = new JSONObject();
                    feedback.put("feedback", feature);
                    // A null score value in the map would throw here and end in RequestFailed
                    // through the catch below.
                    feedback.put("score", Integer.toString(featureScores.get(feature).intValue()));
                    feedbacks.put(feedback);
                }
                requestJson.put("feedbacks", feedbacks);
            }
        } catch (Exception e) {
            PhoneLog.e(context, "RidesSync", "uploadRideFeedback for id: " + rideId + " exception: ", e);
            PhoneLog.i(context, TAG, "failed feedback posting: " + e.getMessage());
            Log.e(TAG, e.getLocalizedMessage(), e);
            e.printStackTrace();
            completedCallback.RequestFailed(e.getMessage());
            return;
        }

        Map<String, String> params = new HashMap<>();
        // The whole JSON travels as one form field named "data".
        params.put("data", requestJson.toString());
        Map<String, File> files = null;
        // The file is attached whenever it is non-null, even if it does not exist; the existence
        // check above only affects logging.
        if (file != null) {
            files = new HashMap<>();
            files.put("file", file);
        }

        ServerRequestCallback serverRequestCallback = new ServerRequestCallback() {
            @Override
            public void onSuccess(EvsGeneralServerResponse response) {
                PhoneLog.i(context, "RidesSync", "uploadRideFeedback for id: " + rideId + " succeeded: " + response.message);
                completedCallback.RequestCompleted(response.message);
            }

            @Override
            public void onError(final int error, final String message) {
                completedCallback.RequestFailed("ERROR=" + error + " message: " + message);
            }
        };

        ManagerFactory
                .apiCall()
                .postMultipart(API.Feedback, params, files, serverRequestCallback);
    }

    /**
     * Uploads a ride file to an existing activity as multipart part "file"; success returns the
     * activity id to the callback.
     */
    public static void uploadRideFileToActivity(final Context context, final File file, final String activityId, final RequestCompleted<String> completedCallback) {
        PhoneLog.i(context, "RidesSync", "uploadRideFile for id: " + activityId + " Path: " + file.getAbsolutePath());
        // {id} in the info path is replaced by the activity id.
        String url = API.Activity.info.replace("{id}", activityId);
        Map<String, File> files = Collections.singletonMap("file", file);

        ServerRequestCallback serverRequestCallback = new ServerRequestCallback() {
            @Override
            public void onSuccess(EvsGeneralServerResponse response) {
                PhoneLog.i(context, "RidesSync", "uploadRideFile for id: " + activityId + " succeeded " + response.message);
                // A null callback is allowed on success, but the error path calls it without a
                // check.
                if (completedCallback != null)
                    completedCallback.RequestCompleted(activityId);
            }

            @Override
            public void onError(final int error, final String message) {
                completedCallback.RequestFailed("ERROR=" + error + " Message: " + message);
            }
        };

        ManagerFactory
                .apiCall()
                .postMultipart(url, null, files, serverRequestCallback);
    }

    /**
     * Uploads a ride summary file, recorded as saved or discarded depending on the flag; success
     * reports true.
     */
    public static void uploadSummaryFile(final Context context, File file, final RequestCompleted<Boolean> completedCallback, boolean saved) {
        // saved=true gives record?recordType=saved, false gives record?recordType=discarded.
        String url = API.Activity.record.replace("{type}", saved ? "saved" : "discarded");
        Map<String, File> files = new HashMap<>();
        files.put("file", file);

        ServerRequestCallback serverRequestCallback = new ServerRequestCallback() {
            @Override
            public void onError(final int error, final String message) {
                completedCallback.RequestFailed("ERROR=" + error + " message: " + message);
            }

            @Override
            public void onSuccess(EvsGeneralServerResponse response) {
                completedCallback.RequestCompleted(true);
            }
        };

        ManagerFactory
                .apiCall()
                .postMultipart(url, null, files, serverRequestCallback);
    }

    /**
     * Single shared instance: a caller fills its public fields and then runs it, so two
     * overlapping uses share the same fields.
     */
    private static GetFriendsRunnable getFriendsFromServerRunnable = new GetFriendsRunnable();
    /**
     * Queries nearby friends by location with a GET, broadcasts the raw reply in the app, and
     * passes it to the callback.
     */
    private static class GetFriendsRunnable implements Runnable {

        public RequestCompleted completedCallback;
        public Context globalContext;
        public int maxFriends;
        public Location location;

        public GetFriendsRunnable() {
        }

        public void run() {
            // The context is copied into a local and the field cleared, so the shared instance
            // does not keep it after the run.
            final Context localContext = globalContext;
            // The callbacks below use the local copy, which stays valid after the field is
            // cleared.
            globalContext = null;
            // Example query: maxUsers=10, deviceId, lat/lon from the location, minRadius=0,
            // maxRadius from the friends manager, lastSeenBefore=60 with the default minutes.
            String url = API.Friends.Base +
                    "?maxUsers=" + maxFriends +
                    "&deviceId=" + ZalrafenApi.getShortEvsDeviceUUID(localContext) +
                    "&lat=" + location.getLatitude() +
                    "&lon=" + location.getLongitude() +
                    "&minRadius=" + 0 +
                    "&maxRadius=" + EvsFriendsManager.instance.getFriendsRadius() +
                    "&lastSeenBefore=" + maxLastSeenMinutes;

            // Checked after the URL is built, so a null location fails in the URL step rather than
            // here.
            if (!ManagerFactory.networkManager.hasInternetConnection()) {
                PhoneLog.e(localContext, "Friends", "GetFriendsRunnable failed [" + "No internet connection" + "]");
                completedCallback.RequestFailed("ERROR=-1 message [" + "No internet connection" + "]");
                return;
            }

            ServerRequestCallback requestCallback = new ServerRequestCallback() {
                @Override
                public void onSuccess(EvsGeneralServerResponse response) {
                    Intent intent = new Intent("com.zalrafen.friends.data");
                    intent.putExtra("data", response.content);
                    intent.setPackage(localContext.getPackageName());
                    localContext.sendBroadcast(intent);

                    completedCallback.RequestCompleted(response.content);
                }

                @Override
                public void onError(final int error, final String message) {
                    PhoneLog.e(localContext, "Friends", "GetFriendsRunnable failed [" + message + "]");
                    completedCallback.RequestFailed("ERROR=" + error + " message [" + message + "]");
                }
            };

            ManagerFactory
                    .apiCall()
                    .get(url, true, requestCallback);
        }
    }

    /**
     * Single shared instance filled by postLocationToServerAsync before each run.
     */
    private static ShareLocationRunnable shareLocationRunnable = new ShareLocationRunnable();
    /**
     * Posts the phone's location and gets nearby friends' dynamic data back; the raw reply goes to
     * the glasses and the parsed array to the callback.
     */
    private static class ShareLocationRunnable implements Runnable {

        public RequestCompleted<FriendDynamicData[]> completedCallback;
        public Context globalContext;
        public int maxFriends;
        public Location location;

        public ShareLocationRunnable() {
        }

        public void run() {
            final Context localContext = globalContext;
            globalContext = null;

            // A missing location is reported before the network check; both report error -1
            // without a request.
            if (location == null || !ManagerFactory.networkManager.hasInternetConnection()) {
                String error = location == null?"No location to post":"No internet connection";
                PhoneLog.e(localContext, "Friends", "ShareLocationRunnable failed with message [" + error + "]");
                completedCallback.RequestFailed("ERROR=-1 message [" + error + "]");
                return;
            }

            final String postString;
            try {
                JSONObject body = new JSONObject();

                body.put("deviceId", ZalrafenApi.getShortEvsDeviceUUID(localContext));
                body.put("lat", location.getLatitude());
                body.put("lon", location.getLongitude());
                body.put("alt", location.getAltitude());
                body.put("gpsTime", location.getTime());
                body.put("bearing", location.getBearing());
                // Location speed is in meters per second; multiplying by 3.6 gives km/h, so 5 m/s
                // is sent as 18.0.
                body.put("speed", location.getSpeed() * 3.6f);
                body.put("maxRadius", EvsFriendsManager.instance.getFriendsRadius());
                // The same last-seen minutes and radius as the GET query, sent as JSON fields.
                body.put("maxUsers", maxFriends);
                body.put("version", 1.0d);
                body.put("lastSeenBefore", maxLastSeenMinutes);
                postString = body.toString();
            } catch (Exception e) {
                PhoneLog.e(localContext, "CommunicationServer", e.getLocalizedMessage(), e);
                completedCallback.RequestFailed(e.getMessage());
                return;
            }

            ServerRequestCallback requestCallback = new ServerRequestCallback() {
                @Override
                public void onSuccess(EvsGeneralServerResponse response) {
                    // The raw reply bytes go to the glasses first, whether or not parsing below
                    // works.
                    GlassesManager.updateWithFriendsData(localContext, response.content.getBytes());
                    // An exception thrown by the caller's RequestCompleted is turned into
                    // RequestFailed on the same callback.
                    FriendsDynamicResponse dynamicResponse = mGson.fromJson(response.content, FriendsDynamicResponse.class);
                    try {
                        completedCallback.RequestCompleted(dynamicResponse.friendsDynamic);
                    } catch (Exception e) {
                        completedCallback.RequestFailed(e.getMessage());
                    }
                }

                @Override
                public void onError(final int error, final String message) {
                    PhoneLog.e(localContext, "Friends", "ShareLocationRunnable failed with message [" + message + "]");
                    completedCallback.RequestFailed("ERROR=" + error + " message [" + message + "]");
                }
            };

            ManagerFactory
                    .apiCall()
                    .post(API.Friends.UpdateLocationAndGetFriends, true, postString.getBytes(), requestCallback);
        }
    }

    /**
     * Shares the location for friends when logged in; the request is started on the calling thread
     * through the shared runnable.
     */
    public static void postLocationToServerAsync(Context context, int maxFriends, RequestCompleted<FriendDynamicData[]> completedCallback, Location location) {
        if (!isLoggedIn(context)) {
            completedCallback.RequestFailed("Not logged in");
            return;
        }
        // A null location fails here with "no location", before the runnable's own check.
        if (location == null) {
            PhoneLog.i(context, TAG, "postLocationToServerAsycn skip - null locations");
            completedCallback.RequestFailed("no location");
        } else {
            // Fields are overwritten on each call, so only the latest caller's data is used.
            shareLocationRunnable.globalContext = context;
            shareLocationRunnable.location = location;
            shareLocationRunnable.maxFriends = maxFriends;
            shareLocationRunnable.completedCallback = completedCallback;
            // Calls run() directly rather than posting it, so setup happens synchronously in this
            // call.
            shareLocationRunnable.run();
        }
    }

    /**
     * Returns the stored profile JSON as an object, or null when nothing is stored, the value is
     * empty or it does not parse.
     */
    public static JSONObject getRawUserData(Context context) {
        String rawUserData =  fetchKeyFromSharedPreferences(context, RAW_USER_DATA_KEY);
        // Same length check as getUserData, so the empty string left by logout gives null.
        if (rawUserData != null && rawUserData.length() > 1) {
            try {
                return new JSONObject(rawUserData);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Answers whether temperatures should be shown in Celsius, reading the stored profile; any
     * missing data or failure counts as Celsius.
     */
    public static boolean isMetricTempConfiguration(Context context) {
        try {
            SharedPreferences pref = context.getSharedPreferences(PREFERENCES_PACKAGE, context.MODE_PRIVATE);
            String jsonUserData = pref.getString(RAW_USER_DATA_KEY, null);
            // With no stored profile the answer is true.
            if (jsonUserData == null || jsonUserData.isEmpty()) return true;
            EvsUserData userData = mGson.fromJson(jsonUserData, EvsUserData.class);
            if (userData == null) return true;
            // Only the exact value "C" counts as Celsius; "c" or "F" give false.
            return userData.getPreferences().getTemperatureUnits().equals("C");
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Returns the ride screen configuration from memory, or from the preferences cache, and starts
     * a server refresh whenever the memory copy is missing or has no categories.
     */
    public static RideScreenConfiguration getRideScreensConfiguration(Context context) {
        // An empty category list counts as missing, so a cached copy without categories triggers a
        // reload each time.
        if (rideConfiguration == null || rideConfiguration.getCategoriesList() == null || rideConfiguration.getCategoriesList().isEmpty()) {
            String configJson = EvsPhonePreferencesManager.getInstance().getString(EvsPhonePreferencesManager.Keys.SCREENS_CONFIG, null);
            PhoneLog.d(null, "CommunicationServer", "loadRideScreens config from cache="+configJson, null);
            if (configJson != null) {
                rideConfiguration = mGson.fromJson(configJson, RideScreenConfiguration.class);
            }

            // The refresh is asynchronous; this call returns the cached value or null at once.
            loadRideScreensConfigFromServer(context);
        }
        // May still be null on first use with nothing cached.
        return rideConfiguration;
    }

    /**
     * Downloads the ride screen configuration and keeps it in memory and in the preferences cache
     * read by getRideScreensConfiguration.
     */
    public static void loadRideScreensConfigFromServer(final Context context) {
        getRideScreensConfigurationFromServerAsync(context, new RequestCompleted<RideScreenConfiguration>() {
            @Override
            public void RequestCompleted(RideScreenConfiguration state) {
                PhoneLog.d(null, "CommunicationServer", "loadRideScreens config succeeded", null);
                ZalrafenApi.rideConfiguration = state;
                String configJson = mGson.toJson(state);
                // Stored as JSON so the next start has a copy before the network answers.
                EvsPhonePreferencesManager.getInstance().putString(EvsPhonePreferencesManager.Keys.SCREENS_CONFIG, configJson);
            }

            @Override
            public void RequestFailed(String error) {
                PhoneLog.d(null, "CommunicationServer", "loadRideScreens - Error retrieving ride screens config" + " error=" + error, null);
            }
        });
    }

    /**
     * Accumulates route pages of the current download; cleared only by the public
     * getUserRoutesInfoAsync when a new download starts.
     */
    private static final ArrayList<EvsRoute> _tempRoutesResult = new ArrayList<>();
    /**
     * True while a paged route download is running; reset on completion, error, logout or when the
     * user is not logged in.
     */
    private static boolean routesDownloadInProgress = false;
    /**
     * In-memory user profile, set through setUserData so the change flag stays correct, and read
     * directly by several methods that expect it to be non-null.
     */
    public static EvsUserData userData;
    /**
     * Last loaded ride screen configuration, filled by loadRideScreensConfigFromServer or from the
     * cache.
     */
    public static RideScreenConfiguration rideConfiguration;

    /**
     * Replaces userData and records whether it changed: null to null is no change, null to data
     * and data to null are changes.
     */
    public static void setUserData(EvsUserData data){
        // Starting from no profile, any non-null data is a change.
        if (userData == null){
            if (data == null) {
                isUserDataChanged = false;
            } else
                isUserDataChanged = true;
        } else if (data == null) {
                isUserDataChanged = true;
        } else {
            // When both the old and the new user data are present, the flag is set only when
            // checkEquality finds them different.
            isUserDataChanged = !mGson.checkEquality(userData, data);
        }
        userData = data;
    }

    /**
     * Parses profile JSON and stores it through setUserData, so the change flag is updated too.
     */
    public static void setUserDataFromJson(String jsonUsrData) {
        EvsUserData data = mGson.fromJson(jsonUsrData, EvsUserData.class);
        setUserData(data);
    }
    /**
     * Indexes routes by _id; when two routes share an id, the later one in the list wins.
     */
    public static Map<String, EvsRoute> routesToMap(ArrayList<EvsRoute> routes){
        Map<String, EvsRoute> ans = new HashMap<>();
        for (EvsRoute r:routes) {
            ans.put(r._id, r);
        }
        return ans;
    }

    /**
     * Maps the profile's units setting to distance units: "imperial" in any case gives MILES,
     * every other value METERS. A missing profile is not handled here.
     */
    public static DistanceUnits getDistanceUnits(Context context) {
        EvsUserData userData = ZalrafenApi.getUserData(context);
        if (userData.getPreferences().getUnits().equalsIgnoreCase("imperial"))
            return DistanceUnits.MILES;
        else
            return DistanceUnits.METERS;
    }

    /**
     * Friends are enabled only when a configuration is loaded and its maxQueryUsers parses to a
     * number above 0: "5" gives true, "0" or "abc" give false.
     */
    public static boolean getAreFriendsEnabled() {
        boolean enabled = false;
        if (ZalrafenApi.friendsServerConfiguration == null) return false;
        try {

            String usersS = ZalrafenApi.friendsServerConfiguration.getMaxQueryUsers();
            int users = Integer.parseInt(usersS);
            // Zero or a negative limit means the server allows no friend queries.
            return (users > 0);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return enabled;
    }

    public static boolean updateGlassesWithUserImage(final Context context) {
        return true;
    }

    /**
     * Asks the server to build a route from a recorded activity; the new route is not downloaded
     * here.
     */
    public static void createRouteFromActivityASync(final Context context, String rideId, final RequestCompleted completedCallback) {
        if (!isLoggedIn(context)) {
            completedCallback.RequestFailed("Not logged in");
            return;
        }

        // The URL is built by APIBuilder from the ride id.
        String url = APIBuilder.Route.fromActivity.build(rideId);
        ServerRequestCallback callback = new ServerRequestCallback() {
            @Override
            public void onError(final int error, final String message) {
                completedCallback.RequestFailed("Error code=" + error + " message=" + message);
            }

            @Override
            public void onSuccess(EvsGeneralServerResponse response) {
                completedCallback.RequestCompleted(null);
            }
        };
        ManagerFactory.apiCall().post(url, true, callback);
    }

    /**
     * Deletes a route on the server by its id; the local entity is not changed here.
     */
    public static void deleteRoute(final Context context, final IRouteEntity route, final RequestCompleted completedCallback) {
        // Uses the route entity's getId as the server id.
        String url = APIBuilder.Route.delete.build(route.getId());
        ServerRequestCallback callback = new ServerRequestCallback() {
            @Override
            public void onError(final int error, final String message) {
                completedCallback.RequestFailed("Error code " + error);
            }

            @Override
            public void onSuccess(EvsGeneralServerResponse response) {
                completedCallback.RequestCompleted(null);
            }
        };

        ManagerFactory.apiCall().post(url, true, callback);
    }
}
