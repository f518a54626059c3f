/*
 * A friend's live position record, filled by SimpleGSON from JSON whose field names are shortened
 * to single letters by NameOverride. Coordinates arrive as strings and are parsed on each read,
 * while speed and bearing are already floats. getKey joins device and user ids into one lookup
 * key.
 */
package com.zalrafen.shared.data.friends;

import com.zalrafen.shared.utils.SimpleGSON;
import com.zalrafen.utilities.Keep;

public class FriendDynamicData {
    @SimpleGSON.NameOverride("u")public String userId;
    @SimpleGSON.NameOverride("t")public long updateTime;
    /**
     * The three coordinates are kept as text; the getters below turn them into doubles.
     */
    @SimpleGSON.NameOverride("x")public String longitude;
    @SimpleGSON.NameOverride("y")public String latitude;
    @SimpleGSON.NameOverride("z")public String altitude;
    @SimpleGSON.NameOverride("s")public float speed;
    @SimpleGSON.NameOverride("b")public float bearing;
    @SimpleGSON.NameOverride("d")public String deviceId;

    /**
     * no args constructor for use in serialization
     *
     */
    @Keep
    public FriendDynamicData() {
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public double getLatitude() {
        try {
            return Double.parseDouble(latitude);
        } catch (NumberFormatException | NullPointerException e){
            return 0;
        }
    }

    public double getLongitude() {
        try {
            return Double.parseDouble(longitude);
        } catch (NumberFormatException | NullPointerException e){
            return 0;
        }
    }

    public double getAltitude() {
        try {
            return Double.parseDouble(altitude);
        } catch (NumberFormatException | NullPointerException e){
            return 0;
        }
    }

    public double getBearing() {
        return bearing;
    }

    public double getSpeed() {
        return speed;
    }

    public String getKey(){
        // Plain string concatenation, device id first: deviceId "A1" and userId "U7" give "A1U7",
        // and a null part appears as the text "null".
        return getDeviceId() + getUserId();
    }
}
