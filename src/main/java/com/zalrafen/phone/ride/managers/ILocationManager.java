/*
 * Exposes the last known Location and notifies location listeners.
 */
package com.zalrafen.phone.ride.managers;

import android.location.Location;

public interface ILocationManager extends IBaseManager<EvsLocationManager.LocationChangedListener> {

    Location getLastKnownLocation();

}
