/*
 * Route repository with queries and counts for routes on the glasses, routes needing a glasses
 * update, and active routes, plus create-or-update from a shared EvsRoute.
 */
package com.zalrafen.phone.ride.data.repository;

import com.zalrafen.shared.data.userdata.EvsRoute;

public interface IRoutesRepository extends ITypedRepository<IRouteEntity> {
    IQuery<IRouteEntity> getAllRoutesOnGlassesQuery();

    int getRoutesOnGlassesCount();

    int getRoutesRequireUpdateCount();

    IQuery<IRouteEntity> getAllActiveViewQuery();

    int getAllActiveRoutesCount();

    void createOrUpdateRouteByEvsRoute(EvsRoute route);
}
