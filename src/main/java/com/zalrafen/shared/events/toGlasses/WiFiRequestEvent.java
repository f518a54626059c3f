/*
 * Asks the glasses for a WiFi action, optionally with an SSID and password, which are serialized
 * as "Operation", "SSID" and "Password". The same request can travel as an Android Bundle:
 * asExtras writes it under the EXTRA_ keys and fromExtra rebuilds it. The operation travels as its
 * enum ordinal, so both ends need the same WiFiOperation order.
 */
package com.zalrafen.shared.events.toGlasses;

import android.os.Bundle;

import com.zalrafen.shared.utils.SimpleGSON;
import com.zalrafen.utilities.Keep;

public class WiFiRequestEvent extends Event {


    /**
     * request on glasses device
     */
    @SimpleGSON.NameOverride("Operation")
    public WiFiOperation mOperation;
    @SimpleGSON.NameOverride("SSID")
    public String mSSID;
    @SimpleGSON.NameOverride("Password")
    public String mPassword;

    @Keep
    @SuppressWarnings("unused")
    public WiFiRequestEvent() {
        super();
    }

    /**
     * Bundle keys shared by asExtras and fromExtra.
     */
    public static final String INTENT_WIFI = "wifi.intent";
    public static final String EXTRA_OPERATION = "wifi.operation";
    public static final String EXTRA_SSID = "wifi.ssid";
    public static final String EXTRA_PASS = "wifi.pass";

    /**
     * Reads the operation ordinal and indexes WiFiOperation.values(): a value of 4 gives Scan. A
     * missing key yields getInt's default of 0, which is Connect, and an ordinal outside 0 to 5
     * throws ArrayIndexOutOfBoundsException.
     */
    public static WiFiRequestEvent fromExtra(Bundle bundle)
    {
        int maval = bundle.getInt(EXTRA_OPERATION);
        WiFiOperation op = WiFiOperation.values()[maval];
        return new WiFiRequestEvent(op, bundle.getString(EXTRA_SSID),bundle.getString(EXTRA_PASS));
    }

    /**
     * mOperation must be non-null because its ordinal is read; a null SSID or password is stored
     * as null.
     */
    public Bundle asExtras()
    {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_OPERATION,mOperation.ordinal());
        bundle.putString(EXTRA_PASS,mPassword);
        bundle.putString(EXTRA_SSID,mSSID);
        return bundle;
    }

    public WiFiOperation getOperation() {
        return mOperation;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getSSID() {
        return mSSID;
    }

    /**
     * Leaves the SSID and password null.
     */
    public WiFiRequestEvent(WiFiOperation operation) {
        this.mOperation = operation;
        this.mSSID = null;
        this.mPassword = null;
    }

    public WiFiRequestEvent(WiFiOperation operation, String SSID, String password) {
        this.mOperation = operation;
        this.mSSID = SSID;
        this.mPassword = password;
    }

    public enum WiFiOperation {
        Connect, Disconnect,
        AdapterOff, AdapterOn,
        Scan,
        ConnectionStatus
    }
}
