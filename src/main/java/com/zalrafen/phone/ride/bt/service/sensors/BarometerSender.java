/*
 * Reads the phone's pressure sensor and sends each reading, together with a derived altitude, to
 * the glasses through AndroidBtManagerService. start registers for updates only when a sensor
 * exists and sending is off, and stop unregisters. Repeated readings are filtered out before
 * sending.
 */
package com.zalrafen.phone.ride.bt.service.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.zalrafen.phone.ride.bt.service.AndroidBtManagerService;
import com.zalrafen.shared.events.toGlasses.BarometerEvent;

public class BarometerSender implements SensorEventListener {

    public final static String TAG = "EVS";

    public final AndroidBtManagerService btManagerService;

    public SensorManager mSensorManager;
    public Sensor mSensor;
    public boolean mSending;

    public float lastPressure = -9999;
    public float lastAltitude = -9999;
    public long lastTime = System.currentTimeMillis();

    public BarometerSender(AndroidBtManagerService btManagerService) {
        this.btManagerService = btManagerService;
        mSending = false;
        mSensorManager = (SensorManager) this.btManagerService.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
    }

    private void sendToBtService(BarometerEvent event) {
        // NaN and infinities are replaced so that the subtractions below stay finite. A NaN
        // difference would compare false, so such readings would never be filtered as repeats.
        if (Float.isNaN(event.mPressureMbr) || Float.isInfinite(event.mPressureMbr)) {
            event.mPressureMbr = 0;
        }
        if (Float.isNaN(event.mAltitudeMeter) || Float.isInfinite(event.mAltitudeMeter)) {
            event.mAltitudeMeter = -99999;
        }

        // A reading is dropped only when both values are within 0.000001 of the last sent ones and
        // under 1000 ms have passed. For example, the same 1013.25 mbar arriving 400 ms later is
        // skipped, but at 1200 ms it is sent.
        if ((Math.abs(event.mPressureMbr - lastPressure) < 0.000001)
                && (Math.abs(event.mAltitudeMeter - lastAltitude) < 0.000001)
                && (System.currentTimeMillis() - lastTime < 1000)) {
            // Skip too many same events
            return;
        }
        // These update only when an event is sent, so the 1000 ms window counts from the last
        // send, not from the last reading.
        lastAltitude = event.mAltitudeMeter;
        lastPressure = event.mPressureMbr;
        lastTime = System.currentTimeMillis();
        btManagerService.sendEventToGlasses(event);
    }

    public boolean isBarometerExist() {
        return mSensor != null;
    }

    public boolean isSending() {
        return mSending;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float pressureMbr = sensorEvent.values[0];
        // Altitude is computed against standard sea-level pressure, not the local pressure.
        float altitudeMeter = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, pressureMbr);
        BarometerEvent baro = new BarometerEvent(pressureMbr, altitudeMeter);
        sendToBtService(baro);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    public void start() {
        Log.d(TAG, "BarometerSender: start");
        if (mSending) {
            return;
        }
        if (!isBarometerExist()) {
            Log.d(TAG, "BarometerSender: no sensor");
            return;
        }
        mSending = true;
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop() {
        if (!mSending) {
            return;
        }
        Log.d(TAG, "BarometerSender: stop");
        mSending = false;
        mSensorManager.unregisterListener(this);
    }
}
