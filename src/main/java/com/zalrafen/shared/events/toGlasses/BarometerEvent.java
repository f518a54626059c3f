/*
 * Carries one barometer reading, pressure in millibars and altitude in meters, and can repackage
 * it as an Android broadcast Intent. That Intent uses BAROMETER_INTENT_NAME as its action and puts
 * each value under its own extra key.
 */
package com.zalrafen.shared.events.toGlasses;

import android.content.Intent;

import com.zalrafen.shared.utils.SimpleGSON;
import com.zalrafen.utilities.Keep;

public class BarometerEvent extends Event {

    public final static String BAROMETER_INTENT_NAME = "evs.intent.BarometerEvent";
    public final static String EXTRA_PRESSURE = "evs.intent.BarometerEvent.pressure";
    public final static String EXTRA_ALTITUDE = "evs.intent.BarometerEvent.altitude";

    @SimpleGSON.NameOverride("p")
    public float mPressureMbr;
    @SimpleGSON.NameOverride("a")
    public float mAltitudeMeter;

    @Keep
    public BarometerEvent() { this(0, 0); }

    public android.content.Intent getIntent() {
        android.content.Intent intent = new android.content.Intent(BAROMETER_INTENT_NAME);
        // setPackage limits delivery to components of that one package, so other apps don't
        // receive the reading.
        intent.setPackage("com.zalrafen.cyclingtrainer");
        intent.putExtra(EXTRA_PRESSURE, mPressureMbr);
        intent.putExtra(EXTRA_ALTITUDE, mAltitudeMeter);
        return intent;
    }

    public BarometerEvent(float mbr, float altitude) {
        mPressureMbr = mbr;
        mAltitudeMeter = altitude;
    }
}
