/*
 * Stand-in for Couchbase Lite 1.x's internal RevisionInternal (see com.couchbase.lite.Manager for why the
 * replacement exists): the revision a DocumentChange added; it only tells whether it is a deletion.
 */
package com.couchbase.lite.internal;

public class RevisionInternal {
    private final boolean deleted;

    public RevisionInternal(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
