/*
 * Drives connection attempts to a chosen Wi-Fi network and checks that a root URL answers over
 * that network. It relays network events from its own receiver to registered listeners and reports
 * cellular signal and telephony details. connectToWifi starts an attempt: innerConnectToWifi
 * records the target and arms a 60 s timeout, and enableNetworkConfiguration saves the network and
 * enables it 3 s later. When the receiver reports the target SSID connected, HEAD checks run every
 * few seconds until one succeeds or the checks run out, and a timeout retries up to the attempt
 * limit. The target SSID, password, root URL and both retry counters are shared between the
 * background thread and the main thread, and onDestroy ends the background thread.
 */
package com.zalrafen.phone.ride.managers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.zalrafen.phone.ride.receivers.NetworkChangeReceiver;
import com.zalrafen.phone.ride.receivers.NetworkStateChangedListener;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.shared.data.userdata.EvsGeneralServerResponse;
import com.zalrafen.shared.http.HTTPHelper;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Serves as a BaseManager for its own listeners and as a NetworkStateChangedListener itself.
 * NetworkChangeReceiver is built with `this`, so receiver events arrive here first and are
 * filtered or forwarded.
 */
public class NetworkManager extends BaseManager<NetworkStateChangedListener> implements NetworkStateChangedListener, INetworkManager {


    public static final String TAG = "NetworkManager";
    /**
     * Settings.Global key read by getPoorNetworkWatchdogState.
     */
    public static final String AVOID_POOR = "wifi_watchdog_poor_network_test_enabled";
    /**
     * POOR through HIGH are the levels 0 to 4, written in binary (0b100 is 4). They match the 0 to
     * 4 range that CellSignalStrength.getLevel returns.
     */
    public static final int POOR=0;
    public static final int WEAK=0b1;
    public static final int MEDIUM=0b10;
    public static final int GOOD=0b11;
    /**
     * getCellularStrengthLevel also returns HIGH whenever cell data cannot be read at all.
     */
    public static final int HIGH=0b100;
    /**
     * Returned when the cell list holds no recognised cell type; getCellularStrengthLevelString
     * turns it into "UNKNOWN".
     */
    public static final int UNKNOWN = 99;
    /**
     * Same numbers as the NetworkWatchdogState states.
     */
    public static final int SETTING_DISABLED = 0;
    public static final int SETTING_ENABLED = 1;
    public static final int SETTING_UNKNOWN = -1;
    /**
     * Counts attempts, the first included. connectToWifi sets the counter to 0 and
     * innerConnectToWifi raises it to 1, so timeouts give retries 2 and 3. When the third times
     * out, 3 < 3 fails and listeners get networkConnectionTimedOut.
     */
    public static final int MAX_CONNECTION_RETRIES = 3;
    /**
     * Time allowed for one attempt before wifiConnectionTimeoutRunnable fires.
     */
    public static final long WIFI_DELAY_TIMEOUT = 60 * 1000;
    /**
     * Limit on failed HEAD checks while on the target SSID. With a first check after 2 s and then
     * one every 4 s, the fifth failure comes about 18 s after connection, plus up to 3 s of
     * request time per check.
     */
    public static final int MAX_REACHABILITY_RETRIES = 5;
    /**
     * Created lazily under lock once a context exists; it stays null until then and is set back to
     * null by onDestroy.
     */
    public NetworkChangeReceiver networkReceiver;

    /**
     * Bound to the dedicated thread created in the constructor. The connection steps and the
     * blocking HEAD checks run here. It is null after onDestroy.
     */
    public Handler handler;
    /**
     * Used to deliver the success notification to listeners on the main thread.
     */
    public Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Reset to 0 whenever a connection to the target is reported and whenever an attempt times
     * out.
     */
    public int reachabilityRetries;

    public String rootURL;
    /**
     * SSID of the attempt in progress. Null means no attempt: the delayed enable step then skips
     * its work, and disconnect events are forwarded. Cleared by cancelConnectionToWifi and after a
     * success has been announced.
     */
    public String tryingConnectionToNetwork;
    /**
     * Attempt counter compared with MAX_CONNECTION_RETRIES.
     */
    public int connectWifiTimeoutRetries;
    /**
     * Kept with rootURL so that timeout and authentication retries can repeat the request
     * unchanged.
     */
    public String password;

    /**
     * The thread's looper runs all connection work and the HEAD requests, so the HTTP I/O stays
     * off the main thread.
     */
    public NetworkManager()
    {
        HandlerThread thread = new HandlerThread("NetworkManagerConnectivityThread");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * innerConnectToWifi schedules this object on handler, and removeCallbacks uses the object as
     * the key to cancel it. When it fires, it queues the timeout handling as a separate message on
     * the same thread.
     */
    public final Runnable wifiConnectionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    connectToWifiTimedOut();
                }
            });
        }
    };

    /**
     * Reached from the 60 s timeout and from the reachability check once its failures run out. It
     * starts another attempt while attempts remain and a target exists. Otherwise it cancels both
     * pending runnables and tells listeners which SSID timed out.
     */
    private void connectToWifiTimedOut() {
        reachabilityRetries = 0;
        // Example: after attempt 2 the counter is 2, so 2 < 3 starts attempt 3. After attempt 3
        // the counter is 3, so the else branch runs.
        if ((connectWifiTimeoutRetries < MAX_CONNECTION_RETRIES) && (tryingConnectionToNetwork != null)) {
            innerConnectToWifi(tryingConnectionToNetwork, password, rootURL);
        } else {
            handler.removeCallbacks(wifiConnectionEstablishedRunnable);
            handler.removeCallbacks(wifiConnectionTimeoutRunnable);
            forEach(new Callback<NetworkStateChangedListener>() {
                @Override
                public void on(NetworkStateChangedListener listener) {
                    // The target can be cleared from another thread, so listeners are only called
                    // while one is still set.
                    if (tryingConnectionToNetwork != null)
                        listener.networkConnectionTimedOut(tryingConnectionToNetwork);
                }
            });
        }
    }

    /**
     * Runs on handler and calls isNetworkRespondingTo, which blocks for up to 3 s. It reposts
     * itself until the URL answers or MAX_REACHABILITY_RETRIES failures have piled up.
     */
    public Runnable wifiConnectionEstablishedRunnable = new Runnable() {

        @Override
        public void run() {
            // Success needs a 200 response and a target that was not cancelled during the request.
            if (isNetworkRespondingTo(rootURL) && (tryingConnectionToNetwork != null)) {
                PhoneLog.i(getContext(), "Network", "Network is reachable [" + tryingConnectionToNetwork + "] rootURL[" + rootURL +"]");
                connectedToRequiredSSID();
            } else {  //not connected
                // A failure only counts when the device is on the target SSID right now. Otherwise
                // nothing is rescheduled and the pending 60 s timeout decides.
                boolean isConnectionKnown = ((handler != null) && (tryingConnectionToNetwork != null)) && isSSIDEquals(tryingConnectionToNetwork, getConnectedNetworkSSID());


                if (isConnectionKnown) {
                    reachabilityRetries++;
                    // Example: checks 1 to 4 fail and reschedule with the counter at 1 to 4. Check
                    // 5 makes it 5, which skips the reschedule and falls through to the timeout
                    // handling.
                    if (reachabilityRetries >= MAX_REACHABILITY_RETRIES) {

                    } else {
                        handler.postDelayed(wifiConnectionEstablishedRunnable, 4000);
                        return;
                    }

                    // Resets reachabilityRetries and may start a whole new attempt, which uses up
                    // one of the MAX_CONNECTION_RETRIES.
                    connectToWifiTimedOut();
                }
            }
        }


    };

    /**
     * Double-checked creation under the static lock, so concurrent callers build only one
     * receiver. It is given the application context, and with no context the field stays null.
     */
    private void createReceiverIfRequired() {
        if (networkReceiver == null) {
            synchronized (lock) {
                if (networkReceiver == null) {
                    Context con = getContext();
                    if (con != null) {
                        networkReceiver = new NetworkChangeReceiver(con.getApplicationContext(), this);
                    }
                }
            }
        }
    }

    /**
     * Compares SSIDs without their quotes, since saved configurations hold them as "\"Home\"". So
     * "\"Home\"" equals "Home". If either side is null the result is false, even when both are
     * null.
     */
    public static boolean isSSIDEquals(String thisSSID, String thatSSID) {
        if ((thisSSID == null) || (thatSSID == null))
            return false;
        return trimQuotes(thisSSID).equals(trimQuotes(thatSSID));
    }

    /**
     * Every quote becomes a space and the ends are trimmed. "\"Home\"" gives "Home", but a"b gives
     * "a b", and null gives "".
     */
    public static String trimQuotes(String in) {
        if (in == null)
            return "";
        return in.replaceAll("\"", " ").trim();
    }

    /**
     * A missing setting falls back to -1, which maps to UNKNOWN.
     */
    public static NetworkWatchdogState getPoorNetworkWatchdogState(Context context) {
        int state = Settings.Global.getInt(context.getContentResolver(), AVOID_POOR, NetworkWatchdogState.UNKNOWN.state);
        return NetworkWatchdogState.fromState(state);
    }

    public enum NetworkWatchdogState {
        ENABLED(1), DISABLED(0), UNKNOWN(-1);
        public int state;

        NetworkWatchdogState(int state) {
            this.state = state;
        }

        /**
         * Linear search over the three states; any other number, such as 2, gives UNKNOWN.
         */
        public static NetworkWatchdogState fromState(int state) {
            for (NetworkWatchdogState networkWdState : NetworkWatchdogState.values()) {
                if (networkWdState.state == state)
                    return networkWdState;
            }
            return UNKNOWN;
        }
    }

    @Override
    public void cancelConnectionToWifi() {
        tryingConnectionToNetwork = null;
        if (networkReceiver != null)
            networkReceiver.setNetworkWithoutInternetSSID(null);
        handler.removeCallbacks(wifiConnectionTimeoutRunnable);
        handler.removeCallbacks(wifiConnectionEstablishedRunnable);
    }

    @Override
    public void setWifiEnabled(boolean wifi) {
        // Uses getContext() without a null check, so a context must already be set.
        WifiManager wm = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null)
            wm.setWifiEnabled(wifi);
    }

    /*
     * Try to connect to ssid wifi network
     */
    @Override
    public void connectToWifi(String ssid, String password, String rootURL) {
        // Resets the counter so each new request gets the full MAX_CONNECTION_RETRIES attempts.
        connectWifiTimeoutRetries = 0;
        innerConnectToWifi(ssid, password, rootURL);
    }

    private void innerConnectToWifi(final String ssid, final String password, final String rootURL) {
        // After destruction handler is null, so this must return before anything is posted.
        if (isDestroyed())
            return;
        // Incremented before the argument checks, so an attempt rejected for a null password still
        // uses up one of the attempts.
        connectWifiTimeoutRetries++;
        final Context context = getContext();
        PhoneLog.i(context, "Network", "Trying to connect to network [" + ssid + "] Retry number " + connectWifiTimeoutRetries + " password[" + (password != null ? "***" : null) + "]");
        tryingConnectionToNetwork = ssid;
        this.password = password;
        this.rootURL = rootURL;

        // Removing before posting keeps only one pending timeout for the current attempt.
        handler.removeCallbacks(wifiConnectionTimeoutRunnable);
        handler.postDelayed(wifiConnectionTimeoutRunnable, WIFI_DELAY_TIMEOUT);

        // With a null context, SSID or password only a log line is written. The timeout armed
        // above still fires, so such a request ends in networkConnectionTimedOut after the
        // retries.
        if ((context != null) && (ssid != null) && !(password == null)) {
            // Passes the quote-free target SSID to the receiver; cancelConnectionToWifi resets it
            // to null.
            if (networkReceiver != null)
                networkReceiver.setNetworkWithoutInternetSSID(trimQuotes(ssid));
            enableNetworkConfiguration(context, ssid, password);
        } else {
            PhoneLog.i(context, "Network", "connectToWifi failed: context: " + context + " ssid: " + ssid + " password: " + (password != null ? "***" : null));
        }
    }

    /**
     * Static, so it is shared by every instance. It guards receiver creation and unregistration.
     */
    public final static Object lock = new Object();

    @Override
    public void onContextChanged() {
        // The receiver needs a context, so it is created here or on first use, not in the
        // constructor.
        createReceiverIfRequired();
    }

    /**
     * Runs on the caller's thread. It tidies the saved configurations for the SSID, adds one if
     * needed, and switches to it 3 s later on handler.
     */
    private void enableNetworkConfiguration(final Context context, final String ssid, String password) {
        PhoneLog.i(context, "Network", "trying to actually connect to ssid [" + ssid + "]");

        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);


        List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
        WifiConfiguration wifiConfiguration = null;

        // Example: saved entries [disabled, enabled, enabled] for the SSID. The first is removed,
        // the second is kept, and the third is removed. If none is enabled, all of them are
        // removed and a new one is added below.
        if (wifiConfigList != null) { //keep one enabled configuration of this ssid, remove the others
            for (WifiConfiguration wc : wifiConfigList) {
                if (isSSIDEquals(wc.SSID, ssid)) {
                    if ((wifiConfiguration == null) && (wc.status == WifiConfiguration.Status.ENABLED)) {
                        wifiConfiguration = wc;
                    } else {
                        wifiManager.removeNetwork(wc.networkId);
                        wifiManager.saveConfiguration();
                    }
                }
            }
        }

        // WifiManager expects the SSID and the pre-shared key wrapped in double quotes. addNetwork
        // gives -1 on failure, which the delayed step checks.
        if (wifiConfiguration == null) {
            wifiConfiguration = new WifiConfiguration();
            wifiConfiguration.SSID = "\"" + ssid + "\"";
            wifiConfiguration.preSharedKey = "\"" + password + "\"";
            wifiConfiguration.hiddenSSID = false;
            PhoneLog.i(context, "Network", "save network to configuration");
            wifiConfiguration.networkId = wifiManager.addNetwork(wifiConfiguration);
        }

        final WifiConfiguration finalWifiConfiguration = wifiConfiguration;
        // The 3 s delay lets removals and the add settle. The target is checked again when the
        // step runs, so a cancel or a newer target in between skips it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int netId = finalWifiConfiguration.networkId;
                if ((netId != -1) && isSSIDEquals(ssid, tryingConnectionToNetwork)) {


                    // Stores one above the highest priority among saved networks on this
                    // configuration object.
                    finalWifiConfiguration.priority = getMaxPriority(context) + 1;

                    // Disconnects first, then enableNetwork with true, which asks to disable the
                    // other networks, and then reconnects to the chosen one.
                    wifiManager.disconnect();
                    boolean res = wifiManager.enableNetwork(netId, true);
                    PhoneLog.i(context, "Network", "enableNetwork: ssid: " + netId + " res: " + res);
                    res = wifiManager.reconnect();
                    PhoneLog.i(context, "Network", "reconnect: res: " + res);
                    wifiManager.saveConfiguration();
                }
            }
        }, 3000);
    }

    /**
     * Starts at 0, so negative priorities never count and a null list gives 0.
     */
    private int getMaxPriority(final Context context) {
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        int pri = 0;
        if (configuredNetworks == null)
            return pri;
        for (final WifiConfiguration config : configuredNetworks) {
            if (config.priority > pri) {
                pri = config.priority;
            }
        }
        return pri;
    }

    @Override
    public void onResume() {
        // isResumed is the flag inherited from BaseManager.
        isResumed = true;
    }

    @Override
    public void onPause() {
        isResumed = false;
    }

    /**
     * Runs on handler after a successful check and cancels the timeout. The listener calls and the
     * clearing of the target happen later on the main thread, and the SSID is read at that moment.
     */
    public void connectedToRequiredSSID() {
        handler.removeCallbacks(wifiConnectionTimeoutRunnable);
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                PhoneLog.i(getContext(), "Network", "Successfully connected to wifi ["+tryingConnectionToNetwork+"]");
                forEach(new Callback<NetworkStateChangedListener>() {
                    @Override
                    public void on(NetworkStateChangedListener listener) {
                        listener.wifiNetworkConnected(trimQuotes(tryingConnectionToNetwork));
                    }
                });
                // Ends the attempt, so later disconnect events reach listeners again.
                tryingConnectionToNetwork = null;
            }
        });
    }

    /**
     * Unregisters the receiver under the lock and ignores any error. It then drops every pending
     * message, interrupts the background thread and sets handler to null, so it comes after every
     * other call that posts work.
     */
    @Override
    public void onDestroy() {

        if (networkReceiver != null) {
            try {
                synchronized (lock) {
                    networkReceiver.unregister();
                    networkReceiver = null;
                }
            } catch (Throwable err) {
                //ignore
            }
        }
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().getThread().interrupt();
        handler = null;
    }

    @Override
    public String getConnectedNetworkSSID() {
        return networkReceiver.getWifiSSID();
    }

    /**
     * Blocks for up to 3 s, so it is called from handler. Only HTTP 200 counts, so a redirect such
     * as 301 counts as unreachable. A null or empty URL, or any exception, gives false.
     */
    public boolean isNetworkRespondingTo(final String rootURL) {
        PhoneLog.i(getContext(), "Network", "isNetworkRespondingTo start");
        boolean isReachable = false;
        if ((rootURL !=null) && !TextUtils.isEmpty(rootURL)) {
            try {
                Network network = null;
                // From Lollipop on, the request is bound to a Wi-Fi network, so it goes over Wi-Fi
                // even when cellular is the default route. If several Wi-Fi networks exist, the
                // last one in the list wins. On older versions null is passed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    Network[] networks = connectivityManager.getAllNetworks();
                    for (Network n : networks) {
                        NetworkInfo netInfo = connectivityManager.getNetworkInfo(n);
                        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            network = n;
                        }
                    }
                }
                isReachable = (HTTPHelper.httpHead(rootURL, 3000, network).httpCode == 200);
            } catch (Exception e) {
                e.printStackTrace();
            }
            PhoneLog.i(getContext(), "Network", "Is network [" + getConnectedNetworkSSID() + "] responding to [" + rootURL +"] reachable="+isReachable+ " Retries ["+reachabilityRetries +"]");
        }

        return isReachable;
    }

    /**
     * The receiver's timeout event is ignored; listeners get timeouts only from
     * connectToWifiTimedOut.
     */
    @Override
    public void networkConnectionTimedOut(String previousSsid) {
        //do nothing
    }

    /**
     * After onDestroy handler is null, so the event is dropped. A match with the target resets the
     * check counter and starts checks after 2 s. Any other SSID cancels pending checks.
     */
    @Override
    public void wifiNetworkConnected(String ssid) {
        if (handler == null)
            return;
        PhoneLog.i(getContext(), "Network", "NetworkManager ssid connected [" + ssid + "] trying [" + tryingConnectionToNetwork + "] equal[" + isSSIDEquals(
                ssid, tryingConnectionToNetwork) + "]");
        if ((ssid != null) && isSSIDEquals(ssid, tryingConnectionToNetwork)) {
            reachabilityRetries = 0;
            handler.postDelayed(wifiConnectionEstablishedRunnable, 2000);
        } else {
            handler.removeCallbacks(wifiConnectionEstablishedRunnable);
        }
    }

    @Override
    public void wifiNetworkDisconnected(final String ssid) {
        PhoneLog.i(getContext(), "Network", "NetworkManager ssid disconnected [" + ssid + "]");
        if ((ssid == null) || ssid.isEmpty())
            return;

        if (tryingConnectionToNetwork != null)
            return; // trying to connect to some network, ignore disconnect event

        forEach(new Callback<NetworkStateChangedListener>() {
            @Override
            public void on(NetworkStateChangedListener listener) {
                listener.wifiNetworkDisconnected(ssid);
            }
        });
    }

    @Override
    public void internetConnectionChanged(final boolean hasInternet, final int signalLevel) {
        PhoneLog.i(getContext(), "Network", "Internet state changed to [" + hasInternet + "]");
        forEach(new Callback<NetworkStateChangedListener>() {
            @Override
            public void on(NetworkStateChangedListener listener) {
                listener.internetConnectionChanged(hasInternet, signalLevel);
            }
        });

        ZalrafenApi.updateDeviceInformationIfNeeded(getContext());
    }

    @Override
    public boolean isWifiOn() {
        WifiManager wm = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return (wm != null) && wm.isWifiEnabled();
    }

    @Override
    public boolean isWifiConnected() {
        createReceiverIfRequired();
        return networkReceiver.isWifiConnected();
    }

    @Override
    public boolean isWifiSettingsVisible() {
        // Only checks that a WifiManager exists on this device.
        WifiManager wm = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return (wm != null);
    }

    @Override
    public boolean hasInternetConnection() {
        createReceiverIfRequired();
        // With no receiver, because no context is available yet, internet is assumed to be
        // present.
        return (networkReceiver != null) ? networkReceiver.hasInternetConnection() : true;
    }

    /**
     * Returns HIGH when nothing can be read: no context, no coarse location permission, no
     * TelephonyManager, or a null cell list. Otherwise it returns the level of the first LTE, GSM,
     * CDMA or WCDMA cell. It returns UNKNOWN for an empty list or when no cell matches, and
     * UNKNOWN is also what remains after an exception.
     */
    @Override
    public int getCellularStrengthLevel() {
        final Context context = getContext();

        if (context == null)
            return HIGH;

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return HIGH;

        int res = UNKNOWN;
        try {

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null)
                return HIGH;
            List<CellInfo> cellInfo = tm.getAllCellInfo();
            if (cellInfo == null)
                return HIGH;

            for (final CellInfo info : cellInfo) {
                if (info instanceof CellInfoLte) {
                    res = ((CellInfoLte) info).getCellSignalStrength().getLevel();
                    break;
                } else if (info instanceof CellInfoGsm) {
                    res = ((CellInfoGsm) info).getCellSignalStrength().getLevel();
                    break;
                } else if (info instanceof CellInfoCdma) {
                    res = ((CellInfoCdma) info).getCellSignalStrength().getLevel();
                    break;
                } else if (info instanceof CellInfoWcdma) {
                    // Below API 18 a WCDMA cell is passed over and the loop goes on to the next
                    // cell.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        res = ((CellInfoWcdma) info).getCellSignalStrength().getLevel();
                        break;
                    }
                }
            }


        } catch (Throwable e) {
            PhoneLog.e(context, "Network", "Exception in cell info", e);
        }

        return res;

    }

    @Override
    public String getCellularStrengthLevelString() {
        // Example: 99 is not one of the 0 to 4 cases and gives "UNKNOWN".
        switch (getCellularStrengthLevel()) {
            case POOR:
                return "POOR";
            case WEAK:
                return "WEAK";
            case MEDIUM:
                return "MEDIUM";
            case GOOD:
                return "GOOD";
            case HIGH:
                return "HIGH";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Callback shape for server requests: a parsed response on success, or an HTTP code and
     * message on error.
     */
    public static interface NetworkCallback {
        public void onSuccess(EvsGeneralServerResponse data);

        public void onError(final int httpCode, String errMsg);
    }

    /**
     * A snapshot filled by getNetworkState. level starts at 4 (HIGH), so a status returned early
     * reads HIGH.
     */
    public static class NetworkStatus {
        public int level = 4;
        public String operatorName;
        public String simOperatorName;
        public String countryIso;
        public int phoneType;
        public int networkType;
        public int cellState;
        public boolean hasInternet;
        public String cellInfo;
        public String _cellStateString, _networkTypeString;

        public boolean isHasInternet() {
            return hasInternet;
        }

        public int getLevel() {
            return level;
        }

        /**
         * The number is shown beside its name, with the 0-4 range as a reminder.
         */
        private String getSignalLevelString() {
            switch (level) {
                case POOR:
                    return "POOR (" + level + ") 0-4";
                case WEAK:
                    return "WEAK (" + level + ") 0-4";
                case MEDIUM:
                    return "MEDIUM (" + level + ") 0-4";
                case GOOD:
                    return "GOOD (" + level + ") 0-4";
                case HIGH:
                    return "HIGH (" + level + ") 0-4";
                default:
                    return "UNKNOWN (" + level + ") 0-4";
            }
        }

        public String getOperatorName() {
            return operatorName;
        }

        public String getSimOperatorName() {
            return simOperatorName;
        }

        public String getCountryIso() {
            return countryIso;
        }

        public int getPhoneType() {
            return phoneType;
        }

        public String getPhoneTypeString() {
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_CDMA:
                    return "PHONE_TYPE_CDMA (" + phoneType + ")";
                case TelephonyManager.PHONE_TYPE_GSM:
                    return "PHONE_TYPE_GSM (" + phoneType + ")";
                case TelephonyManager.PHONE_TYPE_NONE:
                    return "PHONE_TYPE_NONE (" + phoneType + ")";
                case TelephonyManager.PHONE_TYPE_SIP:
                    return "PHONE_TYPE_SIP (" + phoneType + ")";
                default:
                    return "UNKNOWN (" + phoneType + ")";
            }
        }

        public int getNetworkType() {
            return networkType;
        }

        public String getNetworkTypeString() {
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return "NETWORK_TYPE_1xRTT (" + +networkType + ")";
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return "NETWORK_TYPE_CDMA (" + +networkType + ")";
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return "NETWORK_TYPE_EDGE (" + +networkType + ")";
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return "NETWORK_TYPE_EHRPD (" + +networkType + ")";
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return "NETWORK_TYPE_EVDO_0 (" + +networkType + ")";
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return "NETWORK_TYPE_EVDO_A (" + +networkType + ")";
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return "NETWORK_TYPE_EVDO_B (" + +networkType + ")";
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return "NETWORK_TYPE_GPRS (" + +networkType + ")";
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return "NETWORK_TYPE_HSDPA (" + +networkType + ")";
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return "NETWORK_TYPE_HSPA (" + +networkType + ")";
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return "NETWORK_TYPE_HSPAP (" + +networkType + ")";
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return "NETWORK_TYPE_HSUPA (" + +networkType + ")";
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "NETWORK_TYPE_IDEN (" + +networkType + ")";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "NETWORK_TYPE_LTE (" + +networkType + ")";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return "NETWORK_TYPE_UMTS (" + +networkType + ")";
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    return "NETWORK_TYPE_UNKNOWN (" + +networkType + ")";
            }
            return "UNKNOWN (" + networkType + ")";
        }

        public int getCellState() {
            return cellState;
        }

        public String getCellStateString() {
            switch (cellState) {
                case TelephonyManager.CALL_STATE_IDLE:
                    return "CALL_STATE_IDLE (" + +cellState + ")";
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    return "CALL_STATE_OFFHOOK (" + +cellState + ")";
                case TelephonyManager.CALL_STATE_RINGING:
                    return "CALL_STATE_RINGING (" + +cellState + ")";
            }
            return "UNKNOWN (" + cellState + ")";
        }

        public String getCellInfo() {
            return cellInfo;
        }

        @Override
        public String toString() {
            // Single-line text that dumpNetworkState appends.
            return "Network status: " + "signalLevel" + getSignalLevelString() +
                    " operatorName='" + operatorName + '\'' +
                    " simOperatorName='" + simOperatorName + '\'' +
                    " countryIso='" + countryIso + '\'' +
                    " phoneType=" + getPhoneTypeString() +
                    " networkType=" + getNetworkTypeString() +
                    " cellState=" + getCellStateString() + " (" + cellState + ")" +
                    " hasInternet=" + hasInternet +
                    " cellInfo='" + cellInfo + '\'';
        }
    }

    /**
     * Returns a default snapshot when there is no context, no TelephonyManager, no permission or
     * no cell list. Otherwise every field is filled, and an exception leaves whatever was already
     * set.
     */
    public NetworkStatus getNetworkState() {
        final Context context = getContext();
        NetworkStatus ret = new NetworkStatus();
        if (context == null)
            return ret;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            List<CellInfo> cellInfo = null;
            if ((tm != null) && ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                cellInfo = tm.getAllCellInfo();
            }
            if ((tm == null) || (cellInfo == null))
                return ret;

            // Queries the cell list again on its own.
            ret.level = getCellularStrengthLevel();
            ret.operatorName = tm.getNetworkOperatorName();
            ret.simOperatorName = tm.getSimOperatorName();
            ret.countryIso = tm.getNetworkCountryIso();

            ret.phoneType = tm.getPhoneType();
            ret.networkType = tm.getNetworkType();
            ret.cellState = tm.getCallState();
            ret.hasInternet = hasInternetConnection();
            // Each match overwrites the last one, so the last recognised cell wins. Example: [Lte,
            // Gsm] gives "CellInfoGsm". An empty list leaves cellInfo null.
            for (final CellInfo info : cellInfo) {
                if (info instanceof CellInfoLte)
                    ret.cellInfo = "CellInfoLte";
                if (info instanceof CellInfoGsm)
                    ret.cellInfo = "CellInfoGsm";
                if (info instanceof CellInfoCdma)
                    ret.cellInfo = "CellInfoCdma";
                if (info instanceof CellInfoWcdma)
                    ret.cellInfo = "CellInfoWcdma";
            }


        } catch (Throwable e) {
            PhoneLog.e(context, "Network", "Exception in cell info", e);
        }
        return ret;
    }

    /**
     * Looks up getDataEnabled on the runtime TelephonyManager class by reflection. A missing
     * method or a failed invoke is logged and gives false.
     */
    public boolean getMobileDataState() {
        try {
            TelephonyManager telephonyService = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            Method getMobileDataEnabledMethod = telephonyService.getClass().getDeclaredMethod("getDataEnabled");
            if (null != getMobileDataEnabledMethod) {
                return (boolean) getMobileDataEnabledMethod.invoke(telephonyService);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error getting mobile data state", ex);
        }
        return false;
    }

    /**
     * Opens the system data roaming settings screen through getContext().
     */
    public void openCellularDataState() {
        Intent intent = new Intent();

        intent.setAction(Settings.ACTION_DATA_ROAMING_SETTINGS);

        getContext().startActivity(intent);
    }

    @Override
    public void forgetNetwork(final Context context, final String ssid) {
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                List<WifiConfiguration> configuredNetworks = manager.getConfiguredNetworks();
                if (configuredNetworks == null)
                    return;
                for (WifiConfiguration config : configuredNetworks) {
                    if (isSSIDEquals(config.SSID, ssid)) {
                        manager.removeNetwork(config.networkId);
                        manager.saveConfiguration();
                    }
                }
            }
        });
    }

    @Override
    public StringBuilder dumpNetworkState(final StringBuilder sb) {
        sb.append(getNetworkState().toString());
        return sb;
    }

    /**
     * Falls back to the current target when no SSID is given. The retry 4 s later reads the fields
     * at that moment and uses up one of the same 3 attempts, none once they are spent; if the target was cleared meanwhile
     * it passes a null SSID, which only logs and arms the timeout.
     */
    @Override
    public void errorAuthenticating(final String networkSSID) {
        Context context = getContext();
        PhoneLog.e(context, "Network", "Error authenticating - forgetting network "+networkSSID);
        final String ssidToForget = (networkSSID != null)? networkSSID : tryingConnectionToNetwork;
        if (ssidToForget == null)
            return;
        // The removal and the later retry go to the same backgroundHandler queue, so the removal
        // runs first.
        forgetNetwork(context, ssidToForget);
        backgroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (connectWifiTimeoutRetries < MAX_CONNECTION_RETRIES)
                    innerConnectToWifi(tryingConnectionToNetwork, password, rootURL);
            }
        }, 4000);
    }
}
