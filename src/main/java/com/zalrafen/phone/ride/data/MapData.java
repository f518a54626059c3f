/*
 * Base for anything drawn on a Google map as a marker plus a route polyline: it stores the wrapped
 * entity and the drawing style, while subclasses supply ids, coordinates, URLs and titles. The
 * marker and polyline fields start null and are filled in by whoever draws the item, so the drawn
 * objects can later be reached from the data object. animateCamera defaults to false and changes
 * only through its setter.
 */
package com.zalrafen.phone.ride.data;

import android.content.Context;
import android.graphics.Rect;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

public abstract class MapData<T> {
    /**
     * Null until set through setMarker and setPolyline after drawing.
     */
    public Marker marker;
    public Polyline polyline;
    public Context context;
    public T data;
    public BitmapDescriptor markerColor;
    public boolean loadReducedRoute;
    public int routeColor;
    public int routeThicknessInDP;
    public boolean animateCamera = false;

    public MapData(Context context, T data, boolean loadReducedRoute, int routeColor, BitmapDescriptor markerColor, int routeThicknessInDP) {
        this.context = context;
        this.data = data;
        this.loadReducedRoute = loadReducedRoute;
        this.routeColor = routeColor;
        this.routeThicknessInDP = routeThicknessInDP;
        this.markerColor = markerColor;
    }

    /**
     * Draw order among map overlays; RideMapData returns 1 and RouteMapData 0.9.
     */
    public abstract float getZIndex();

    public T getData() {
        return data;
    }

    public abstract String generateImageUrl();

    public abstract Rect getMapDimensions();

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public BitmapDescriptor getMarkerColor() {
        return markerColor;
    }

    public void setMarkerColor(BitmapDescriptor markerColor) {
        this.markerColor = markerColor;
    }

    public Polyline getPolyline() {
        return polyline;
    }

    public void setPolyline(Polyline polyline) {
        this.polyline = polyline;
    }

    public abstract String getMarkerTitle();

    public abstract String getPath();

    public abstract String getRouteUrl();

    public boolean isLoadReducedRoute() {
        return loadReducedRoute;
    }

    public int getRouteColor() {
        return routeColor;
    }

    public int getRouteThicknessInDP() {
        return routeThicknessInDP;
    }

    public abstract LatLng[] getRouteCoordinates();

    /**
     * Base default of null; of the subclasses here only RideMapData overrides it.
     */
    public String getRouteFilename() {
        return null;
    }

    public abstract String getId();

    /**
     * Both subclasses here return true only for a non-null array of length 0.
     */
    public abstract boolean hasEmptyCoordinates();

    public abstract boolean isGlassesOnly();

    public boolean isAnimateCamera() {
        return animateCamera;
    }

    public void setAnimateCamera(boolean animateCamera) {
        this.animateCamera = animateCamera;
    }
}
