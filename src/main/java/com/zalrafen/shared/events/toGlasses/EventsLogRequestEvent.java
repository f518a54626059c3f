/*
 * Requests an events report over a time window given as two epoch-millisecond fields. Each bound
 * can be read as raw millis or wrapped in a java.util.Date. The no-argument constructor leaves
 * both at 0, so the Date getters then return the epoch start rather than null.
 */
package com.zalrafen.shared.events.toGlasses;

import com.zalrafen.utilities.Keep;

import java.util.Date;

public class EventsLogRequestEvent extends Event{

    public long mDateTimeStartMillis;
    public long mDateTimeEndMillis;

    @Keep
    public EventsLogRequestEvent()
    {

    }

    @Keep
    public EventsLogRequestEvent(long mDateTimeStartMillis, long mDateTimeEndMillis) {
        this.mDateTimeStartMillis = mDateTimeStartMillis;
        this.mDateTimeEndMillis = mDateTimeEndMillis;
    }

    /**
     * Builds a new Date on each call, so changing the returned object doesn't alter the stored
     * millis; the start getter works the same way.
     */
    public Date getEventsLogReportEventEndTime() {
        Date dateTimeEnd = null;
        try {
            dateTimeEnd = new Date(mDateTimeEndMillis);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateTimeEnd;
    }

    public long getEventsLogReportEventEndTimeTimestamp()
    {
        return mDateTimeEndMillis;
    }

    public Date getEventsLogReportEventStartTime() {
        Date dateTimeStart = null;
        try {
            dateTimeStart = new Date(mDateTimeStartMillis);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateTimeStart;
    }

    public long getEventsLogReportEventStartTimeTimestamp()
    {
        return mDateTimeStartMillis;
    }

    /**
     * No order between start and end is enforced, here or in the constructor; the window is kept
     * as given.
     */
    public void setDateTimeEndMillis(long mDateTimeEndMillis) {
        this.mDateTimeEndMillis = mDateTimeEndMillis;
    }

    public void setDateTimeStartMillis(long mDateTimeStartMillis) {
        this.mDateTimeStartMillis = mDateTimeStartMillis;
    }
}
