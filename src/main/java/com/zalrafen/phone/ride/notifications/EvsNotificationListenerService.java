/*
 * Listens to the device's status-bar notifications and forwards selected ones to the glasses as
 * NotificationEvent messages through AndroidBtManagerService. When the listener connects, it fills
 * a cache with the notifications already showing, so those are never sent. Each new posting is
 * then filtered by skipNotification, checked against the cache, added to it, and sent only while
 * applicationIsRunning is true. A receiver registered in onCreate flips applicationIsRunning on
 * the app's open and close actions, and removals drop matching entries from the cache. Whether two
 * entries count as the same is decided by the nested NotificationToGlasses equality.
 */
package com.zalrafen.phone.ride.notifications;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.zalrafen.phone.ride.bt.service.AndroidBtManagerService;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.shared.events.toGlasses.NotificationEvent;

import java.util.HashSet;
import java.util.Set;

public class EvsNotificationListenerService extends NotificationListenerService {
    public static final String TAG = "NotificationsService";
    /**
     * Static so other components can read whether notification access is bound; it is set true on
     * bind and connect, and false on unbind and disconnect.
     */
    public static boolean isNotificationAccessEnabled = false;
    public BroadcastReceiver appStateReceiver;
    /**
     * Gate for sending: seeded in onCreate from whether AndroidBtManagerService is running, then
     * changed only by appStateReceiver.
     */
    public boolean applicationIsRunning;

    /**
     * Notifications already seen; a posting equal to an entry here is dropped before sending.
     */
    public Set<NotificationToGlasses> cachedNotificationSet = new HashSet<>();

    // ===========================================================
    // Private methods
    // ===========================================================
    private void buildCache() {
        // Clearing first means a reconnect rebuilds the cache from only what is currently showing.
        cachedNotificationSet.clear();
        StatusBarNotification[] sbNotifications = getActiveNotifications();
        // A null or empty array leaves the cache empty.
        if (sbNotifications != null && sbNotifications.length != 0) {
            for (StatusBarNotification sbNotification : sbNotifications) {
                // Uses the same filter as onNotificationPosted, so the cache holds only
                // notifications that would otherwise have been sent.
                if (skipNotification(sbNotification))
                    continue;
                NotificationToGlasses nGlasses = new NotificationToGlasses(sbNotification);
                cachedNotificationSet.add(nGlasses);
            }
        }
    }

    /**
     * Returns the extra's toString, or null when the key is absent or the platform is below
     * KitKat, where extras are not read; a styled CharSequence title comes back as plain text.
     */
    public static String getNotificationString(StatusBarNotification pStatusBarNotification, String key) {
        Notification notification = pStatusBarNotification.getNotification();
        Object o = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            o = notification.extras.get(key);
        }
        return o == null ? null : o.toString();
    }

    /**
     * Compares class names against the full list of running services, and returns false when the
     * ActivityManager is unavailable.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null)
            return false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Caching happens before the running check, so a notification seen while the app is closed is
     * not sent later when an equal copy is posted again.
     */
    private void postNotificationToGlasses(NotificationToGlasses nGlasses) {
        cachedNotificationSet.add(nGlasses);
        if (!applicationIsRunning) {
            // TODO: do we even want to cache these?
            return;
        }

        // The text goes both into the event's main content and into the message info beside the
        // title.
        NotificationEvent nEvent = new NotificationEvent(nGlasses.packageName , nGlasses.text);
        nEvent.setMessageInfo(nGlasses.title, nGlasses.text);
        AndroidBtManagerService.sendMessageToGlasses(this, nEvent);
    }

    /**
     * Returns true for notifications that should not reach the glasses. The SMS package check
     * comes first, so its notifications pass even when they are local-only, ongoing,
     * foreground-service or inbox-style.
     */
    private boolean skipNotification(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        if (sbn.getPackageName().equals("com.android.mms")) {
            // mms notification, send anyway
            return false;
        }

        // Each test masks notification.flags, and any one set flag is enough to skip.
        if ((notification.flags & Notification.FLAG_LOCAL_ONLY) == Notification.FLAG_LOCAL_ONLY) {
            // local-only notification
            return true;
        }

        if ((notification.flags & Notification.FLAG_ONGOING_EVENT) == Notification.FLAG_ONGOING_EVENT) {
            // ongoing event
            return true;
        }

        if ((notification.flags & Notification.FLAG_FOREGROUND_SERVICE) == Notification.FLAG_FOREGROUND_SERVICE) {
            // foreground service notification
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Notifications carrying a list of text lines in their extras are skipped.
            if (notification.extras.containsKey(Notification.EXTRA_TEXT_LINES)) {
                // multi-line (inbox style) notification
                return true;
            }
        }
        return false;
    }

    // ===========================================================
    // Methods from super class
    // ===========================================================
    @Override
    public IBinder onBind(Intent intent) {
        // Calls super first so the framework's listener binder is what gets returned; the flag
        // only records that binding happened.
        final IBinder res = super.onBind(intent);
        this.isNotificationAccessEnabled = true;
        return res;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PhoneLog.d(this, "AppLifecycle", "onCreate", null);
        // Only the two actions below change the flag; null or other actions leave it untouched.
        appStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null)
                    return;
                switch (action) {
                    case "com.zalrafen.phone.opened":
                        applicationIsRunning = true;
                        break;
                    case "com.zalrafen.phone.close":
                        applicationIsRunning = false;
                        break;
                }
            }
        };
        // Initial value used until the first open or close broadcast arrives.
        applicationIsRunning = isMyServiceRunning(AndroidBtManagerService.class);
        // From TIRAMISU the export flag is available, and RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts of these actions from reaching the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(appStateReceiver, new IntentFilter("com.zalrafen.phone.opened"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(appStateReceiver, new IntentFilter("com.zalrafen.phone.close"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(appStateReceiver, new IntentFilter("com.zalrafen.phone.opened"));
            registerReceiver(appStateReceiver, new IntentFilter("com.zalrafen.phone.close"));
        }
        HandlerThread thread = new HandlerThread("NotificationHandler");
        thread.start();
    }

    @Override
    public void onDestroy() {
        // Pairs with the two registrations made in onCreate.
        unregisterReceiver(appStateReceiver);
        super.onDestroy();
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        this.isNotificationAccessEnabled = true;
        // Rebuilding on connect treats notifications already on screen as seen, so they are not
        // forwarded.
        buildCache();
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        this.isNotificationAccessEnabled = false;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbNotification, RankingMap rankingMap) {
        // The framework's default for this overload hands off to the single-argument
        // onNotificationPosted below, where the filtering and sending happen.
        super.onNotificationPosted(sbNotification, rankingMap);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // A fresh wrapper built from the removed notification finds the cached entry only through
        // equals and hashCode, for example through the same title and text.
        NotificationToGlasses nGlasses = new NotificationToGlasses(sbn);
        cachedNotificationSet.remove(nGlasses);
        super.onNotificationRemoved(sbn);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        final boolean res = super.onUnbind(intent);
        this.isNotificationAccessEnabled = false;
        return res;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbNotification) {

        // Order: filter, wrap, drop if already cached, then cache and possibly send.
        if (skipNotification(sbNotification)) {
            return;
        }
        NotificationToGlasses nGlasses = new NotificationToGlasses(sbNotification);
        String notificationTxt = nGlasses.text;
        if (notificationTxt != null && !notificationTxt.isEmpty()) {
            notificationTxt = notificationTxt.trim();
        }
        // An update that keeps the same title and text (and the same time, for timestamped
        // packages) stops here.
        if (cachedNotificationSet.contains(nGlasses)) {
            // already cached
            return;
        }
        postNotificationToGlasses(nGlasses);
        super.onNotificationPosted(sbNotification);
    }

    /**
     * Snapshot of the fields that are sent and compared. postTime is -1 when no timestamp is kept,
     * so identity then rests on title and text.
     */
    private static class NotificationToGlasses {

        public final String packageName;
        public final long postTime;
        public final String title;
        public final String text;
        public String key;

        public NotificationToGlasses(StatusBarNotification sbNotification) {
            // Prefers the expanded big text and falls back to the regular text when it is absent.
            String notificationTxt = getNotificationString(sbNotification, Notification.EXTRA_BIG_TEXT); // text
            if (notificationTxt == null) {
                notificationTxt = getNotificationString(sbNotification, Notification.EXTRA_TEXT); // text
            }
            text = notificationTxt;
            title = getNotificationString(sbNotification, Notification.EXTRA_TITLE);
            packageName = sbNotification.getPackageName();

            // Only these two packages keep the notification's when field; every other package gets
            // -1.
            switch (packageName) {
                case "com.android.mms":
                case "com.google.android.gm":
                    postTime = sbNotification.getNotification().when;
                    break;
                default:
                    postTime = -1;
            }
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof NotificationToGlasses)) {
                return false;
            }
            NotificationToGlasses otherNotification = (NotificationToGlasses) other;
            // For timestamped entries, the same time and title are enough, even if the text
            // differs.
            if (postTime != -1 && postTime == otherNotification.postTime && UIUtils.equal(title, otherNotification.title))
                return true;
            // Otherwise a set key decides alone. Without a key, text and title must match, plus
            // the time for timestamped entries.
            if (key != null)
                return key.equals(otherNotification.key);
            else return UIUtils.equal(text, otherNotification.text) &&
                    UIUtils.equal(title, otherNotification.title) &&
                    (postTime == -1 || postTime == otherNotification.postTime);
        }

        @Override
        public int hashCode() {
            // Follows the branches of equals: time plus title hash, else key hash, else text and
            // title hashes plus -1. For example, postTime 1000 with a null title hashes to 1000.
            if (postTime != -1) {
                return (int) (postTime + (title != null ? title.hashCode() : 0));
            } else if (key != null) {
                return key.hashCode();
            } else {
                return (int) ((text != null ? text.hashCode() : 0) +
                        (title != null ? title.hashCode() : 0) + postTime);
            }
        }
    }

}
