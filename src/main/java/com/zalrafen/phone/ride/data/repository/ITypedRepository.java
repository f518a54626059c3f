/*
 * Base repository contract for one entity type: create with or without a given id, look up by id,
 * query or count all, add or remove entity change listeners, and clear a cache.
 */
package com.zalrafen.phone.ride.data.repository;

import com.zalrafen.phone.ride.data.repository.couchbase.CBTypedRepository;

public interface ITypedRepository<T extends IEntity> {
    T newEntity();

    T newEntity(String id);

    T getEntityById(String id);

    IQuery<T> getAllViewQuery();

    int getAllViewsCount();

    void addEntityChangedListener(CBTypedRepository.EntityChangeListener<T> listener);

    void removeEntityChangedListener(CBTypedRepository.EntityChangeListener<T> listener);

    void clearCache();
}
