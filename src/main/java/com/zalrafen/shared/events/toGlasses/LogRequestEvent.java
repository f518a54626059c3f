/*
 * Requests a bug report over a time window in epoch milliseconds and states how the logs are to be
 * downloaded. Start and end can be read as raw millis or as a new Date on each call, and each
 * bound has a setter. Both constructors leave the download method null. getLogsDownloadMethod
 * treats null as BLUETOOTH and stores that default on first read, so later reads of the field also
 * see BLUETOOTH.
 */
package com.zalrafen.shared.events.toGlasses;

import com.zalrafen.utilities.Keep;

import java.util.Date;

public class LogRequestEvent extends Event {

    public long mDateTimeStartMillis;
    public long mDateTimeEndMillis;
    public LogsDownloadMethod logsDownloadMethod;

    @Keep
    public LogRequestEvent() { }

    /**
     * Arguments are epoch milliseconds, start then end; no order between them is checked.
     */
    public LogRequestEvent(long start_time_epoch, long end_time_epoch) {
        mDateTimeStartMillis = start_time_epoch;
        mDateTimeEndMillis = end_time_epoch;
    }

    /**
     * Returns a fresh Date built from the stored millis, so changes to it don't reach the event;
     * the start getter works the same way.
     */
    public Date getBugReportEventEndTime() {
        Date dateTimeEnd = null;
        try {
            dateTimeEnd = new Date(mDateTimeEndMillis);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateTimeEnd;
    }

    public long getBugReportEventEndTimeTimestamp()
    {
        return mDateTimeEndMillis;
    }

    public Date getBugReportEventStartTime() {
        Date dateTimeStart = null;
        try {
            dateTimeStart = new Date(mDateTimeStartMillis);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateTimeStart;
    }

    public long getBugReportEventStartTimeTimestamp()
    {
        return mDateTimeStartMillis;
    }

    public void setDateTimeEndMillis(long mDateTimeEndMillis) {
        this.mDateTimeEndMillis = mDateTimeEndMillis;
    }

    public void setDateTimeStartMillis(long mDateTimeStartMillis) {
        this.mDateTimeStartMillis = mDateTimeStartMillis;
    }

    public void setLogsDownloadMethod(LogsDownloadMethod logsDownloadMethod) {
        this.logsDownloadMethod = logsDownloadMethod;
    }

    /**
     * The getter writes the default into the field, so code that reads logsDownloadMethod directly
     * before any getter call can still see null.
     */
    public LogsDownloadMethod getLogsDownloadMethod() {
        if (logsDownloadMethod == null)
            logsDownloadMethod = LogsDownloadMethod.BLUETOOTH;
        return logsDownloadMethod;
    }
}
