/*
 * Stand-in for Couchbase Lite 1.x's Mapper (see Manager for why the replacement exists): a view's map
 * function, called with each live document's properties (including _id and _rev).
 */
package com.couchbase.lite;

import java.util.Map;

public interface Mapper {
    void map(Map<String, Object> document, Emitter emitter);
}
