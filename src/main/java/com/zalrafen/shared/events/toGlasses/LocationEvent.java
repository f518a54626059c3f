/*
 * Carries one GPS fix. When built from an Android Location, it stores out-of-range sentinel values
 * for a missing altitude, speed, bearing or accuracy. toGpsLocation turns it back into a Location:
 * it rejects fixes older than five seconds and maps the sentinels to unset or default values. It
 * also implements Parcelable, where writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.zalrafen.shared.events.toGlasses;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.zalrafen.shared.utils.SimpleGSON;
import com.zalrafen.utilities.Bug;
import com.zalrafen.utilities.Keep;

public class LocationEvent extends Event implements Parcelable {
    @SimpleGSON.NameOverride("ti")
    public long mTime = 0;
    @SimpleGSON.NameOverride("lat")
    public double mLatitude = 0;
    @SimpleGSON.NameOverride("lon")
    public double mLongitude = 0;
    @SimpleGSON.NameOverride("alt")
    public float mAltitude = 0;
    @SimpleGSON.NameOverride("s")
    public float mSpeed = 0;
    @SimpleGSON.NameOverride("b")
    public float mBearing = 0;
    @SimpleGSON.NameOverride("ac")
    public float mAccuracy = 0;

    /**
     * All fields stay 0 here. toGpsLocation on such an event therefore returns null unless mTime
     * is set, since a time of 0 is far more than five seconds old.
     */
    @Keep
    public LocationEvent(){

    }

    public LocationEvent(Location location){

        mTime = location.getTime();

        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();

        if(location.hasAltitude()) {
            mAltitude = (float)location.getAltitude();
        } else {
            // -600 is below toGpsLocation's lower altitude limit of -500, so the altitude comes
            // back as NaN.
            mAltitude = -600;
        }

        if (location.hasSpeed()) {
            mSpeed = location.getSpeed();
        } else {
            // -10 fails toGpsLocation's speed > -5 test, so no speed is set there.
            mSpeed = -10;
        }

        if (location.hasBearing()) {
            mBearing = location.getBearing();
        } else {
            // -400 lies outside toGpsLocation's range of -360 to 360, so the bearing is left
            // unset.
            mBearing = -400;
        }

        if (location.hasAccuracy()) {
            mAccuracy = location.getAccuracy();
        } else {
            // -1 is not above 0, so toGpsLocation puts in an accuracy of 200 instead.
            mAccuracy = -1;
        }

    }

    /**
     * Reads the fields in the same order that writeToParcel writes them; changing one order
     * without the other mixes up the values.
     */
    public LocationEvent(Parcel in) {
        mTime = in.readLong();

        mLatitude = in.readDouble();
        mLongitude = in.readDouble();

        mAltitude = in.readFloat();
        mSpeed = in.readFloat();
        mBearing = in.readFloat();
        mAccuracy = in.readFloat();
    }

    public Location toGpsLocation(String provider){
        Location location = new Location(provider);

        // Compares against wall-clock time. For example, an mTime 7000 ms behind now gives a dTime
        // of 7000 and a null return. An mTime in the future gives a negative dTime and passes.
        long dTime = System.currentTimeMillis() - mTime;
        // Locations older than 5 seconds are rejected
        if(dTime>5000) {
            Bug.Log("dTime = " + (System.currentTimeMillis() - mTime));
            return null;
        }
        location.setTime(mTime);
        // Elapsed realtime is stamped at conversion time, not carried over from the source fix.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

        location.setLatitude(mLatitude);
        location.setLongitude(mLongitude);

        // Only altitudes strictly between -500 and 8000 are kept; 8000 itself becomes NaN.
        if(mAltitude < 8000 && mAltitude>-500) location.setAltitude(mAltitude);
        else location.setAltitude(Double.NaN);

        // When a test fails, speed or bearing is left at the new Location's default.
        if(mSpeed>-5) location.setSpeed(mSpeed);
        if(mBearing <= 360 && mBearing >=-360) location.setBearing(mBearing);
        // Any non-positive accuracy, including the -1 sentinel and the 0 from the default
        // constructor, becomes 200.
        if(mAccuracy > 0) location.setAccuracy(mAccuracy);
        else location.setAccuracy(200);

        return location;
    }

    public static final Creator<LocationEvent> CREATOR = new Creator<LocationEvent>() {
        @Override
        public LocationEvent createFromParcel(Parcel in) {
            return new LocationEvent(in);
        }

        @Override
        public LocationEvent[] newArray(int size) {
            return new LocationEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mTime);

        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);

        dest.writeFloat(mAltitude);
        dest.writeFloat(mSpeed);
        dest.writeFloat(mBearing);
        dest.writeFloat(mAccuracy);
    }
}
