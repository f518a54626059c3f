/*
 * Stand-in for Couchbase Lite 1.x's UnsavedRevision (see Manager for why the replacement exists): the new
 * revision a Document.DocumentUpdater fills in, starting from the current properties.
 */
package com.couchbase.lite;

import java.util.HashMap;
import java.util.Map;

public class UnsavedRevision {
    private Map<String, Object> properties;

    UnsavedRevision(Map<String, Object> current) {
        properties = new HashMap<>(current);
    }

    /** Replaces every property, then puts back the revision's own _-prefixed ones (_id, _rev). */
    public void setUserProperties(Map<String, Object> userProperties) {
        Map<String, Object> replaced = new HashMap<>(userProperties);
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            if (e.getKey().startsWith("_")) replaced.put(e.getKey(), e.getValue());
        }
        properties = replaced;
    }

    Map<String, Object> getProperties() {
        return properties;
    }
}
