/*
 * Holds a user's bike settings as four Strings with direct getters and setters; EvsUserData refers
 * to it through its bikeDetails field.
 */
package com.zalrafen.shared.data.userdata;

public class BikeDetails {
    /*
    bikeDetails:
      bikeName: "x"
      bikeType: "Road"
      tireSize: "245.64"
      wheelCircumference: "1.54"
    */

    public String bikeName;
    /**
     * Values that look numeric, such as tireSize and wheelCircumference, stay text here, so any
     * caller that needs numbers must parse them and handle null or malformed input itself.
     */
    public String bikeType;
    public String tireSize;
    public String wheelCircumference;

    public String getBikeName() {
        return bikeName;
    }

    public String getBikeType() {
        return bikeType;
    }

    public String getTireSize() {
        return tireSize;
    }

    public String getWheelCircumference() {
        return wheelCircumference;
    }

    public void setBikeName(String bikeName) {
        this.bikeName = bikeName;
    }

    public void setBikeType(String bikeType) {
        this.bikeType = bikeType;
    }

    public void setTireSize(String tireSize) {
        this.tireSize = tireSize;
    }

    public void setWheelCircumference(String wheelCircumference) {
        this.wheelCircumference = wheelCircumference;
    }
}
