/*
 * Change notification handed to a DataChangedListener, exposing query result rows.
 */
package com.zalrafen.phone.ride.data.repository;

public interface IChangeEvent<T extends IEntity> {
    IQueryEnumerator<T> getRows();
}
