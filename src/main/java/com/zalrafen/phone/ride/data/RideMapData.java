/*
 * Adapts a ride entity for map drawing: a start marker, the ride's reduced route, and a map area
 * of screen width by 140 dp, with file locations from FileUtils and coordinates from RouteUtils.
 * Identity is the ride id alone, so two instances for the same ride are equal whatever their
 * styling or loadReducedRoute flag.
 */
package com.zalrafen.phone.ride.data;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.data.repository.IRideEntity;
import com.zalrafen.phone.ride.utils.FileUtils;
import com.zalrafen.phone.ride.utils.RouteUtils;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

public class RideMapData extends MapData<IRideEntity> {

    public RideMapData(Context context, IRideEntity rideEntity, boolean loadReducedRoute){
        // Default style: red route, marker hue 0 (red), thickness 2.
        super(context,rideEntity,loadReducedRoute, Color.RED, BitmapDescriptorFactory.defaultMarker(0.0F), 2);
    }

    public RideMapData(Context context, IRideEntity rideEntity, boolean loadReducedRoute, int routeColor, BitmapDescriptor markerColor, int routeThicknessInDP) {
        super(context, rideEntity, loadReducedRoute, routeColor, markerColor, routeThicknessInDP);
    }

    @Override
    public String generateImageUrl() {
        return FileUtils.generateRideThumbnailImagePath(context,data);
    }

    @Override
    public Rect getMapDimensions() {
        int left=0;
        int top=0;
        int right=context.getResources().getDisplayMetrics().widthPixels;
        int bottom = UIUtils.dpToPixels(context,140);
        // Spans the full display width and 140 dp of height, anchored at the top-left corner.
        return new Rect(left + 0, top + 0, right, bottom);
    }

    @Override
    public String getMarkerTitle() {
        return context.getResources().getString(R.string.start_ride_marker);
    }

    @Override
    public float getZIndex() {
        // 1, above the 0.9 of RouteMapData, so rides draw over routes where both appear.
        return 1;
    }

    @Override
    public String getPath() {
        return FileUtils.getServerRidesDir(context);
    }

    @Override
    public String getRouteUrl() {
        // Always the reduced route URL; loadReducedRoute is not consulted here.
        return data.getReducedRouteUrl();
    }

    @Override
    public LatLng[] getRouteCoordinates() {
        return RouteUtils.rideToCoordinates(context,data,false);
    }

    @Override
    public String getRouteFilename() {
        return RouteUtils.generateRideReducedRouteFilename(data);
    }

    @Override
    public String getId() {
        return data.getId();
    }

    @Override
    public boolean hasEmptyCoordinates() {
        // True only for a non-null array of length 0; a null result counts as not empty.
        LatLng[] coordinates = RouteUtils.rideToCoordinates(context,data,true);
        return (coordinates != null) && (coordinates.length==0);
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares ids only.
        return getId().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RideMapData)
        {
            RideMapData rideMapData = (RideMapData) obj;
            return rideMapData.getId().equals(getId());
        }
        return false;
    }

    @Override
    public boolean isGlassesOnly() {
        return false;
    }
}
