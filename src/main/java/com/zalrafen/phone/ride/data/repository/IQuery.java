/*
 * Query over one entity type that can run once, become a live query, or return ids.
 */
package com.zalrafen.phone.ride.data.repository;

import java.util.List;

public interface IQuery<T extends IEntity> {
    IQueryEnumerator<T> run();

    ILiveQuery<T> toLiveQuery();

    void setDescending(boolean descending);

    List<String> getIds();
}
