/*
 * Adapts a Couchbase Lite live-query change event to the repository's change-event interface, so
 * listeners get the changed rows as typed entities loaded through the repository.
 */
package com.zalrafen.phone.ride.data.repository.couchbase;

import com.couchbase.lite.LiveQuery;
import com.zalrafen.phone.ride.data.repository.IChangeEvent;
import com.zalrafen.phone.ride.data.repository.IEntity;
import com.zalrafen.phone.ride.data.repository.IQueryEnumerator;

public class CBChangeEvent<T extends IEntity> implements IChangeEvent<T> {
    public final CBTypedRepository<T> repository;
    public LiveQuery.ChangeEvent changeEvent;

    public CBChangeEvent(CBTypedRepository<T> repository, LiveQuery.ChangeEvent changeEvent) {
        this.repository = repository;
        this.changeEvent = changeEvent;
    }

    @Override
    public IQueryEnumerator<T> getRows() {

        // Each call builds a new enumerator over the event's row set.
        return new CBQueryEnumerator<>(repository, changeEvent.getRows());
    }
}
