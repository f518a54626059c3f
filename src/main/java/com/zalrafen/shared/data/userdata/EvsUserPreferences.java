/*
 * Holds a user's display and privacy preferences as eight Strings with plain getters and setters;
 * values stay in the server's text form.
 */
package com.zalrafen.shared.data.userdata;

public class EvsUserPreferences {
    /*
    "dateFormat": "DD/MM/YYYY",
    "temperatureUnits": "C",
    "timeFormat": "P",
    "units": "M",
    "hrFormat": "Percent",
    "powerFormat": "Watts",
    "defaultActivityPrivacyLevel": "Me only",
    "liveDataPermissions": ""
    */

    public String dateFormat;
    /**
     * Unit and format fields keep short codes such as "C" or "M" exactly as received. No check
     * limits them to known values, so readers must handle unexpected text.
     */
    public String temperatureUnits;
    public String timeFormat;
    public String units;
    public String hrFormat;
    public String powerFormat;
    /**
     * Stored verbatim, spaces included, for example "Me only".
     */
    public String defaultActivityPrivacyLevel;
    /**
     * May be empty, as in the sample, and an empty string is stored as is rather than turned into
     * null.
     */
    public String liveDataPermissions;

    public String getDateFormat() {
        return dateFormat;
    }

    public String getDefaultActivityPrivacyLevel() {
        return defaultActivityPrivacyLevel;
    }

    public String getHrFormat() {
        return hrFormat;
    }

    public String getLiveDataPermissions() {
        return liveDataPermissions;
    }

    public String getPowerFormat() {
        return powerFormat;
    }

    public String getTemperatureUnits() {
        return temperatureUnits;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public String getUnits() {
        return units;
    }

    /**
     * Setters accept any String, including null, with no validation or trimming.
     */
    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public void setDefaultActivityPrivacyLevel(String defaultActivityPrivacyLevel) {
        this.defaultActivityPrivacyLevel = defaultActivityPrivacyLevel;
    }

    public void setHrFormat(String hrFormat) {
        this.hrFormat = hrFormat;
    }

    public void setLiveDataPermissions(String liveDataPermissions) {
        this.liveDataPermissions = liveDataPermissions;
    }

    public void setPowerFormat(String powerFormat) {
        this.powerFormat = powerFormat;
    }

    public void setTemperatureUnits(String temperatureUnits) {
        this.temperatureUnits = temperatureUnits;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public void setUnits(String units) {
        this.units = units;
    }
}
