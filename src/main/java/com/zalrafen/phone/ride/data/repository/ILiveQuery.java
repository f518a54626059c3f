/*
 * Query that can be started and stopped, with listeners added and removed for change events, and
 * its current rows read.
 */
package com.zalrafen.phone.ride.data.repository;

public interface ILiveQuery<T extends IEntity> {
    void start();
    void stop();

    void addChangeListener(DataChangedListener<T> listener);

    void removeChangeListener(DataChangedListener<T> listener);

    IQueryEnumerator<T> getRows();
}
