/*
 * Stand-in for Couchbase Lite 1.x's SavedRevision (see Manager for why the replacement exists): a stored
 * revision of a document, as listed by Document.getRevisionHistory and returned by Document.update.
 * The app only counts them, so the type carries nothing.
 */
package com.couchbase.lite;

public class SavedRevision {
    SavedRevision() {
    }
}
