/*
 * Holds hotspot credentials and a download root URL, built from separate values or from one
 * ';'-separated string.
 */
package com.zalrafen.phone.ride.data;

public class HotspotData {


    public final String rootDownloadUrl;


    public final String ssid;


    public final String password;

    public HotspotData(String data) {
        // Expects "ssid;password;url"; fewer than three parts throws, and a value containing ';'
        // shifts every later field.
        String[] split = data.split(";");
        ssid = split[0];
        password = split[1];
        rootDownloadUrl = split[2];
    }

    public HotspotData(String ssid, String password, String rootDownloadUrl) {
        this.ssid = ssid;
        this.password = password;
        this.rootDownloadUrl = rootDownloadUrl;
    }

    public String getPassword() {
        return password;
    }

    public String getRootDownloadUrl() {
        return rootDownloadUrl;
    }

    public String getSsid() {
        return ssid;
    }

}
