/*
 * Drives the phone's link to the glasses' Wi‑Fi hotspot. It asks the glasses, through the
 * Bluetooth service, to turn the hotspot on or off. It listens for the hotspotDataResult reply,
 * which carries the SSID, password and root download URL, and then has the network manager join
 * that network with a handshake URL. Wi‑Fi callbacks for the hotspot SSID become HotspotListener
 * events sent through forEachOnMainThread. The SSID and root URL are persisted so a later context
 * can rebuild hotspotData, and keep-screen-on is held while the hotspot is requested.
 */
package com.zalrafen.phone.ride.managers;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.zalrafen.phone.ride.bt.service.BluetoothEventBus;
import com.zalrafen.phone.ride.bt.service.IGlassesService;
import com.zalrafen.phone.ride.data.HotspotData;
import com.zalrafen.phone.ride.receivers.NetworkStateChangedListener;
import com.zalrafen.phone.ride.utils.Tuple;
import com.zalrafen.shared.data.userdata.EvsGeneralServerResponse;
import com.zalrafen.shared.events.fromGlasses.OutMsgType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens on the Bluetooth event bus for hotspot results and on the network manager for Wi‑Fi
 * connect, disconnect and timeout events.
 */
public class HotspotManager extends BaseManager<HotspotManager.HotspotListener> implements IHotspotManager, BluetoothEventBus.BluetoothDataListener, NetworkStateChangedListener {

    /**
     * max number of hotspot request retry counts
     */
    public static final int MAX_HOTSPOT_RETRIES = 3;

    /**
     * hotspotConnectionFailed gets the SSID when a network join times out, and null when the
     * glasses keep rejecting the request.
     */
    public interface HotspotListener {
        void hotspotConnected();
        void hotspotDisconnected();
        void hotspotConnectionFailed(String ssid);
        void hotspotDataReceived(HotspotData hotspotData);
    }

    /**
     * flag to know we requested a hotspot connection already
     */
    public boolean hotspotRequested;

    /**
     * number of times we requested a hotspot connection but got an error
     */
    public int hotspotRequestRetries;

    /**
     * cache of the last hotspot SSID received from the glasses
     */
    public String previousHotspotSSID;

    /**
     * handshake path to request
     */
    public String handshakeFile;

    /**
     * hotspot data received from the glasses
     */
    public HotspotData hotspotData;

    /**
     * Registers for Wi‑Fi state callbacks from the network manager each time the manager resumes.
     */
    @Override
    public void onResume() {
        isResumed = true;
        ManagerFactory.networkManager.addListener(this);
    }

    @Override
    public void onPause() {
        isResumed = false;
    }

    @Override
    public void onDestroy() {

    }

    /**
     * Clears keep-screen-on on the outgoing activity while it is still the context, because
     * updateScreenLock acts on whatever getContext returns when its posted runnable runs.
     */
    @Override
    public void contextAboutToChange() {
        if (isConnectedToHotspot()) {
            updateScreenLock(false);
        }
    }

    @Override
    public void onContextChanged() {

        // Rebuilds hotspotData from the persisted SSID and root URL only when none is held and
        // both keys exist. The password is not persisted, so the rebuilt data has a null password.
        previousHotspotSSID =
                EvsPhonePreferencesManager.getInstance().getString(EvsPhonePreferencesManager.Keys.HOTSPOT_SSID, null);
        String rootUrl = EvsPhonePreferencesManager.getInstance().getString(EvsPhonePreferencesManager.Keys.HOTSPOT_ROOT_URL, null);
        if (hotspotData == null && previousHotspotSSID != null && rootUrl != null) {
            hotspotData = new HotspotData(previousHotspotSSID, null, rootUrl);
        }

        // Re-applies keep-screen-on to the new activity only if the phone is currently on the
        // hotspot.
        updateScreenLock(isConnectedToHotspot());

    }

    @Override
    public boolean isHotspotRequested() {
        return hotspotRequested;
    }

    /**
     * True only when hotspotData exists and the network manager's current SSID matches its SSID
     * under NetworkManager.isSSIDEquals.
     */
    @Override
    public boolean isConnectedToHotspot() {

        String connectedNetworkSSID = ManagerFactory.networkManager.getConnectedNetworkSSID();
        return hotspotData != null
                && NetworkManager.isSSIDEquals(connectedNetworkSSID, hotspotData.getSsid());

    }

    @Override
    public HotspotData getHotspotData() {
        return hotspotData;
    }

    /**
     * Stores the handshake file name for getHandshakeURL and sets hotspotRequested through
     * requestHotspotState(true). It then subscribes to hotspotDataResult so that replies reach
     * onDataReceived.
     */
    @Override
    public void requestHotspotState(String handshakeFile) {
        this.handshakeFile = handshakeFile;
        requestHotspotState(true);
        BluetoothEventBus.instance.addBluetoothDataListener(this, OutMsgType.hotspotDataResult);
    }

    /**
     * Turns the request off, which clears cached data and tells the glasses, and then drops the
     * phone's Wi‑Fi connection.
     */
    @Override
    public void disconnectFromHotspot() {

        PhoneLog.i(getContext(), "Network_Media", "disconnectFromHotspot called");
        requestHotspotState(false);
        disconnectFromWifi();

    }

    /**
     * Reports hotspotConnected only for the SSID of the current hotspotData; other networks are
     * ignored.
     */
    @Override
    public void wifiNetworkConnected(String ssid) {

        String requiredSSID = hotspotData != null ? hotspotData.getSsid() : null;
        if (NetworkManager.isSSIDEquals(ssid, requiredSSID)) {

            forEachOnMainThread(new Callback<HotspotListener>() {
                @Override
                public void on(HotspotListener callback) {
                    callback.hotspotConnected();
                }
            });

        }

    }

    @Override
    public void wifiNetworkDisconnected(String ssid) {

        PhoneLog.i(getContext(), "Network_Media", "wifiNetworkDisconnected " +
                        ssid + " requiredHotspot=" + (hotspotData != null ? hotspotData.getSsid() : "N/A"));

        // When the dropped network is the hotspot, the request is turned off first, clearing
        // hotspotData and the stored keys. Only then do listeners hear hotspotDisconnected.
        if (ssid != null && hotspotData != null && NetworkManager.isSSIDEquals(ssid, hotspotData.getSsid()) ) {

            PhoneLog.i(getContext(), "Network_Media", "RequestHotspotOff - wifiNetworkDisconnected from glasses hotspot [" + ssid + "]");
            requestHotspotState(false);
            forEachOnMainThread(new Callback<HotspotListener>() {
                @Override
                public void on(HotspotListener callback) {
                    callback.hotspotDisconnected();
                }
            });

        }

    }

    @Override
    public void internetConnectionChanged(boolean isConnected, int fastDisconnect) {

    }

    @Override
    public void onDataReceived(OutMsgType type, byte[] date, byte[] buffer) {

        // Replies that arrive while no hotspot is requested, for example after
        // disconnectFromHotspot, are dropped.
        if (!hotspotRequested) {
            return;
        }

        Tuple<EvsGeneralServerResponse, String> result = getResponseFromJson(date);
        EvsGeneralServerResponse response = result.getFirst();

        if (!response.isResultOK()) {

                PhoneLog.i(getContext(), "Network_Media", "Hotspot request failed retry #" + hotspotRequestRetries + " Requested=" + hotspotRequested);
                // The retry count starts at 0 on each requestHotspotState call. With
                // MAX_HOTSPOT_RETRIES at 3, failures one to three each send a new request (count
                // 0→1→2→3). The fourth failure leaves the count at 3 and reports
                // hotspotConnectionFailed(null).
                if (hotspotRequestRetries >= MAX_HOTSPOT_RETRIES) {
                    forEachOnMainThread(new Callback<HotspotManager.HotspotListener>() {
                        @Override
                        public void on(HotspotManager.HotspotListener callback) {
                            callback.hotspotConnectionFailed(null);
                        }
                    });
                } else {
                    hotspotRequestRetries++;
                    requestHotspotStateChangeFromService();
                }
                return;

        }

        // Builds the hotspot data from the "dta" string and persists its SSID and root URL so
        // onContextChanged can rebuild them.
        hotspotData = new HotspotData(result.getSecond());
        previousHotspotSSID = hotspotData.getSsid();
        EvsPhonePreferencesManager.getInstance().putString(EvsPhonePreferencesManager.Keys.HOTSPOT_SSID, previousHotspotSSID);
        EvsPhonePreferencesManager.getInstance().putString(EvsPhonePreferencesManager.Keys.HOTSPOT_ROOT_URL, hotspotData.getRootDownloadUrl());

        forEachOnMainThread(new Callback<HotspotListener>() {
            @Override
            public void on(HotspotListener callback) {
                callback.hotspotDataReceived(hotspotData);
            }
        }) ;

        // Joins the network after 5000 ms on the main looper. The runnable reads hotspotData when
        // it runs, so a request turned off in the meantime, which nulls it, skips the join.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                HotspotData data = hotspotData;
                if (data == null) {
                    return;
                }

                INetworkManager networkManager = ManagerFactory.networkManager;
                networkManager.connectToWifi(data.getSsid(), data.getPassword(), getHandshakeURL());
                PhoneLog.i(getContext(), "Network_Media", "Got hotspotDataResult " + data.getSsid());

            }
        }, 5_000);

    }

    /**
     * Decodes the bytes with the platform default charset and reads "res", "msg" and "dta". Any
     * JSONException, including a missing key, gives result "Error" with the exception message and
     * a null second value. The returned response object is therefore never null.
     */
    private Tuple<EvsGeneralServerResponse, String> getResponseFromJson(byte[] bytes) {

        EvsGeneralServerResponse resultData = new EvsGeneralServerResponse();

        String json = null;
        try {

            json = new String(bytes);
            JSONObject root = new JSONObject(json);
            resultData.result = root.getString("res");
            resultData.message = root.getString("msg");
            json = root.getString("dta");

        } catch (JSONException e) {
            resultData.result = "Error";
            resultData.message = e.getMessage();
            e.printStackTrace();
            json = null;
        }

        return new Tuple<>(resultData, json);
    }

    private void disconnectFromWifi() {

        // Returns without action when no context is set; the WifiManager is taken from the
        // application context.
        Activity context = (Activity) getContext();
        if (context == null) {
            return;
        }

        PhoneLog.i(getContext(), "Network_Media", "disconnectFromWifi");
        final WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.disconnect();

    }

    /**
     * Asks the glasses through the Bluetooth service to turn the hotspot on; used for the first
     * request and for each retry.
     */
    private void requestHotspotStateChangeFromService() {
        getBtService().reqHotspotStatechange(true);
    }

    /**
     * Concatenates the root download URL and handshakeFile, e.g. root "/media/" and file "hs.dat"
     * give "/media/hs.dat". Returns an empty string when there is no hotspotData.
     */
    private String getHandshakeURL() {

        if (hotspotData == null) {
            return "";
        }

       return hotspotData.getRootDownloadUrl() + handshakeFile;

    }

    /**
     * Resets the retry count and sets hotspotRequested in both directions. connectedToPrevious is
     * true when the phone is already on the last hotspot SSID seen, which lets the on path skip
     * asking the glasses.
     */
    private void requestHotspotState(final boolean active) {

        Context context = getContext();
        hotspotRequestRetries = 0;
        hotspotRequested = active;

        PhoneLog.i(context, "Network_Media", "Request hotspot state [" + active + "]");
        String connectedNetworkSSID = ManagerFactory.networkManager.getConnectedNetworkSSID();
        boolean connectedToPrevious = connectedNetworkSSID != null && previousHotspotSSID != null
                && NetworkManager.isSSIDEquals(connectedNetworkSSID, previousHotspotSSID);

        if (active) {

            if (connectedToPrevious) {
                // The phone is already on the hotspot, so listeners are told hotspotConnected from
                // a new thread instead of waiting for a reply from the glasses.
                new Thread() {
                    @Override
                    public void run() {
                    forEachOnMainThread(new Callback<HotspotListener>() {
                        @Override
                        public void on(HotspotListener callback) {
                            callback.hotspotConnected();
                        }
                    }) ;
                    }
                }.start();
            } else {
                requestHotspotStateChangeFromService();
            }

            // Keeps the screen on while the hotspot is requested.
            updateScreenLock(true);

        } else {

            // Off path: cancels any pending join and forgets the persisted keys and hotspotData,
            // so the delayed join in onDataReceived does nothing. It then drops Wi‑Fi, tells the
            // glasses if the Bluetooth service exists, and releases the screen lock.
            EvsPhonePreferencesManager preferences = EvsPhonePreferencesManager.getInstance();
            ManagerFactory.networkManager.cancelConnectionToWifi();
            preferences.remove(EvsPhonePreferencesManager.Keys.HOTSPOT_SSID);
            preferences.remove(EvsPhonePreferencesManager.Keys.HOTSPOT_ROOT_URL);
            hotspotData = null;
            disconnectFromWifi();
            IGlassesService btService = getBtService();
            if (btService != null)
                btService.reqHotspotStatechange(false);
            updateScreenLock(false);

        }

    }

    /**
     * Posts to mainHandler so the window flag changes run on the main thread. It has no effect
     * when the context at run time is not an Activity.
     */
    private void updateScreenLock(final boolean lock) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                if (context instanceof Activity) {
                    if (lock) {
                        ((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        ((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            }
        });

    }

    /**
     * Forwards a join timeout with its SSID, whichever network it was, without checking it against
     * the hotspot.
     */
    @Override
    public void networkConnectionTimedOut(final String ssid) {
        forEachOnMainThread(new Callback<HotspotListener>() {
            @Override
            public void on(HotspotListener callback) {
                callback.hotspotConnectionFailed(ssid);
            }
        });
    }

    @Override
    public void errorAuthenticating(String ssid) {

    }

}
