/*
 * Wraps a Couchbase Lite live query and registers itself as that query's change listener. Each
 * change is forwarded to one stored repository listener as a typed event. start and stop pass
 * straight through, and rows are read on demand through the repository.
 */
package com.zalrafen.phone.ride.data.repository.couchbase;

import com.couchbase.lite.LiveQuery;
import com.zalrafen.phone.ride.data.repository.DataChangedListener;
import com.zalrafen.phone.ride.data.repository.IEntity;
import com.zalrafen.phone.ride.data.repository.ILiveQuery;
import com.zalrafen.phone.ride.data.repository.IQueryEnumerator;

public class CBLiveQuery<T extends IEntity> implements ILiveQuery<T>, LiveQuery.ChangeListener  {

    public LiveQuery liveQuery;
    public CBTypedRepository<T> repository;
    /**
     * Holds at most one listener; a second addChangeListener replaces the first.
     */
    public DataChangedListener<T> listener;

    public CBLiveQuery(CBTypedRepository<T> repository, LiveQuery liveQuery) {
        this.repository = repository;
        this.liveQuery = liveQuery;
    }

    @Override
    public void addChangeListener(DataChangedListener<T> listener) {
        this.listener = listener;
        liveQuery.addChangeListener(this);
    }

    @Override
    public void changed(LiveQuery.ChangeEvent changeEvent) {
        // Copying to a local means a concurrent removeChangeListener cannot null the field between
        // the check and the call.
        DataChangedListener<T> listener = this.listener;
        if (listener != null) {
            listener.changed(new CBChangeEvent<>(repository, changeEvent));
        }
    }

    @Override
    public IQueryEnumerator<T> getRows() {
        return new CBQueryEnumerator<>(repository, liveQuery.getRows());
    }

    @Override
    public void removeChangeListener(DataChangedListener<T> listener) {
        // The argument is not compared: any call clears the single stored listener and unregisters
        // this wrapper.
        this.listener = null;
        liveQuery.removeChangeListener(this);

    }

    @Override
    public void start() {
        liveQuery.start();
    }

    @Override
    public void stop() {
        liveQuery.stop();
    }
}
