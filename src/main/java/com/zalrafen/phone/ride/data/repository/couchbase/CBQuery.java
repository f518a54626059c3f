/*
 * Wraps a Couchbase Lite query so callers get typed entities, document ids, a descending option
 * and a live version through repository interfaces. Each run or getIds call reruns the underlying
 * query, and query failures are printed rather than thrown.
 */
package com.zalrafen.phone.ride.data.repository.couchbase;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.zalrafen.phone.ride.data.repository.IEntity;
import com.zalrafen.phone.ride.data.repository.ILiveQuery;
import com.zalrafen.phone.ride.data.repository.IQuery;
import com.zalrafen.phone.ride.data.repository.IQueryEnumerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Couch DB Query implementation
 */
public class CBQuery<T extends IEntity> implements IQuery<T> {

    public final Query query;
    public final CBTypedRepository<T> repository;

    public CBQuery(CBTypedRepository<T> repository, Query query) {
        this.repository = repository;
        this.query = query;
    }

    @Override
    public List<String> getIds() {
        // Returns an empty or partial list when the run fails.
        List<String> ids = new ArrayList<>();
        try {
            QueryEnumerator qe = query.run();
            for (int i = 0; i < qe.getCount(); i++) {
                // Index-based getRow reads each row without advancing the enumerator.
                ids.add(qe.getRow(i).getDocumentId());
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return ids;
    }

    @Override
    public IQueryEnumerator<T> run() {
        try {
            return new CBQueryEnumerator<>(repository,query.run());
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        // On failure callers get null, not an empty enumerator.
        return null;
    }

    @Override
    public void setDescending(boolean descending) {
        // Affects later run, getIds and toLiveQuery calls, because they all use this same query
        // object.
        query.setDescending(descending);
    }

    @Override
    public ILiveQuery<T> toLiveQuery() {
        // The live query keeps the same repository, so its rows map to the same entity type.
        return new CBLiveQuery<>(repository, query.toLiveQuery());
    }
}
