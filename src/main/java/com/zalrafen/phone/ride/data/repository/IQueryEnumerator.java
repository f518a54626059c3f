/*
 * Result rows that can be iterated, counted, and read by index.
 */
package com.zalrafen.phone.ride.data.repository;

import java.util.Iterator;

public interface IQueryEnumerator<T extends IEntity> extends Iterator<T>, Iterable<T> {
    T getRowAtIndex(int index);

    int getCount();
}
