/*
 * Repository of posting records tied to ride entities: lookup by ride entity id, get-or-create for
 * a given ride, and the ready-to-post set as either a list or a query.
 */
package com.zalrafen.phone.ride.data.repository;

import java.util.List;

public interface IPostRideRepository extends ITypedRepository<IPostRideEntity> {
    IPostRideEntity postRideEntityByRideEntityId(String rideId);

    IPostRideEntity getOrCreateByRideEntity(IRideEntity ride);

    List<IPostRideEntity> getAllReadyToPostEntities();

    IQuery<IPostRideEntity> getAllReadyToPostQuery();
}
