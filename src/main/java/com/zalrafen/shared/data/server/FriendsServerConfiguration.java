/*
 * Settings for querying and reporting friend positions: a live data endpoint, query limits and
 * reporting intervals. Every limit except the default query interval is stored as a string, so
 * callers must parse it before use. Only maxQueryUsers and defaultQueryIntervalSec have defaults;
 * the other fields stay null until set. toString prints the string settings for logging.
 */
package com.zalrafen.shared.data.server;

@SuppressWarnings("WeakerAccess")
public class FriendsServerConfiguration {
    public String liveDataServerEndpoint;
    public String maxQueryLastSeenMinutes;
    /**
     * Text, not a number, so "100" must be parsed by whoever applies the limit.
     */
    public String maxQueryUsers = "100";
    public String maxQueryDistanceMeter;
    public String maxQueryIntervalSec;
    public String maxReportIntervalSec;
    /**
     * The only numeric setting; it starts at 15 seconds until replaced.
     */
    public int defaultQueryIntervalSec = 15;

    public int getDefaultQueryIntervalSec() {
        return defaultQueryIntervalSec;
    }

    public void setDefaultQueryIntervalSec(int defaultQueryIntervalSec) {
        this.defaultQueryIntervalSec = defaultQueryIntervalSec;
    }

    public String getLiveDataServerEndpoint() {
        return liveDataServerEndpoint;
    }

    public void setLiveDataServerEndpoint(String liveDataServerEndpoint) {
        this.liveDataServerEndpoint = liveDataServerEndpoint;
    }

    public String getMaxQueryLastSeenMinutes() {
        return maxQueryLastSeenMinutes;
    }

    public void setMaxQueryLastSeenMinutes(String maxQueryLastSeenMinutes) {
        this.maxQueryLastSeenMinutes = maxQueryLastSeenMinutes;
    }

    public String getMaxQueryUsers() {
        return maxQueryUsers;
    }

    public void setMaxQueryUsers(String maxQueryUsers) {
        this.maxQueryUsers = maxQueryUsers;
    }

    public String getMaxQueryDistanceMeter() {
        return maxQueryDistanceMeter;
    }

    public void setMaxQueryDistanceMeter(String maxQueryDistanceMeter) {
        this.maxQueryDistanceMeter = maxQueryDistanceMeter;
    }

    public String getMaxQueryIntervalSec() {
        return maxQueryIntervalSec;
    }

    public void setMaxQueryIntervalSec(String maxQueryIntervalSec) {
        this.maxQueryIntervalSec = maxQueryIntervalSec;
    }

    public String getMaxReportIntervalSec() {
        return maxReportIntervalSec;
    }

    public void setMaxReportIntervalSec(String maxReportIntervalSec) {
        this.maxReportIntervalSec = maxReportIntervalSec;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The printout leaves out defaultQueryIntervalSec, so the log line does not show the
        // interval actually in use.
        sb.append("[liveDataServerEndpoint = ").append(liveDataServerEndpoint)
                .append(", maxQueryLastSeenMinutes = ").append(maxQueryLastSeenMinutes)
                .append(", maxQueryUsers = ").append(maxQueryUsers)
                .append(", maxQueryDistanceMeter = ").append(maxQueryDistanceMeter)
                .append(", maxQueryIntervalSec = ").append(maxQueryIntervalSec)
                .append(", maxReportIntervalSec = ").append(maxReportIntervalSec)
                .append("]");
        return sb.toString();
    }


}
