/*
 * Stand-in for Couchbase Lite 1.x's Emitter (see Manager for why the replacement exists): adds a row to
 * a view's index for the document being mapped.
 */
package com.couchbase.lite;

public interface Emitter {
    void emit(Object key, Object value);
}
