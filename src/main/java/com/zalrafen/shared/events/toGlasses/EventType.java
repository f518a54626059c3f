/*
 * Lists every message type in this package and pairs each with the Event subclass that carries its
 * payload, or with null where no class is given. Each constant also carries a NameOverride
 * annotation with its short name. Two static lookups map an event class or instance back to its
 * constant by scanning values() in declaration order and comparing classes exactly. When nothing
 * matches, they throw a RuntimeException. Declaration order also fixes the ordinals that
 * Event.getType indexes by, so inserting or reordering constants changes how stored type numbers
 * are read.
 */
package com.zalrafen.shared.events.toGlasses;

import com.zalrafen.shared.events.common.KeyValueEvent;
import com.zalrafen.shared.utils.SimpleGSON;

public enum EventType {

    @SimpleGSON.NameOverride("LOC")
    LOCATION(LocationEvent.class),

    @SimpleGSON.NameOverride("NOTIF")
    NOTIF(NotificationEvent.class),

    @SimpleGSON.NameOverride("CTRL")
    CONTROL(ControllEvent.class),

    @SimpleGSON.NameOverride("SCREEN_SETUP")
    SCREEN_SETUP(ScreenSetupEvent.class),

    @SimpleGSON.NameOverride("SCREEN_STREAM_REQUEST")
    SCREEN_STREAM_REQUEST(ScreenStreamRequestEvent.class),

    /**
     * CALL has no event class, so neither lookup can ever return it. It can only be reached by
     * name or by ordinal, as through Event.getType; the same holds for every other null entry
     * below.
     */
    @SimpleGSON.NameOverride("CALL")
    CALL(null),

    @SimpleGSON.NameOverride("WIFI")
    WIFI(WiFiRequestEvent.class),

    @SimpleGSON.NameOverride("TIME")
    TIME(TimeEvent.class),

    @SimpleGSON.NameOverride("KV")
    KEY_VALUE(KeyValueEvent.class),

    @SimpleGSON.NameOverride("BAR")
    BAROMETER(BarometerEvent.class),

    @SimpleGSON.NameOverride("ROUTES_REQUEST")
    ROUTES_REQUEST(RoutesRequestEvent.class),

    @SimpleGSON.NameOverride("FILE_EVENT")
    FILE_EVENT(FileEvent.class),

    @SimpleGSON.NameOverride("IM_ACK")
    IM_ALIVE_ACK(ImAliveAckEvent.class),

    @SimpleGSON.NameOverride("AUTH")
    AUTH(AuthEvent.class),

    @SimpleGSON.NameOverride("USER_WEB_PREFERENCES")
    USER_WEB_PREFERENCES(WebUserDataEvent.class),

    @SimpleGSON.NameOverride("USER_PROFILE_IMAGE")
    USER_PROFILE_IMAGE(WebUserProfileImageEvent.class),

    @SimpleGSON.NameOverride("WEATHER_UPDATE")
    WEATHER_UPDATE(null),

    @SimpleGSON.NameOverride("HOTSPOT_CTR")
    HOTSPOT_CTR(HotspotEvent.class),

    @SimpleGSON.NameOverride("MEDIA_FILELIST")
    MEDIA_FILELIST(ListMediaEvent.class),

    @SimpleGSON.NameOverride("GENERATE_BUG_REPORT")
    GENERATE_BUG_REPORT(LogRequestEvent.class),

    @SimpleGSON.NameOverride("GET_RIDE_ACTIVITY_SUMMARY")
    GET_RIDE_ACTIVITY_SUMMARY(RideActivitySummaryRequestEvent.class),

    @SimpleGSON.NameOverride("RIDE_ACTIVITY_POSTED_TO_SERVER")
    RIDE_ACTIVITY_POSTED_TO_SERVER(RideActivitySyncedRequestEvent.class),

    @SimpleGSON.NameOverride("DELETE_RIDE_ACTIVITY")
    DELETE_RIDE_ACTIVITY(DeleteRideActivityRequestEvent.class),

    @SimpleGSON.NameOverride("GET_RIDE_UNSYNCED_ACTIVITIES")
    GET_RIDE_UNSYNCED_ACTIVITIES(RideUnsyncedActivitiesRequestEvent.class),

    @SimpleGSON.NameOverride("GET_HTTP_REPLY")
    GET_HTTP_REPLY(null),

    @SimpleGSON.NameOverride("GPS_REQUEST")
    GPS_REQUEST(GpsFileRequestEvent.class),

    @SimpleGSON.NameOverride("FD")
    FRIENDS_DATA(FriendsEvent.class),

    @SimpleGSON.NameOverride("FI")
    FRIENDS_INFO(FriendsInfoEvent.class),

    @SimpleGSON.NameOverride("FULL_STORAGE_DATA_REQUEST")
    FULL_STORAGE_DATA_REQUEST(StorageRequestEvent.class),

    @SimpleGSON.NameOverride("WORKOUT_REQUEST")
    WORKOUT_REQUEST(WorkoutEvent.class),

    /**
     * INITIAL_SETUP and INITIAL_SETUP_EXT have no class. InitialSetupMessage and
     * InitialSetupExtMessage don't extend Event, so the constructor's bound would not accept them
     * here.
     */
    @SimpleGSON.NameOverride("INITIAL_SETUP")
    INITIAL_SETUP(null),

    @SimpleGSON.NameOverride("INITIAL_SETUP_EXT")
    INITIAL_SETUP_EXT(null),

    @SimpleGSON.NameOverride("RETRANSMIT_MSG")
    RETRANSMIT_MSG(null),

    @SimpleGSON.NameOverride("STORAGE_DELETE_REQUEST")
    STORAGE_DELETE_REQUEST(StorageDeleteRequestEvent.class),

    @SimpleGSON.NameOverride("FILES_COUNT_REQUEST")
    FILES_COUNT_REQUEST(FilesCountRequest.class),

    @SimpleGSON.NameOverride("WEB_SERVER_REQUEST")
    WEB_SERVER_REQUEST(WebServerEvent.class),

    @SimpleGSON.NameOverride("CAMERA_MODE_SETUP")
    CAMERA_MODE_SETUP(CameraModeRequestEvent.class),
    
    @SimpleGSON.NameOverride("GENERATE_EVENTS_REPORT")
    GENERATE_EVENTS_REPORT(EventsLogRequestEvent.class),
    
    @SimpleGSON.NameOverride("OTA")
    OTA(OTARequestEvent.class);

    /**
     * The field is a raw Class, but the constructor only lets in null or a Class<? extends Event>.
     */
    public final Class classType;

    /**
     * A null argument marks a type that has no carrying class and is skipped by both lookups.
     */
    EventType(Class<? extends Event> classType) { this.classType = classType; }

    /**
     * Matching is by exact class, so a subclass of a listed class is not found. A null argument
     * never matches, so the loop ends and event.getName() then throws NullPointerException instead
     * of the RuntimeException.
     */
    public static EventType eventTypeFromClass(Class<? extends Event> event)
    {
        for (EventType e : EventType.values())
        {
            // The null check skips constants such as CALL. The listed classes are all distinct, so
            // at most one constant can match.
            if( e.classType != null &&  e.classType.equals(event) )return e;
        }
        throw new RuntimeException("Event type not found for class " + event.getName());
    }

    public static EventType eventTypeFromEvent(Event event)
    {
        // A null event throws NullPointerException here, before the scan starts.
        Class<? extends Event> cls = event.getClass();
        for (EventType e : EventType.values())
        {
            if( e.classType != null && e.classType.equals(cls) )return e;
        }
        throw new RuntimeException("Event type not found for class " + cls.getName());
    }

}
