/*
 * Turns Couchbase Lite query rows into entities by taking each row's document id and loading it
 * through the repository. It serves as its own Iterator, so a for-each loop can walk it once. Only
 * one pass is possible, because iterator returns this and next advances the shared enumerator.
 */
package com.zalrafen.phone.ride.data.repository.couchbase;

import com.couchbase.lite.QueryEnumerator;
import com.zalrafen.phone.ride.data.repository.IEntity;
import com.zalrafen.phone.ride.data.repository.IQueryEnumerator;

import java.util.Iterator;

public class CBQueryEnumerator<T extends IEntity> implements IQueryEnumerator<T> {

    public QueryEnumerator enumerator;
    public CBTypedRepository<T> repository;

    public CBQueryEnumerator(CBTypedRepository<T> repository, QueryEnumerator enumerator) {
        this.repository = repository;
        this.enumerator = enumerator;
    }

    @Override
    public int getCount() {
        // A null enumerator counts as zero rows.
        return enumerator != null ? enumerator.getCount() : 0;
    }

    @Override
    public T getRowAtIndex(int i) {
        // Index access leaves the iteration position unchanged.
        return repository.getEntityById(enumerator.getRow(i).getDocument().getId());
    }

    @Override
    public boolean hasNext() {
        return enumerator.hasNext();
    }

    @Override
    public T next() {
        return repository.getEntityById(enumerator.next().getDocument().getId());
    }

    @Override
    public Iterator<T> iterator() {
        return this;
    }
}
