/*
 * Stand-in for Couchbase Lite 1.x's DocumentChange (see Manager for why the replacement exists): one
 * document written, as reported to Database change listeners. The added revision is never null.
 */
package com.couchbase.lite;

import com.couchbase.lite.internal.RevisionInternal;

public class DocumentChange {
    private final String documentId;
    private final RevisionInternal addedRevision;

    DocumentChange(String documentId, boolean deleted) {
        this.documentId = documentId;
        this.addedRevision = new RevisionInternal(deleted);
    }

    public String getDocumentId() {
        return documentId;
    }

    public RevisionInternal getAddedRevision() {
        return addedRevision;
    }
}
