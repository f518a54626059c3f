/*
 * Ride repository with lookups by ride id or upload filename and create-or-update from a JSON
 * object. It also provides queries and counts for pending-post, pending-process and posted rides.
 */
package com.zalrafen.phone.ride.data.repository;

import org.json.JSONObject;

public interface IRidesRepository extends ITypedRepository<IRideEntity> {
    IRideEntity findRideEntityByRideId(String rideId);

    IRideEntity getOrUpdateRideEntity(JSONObject update_object);

    IQuery<IRideEntity> getPendingPostRidesQuery();

    IQuery<IRideEntity> getPendingProcessQuery();

    int getPendingPostRidesCount();

    IQuery<IRideEntity> getPostedRidesQuery();

    int getPostedRidesCount();

    IRideEntity getRideEntityByFilename(String fileName);
}
