/*
 * Tracks whether Wi-Fi, mobile and other networks are connected and whether the internet is
 * actually reachable, and reports this to a NetworkStateChangedListener. Wi-Fi network-state and
 * supplicant broadcasts schedule a connectivity scan one second later on a private
 * "NetworkCheckerThread" handler. The scan rebuilds the connection flags from the system's network
 * info. If a usable network is up, it then posts an HTTP probe that must get an empty 204 reply.
 * hasInternetConnection requests a recheck after 10 s while offline, the constructor registers the
 * receiver and sends a check message, and unregister stops broadcast delivery.
 */
package com.zalrafen.phone.ride.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.NetworkManager;
import com.zalrafen.phone.ride.managers.PhoneLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkChangeReceiver extends BroadcastReceiver {
  /**
   * Scans, HTTP probes and delayed rechecks all run one after another on this handler's thread, so
   * a slow probe delays later scans until it finishes or times out.
   */
  public final NetworkHandler mHandler;
  public static final int WHAT_CHECK_NETWORK = 101;

  /**
   * A single instance is kept so that onReceive can remove a pending scan before posting it again.
   * This folds a burst of broadcasts into one scan.
   */
  private class CheckConnectionRunnable implements Runnable {
    public Context context;
    @Override
    public void run() {
      checkInternetConnection(context);
    }
  }

  private static class NetworkHandler extends Handler {
    public NetworkChangeReceiver receiver;
    public Context context;
    public NetworkHandler(Looper looper, NetworkChangeReceiver receiver) {
      super(looper);
      this.receiver = receiver;
    }

    @Override
    public void handleMessage(Message msg) {
      // context is null until a broadcast has passed through onReceive, so any message handled
      // before then does nothing, including the one sent from the constructor.
      if (msg.what == WHAT_CHECK_NETWORK && receiver != null && context != null) {
        receiver.checkInternetConnection(context);
      }
    }
  }

  public CheckConnectionRunnable checkConnectionRunnable = new CheckConnectionRunnable();

  public static final String LOG_TAG = "NetworkChangeReceiver";
  public NetworkStateChangedListener listener;
  /**
   * These three flags are reset and rebuilt from system network info on each scan.
   */
  public boolean connectedWifi;
  public boolean connectedMobile;
  public boolean connectedOther;

  public String wifiSSID;

  public final Context context;

  public boolean connectedInternet;

  /**
   * Wi-Fi whose SSID matches this through NetworkManager.isSSIDEquals skips the HTTP probe and is
   * reported as having no internet.
   */
  public String networkWithoutInternetSSID;
  /**
   * Makes a second probe return at once while one is already running.
   */
  public boolean internetValidationInProgress;

  public NetworkChangeReceiver(Context context, NetworkStateChangedListener listener) {
    HandlerThread handlerThread = new HandlerThread("NetworkCheckerThread");
    handlerThread.start();
    mHandler = new NetworkHandler(handlerThread.getLooper(), this);

    this.listener = listener;
    this.context = context;
    register();
    mHandler.sendEmptyMessage(WHAT_CHECK_NETWORK);
  }

  private void checkInternetConnection(final Context context) {
    PhoneLog.i(context, "Network", "checkInternetConnection start has context=" + (context != null));
    if (context == null) {
      return;
    }
    final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The old values are used for logging, and for internet so that the listener is told only
    // about an off-to-on change.
    final boolean previouslyConnectedMobile = connectedMobile;
    final boolean previouslyConnectedWifi = connectedWifi;
    final boolean previouslyConnectedOther = connectedOther;
    final boolean previouslyHadInternet = connectedInternet;
    // Reset before scanning so that a network type missing from the list reads as disconnected.
    connectedWifi = connectedMobile = connectedOther = connectedInternet = false;

    if (Build.VERSION.SDK_INT >= 21) {
      Network[] allNetworks = connectivityManager.getAllNetworks();

      // When several networks share a type, the last one listed sets that type's flag.
      for (Network n: allNetworks) {
        NetworkInfo inf = connectivityManager.getNetworkInfo(n);
        validateConnectivityOnNetworkInfo(inf);
      }
    }
    else {
      NetworkInfo netInfo[] = connectivityManager == null ? new NetworkInfo[0] : connectivityManager.getAllNetworkInfo();
      for (NetworkInfo inf: netInfo) {
        validateConnectivityOnNetworkInfo(inf);
      }
    }

    if (connectedWifi) {
      // The SSID is refreshed only while Wi-Fi is connected; otherwise the last value stays until
      // a supplicant DISCONNECTED clears it.
      wifiSSID = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
    }

    PhoneLog.i(context, "Network", "connectivity check " +
                                         "WIFI=" + connectedWifi + "(" + previouslyConnectedWifi +")" +
                                          " Mobile=" + connectedMobile +"(" + previouslyConnectedMobile +")" +
                                          " Other=" + connectedOther +"(" + previouslyConnectedOther +")"
                                          );

    // Fires on every scan that finds Wi-Fi connected, not just when the connection changes.
    if (connectedWifi && wifiSSID != null && listener != null) {
      listener.wifiNetworkConnected(wifiSSID);
    }

    PhoneLog.i(context, "Network", "checkInternetConnection " +
                                          "WIFI=" + connectedWifi + "[" + wifiSSID + "]" + " Mobile=" + connectedMobile +
                                            " No Internet on=" + networkWithoutInternetSSID +
                                          " Has internet=" + connectedInternet + " Signal=" + ManagerFactory.networkManager.getCellularStrengthLevelString());
    // A probe runs when any network is up, unless that network is Wi-Fi with a known SSID matching
    // networkWithoutInternetSSID. For example, with Wi-Fi "Cam" marked and mobile also up, the
    // second group is false, so there is no probe and internet is reported off.
    if ((connectedWifi || connectedMobile || connectedOther) && (!connectedWifi || wifiSSID == null || (!NetworkManager.isSSIDEquals(wifiSSID, networkWithoutInternetSSID)))) {
      // Posted rather than run inline, so the probe runs on the same thread once this scan has
      // returned.
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          validateInternetConnection(previouslyHadInternet, context);
        }
      });
      return;
    }
    // Reached when nothing is connected or the Wi-Fi is the marked network; the listener hears
    // "off" with signal level 0 on every such scan.
    connectedInternet = false;
    if (listener != null) {
      listener.internetConnectionChanged(false, 0);
    }

    PhoneLog.i(context, "Network", "No need to check external internet, WIFI=" + connectedWifi + "(" + wifiSSID +")"  + " Mobile=" + connectedMobile +
            " No Internet on=" + networkWithoutInternetSSID);
  }

  private void validateInternetConnection(boolean previouslyHadInternet, final Context context) {
    HttpURLConnection conn = null;
    if (internetValidationInProgress) {
      return;
    }
    internetValidationInProgress = true;
    try {
      // The probe is skipped when Wi-Fi and mobile are both up on the marked SSID.
      // connectedInternet then keeps its current value and nothing is reported.
      if (!((connectedWifi) && connectedMobile && wifiSSID != null && (NetworkManager.isSSIDEquals(wifiSSID, networkWithoutInternetSSID)))) {
        // This endpoint answers with an empty 204 when the internet is reachable.
        conn = (HttpURLConnection) (new URL("http://www.google.com/generate_204").openConnection());
        conn.setRequestProperty("User-Agent", "Test");
        conn.setRequestProperty("Connection", "close");
        // Connect and reply are each bounded at 5000 ms; connect throws on an unreachable host,
        // which lands in the catch and marks internet off.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.connect();
        // A login portal or an intercepting proxy answers with a page of its own instead of the
        // empty 204 reply, which counts as no internet as well.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT) {
          throw new IOException("No internet behind this network");
        }
        connectedInternet = true;
        int signalLevel;
        // "On" is reported only on a change from no internet. A failed probe clears
        // connectedInternet without telling the listener here.
        if ((!previouslyHadInternet) && listener != null) {
          signalLevel = ManagerFactory.networkManager.getCellularStrengthLevel();
          PhoneLog.i(context, "Network", "Notifying internet changed to [" + connectedInternet +"] with level [" + signalLevel + "]");
          listener.internetConnectionChanged(connectedInternet, signalLevel);
        }
      }
    } catch (Exception e) {
      PhoneLog.e(context, "Network", "Error checking internet connection", e);
      connectedInternet = false;
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }

    PhoneLog.i(context, "Network", "checkInternetConnection validated " +
            "WIFI=" + connectedWifi + "(" + wifiSSID + ")" + " Mobile=" + connectedMobile +
            " No Internet on=" + networkWithoutInternetSSID +
            " Has internet=" + connectedInternet +
              " Signal=" + ManagerFactory.networkManager.getCellularStrengthLevelString()
              );

    // Cleared after the finally block, so the next posted probe may run.
    internetValidationInProgress = false;
  }

  private void validateConnectivityOnNetworkInfo(NetworkInfo inf) {
    if (inf == null) {
      return;
    }
    // Every type other than Wi-Fi and mobile, for example Ethernet, lands in connectedOther.
    switch (inf.getType()) {
      case ConnectivityManager.TYPE_WIFI: {
        connectedWifi = inf.isConnected();
        break;
      }
      case ConnectivityManager.TYPE_MOBILE: {
        connectedMobile = inf.isConnected();
        break;
      }
      default: {
        connectedOther = inf.isConnected();
        break;
      }
    }
  }

  public String getWifiSSID() {
    return wifiSSID;
  }

  public boolean hasInternetConnection() {
    // While offline, this schedules one scan 10 s later unless a check message is already queued,
    // so repeated polling does not stack rechecks.
    if (!connectedInternet && !mHandler.hasMessages(WHAT_CHECK_NETWORK)) {
      mHandler.sendEmptyMessageDelayed(WHAT_CHECK_NETWORK, 10000); // in 10 seconds check again
    }
    return connectedInternet;
  }

  public boolean isWifiConnected() {
    return connectedWifi;
  }

  /**
   * Returns whether a rescan should follow: true on COMPLETED, or on DISCONNECTED while an SSID
   * was known. Every other state returns false after logging.
   */
  private boolean checkWifiState(Context context, Intent intent) {
    if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
      SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

      switch (state) {
        case AUTHENTICATING:
          PhoneLog.i(context, "Network", "SupplicantState=Authenticating...");
          break;
        case ASSOCIATED:
        case ASSOCIATING:
          break;
        case COMPLETED:
          PhoneLog.i(context, "Network", "SupplicantState=Completed");
          return true;
        case DISCONNECTED:
          connectedWifi = false;
          if (wifiSSID != null) {
            PhoneLog.i(context, "Network", "SupplicantState=Disconnected from " + (wifiSSID));
            // wifiNetworkDisconnected fires only when the dropped SSID is the marked
            // network-without-internet.
            if (listener != null && wifiSSID != null && (NetworkManager.isSSIDEquals(wifiSSID, networkWithoutInternetSSID))) {
              listener.wifiNetworkDisconnected(wifiSSID);
            }
            wifiSSID = null;
            return true;
          }
          break;
        case DORMANT:
          PhoneLog.i(context, "Network", "SupplicantState=DORMANT");
          break;
        case FOUR_WAY_HANDSHAKE:
          PhoneLog.i(context, "Network", "SupplicantState=FOUR_WAY_HANDSHAKE");
          break;
        case GROUP_HANDSHAKE:
          PhoneLog.i(context, "Network", "SupplicantState=GROUP_HANDSHAKE");
          break;
        case INACTIVE:
          PhoneLog.i(context, "Network", "SupplicantState=INACTIVE");
          break;
        case INTERFACE_DISABLED:
          PhoneLog.i(context, "Network", "SupplicantState=INTERFACE_DISABLED");
          break;
        case INVALID:
          PhoneLog.i(context, "Network", "SupplicantState=INVALID");
          break;
        case SCANNING:
          PhoneLog.i(context, "Network", "SupplicantState=SCANNING");
          break;
        case UNINITIALIZED:
          PhoneLog.i(context, "Network", "SupplicantState=UNINITIALIZED");
          break;
        default:
          PhoneLog.i(context, "Network", "SupplicantState=Unknown");
          break;
      }

      // The authentication error is checked for every state that did not return early, and is
      // reported with the current SSID, which may be null.
      int supl_error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
      if (supl_error == WifiManager.ERROR_AUTHENTICATING) {

        PhoneLog.i(context, "Network", "ERROR_AUTHENTICATING!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        if (listener != null) {
          listener.errorAuthenticating(wifiSSID);
        }
      }
    }
    return false;
  }

  private void register() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
    try {
      // Registered on the application context, matching unregister. A failure is printed and
      // swallowed, which leaves no broadcasts arriving.
      context.getApplicationContext().registerReceiver(this, intentFilter);
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onReceive(final Context context, Intent intent) {
    // A network-state broadcast always leads to a scan; a supplicant broadcast leads to one only
    // when checkWifiState returns true.
    boolean toCheck = true;
    String action = intent.getAction();

    switch(action) {
      case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
        toCheck = checkWifiState(context, intent);
        break;
      case WifiManager.NETWORK_STATE_CHANGED_ACTION:
        break;
    }

    // The latest broadcast context is handed to both the runnable and the handler, which is what
    // lets later check messages run.
    checkConnectionRunnable.context = context;
    mHandler.context = context;

    if (toCheck) {
      // Each qualifying broadcast pushes the pending scan back to one second after itself.
      mHandler.removeCallbacks(checkConnectionRunnable);
      mHandler.postDelayed(checkConnectionRunnable, 1000);
    }
  }

  public void setNetworkWithoutInternetSSID(String networkWithoutInternetSSID) {
    this.networkWithoutInternetSSID = networkWithoutInternetSSID;
  }


  public void unregister() {
    // the receiver was registered on the application context
    context.getApplicationContext().unregisterReceiver(this);
    // Drops queued check messages; posted scan runnables and the handler thread are left as they
    // are.
    mHandler.removeMessages(WHAT_CHECK_NETWORK);
  }
}
