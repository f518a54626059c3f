/*
 * Tests the link between the app's Bluetooth service and paired glasses. setUp switches the
 * glasses on and saves them as paired, and tearDown stops the app with them. One test posts a
 * phone notification to the listener service and checks that the glasses receive its app, sender
 * and text. The other records connection statuses through a callback, drops the link from the
 * glasses' side, and checks that the app reconnects, sends the time, and routes a storage answer
 * both to the glasses manager and to a registered adapter.
 */
package com.zalrafen.phone.ride.bt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.zalrafen.phone.ride.bt.service.bluetoothevents.StorageStateDataAdapter;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.notifications.EvsNotificationListenerService;
import com.zalrafen.shared.events.fromGlasses.StorageState;
import com.zalrafen.shared.events.toGlasses.EventType;
import com.zalrafen.shared.events.toGlasses.NotificationEvent;
import com.zalrafen.shared.events.toGlasses.StorageRequestEvent;
import com.zalrafen.shared.utils.SimpleGSON;
import com.zalrafen.standin.glasses.GlassesStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The classic link with paired glasses (the stand-in): the app's Bluetooth service connects when
 * the app binds it, phone notifications reach the glasses, and the link comes back after a drop.
 */
@RunWith(RobolectricTestRunner.class)
public class GlassesLinkTest {
    Application app;
    GlassesStandIn glasses;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        glasses = GlassesTestSupport.switchOnGlasses(app);
        GlassesTestSupport.savePairedGlasses(glasses);
    }

    @After
    public void tearDown() {
        GlassesTestSupport.stopApp(glasses);
    }

    @Test
    public void phoneNotificationReachesTheGlasses() throws Exception {
        // the system runs the listener; the app's service tells it that the app is running
        EvsNotificationListenerService listener = Robolectric.buildService(EvsNotificationListenerService.class).create().get();
        GlassesTestSupport.startLink(glasses);

        Notification notification = new Notification.Builder(app, "messages")
                .setContentTitle("Dana")
                .setContentText("Running ten minutes late")
                .setSmallIcon(android.R.drawable.sym_action_chat)
                .build();
        // A posted notification with id 7 from another package, owned by this process's uid and
        // user; it is the only input to the path being tested.
        listener.onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 7, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, System.currentTimeMillis()));

        GlassesStandIn.Received received = glasses.await(EventType.NOTIF, 5000);
        assertNotNull("the notification reaches the glasses", received);
        // The event's JSON is parsed back to check sender app, title and text field by field.
        NotificationEvent event = new SimpleGSON().fromJson(received.json, NotificationEvent.class);
        assertEquals("com.whatsapp", event.mSenderApp);
        assertEquals("Dana", event.mFrom);
        assertEquals("Running ten minutes late", event.message);
    }

    @Test
    public void linkComesBackAfterADrop() throws Exception {
        // A copy-on-write list, because the callback can add statuses from the service's thread
        // while the test reads them.
        final List<AndroidBtRfClientChannel.eConnectionStatus> statuses = new CopyOnWriteArrayList<>();
        ManagerFactory.getBtService().addCallback(new IBluetoothCallback() {
            @Override
            public void StatusChanged(AndroidBtRfClientChannel.eConnectionStatus status, String msg) {
                statuses.add(status);
            }

            @Override
            public void deviceConnectionKeepFailing(int attempt) {
            }
        });
        GlassesTestSupport.startLink(glasses);
        // Waits until the latest status is Connected; clearing the list afterwards leaves only the
        // statuses caused by the drop.
        GlassesTestSupport.settleUntil(() -> !statuses.isEmpty()
                && statuses.get(statuses.size() - 1) == AndroidBtRfClientChannel.eConnectionStatus.Connected, 5000);
        statuses.clear();

        glasses.dropLink();
        // Reconnection must show on both ends, the glasses linked and the service Connected,
        // within fifteen seconds.
        assertTrue("the app reconnects", GlassesTestSupport.settleUntil(() -> glasses.isLinked()
                && ManagerFactory.getBtService().getConnectionStatus() == AndroidBtRfClientChannel.eConnectionStatus.Connected, 15000));
        // The first status after the drop is Disconnected and the last is Connected; any in
        // between are not checked.
        assertEquals(AndroidBtRfClientChannel.eConnectionStatus.Disconnected, statuses.get(0));
        assertEquals(AndroidBtRfClientChannel.eConnectionStatus.Connected, statuses.get(statuses.size() - 1));

        // The phone sends its time to the glasses after reconnecting.
        assertNotNull("the phone's time reaches the glasses", glasses.await(EventType.TIME, 2000));

        // requests and answers go over the new link, to the glasses manager and to the screens'
        // adapters (home listens for the storage state like this)
        final List<StorageState> adapterGot = new CopyOnWriteArrayList<>();
        // Registers an adapter the way home does, to get storage states as they arrive.
        new StorageStateDataAdapter() {
            @Override
            public void dataReceived(StorageState data) {
                adapterGot.add(data);
            }
        }.register();
        // Keeps the current state object so that the wait below can spot a new one by reference.
        final StorageState before = ManagerFactory.glassesManager.getStorageState();
        AndroidBtManagerService.sendMessageToGlasses(app, new StorageRequestEvent());
        assertTrue(GlassesTestSupport.settleUntil(() -> ManagerFactory.glassesManager.getStorageState() != before, 5000));
        // Both the glasses manager and the adapter must carry the glasses' total space in bytes.
        assertEquals(glasses.state.totalSpaceBytes, ManagerFactory.glassesManager.getStorageState().totalSpaceBytes);
        assertTrue(GlassesTestSupport.settleUntil(() -> !adapterGot.isEmpty(), 5000));
        assertEquals(glasses.state.totalSpaceBytes, adapterGot.get(0).totalSpaceBytes);
    }
}
