/*
 * Sends a route or ride-activity command, chosen by RouteAction, along with an optional route id,
 * file name, file bytes and a text payload. The single message field is shared by the route name,
 * activity data and activity folders, so each setter overwrites whatever the others stored.
 */
package com.zalrafen.shared.events.toGlasses;

import com.zalrafen.utilities.Keep;

public class RoutesRequestEvent extends Event {

    public RouteAction mAction;
    public String routeId;
    public String fileNameBase64;
    public byte[]  fileData;
    public String message;

    @Keep
    @SuppressWarnings("unused")
    public RoutesRequestEvent() { super();}

    public RouteAction getAction() {return mAction;}

    public String getRouteName() {
        return message;
    }

    /**
     * Splits on ';', so "123;alice" set by setActivityData gives ["123", "alice"]; an athlete
     * containing ';' produces extra elements.
     */
    public String[] getActivityData()
    {
        return message.split(";");
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public void setRouteName(String message) {
        this.message = message;
    }

    /**
     * Joins the two values with ';' so that getActivityData can separate them again.
     */
    public void setActivityData(String activityId, String athlete)
    {
        message = activityId + ";" + athlete;
    }

    public String getActivitiesFolders() {
        return message;
    }
    public void setActivitiesFolders(String name) {
        this.message = name;
    }

    public RoutesRequestEvent(RouteAction action)
    {
        this.mAction = action;
    }

    public enum RouteAction {
        LIST_REQUEST, DELETE_ROUTE, DELETE_ALL_ROUTES,
        UPLOAD_ROUTE, SETUP_FILE_REQUEST,RIDE_ACTIVITIES_REQUEST, DELETE_RIDE_ACTIVITY, GET_RIDE_ACTIVITY_GPX }

}
