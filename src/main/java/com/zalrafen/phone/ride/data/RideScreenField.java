package com.zalrafen.phone.ride.data;

import org.json.JSONObject;

/**
 * One value a ride screen can show: its tag (as the screens name it), full and short names, an
 * example text for the editor and the name of its icon.
 */
public class RideScreenField {

    public String tag;
    public String fullName;
    public String shortName;
    public String dummyText;
    public String icon;

    /**
     * Leaves every field null.
     */
    public RideScreenField() {
    }

    /**
     * optString does not throw on a missing key, so one absent entry does not stop the catalogue
     * from loading.
     */
    public RideScreenField(JSONObject field) {
        tag = field.optString("tag");
        fullName = field.optString("fullName");
        shortName = field.optString("shortName");
        dummyText = field.optString("dummyText");
        icon = field.optString("icon");
    }

    public String getTag() {
        return tag;
    }

    public String getFullName() {
        return fullName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDummyText() {
        return dummyText;
    }

    public String getIcon() {
        return icon;
    }
}
