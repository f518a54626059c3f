/*
 * Runs the app's Bluetooth service with no activity open and checks what it forwards to
 * GlassesStandIn. The test prepares location permission, an enabled GPS provider, a pressure
 * sensor and the SHARE_GPS preference, links, and waits until the running service listens to
 * location. A simulated fix and a simulated pressure event are then compared with the location and
 * barometer state the glasses recorded. Finally sharing is turned off, and a second fix must leave
 * the recorded latitude unchanged.
 */
package com.zalrafen.phone.ride.bt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.zalrafen.phone.ride.managers.EvsLocationManager;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.standin.glasses.GlassesStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

/**
 * While the glasses (the stand-in) are linked, the app's service passes the phone's location fixes
 * (with GPS sharing on) and pressure readings on to them, with no screen open.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneSensorsToGlassesTest {
    /**
     * Kept as a field so tearDown stops the service and detaches these glasses.
     */
    GlassesStandIn glasses;

    @After
    public void tearDown() {
        GlassesTestSupport.stopApp(glasses);
    }

    @Test
    public void locationAndPressureReachTheGlasses() {
        Application app = RuntimeEnvironment.getApplication();
        // an earlier test's location manager holds that test's application and last fix
        ManagerFactory.locationManager = new EvsLocationManager();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager system = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(system).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensorShadow = shadowOf(sensors);
        // The shadow SensorManager reports only sensors added to it; getDefaultSensor further down
        // returns this one.
        sensorShadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        EvsPhonePreferencesManager preferences = EvsPhonePreferencesManager.getInstance();
        // Set before the link starts, and read again later when the test turns it off.
        preferences.putBoolean(EvsPhonePreferencesManager.Keys.SHARE_GPS, true);
        glasses = GlassesTestSupport.switchOnGlasses(app);
        // Only the address is saved, not the name that savePairedGlasses would also store.
        preferences.putString(EvsPhonePreferencesManager.Keys.CONNECT_BLUETOOTH, glasses.device.getAddress());
        GlassesTestSupport.startLink(glasses);
        // A second wait: the link being up does not by itself mean the service has started
        // listening to location.
        assertTrue(GlassesTestSupport.settleUntil(() -> AndroidBtManagerService.runningService.listeningToLocation, 2000));

        shadowOf(system).simulateLocation(fix(32.0853, 34.7818));
        assertTrue("the fix reaches the glasses", GlassesTestSupport.settleUntil(() -> glasses.state.location != null, 5000));
        // The 1e-9 tolerance means the coordinates must arrive unchanged, e.g. 32.0853 in, 32.0853
        // recorded.
        assertEquals(32.0853, glasses.state.location.mLatitude, 1e-9);
        assertEquals(34.7818, glasses.state.location.mLongitude, 1e-9);

        sensorShadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_PRESSURE)).setValues(new float[]{1009.5f}).build());
        assertTrue("the pressure reaches the glasses", GlassesTestSupport.settleUntil(() -> glasses.state.barometer != null, 5000));
        assertEquals(1009.5f, glasses.state.barometer.mPressureMbr, 1e-3);
        // Computed with the same formula over the standard 1013.25 hPa; for 1009.5 hPa that is
        // about 31 m.
        assertEquals(SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, 1009.5f), glasses.state.barometer.mAltitudeMeter, 1e-3);

        // sharing turned off in the settings: the next fix (past the minimum update time) stays on the phone
        preferences.putBoolean(EvsPhonePreferencesManager.Keys.SHARE_GPS, false);
        // Moves the looper clock 3 s on, so a fix that is not forwarded can only be due to sharing
        // being off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(system).simulateLocation(fix(32.09, 34.79));
        // assertFalse: the settle must time out after 1.5 s with the latitude still 32.0853.
        assertFalse(GlassesTestSupport.settleUntil(() -> glasses.state.location.mLatitude != 32.0853, 1500));
    }

    /**
     * Altitude 35, speed 6.5 and accuracy 5 are fixed; only the coordinates vary between the two
     * fixes.
     */
    static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(35);
        location.setSpeed(6.5f);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // Elapsed realtime is taken from SystemClock so the fix is current on the same clock the
        // looper advances.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
