/*
 * Callback registered on a live query; it receives a change event that exposes the result rows.
 */
package com.zalrafen.phone.ride.data.repository;

public interface DataChangedListener<T extends IEntity> {
    void changed(IChangeEvent<T> event);
}
