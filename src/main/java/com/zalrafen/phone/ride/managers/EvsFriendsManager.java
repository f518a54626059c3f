/*
 * Keeps a per-device map of the signed-in user's friends in step with a server, and forwards it to
 * listeners and to connected glasses while location sharing with friends is switched on. Sharing
 * is controlled by two preferences, SHARE_LOCATION_WITH_FRIENDS and an end time in
 * FRIENDS_POLL_END_TIME_UTC, and any change to them reaches startStopFriendsSharing through the
 * preference listener. While sharing is on, syncFriendsWithServerRunnable runs on a background
 * HandlerThread. Each run posts the last known location, and friendsCallback turns the reply into
 * added, updated and deleted lists. Friends that are new are then filled in by a second request
 * for full information, and listeners are always called on the main looper.
 */
package com.zalrafen.phone.ride.managers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.bt.service.BluetoothEventBus;
import com.zalrafen.phone.ride.bt.service.IBluetoothCallback;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.GlassesManager;
import com.zalrafen.phone.ride.widgets.CustomDialog;
import com.zalrafen.shared.data.friends.FriendDynamicData;
import com.zalrafen.shared.data.friends.FriendInformation;
import com.zalrafen.shared.events.fromGlasses.FriendsLocationShareState;
import com.zalrafen.shared.events.fromGlasses.OutMsgType;
import com.zalrafen.shared.utils.SimpleGSON;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EvsFriendsManager extends BaseManager<EvsFriendsManager.FriendsReceivedListener>
        implements EvsLocationManager.LocationChangedListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        BluetoothEventBus.BluetoothDataListener,
        IBluetoothCallback {
    public static final String TAG = "EvsFriendsManager";

    /**
     * Last state sent by the glasses in a friendsLocationShareState message, or a HIGH_ACCURACY
     * default when that message could not be parsed.
     */
    public FriendsLocationShareState shareLocationWithGlassesState;

    /**
     * Cached copy of the SHARE_LOCATION_WITH_FRIENDS preference, re-read in onContextChanged and
     * startStopFriendsSharing.
     */
    public boolean shareWithFriends = false;
    /**
     * Guards against adding or removing this manager as a location listener twice.
     */
    public boolean registeredToLocation = false;

    /**
     * Seconds added to the poll interval on weak cellular signal, and also the threshold below
     * which that extra delay applies.
     */
    public static final int LOW_SIGNAL_INTERVAL_SECS = 10;

    /**
     * Passed to the server with each location post, and a value of 0 makes checkStopSharing end
     * sharing.
     */
    public int maxQueryUsers = 100;
    public int maxPollIntervalSecs = 2;
    public int pollIntervalSecs = 15;
    /**
     * Fallback for FRIENDS_POLL_INTERVAL_SECS when that preference changes, set through
     * setDefaultQueryIntervalSec.
     */
    public int defaultQueryIntervalSec;

    /**
     * Keyed by userId + "_" + deviceId, so one user with two devices has two entries, and written
     * from the server reply in friendsCallback.
     */
    public Map<String, FriendData> friendsMetaDataMap = new HashMap<>();

    /**
     * Created eagerly, so the constructor's background thread and first scheduled sync start when
     * the class is loaded.
     */
    public static final EvsFriendsManager instance = new EvsFriendsManager();
    /**
     * Posted to the main handler so that location listener registration happens on the main
     * thread.
     */
    public Runnable registerToGpsIfRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            registerToGpsIfRequired();
        }
    };

    /**
     * On the logout broadcast, turns sharing off and resets the poll settings to the same values
     * as the field initializers.
     */
    public BroadcastReceiver mLogOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (shareWithFriends) {
                PhoneLog.i(getContext(), "Friends", "LOGOUT - stop friends sharing");
                // The end time is cleared before the boolean, so the SHARE_LOCATION_WITH_FRIENDS
                // change that follows already sees no due time.
                EvsPhonePreferencesManager.getInstance().putLong(EvsPhonePreferencesManager.Keys.FRIENDS_POLL_END_TIME_UTC, 0);
                EvsPhonePreferencesManager.getInstance().putBoolean(EvsPhonePreferencesManager.Keys.SHARE_LOCATION_WITH_FRIENDS, false);
            }

            //this restores the friends defaults to the initial state of the app
            EvsPhonePreferencesManager.getInstance().putBoolean(EvsPhonePreferencesManager.Keys.FRIENDS_POLL_INTERVAL_CHANGED, false);
            EvsPhonePreferencesManager.getInstance().putInt(EvsPhonePreferencesManager.Keys.FRIENDS_POLL_INTERVAL_SECS, 15);
            // Removing FRIENDS_JSON_CONFIG can reach onSharedPreferenceChanged, which then runs
            // checkStopSharing.
            EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.FRIENDS_JSON_CONFIG);
            maxQueryUsers = 100;
            maxPollIntervalSecs = 2;
            pollIntervalSecs = 15;
        }
    };
    /**
     * Used only to parse the friendsLocationShareState payload in onDataReceived.
     */
    public SimpleGSON mGson;
    public Runnable syncFriendsWithServerRunnable = new Runnable() {
        @Override
        public void run() {
            syncFriendsWithServer();
        }
    };
    /**
     * The sharing flag is checked again when the runnable runs, because sharing may have been
     * turned back on between posting it and running it.
     */
    public Runnable syncNoFriendsWithGlassesRunnable = new Runnable() {
        @Override
        public void run() {
            if (!shareWithFriends) {
                PhoneLog.i(getContext(), "Friends", "syncNoFriendsWithGlasses");
                // Empty arrays tell the glasses to show no friends at all.
                GlassesManager.updateWithFriendsData(getContext(), new byte[0]);
                GlassesManager.updateWithFriendsInfoData(getContext(), new FriendInformation[0]);
            }
        }
    };
    /**
     * Main-looper handler for listener callbacks and the GPS and empty-glasses runnables.
     */
    public Handler handler;
    // postFriendsLocationCallback:
    public ZalrafenApi.RequestCompleted<FriendDynamicData[]> friendsCallback = new ZalrafenApi.RequestCompleted<FriendDynamicData[]>() {
        // On failure the pending sync is replaced with one after a single poll interval, so a
        // failed post does not also leave the fallback run scheduled in syncFriendsWithServer.
        @Override
        public void RequestFailed(String errMsg) {
            if (isDestroyed()) return;
            offlineHandler.removeCallbacks(syncFriendsWithServerRunnable);

            // Log error and add latency to the next query
            offlineHandler.postDelayed(syncFriendsWithServerRunnable, getFriendsPollIntervalSecs() * 1000);
            Log.d(TAG, "Friends data post error");
        }

        @Override
        public void RequestCompleted(FriendDynamicData[] response) {
            if (isDestroyed()) return;

            // Cancels the fallback run that syncFriendsWithServer scheduled, and the next run is
            // re-posted only while sharing is still on.
            offlineHandler.removeCallbacks(syncFriendsWithServerRunnable);
            if (!shareWithFriends) return;
            offlineHandler.postDelayed(syncFriendsWithServerRunnable, getFriendsPollIntervalSecs() * 1000);

            List<FriendData> updated = new ArrayList<>();
            List<FriendData> added = new ArrayList<>();
            // Starts as every known friend, and each friend in the reply is taken out, so the
            // friends left over are the ones the server no longer returned.
            List<FriendData> deleted = new ArrayList<>(friendsMetaDataMap.values());

            for (FriendDynamicData dynamicData : response) {
                // An entry that exists but still has no FriendInformation is treated as new, so it
                // is replaced and its full information is requested again.
                FriendData friendData = friendsMetaDataMap.get(getFriendId(dynamicData));
                if (friendData != null && friendData.getFriendInformation() != null) {
                    friendData.dynamicData = dynamicData;
                    updated.add(friendData);
                } else {
                    // For example, with a map of {A with info, B without info, C} and a reply of
                    // [A, B], A is updated, a new B replaces the old B in the map, and deleted
                    // ends as [old B, C].
                    friendData = new FriendData(dynamicData, null);
                    added.add(friendData);
                    friendsMetaDataMap.put(friendData.getFriendId(), friendData);
                }
                // Whatever is still in this list after the loop was not in the server reply and is
                // reported as deleted, and is removed from friendsMetaDataMap after the loop.
                deleted.remove(friendData);

            }
            for (FriendData deletedFriend : deleted) {
                // The identity check keeps a replaced entry such as the new B in the map, while
                // the old B object is still reported in deleted.
                if (friendsMetaDataMap.get(deletedFriend.getFriendId()) == deletedFriend) {
                    friendsMetaDataMap.remove(deletedFriend.getFriendId());
                }
            }

            //note: there is a time window here where we have an unclean data view of the situation.

            loadFriendsFromServer(added);
            // Listeners hear about added friends before their FriendInformation arrives, and
            // loadFriendsFromServer reports them again as updated once it does.
            notifyListeners(added, updated, deleted);
        }
    };
    /**
     * Handler on the offlineFriendsRequestorThread thread, where every server sync runs, and it is
     * set to null in onDestroy.
     */
    public Handler offlineHandler;


    /**
     * Starts the background thread and schedules the first sync one poll interval later, and that
     * run ends early through checkStopSharing unless sharing is on and not past its due time.
     */
    public EvsFriendsManager() {
        mGson = new SimpleGSON();
        handler = new Handler(Looper.getMainLooper());
        HandlerThread offlineHandlerThread = new HandlerThread("offlineFriendsRequestorThread");
        offlineHandlerThread.start();

        BluetoothEventBus.instance.addBluetoothDataListener(this, OutMsgType.friendsLocationShareState);

        offlineHandler = new Handler(offlineHandlerThread.getLooper());
        offlineHandler.postDelayed(syncFriendsWithServerRunnable, getFriendsPollIntervalSecs() * 1000);
    }

    public static EvsFriendsManager getInstance() {
        return instance;
    }

    private boolean isFriendsSharingEnabled() {
        return shareWithFriends;
    }

    /**
     * Requests full information for the given friends by their userIds and matches the results
     * back by userId_deviceId, skipping results with no map entry. An empty list returns before
     * any request is made, and a failed request is ignored.
     */
    private void loadFriendsFromServer(List<FriendData> friendsList) {
        ArrayList<String> friendIds = new ArrayList<>();
        for (FriendData friendData : friendsList) {
            friendIds.add(friendData.getDynamicData().getUserId());
        }
        if (friendIds.isEmpty()) return;
        ZalrafenApi.getFriendsFullDataAsync(getContext(), friendIds, new ZalrafenApi.RequestCompleted<FriendInformation[]>() {
            @Override
            public void RequestCompleted(FriendInformation[] response) {
                List<FriendData> friends = new ArrayList<>();
                for (FriendInformation info : response) {
                    FriendData friendData = friendsMetaDataMap.get(getFriendId(info));
                    if (friendData == null) continue;
                    friendData.setFriendInformation(info);
                    friends.add(friendData);
                }
                // Filled-in friends are reported as updated, so added friends reach listeners
                // twice, the second time with their information.
                notifyListeners(null, friends, null);
                GlassesManager.updateWithFriendsInfoData(getContext(), response);
            }

            @Override
            public void RequestFailed(String errMsg) {

            }
        });
    }

    /**
     * Each listener that is still referenced gets its own main-thread post, and a null or empty
     * list skips that callback.
     */
    private void notifyListeners(List<FriendData> added, List<FriendData> updated, List<FriendData> deleted) {
        for (WeakReference<FriendsReceivedListener> listener : getListeners()) {
            FriendsReceivedListener friendReceivedListener = listener.get();
            // Dispatches to the UI thread and returns immediately:
            if (friendReceivedListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (added != null && !added.isEmpty())
                            friendReceivedListener.onFriendsAdded(added);
                        if (updated != null && !updated.isEmpty())
                            friendReceivedListener.onFriendsUpdated(updated);
                        if (deleted != null && !deleted.isEmpty())
                            friendReceivedListener.onFriendsDeleted(deleted);
                    }
                });
            }
        }
    }

    /**
     * Being registered with the location manager is tied to being logged in and having sharing on,
     * and the flag makes repeated calls do nothing.
     */
    private void registerToGpsIfRequired() {
        boolean loggedInFlag = ZalrafenApi.isLoggedIn(getContext());

        PhoneLog.i(getContext(), "Friends", "Friends manager register if required" +
                " loggedIn=" + loggedInFlag +
                " isFriendsSharingEnabled=" + isFriendsSharingEnabled() +
                " registeredAlready=" + registeredToLocation);
        if (loggedInFlag && isFriendsSharingEnabled()) {
            if (!registeredToLocation) {
                registeredToLocation = true;
                ManagerFactory.locationManager.addListener(this);
            }
        } else {
            if (registeredToLocation) {
                registeredToLocation = false;
                ManagerFactory.locationManager.removeListener(this);
            }
        }
    }

    /**
     * Re-reads the sharing preference and cancels every pending sync, GPS and empty-glasses task
     * before rescheduling. With onlyIfNeeded set, as on a poll interval change, the teardown is
     * skipped when sharing is already off.
     */
    private void startStopFriendsSharing(boolean onlyIfNeeded) {
        shareWithFriends = EvsPhonePreferencesManager.getInstance().getBoolean(EvsPhonePreferencesManager.Keys.SHARE_LOCATION_WITH_FRIENDS, false);

        if (offlineHandler != null) {
            offlineHandler.removeCallbacks(syncFriendsWithServerRunnable);
        }
        handler.removeCallbacks(registerToGpsIfRequiredRunnable);
        handler.removeCallbacks(syncNoFriendsWithGlassesRunnable);

        if (shareWithFriends) {
            // When this returns true, the preferences have been turned off and the pending sync
            // stays cancelled, so no new run is scheduled here.
            if (checkStopSharing()) {
                return;
            }
            long dueTime = EvsPhonePreferencesManager.getInstance().getLong(EvsPhonePreferencesManager.Keys.FRIENDS_POLL_END_TIME_UTC, 0);
            PhoneLog.i(getContext(), "Friends", "----> YES shareWithFriends due " + DateLong2Str(dueTime));
            // Sends the glasses the friend information already held, and entries whose information
            // has not loaded yet are null.
            GlassesManager.updateWithFriendsInfoData(getContext(), getFriendsInformation());
            if (offlineHandler != null && syncFriendsWithServerRunnable != null) {
                offlineHandler.postDelayed(syncFriendsWithServerRunnable, getFriendsPollIntervalSecs() * 1000);
            }

            handler.post(registerToGpsIfRequiredRunnable);
        } else {
            // With sharing off, the map is cleared, the glasses are told there are no friends, and
            // the manager stops listening for location.
            if (onlyIfNeeded) return;
            PhoneLog.i(getContext(), "Friends", "----> NOT shareWithFriends");
            friendsMetaDataMap.clear();
            handler.post(syncNoFriendsWithGlassesRunnable);

            if (registeredToLocation) {
                registeredToLocation = false;
                ManagerFactory.locationManager.removeListener(this);
            }
        }
    }

    /**
     * Returns true, and turns both sharing preferences off, if sharing is off, maxQueryUsers is 0,
     * no context or not logged in, no end time is stored (0), or the current time is past the end
     * time.
     */
    private boolean checkStopSharing() {
        Context context = getContext();
        boolean loggedInFlag = context != null && ZalrafenApi.isLoggedIn(context);
        long dueTime = EvsPhonePreferencesManager.getInstance().getLong(EvsPhonePreferencesManager.Keys.FRIENDS_POLL_END_TIME_UTC, 0);

        if (!shareWithFriends || maxQueryUsers == 0 || !loggedInFlag || dueTime == 0 || System.currentTimeMillis() > dueTime) {
            PhoneLog.i(getContext(), "Friends", "checkStopSharing: stopping, due date: " + DateLong2Str(dueTime));
            EvsPhonePreferencesManager.getInstance().putLong(EvsPhonePreferencesManager.Keys.FRIENDS_POLL_END_TIME_UTC, 0);
            EvsPhonePreferencesManager.getInstance().putBoolean(EvsPhonePreferencesManager.Keys.SHARE_LOCATION_WITH_FRIENDS, false);
            return true;
        }
        return false;
    }

    /**
     * Runs on the offline thread. With no internet or no known location it retries after a fixed 3
     * seconds, and otherwise it posts the location and sets a fallback run at three times the poll
     * interval, which friendsCallback replaces when the reply arrives.
     */
    private void syncFriendsWithServer() {
        if (isDestroyed()) return;
        offlineHandler.removeCallbacks(syncFriendsWithServerRunnable);
        if (checkStopSharing()) {
            return;
        }
        boolean hasInternetConnection = ManagerFactory.networkManager.hasInternetConnection();
        // Uses the last known location rather than updates from locationChanged, which ignores
        // them.
        Location loc = ManagerFactory.locationManager.getLastKnownLocation();
        if (!hasInternetConnection || loc == null) {
            Log.d(TAG, "syncFriendsWithServer: no location or no internet");
            offlineHandler.postDelayed(syncFriendsWithServerRunnable, 3000);
            return;
        }
        Context context = getContext();
        if (isFriendsSharingEnabled()) {
            ZalrafenApi.postLocationToServerAsync(context, maxQueryUsers, friendsCallback, loc);
            offlineHandler.postDelayed(syncFriendsWithServerRunnable, getFriendsPollIntervalSecs() * 3000);
        }
    }

    @Override
    public void onContextChanged() {
        // Register:
        getContext().registerReceiver(mLogOffReceiver, new IntentFilter("com.zalrafen.user.logout"));
        EvsPhonePreferencesManager.getInstance().registerOnSharedPreferenceChangeListener(this);
        shareWithFriends = EvsPhonePreferencesManager.getInstance().getBoolean(EvsPhonePreferencesManager.Keys.SHARE_LOCATION_WITH_FRIENDS, false);
        pollIntervalSecs = EvsPhonePreferencesManager.getInstance().getInt(EvsPhonePreferencesManager.Keys.FRIENDS_POLL_INTERVAL_SECS, maxPollIntervalSecs);
        PhoneLog.i(getContext(), "Friends", "Friends onContextChanged pollIntervalSecs = " + pollIntervalSecs);
        startStopFriendsSharing(false);
        ManagerFactory.getBtService().addCallback(this);
    }

    @Override
    public void onPause() {
        isResumed = false;
        PhoneLog.i(getContext(), "Friends", "Friends manager onPause [registered to location: " + registeredToLocation + "]");
    }

    @Override
    public void onResume() {
        isResumed = true;
        PhoneLog.i(getContext(), "Friends", "Friends manager onResume");
    }

    @Override
    public void onDestroy() {
        // Takes down each registration made in onContextChanged and the constructor, interrupts
        // the background thread, and sets offlineHandler to null, so it must not run before
        // onContextChanged or twice.
        EvsPhonePreferencesManager.getInstance().unregisterOnSharedPreferenceChangeListener(this);
        if (registeredToLocation) {
            registeredToLocation = false;
            ManagerFactory.locationManager.removeListener(this);
        }
        try {
            getContext().unregisterReceiver(mLogOffReceiver);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        try {
            ManagerFactory.getBtService().removeCallback(this);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        offlineHandler.removeCallbacks(syncFriendsWithServerRunnable);
        offlineHandler.getLooper().getThread().interrupt();

        offlineHandler = null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(EvsPhonePreferencesManager.Keys.SHARE_LOCATION_WITH_FRIENDS.getName())) {
            startStopFriendsSharing(false);
        } else if( key.equals(EvsPhonePreferencesManager.Keys.FRIENDS_JSON_CONFIG.getName())) {
            checkStopSharing();
        }else if(key.equals(EvsPhonePreferencesManager.Keys.FRIENDS_POLL_INTERVAL_SECS.getName())) {
            pollIntervalSecs = EvsPhonePreferencesManager.getInstance().getInt(EvsPhonePreferencesManager.Keys.FRIENDS_POLL_INTERVAL_SECS, defaultQueryIntervalSec);
            PhoneLog.i(getContext(), "Friends", "Friends onSharedPreferenceChanged pollIntervalSecs = " + pollIntervalSecs);
            startStopFriendsSharing(true);
        }
    }

    /**
     * For example, userId "u1" and deviceId "d2" give the key "u1_d2".
     */
    public static String getFriendId(FriendDynamicData friendData) {
        return friendData.getUserId() + "_" + friendData.getDeviceId();
    }

    public static String getFriendId(FriendInformation friendInformation) {
        return friendInformation.getUserId() + "_" + friendInformation.getDeviceId();
    }


    /**
     * Uses a 12-hour clock without an AM/PM marker, and a due time of 0 formats as the epoch
     * rather than "UNKNOWN".
     */
    public static String DateLong2Str(long date) {
        try {
            return new SimpleDateFormat("dd/MM/yyyy hh:mm:ss").format(new Date(date));
        } catch (Exception ignored) {
        }
        return "UNKNOWN";
    }

    public int getMaxPollIntervalSecs() {
        return maxPollIntervalSecs;
    }

    /**
     * Raises pollIntervalSecs to val, and saves it, only when the effective interval is below val.
     * For example, with pollIntervalSecs 15 and good signal, val 20 raises it to 20, but with
     * pollIntervalSecs 5 and weak signal the effective 15 is above val 12, so it stays 5.
     */
    public void setMaxPollIntervalSecs(int val) {
        maxPollIntervalSecs=val;
        if (getFriendsPollIntervalSecs() < val) {
            pollIntervalSecs = val;
            PhoneLog.i(getContext(), "Friends", "Friends setMaxPollIntervalSecs pollIntervalSecs = " + pollIntervalSecs);
            EvsPhonePreferencesManager.getInstance().putInt(EvsPhonePreferencesManager.Keys.FRIENDS_POLL_INTERVAL_SECS, val);
        }
    }

    public void setMaxQueryUsers(int users) {
        maxQueryUsers = users;
    }

    /**
     * Stored as the fallback interval, and applied and saved right away unless
     * FRIENDS_POLL_INTERVAL_CHANGED is set.
     */
    public void setDefaultQueryIntervalSec(int defaultQueryIntervalSec) {
        this.defaultQueryIntervalSec = defaultQueryIntervalSec;
        if (!EvsPhonePreferencesManager.getInstance().getBoolean(EvsPhonePreferencesManager.Keys.FRIENDS_POLL_INTERVAL_CHANGED, false)) {
            pollIntervalSecs = defaultQueryIntervalSec;
            EvsPhonePreferencesManager.getInstance().putInt(EvsPhonePreferencesManager.Keys.FRIENDS_POLL_INTERVAL_SECS, pollIntervalSecs);
        }
    }

    @Override
    public void locationChanged(Location location) {
    }

    /**
     * Each action writes the end time before the sharing flag, so the preference listener's
     * checkStopSharing finds a future due time. For example, "4 Hours" sets now plus 14,400,000
     * ms.
     */
    public static CustomDialog.Builder getFriendsActivationBuilder(final Activity activity) {
        CustomDialog.Builder builder = (new CustomDialog.Builder(activity))
                .setTitle(R.string.friends_share_live_location)
                .setMessage(R.string.friends_note)
                .asActionSheet();
        builder.addAction("1 Hour", CustomDialog.Action.ActionType.NORMAL,
                new CustomDialog.DialogListener() {
                    @Override
                    public void buttonTapped(CustomDialog dialog, View v) {
                        PhoneLog.i(activity, "Friends", "SHARE_LOCATION_WITH_FRIENDS for 1 hour");
                        EvsPhonePreferencesManager.getInstance().putLong(EvsPhonePreferencesManager.Keys.FRIENDS_POLL_END_TIME_UTC, System.currentTimeMillis() + 1000L * 60 * 60 * 1);//1 hours
                        EvsPhonePreferencesManager.getInstance().putBoolean(EvsPhonePreferencesManager.Keys.SHARE_LOCATION_WITH_FRIENDS, true);
                    }
                }
        );
        builder.addAction("4 Hours", CustomDialog.Action.ActionType.NORMAL,
                new CustomDialog.DialogListener() {
                    @Override
                    public void buttonTapped(CustomDialog dialog, View v) {
                        PhoneLog.i(activity, "Friends", "SHARE_LOCATION_WITH_FRIENDS for 4 hours");
                        EvsPhonePreferencesManager.getInstance().putLong(EvsPhonePreferencesManager.Keys.FRIENDS_POLL_END_TIME_UTC, System.currentTimeMillis() + 1000L * 60 * 60 * 4);//hours
                        EvsPhonePreferencesManager.getInstance().putBoolean(EvsPhonePreferencesManager.Keys.SHARE_LOCATION_WITH_FRIENDS, true);
                    }
                }
        );
        builder.addAction("8 Hours", CustomDialog.Action.ActionType.NORMAL,
                new CustomDialog.DialogListener() {
                    @Override
                    public void buttonTapped(CustomDialog dialog, View v) {
                        PhoneLog.i(activity, "Friends", "SHARE_LOCATION_WITH_FRIENDS for 8 hours");
                        EvsPhonePreferencesManager.getInstance().putLong(EvsPhonePreferencesManager.Keys.FRIENDS_POLL_END_TIME_UTC, System.currentTimeMillis() + 1000L * 60 * 60 * 8);//hours
                        EvsPhonePreferencesManager.getInstance().putBoolean(EvsPhonePreferencesManager.Keys.SHARE_LOCATION_WITH_FRIENDS, true);
                    }
                }
        );

        builder.setCancelButtonTextColor(Color.RED);

        return builder;

    }

    public double getFriendsRadius() {
        // Stored as an int in meters, defaulting to 100000, and returned widened to double.
        return EvsPhonePreferencesManager.getInstance().getInt(EvsPhonePreferencesManager.Keys.FRIENDS_MAX_DISTANCE_IN_METERS, 100000);
    }

    /**
     * For example, pollIntervalSecs 5 with cellular strength 0 gives 15, and pollIntervalSecs 15
     * is returned unchanged whatever the signal.
     */
    public int getFriendsPollIntervalSecs() {
        int pollInterval = pollIntervalSecs;
        if (pollInterval < LOW_SIGNAL_INTERVAL_SECS && ManagerFactory.networkManager.getCellularStrengthLevel() < 1) {
            pollInterval += LOW_SIGNAL_INTERVAL_SECS;
        }
        return pollInterval;
    }

    @Override
    public void StatusChanged(AndroidBtRfClientChannel.eConnectionStatus status, String deviceAddress) {
        // When glasses connect and sharing is off, the empty friends update is sent after one
        // second, and any earlier pending one is removed so rapid reconnects send it once.
        if (status == AndroidBtRfClientChannel.eConnectionStatus.Connected) {
            if (!shareWithFriends) {
                handler.removeCallbacks(syncNoFriendsWithGlassesRunnable);
                handler.postDelayed(syncNoFriendsWithGlassesRunnable, 1000);
            }
        }
    }

    public void statusChanged(AndroidBtRfClientChannel.eConnectionStatus status) {

    }

    @Override
    public void deviceConnectionKeepFailing(int attempts) {

    }

    /**
     * The array has one slot per map entry, in the map's iteration order, and slots for friends
     * whose information has not loaded are null.
     */
    public FriendInformation[] getFriendsInformation() {
        FriendInformation[] friendInfoArray = new FriendInformation[friendsMetaDataMap.size()];
        int i = 0;
        for (FriendData friendData : friendsMetaDataMap.values()) {
            friendInfoArray[i++] = friendData.friendInformation;
        }
        return friendInfoArray;
    }

    @Override
    public void onDataReceived(OutMsgType type, byte[] data, byte[] payload) {
        // Only friendsLocationShareState messages are handled, so any other type ignores both data
        // and payload.
        if (!type.equals(OutMsgType.friendsLocationShareState)) return;
        // We parse the message to JSON here
        String mis = new String(data);
        try {
            // unwrap packet if needed
            if(!mis.isEmpty()) {
                JSONObject j = new JSONObject(mis);
                if(j.has("content")) {
                    mis = j.get("content").toString();
                }
            }
            shareLocationWithGlassesState = mGson.fromJson(mis, FriendsLocationShareState.class);
        } catch (Throwable ignored) {
            shareLocationWithGlassesState = new FriendsLocationShareState();
            shareLocationWithGlassesState.mode = FriendsLocationShareState.LocationShareMode.HIGH_ACCURACY;
            ignored.printStackTrace();
        }

        PhoneLog.i(getContext(), "Friends", "received friendsLocationShareState with state: " + (shareLocationWithGlassesState !=null? shareLocationWithGlassesState.mode :"N/A") + " json["+mis+"]");
        // While sharing is on, the glasses receive the current friend information again after each
        // state message.
        if (shareWithFriends) {
            GlassesManager.updateWithFriendsInfoData(getContext(), getFriendsInformation());
        }
    }

    public Map<String, FriendData> getFriendsMetaDataMap() {
        return friendsMetaDataMap;
    }

    public interface FriendsReceivedListener {
        void onFriendsAdded(List<FriendData> friends);

        void onFriendsDeleted(List<FriendData> friends);

        void onFriendsUpdated(List<FriendData> friends);
    }

    /**
     * Pairs the live position data from the sync reply with the profile information from the later
     * full-data request, either of which can be null.
     */
    @SuppressWarnings("WeakerAccess")
    public static class FriendData {
        public FriendDynamicData dynamicData;
        public FriendInformation friendInformation;

        public FriendData(FriendDynamicData dynamicData, FriendInformation friendInformation) {
            this.dynamicData = dynamicData;
            this.friendInformation = friendInformation;
        }

        public FriendDynamicData getDynamicData() {
            return dynamicData;
        }

        /**
         * Prefers the dynamic data for the key, and falls back to the FriendInformation only when
         * there is no dynamic data.
         */
        public String getFriendId() {
            return dynamicData != null ? EvsFriendsManager.getFriendId(dynamicData) : EvsFriendsManager.getFriendId(friendInformation);
        }

        public FriendInformation getFriendInformation() {
            return friendInformation;
        }

        public void setFriendInformation(FriendInformation friendInformation) {
            this.friendInformation = friendInformation;
        }
    }
}
