/*
 * Wraps one private SharedPreferences file behind a lazily created singleton, with typed getters
 * and setters keyed either by raw strings or by the Keys enum. Most Keys-based methods resolve the
 * constant's stored string and delegate to the String-based overload. initialize must be called
 * with a Context first: until then getters return their default and the long, int, float and
 * String-keyed boolean setters silently do nothing, but the other methods use the preferences
 * object directly. Each put and remove logs the key and value through PhoneLog and is saved with
 * apply, while clear commits synchronously.
 */
package com.zalrafen.phone.ride.managers;

import android.content.Context;
import android.content.SharedPreferences;

public class EvsPhonePreferencesManager
{
    public final static String TAG = "EvsPhonePreferencesManager";

    /**
     * Each constant carries the string actually used as the preference key. It usually equals the
     * constant name, but SHOW_TRAINING_GRAPH is stored as SHOW_HIDE_TRAINING_GRAPH and
     * PENDING_WHEEL_CIRCUMFERENCE as WHEEL_CIRCUMFERENCE. Changing a stored string leaves values
     * saved under the old string out of reach of these constants.
     */
    public enum Keys
    {
        GPS_OFFLINE_TIMESTAMP("GPS_OFFLINE_TIMESTAMP"),                        // last offline mgaoffline.ubx time
        GPS_ONLINE_TIMESTAMP("GPS_ONLINE_TIMESTAMP"),                        // last online mgaonline.ubx time
        SHARE_LOCATION_WITH_FRIENDS("SHARE_LOCATION_WITH_FRIENDS"),                 // boolean whether to share self location with all friends
        GPS_HIGH_ACCURACY("GPS_HIGH_ACCURACY"),                            // boolean for setting gps high/low accuracy
        SHOW_FRIENDS_CIRCLE("SHOW_FRIENDS_CIRCLE"),                          // boolean whether to show circle around friends
        MEDIA_KNOWN_TIME("MEDIA_KNOWN_TIME"),
        HOTSPOT_SSID("HOTSPOT_SSID"),                                // our WiFi hotspot cached name
        HOTSPOT_ROOT_URL("HOTSPOT_ROOT_URL"),                            // our WiFi hotspot cached file browser URL
        FRIENDS_MAX_DISTANCE_IN_METERS("FRIENDS_MAX_DISTANCE_IN_METERS"),              // max distance from configuration
        FRIENDS_POLL_INTERVAL_SECS("FRIENDS_POLL_INTERVAL_SECS"),                  // poll interval from configuration
        VIDEO_QUALITY("VIDEO_QUALITY"),                               // video quality from configuration
        PICTURE_QUALITY("PICTURE_QUALITY"),                               // picture quality from configuration
        SHARE_GPS("SHARE_GPS"),                                  // privacy setting: share GPS data
        SHARE_BAROMETER("SHARE_BAROMETER"),                            // privacy setting: share altitude data
        SCREEN_BROADCAST("SCREEN_BROADCAST"),                           // privacy setting: broadcast our screen
        SHARE_PHONE("SHARE_PHONE"),                                 // privacy setting: share phone details
        CONNECT_BLUETOOTH("CONNECT_BLUETOOTH"),                            // Connection setting, whether to connect sensors or not
        CONNECT_BLUETOOTH_NAME("CONNECT_BLUETOOTH_NAME"),                      // connected bluetooth device name
        SHOW_TRAINING_GRAPH("SHOW_HIDE_TRAINING_GRAPH"),                      // show/hide training graph
        PHONE_APP_VERSION("PHONE_APP_VERSION"),                            // phone app version
        PHONE_MODEL("PHONE_MODEL"), PHONE_MANUFACTURER("PHONE_MANUFACTURER"),                     // phone manufacturer
        GLASSES_OS_VERSION("GLASSES_OS_VERSION"),                          // glasses OS version as declared by the glasses
        GLASSES_NAME("GLASSES_NAME"),
        GLASSES_SCREEN_X("GLASSES_SCREEN_X"),
        GLASSES_SCREEN_Y("GLASSES_SCREEN_Y"),
        GLASSES_SCREEN_Z("GLASSES_SCREEN_Z"),
        PHONE_OS_VERSION("PHONE_OS_VERSION"),                            // phone os version
        DOWNLOAD_MEDIA_AUTOMATICALLY("DOWNLOAD_MEDIA_AUTOMATICALLY"),              // Automatically download media
        /**
         * Returned by keyFromString when no stored string matches.
         */
        UNKNOWN("UNKNOWN"),                                   // constant for invalid key
        LAST_RIDES_TRANSACTION_ID("LAST_RIDES_TRANSACTION_ID"),

        LAST_ROUTES_TRANSACTION_ID("LAST_ROUTES_TRANSACTION_ID"),
        FRIENDS_POLL_INTERVAL_CHANGED("FRIENDS_POLL_INTERVAL_CHANGED"),
        GLASSES_SERIAL_NUMBER("GLASSES_SERIAL_NUMBER"),
        REQUIRE_INIT_FINISH("REQUIRE_INIT_FINISH"),
        INITIAL_SETUP_IN_PROGRESS("INITIAL_SETUP_IN_PROGRESS"),
        CAMERA_TILT("CAMERA_TILT"),
        LEGAL("LEGAL"),
        FIRST_TIME_SETUP("FIRST_TIME_SETUP"),
        SCREENS_CONFIG("SCREENS_CONFIG"),
        RIDE_SCREENS_REQUIRE_TO_SYNC("RIDE_SCREENS_REQUIRE_TO_SYNC"),
        WEEKLY_STATS("WEEKLY_STATS"),
        MONTHLY_STATS("MONTHLY_STATS"),
        YEARLY_STATS("YEARLY_STATS"),
        REQUESTED_BATTERY_OPTIMIZATION("REQUESTED_BATTERY_OPTIMIZATION"),
        RIDE_SCREENS_LAST_UPDATE_TIME("RIDE_SCREENS_LAST_UPDATE_TIME"),
        OTA_STATE_ORDINAL("OTA_STATE_ORDINAL"),
        GLASSES_MODEL("GLASSES_MODEL"),
        DEMO_MODE("DEMO_MODE"),
        PENDING_UNITS("PENDING_UNITS"), // State if pending changes for units
        /**
         * putInt(PENDING_WHEEL_CIRCUMFERENCE, v) writes key WHEEL_CIRCUMFERENCE, so String-keyed
         * calls must use that string to reach the same value.
         */
        PENDING_WHEEL_CIRCUMFERENCE("WHEEL_CIRCUMFERENCE"), // State if pending changes for wheel circumference
        DONT_SHOW_FEEDBACK("DONT_SHOW_FEEDBACK"),
        PROFILE_LAST_UPDATE_TIME("PROFILE_LAST_UPDATE_TIME"),
        FRIENDS_POLL_END_TIME_UTC("FRIENDS_POLL_END_TIME_UTC"),
        FRIENDS_JSON_CONFIG("FRIENDS_JSON_CONFIG");

        public String getName() {
            return name;
        }

        /**
         * values() builds a new array on every call, so the array is cached once here for
         * keyFromString to scan.
         */
        public static Keys[] keysValues = Keys.values();
        /**
         * This field holds the stored string, while the inherited name() returns the constant's
         * identifier. The log lines use name() and the storage calls use this field, so for the
         * two renamed keys the logged key differs from the key written.
         */
        public String name;
        Keys(String s){
            this.name = s;
        }
        /**
         * The search compares stored strings, not constant names:
         * keyFromString("WHEEL_CIRCUMFERENCE") returns PENDING_WHEEL_CIRCUMFERENCE, while
         * "PENDING_WHEEL_CIRCUMFERENCE" or null gives UNKNOWN.
         */
        public static Keys keyFromString(String s)
        {
            for (Keys key : keysValues)
                if (key.name.equals(s))
                    return key;
            return UNKNOWN;
        }
    }

    /**
     * Created on the first getInstance call and shared afterwards; it has no preferences until
     * initialize runs.
     */
    public static EvsPhonePreferencesManager instance;
    /**
     * Values already saved live under this file name, so changing it starts from an empty store.
     */
    public final static String PREF_FILE_NAME = "zalrafen.raptor";
    public Context context;
    public SharedPreferences mPreferences;

    public static EvsPhonePreferencesManager getInstance()
    {
        if (instance == null) {
            instance = new EvsPhonePreferencesManager();
        }
        return instance;
    }

    /**
     * Opens the file in MODE_PRIVATE and keeps the context for PhoneLog calls; calling it again
     * replaces both.
     */
    public void initialize(Context context)
    {
        this.context = context;
        mPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        // Removing the listener first keeps it registered at most once when this is called
        // repeatedly.
        unregisterOnSharedPreferenceChangeListener(listener);

        mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public String getString(Keys key, String defaultValue)
    {
        return getString(key.getName(), defaultValue);
    }

    public String getString(String key, String defaultValue)
    {
        // Before initialize, reads return the supplied default instead of failing.
        if (mPreferences == null)
            return defaultValue;
        return mPreferences.getString(key, defaultValue);
    }

    public long getLong(Keys key, long defaultValue)
    {
        return getLong(key.getName(), defaultValue);
    }

    public long getLong(String key, long defaultValue)
    {
        if (mPreferences == null)
            return defaultValue;
        return mPreferences.getLong(key, defaultValue);
    }

    public int getInt(Keys key, int defaultValue)
    {
        return getInt(key.getName(), defaultValue);
    }

    public int getInt(String key, int defaultValue)
    {
        if (mPreferences == null)
            return defaultValue;
        return mPreferences.getInt(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue)
    {
        if (mPreferences == null)
            return defaultValue;
        return mPreferences.getFloat(key, defaultValue);
    }

    public float getFloat(Keys key, float defaultValue)
    {
        return getFloat(key.name, defaultValue);
    }

    public boolean getBoolean(Keys key, boolean defaultValue)
    {
        return getBoolean(key.getName(), defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        if (mPreferences == null)
            return defaultValue;
        return mPreferences.getBoolean(key, defaultValue);
    }

    public void remove(Keys key)
    {
        // Requires initialize. Logs the constant name but removes the stored string, and these
        // differ for the two renamed keys.
        PhoneLog.i(context,"App","pref remove " + key.name());
        mPreferences.edit().remove(key.getName()).apply();
    }

    public void remove(String key)
    {
        PhoneLog.i(context,"App","pref remove " + key);
        mPreferences.edit().remove(key).apply();
    }

    public void putString(String key, String value)
    {
        // Requires initialize: unlike the numeric setters there is no check for missing
        // preferences here.
        PhoneLog.i(context,"App","pref string(STR) " + key + "=" + value);
        mPreferences.edit().putString(key, value).apply();
    }

    public void putString(Keys key, String value)
    {
        // Logs here and again in the String overload, so each call produces two log lines.
        PhoneLog.i(context,"App","pref string " + key.name() + "=" + value);
        putString(key.getName(), value);
    }

    public void putLong(String key, long value)
    {
        // Before initialize the write is skipped without notice and the value is lost.
        if (mPreferences == null)
            return;

        PhoneLog.i(context,"App","pref long " + key + "=" + value);

        mPreferences.edit().putLong(key, value).apply();
    }

    public void putLong(Keys key, long value)
    {
        PhoneLog.i(context,"App","pref long " + key.name() + "=" + value);
        putLong(key.getName(), value);
    }

    public void putInt(String key, int value)
    {
        if (mPreferences == null)
            return;

        PhoneLog.i(context,"App","pref int(STR) " + key + "=" + value);
        mPreferences.edit().putInt(key, value).apply();
    }

    public void putInt(Keys key, int value)
    {
        PhoneLog.i(context,"App","pref int " + key.name() + "=" + value);
        putInt(key.getName(), value);
    }

    public void putFloat(String key, float value)
    {
        if (mPreferences == null)
            return;

        PhoneLog.i(context,"App","pref int(STR) " + key + "=" + value);
        mPreferences.edit().putFloat(key, value).apply();
    }

    public void putFloat(Keys key, float value)
    {
        // key.name is the stored string, the same value getName returns; only the String overload
        // logs.
        putFloat(key.name, value);
    }

    public void putBoolean(String key, boolean value)
    {
        if (mPreferences == null)
            return;

        PhoneLog.i(context,"App","pref boolean(STR) " + key + "=" + value);
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public void putBoolean(Keys key, boolean value)
    {
        PhoneLog.i(context,"App","pref boolean " + key.name() + "=" + value);
        // Writes directly rather than delegating, so it lacks the guard in putBoolean(String) and
        // logs once.
        mPreferences.edit().putBoolean(key.getName(), value).apply();
    }

    public void commit()
    {
        // Opens a fresh editor and commits it synchronously; the result is discarded.
        mPreferences.edit().commit();
    }

    public boolean clear()
    {
        // Synchronously removes every value in this file, including all Keys entries, and returns
        // whether the write succeeded; unlike the setters it does not log.
        return mPreferences.edit().clear().commit();
    }


    public boolean contains(Keys key)
    {
        // Checks the stored string, so contains(SHOW_TRAINING_GRAPH) looks for
        // SHOW_HIDE_TRAINING_GRAPH; requires initialize.
        return mPreferences.contains(key.getName());
    }
}
