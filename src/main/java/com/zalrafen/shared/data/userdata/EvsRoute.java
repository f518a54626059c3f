/*
 * Route record of sixteen public fields and no methods; most are Strings, while onGlasses,
 * updating and glassesOnlyRoute are booleans that default to false.
 */
package com.zalrafen.shared.data.userdata;

public class EvsRoute {
    public String _id;
    public String name;
    public String time;
    public String routeUrl; // url
    public String lengthMeters;
    public String elevationGain;
    public boolean onGlasses;
    public String status;
    public boolean updating;
    public String updateTime;
    public String difficulty;
    public String favorite;
    public String privacy;
    public boolean glassesOnlyRoute; // glassesOnly
    public String reducedRouteUrl; // reduced
    public String originalUrl; // original
}
