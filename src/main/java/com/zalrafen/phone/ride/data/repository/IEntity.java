/*
 * Common contract for stored documents: identity, a raw property map, a new flag, and save, delete
 * and purge.
 */
package com.zalrafen.phone.ride.data.repository;

import java.util.Map;

public interface IEntity {

    void save();

    boolean delete();

    String getId();

    Map<String,Object> getProperties();

    void purge();

    boolean isNew();
}
