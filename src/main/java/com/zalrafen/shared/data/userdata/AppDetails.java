/*
 * Plain holder for one set of phone and glasses details: seven public String fields, each with a
 * getter and setter that read or write the field directly, with no checks or conversion.
 * EvsUserData keeps an array of these, so one user can carry several entries.
 */
package com.zalrafen.shared.data.userdata;

public class AppDetails {

    /**
     * Fields are public, so code can bypass the setters; both paths reach the same storage, and
     * every field starts null.
     */
    public String phoneAppVersion;
    public String phoneOSVersion;
    public String phoneManufacturer;
    public String phoneModel;
    public String glassesOSVersion;
    public String deviceId;
    public String glassesName;

    public String getDeviceId() {
        return deviceId;
    }

    public String getGlassesName() {
        return glassesName;
    }

    public String getGlassesOSVersion() {
        return glassesOSVersion;
    }

    public String getPhoneAppVersion() {
        return phoneAppVersion;
    }

    public String getPhoneManufacturer() {
        return phoneManufacturer;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public String getPhoneOSVersion() {
        return phoneOSVersion;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setGlassesName(String glassesName) {
        this.glassesName = glassesName;
    }

    public void setGlassesOSVersion(String glassesOSVersion) {
        this.glassesOSVersion = glassesOSVersion;
    }

    public void setPhoneAppVersion(String phoneAppVersion) {
        this.phoneAppVersion = phoneAppVersion;
    }

    public void setPhoneManufacturer(String phoneManufacturer) {
        this.phoneManufacturer = phoneManufacturer;
    }

    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    public void setPhoneOSVersion(String phoneOSVersion) {
        this.phoneOSVersion = phoneOSVersion;
    }
}
