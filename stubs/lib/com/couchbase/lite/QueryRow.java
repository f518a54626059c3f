/*
 * Stand-in for Couchbase Lite 1.x's QueryRow (see Manager for why the replacement exists): one emitted
 * key and value of a document. Rows are equal when their document id, key and value are.
 */
package com.couchbase.lite;

import java.util.Objects;

public class QueryRow {
    private final Database database;
    private final String documentId;
    final Object key;
    final Object value;

    QueryRow(Database database, String documentId, Object key, Object value) {
        this.database = database;
        this.documentId = documentId;
        this.key = key;
        this.value = value;
    }

    public String getDocumentId() {
        return documentId;
    }

    /** The database's Document object for the row's document. */
    public Document getDocument() {
        return database.getDocument(documentId);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof QueryRow)) return false;
        QueryRow row = (QueryRow) o;
        return Objects.equals(documentId, row.documentId) && Objects.equals(key, row.key)
                && Objects.equals(value, row.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(documentId, key);
    }
}
