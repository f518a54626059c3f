/*
 * Adapts a route entity for map drawing, like RideMapData but with a green default style, a marker
 * title that can include caller-set text, and a choice between reduced and full route data driven
 * by loadReducedRoute. Equality combines the route id with that flag, so the reduced and full
 * forms of one route are separate entries in sets and maps.
 */
package com.zalrafen.phone.ride.data;

import android.content.Context;
import android.graphics.Rect;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.data.repository.IRouteEntity;
import com.zalrafen.phone.ride.utils.FileUtils;
import com.zalrafen.phone.ride.utils.RouteUtils;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

public class RouteMapData extends MapData<IRouteEntity> {

    /**
     * Null by default; once set, getMarkerTitle returns route_title followed by this text.
     */
    public String routeText;

    public RouteMapData(Context context, IRouteEntity route, boolean loadReducedRoute) {
        // Default style: the phoneGreen color resource, a green marker hue and thickness 4.
        super(context, route, loadReducedRoute, context.getResources().getColor(R.color.phoneGreen), BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN), 4);
    }

    public RouteMapData(Context context, IRouteEntity route, boolean loadReducedRoute, int routeColor, BitmapDescriptor markerColor, int routeThicknessInDP) {
        super(context, route, loadReducedRoute, routeColor, markerColor, routeThicknessInDP);
    }

    @Override
    public String generateImageUrl() {
        return FileUtils.generateRouteThumbnailImagePath(context, data);
    }

    @Override
    public Rect getMapDimensions() {
        int left=0;
        int top=0;
        int right=context.getResources().getDisplayMetrics().widthPixels;
        int bottom = UIUtils.dpToPixels(context,140);
        return new Rect(left + 0, top + 0, right, bottom);
    }

    public void setRouteText(String routeText) {
        this.routeText = routeText;
    }

    @Override
    public String getMarkerTitle() {
        return (routeText != null) ? context.getResources().getString(R.string.route_title) + routeText
                : context.getResources().getString(R.string.start_route_marker);
    }


    @Override
    public float getZIndex() {
        // 0.9, below the 1 of RideMapData.
        return (float) 0.9;
    }

    @Override
    public String getPath() {
        return FileUtils.getDefaultRoutesDir(context);
    }

    @Override
    public String getRouteUrl() {
        // Unlike RideMapData, follows loadReducedRoute: true gives the reduced URL, false the full
        // one.
        return loadReducedRoute ? data.getReducedRouteUrl() : data.getRouteUrl();
    }


    /**
     * getRouteFilename is not overridden here, so it returns the base class's null.
     */
    @Override
    public LatLng[] getRouteCoordinates() {
        return RouteUtils.routeToCoordinates(context, data, loadReducedRoute, false);
    }

    @Override
    public String getId() {
        return data.getId();
    }

    @Override
    public boolean hasEmptyCoordinates() {
        LatLng[] coordinates = RouteUtils.routeToCoordinates(context,data,loadReducedRoute,true);
        // True only for a non-null array of length 0.
        return (coordinates != null) && (coordinates.length==0);
    }

    @Override
    public int hashCode() {
        // Adds 1 for the reduced form, so equal objects, which share id and flag, always share a
        // hash.
        return getId().hashCode() + (loadReducedRoute ? 1 : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RouteMapData)
        {
            RouteMapData routeMapData = (RouteMapData) obj;
            return routeMapData.getId().equals(getId()) && (routeMapData.loadReducedRoute==loadReducedRoute);
        }
        return false;

    }

    @Override
    public boolean isGlassesOnly() {
        // Decided by the entity; RideMapData always returns false.
        return data.isGlassesOnlyRoute();
    }
}
