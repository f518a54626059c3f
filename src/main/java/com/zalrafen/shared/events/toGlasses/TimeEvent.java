/*
 * Sends the phone's current time and time zone to the glasses: epoch milliseconds, zone id, raw
 * offset and daylight saving amount, all in milliseconds.
 */
package com.zalrafen.shared.events.toGlasses;

import java.util.TimeZone;

public class TimeEvent extends Event {

    public long mDateTimeMillis;
    public String mTimezoneId;
    public int mTimezoneOffset;
    public int mDst;

    @SuppressWarnings("unused")
    public TimeEvent() {
        super();
    }

    public long getDateTime() {
        return mDateTimeMillis;
    }

    public String getTimeZoneId() {
        return mTimezoneId;
    }

    public int getTimezoneOffset() {
        return mTimezoneOffset;
    }

    /**
     * getRawOffset excludes daylight saving. mDst is set whenever the zone uses DST at all,
     * whether or not dateTime falls inside it, so a zone with one-hour DST gives 3600000.
     */
    public TimeEvent(TimeZone timeZone, long dateTime) {
        mTimezoneId = timeZone.getID();
        mTimezoneOffset = timeZone.getRawOffset();
        mDateTimeMillis = dateTime;
        mDst = 0;
        if (timeZone.useDaylightTime())
            mDst = timeZone.getDSTSavings();
    }
}
