package com.zalrafen.shared.events.common;

/**
 * POJO to hold the information about the rideActivityStatus
 */
public class ActivityData implements java.io.Serializable
{
    /**
     * The reason for the activity status change
     */
    public String Reason;

    /**
     * The route name
     */
    public String RouteName;

    /**
     * The date of the activity
     */
    public String Date;

    /**
     * The status message
     */
    public String StatusMessage;
}
