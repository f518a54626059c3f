/*
 * Holds what the glasses report when a ride ends or an OTA is available. Its defaults are empty
 * strings, the ride-ended type and the glasses as command source.
 */
package com.zalrafen.shared.events.fromGlasses;

public class EndRideNotification
{
    public String Ride_Metadata = "";
    public String Ride_Summary_Zip_Path = "";
    public NotificationTypeEnum NotificationType = NotificationTypeEnum.RIDE_ACTIVITY_ENDED;
    public CommandSource commandSource = CommandSource.GLASSES;
    /**
     * Has no default and stays null until it is set.
     */
    public Action action;

    public enum NotificationTypeEnum {
        /**
         * OTA is available.
         */
        OTA,

        /**
         * Ride activity has ended.
         */
        RIDE_ACTIVITY_ENDED,
    }

    public enum Action
    {
        SYNCED, DISCARDED, SAVED;
    }

    public enum CommandSource
    {
        UNKNOWN, GLASSES, PHONE;
    }
}
