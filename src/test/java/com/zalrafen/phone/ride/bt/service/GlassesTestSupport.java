package com.zalrafen.phone.ride.bt.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zalrafen.phone.ride.managers.BtServiceManagerBinder;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.standin.glasses.GlassesStandIn;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the glasses tests share: the glasses stand-in switched on, the app's Bluetooth service bound
 * as the app binds it, and letting the main looper and the app's threads run.
 */
public class GlassesTestSupport {

    /**
     * Both fields are static, so these shorter delays also apply to every later test that runs in
     * the same JVM.
     */
    public static GlassesStandIn switchOnGlasses(Application app) {
        AndroidBtManagerService.RECONNECT_DELAY_MS = 500;
        GATTCentralService.WRITE_SLEEP_MS = 5;
        // the binder of an earlier test's application is not this one's
        ManagerFactory.instance.mService = null;
        return GlassesStandIn.attach(app);
    }

    /**
     * Saves the stand-in as the phone's paired glasses, as the set-up does.
     */
    public static void savePairedGlasses(GlassesStandIn glasses) {
        EvsPhonePreferencesManager.getInstance().putString(EvsPhonePreferencesManager.Keys.CONNECT_BLUETOOTH, glasses.device.getAddress());
        EvsPhonePreferencesManager.getInstance().putString(EvsPhonePreferencesManager.Keys.CONNECT_BLUETOOTH_NAME, glasses.device.getName());
    }

    /**
     * Binds the service (as the app does on its first screen) and waits for the link.
     */
    public static void startLink(GlassesStandIn glasses) {
        // Called only to bind the service. The condition below calls it again on each pass to read
        // the status.
        ManagerFactory.getBtService();
        assertTrue("the app connects to the glasses", settleUntil(() -> glasses.isLinked()
                && ManagerFactory.getBtService().getConnectionStatus() == AndroidBtRfClientChannel.eConnectionStatus.Connected, 15000));
    }

    /**
     * Unbinds the service, which then stops, and switches the glasses off.
     */
    public static void stopApp(GlassesStandIn glasses) {
        // Skipped when nothing was bound, so a test that failed before startLink still gets its
        // glasses detached.
        if (ManagerFactory.instance.mService != null) {
            ((BtServiceManagerBinder) ManagerFactory.getBtService()).onDestroy();
            ManagerFactory.instance.mService = null;
        }
        // The result is ignored, so the glasses are detached even if the service has not stopped
        // within 3 s.
        settleUntil(() -> AndroidBtManagerService.runningService == null, 3000);
        glasses.detach();
    }

    /**
     * Runs the main looper (its clock included) until the condition holds or the timeout passes.
     */
    public static boolean settleUntil(BooleanSupplier condition, long timeoutMs) {
        // The timeout is on the wall clock, not the looper's clock. Each pass moves the looper 100
        // ms but takes at least 20 ms of real time, so 15000 ms can run up to 750 passes, which is
        // 75 s of looper time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The real sleep gives the app's own threads time to run; idling the looper does
                // not advance them.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt counts as a timeout.
                return false;
            }
        }
        return true;
    }
}
