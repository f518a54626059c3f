/*
 * Stand-in for Couchbase Lite 1.x's Reducer (see Manager for why the replacement exists): a view's reduce
 * function; a query on a view that has one returns a single row with the reduced value.
 */
package com.couchbase.lite;

import java.util.List;

public interface Reducer {
    Object reduce(List<Object> keys, List<Object> values, boolean rereduce);
}
