/*
 * Stand-in for Couchbase Lite 1.x's QueryEnumerator (see Manager for why the replacement exists): the
 * rows of one query run, by index or with a cursor (next() gives null past the end; iterator() is the
 * enumerator itself, as in Couchbase Lite).
 */
package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;

public class QueryEnumerator implements Iterator<QueryRow>, Iterable<QueryRow> {
    private final List<QueryRow> rows;
    private int next;

    QueryEnumerator(List<QueryRow> rows) {
        this.rows = rows;
    }

    public int getCount() {
        return rows.size();
    }

    public QueryRow getRow(int index) {
        return rows.get(index);
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public QueryRow next() {
        return next < rows.size() ? rows.get(next++) : null;
    }

    @Override
    public Iterator<QueryRow> iterator() {
        return this;
    }

    /** The same rows with the cursor at the start. */
    QueryEnumerator copy() {
        return new QueryEnumerator(rows);
    }

    boolean sameRows(QueryEnumerator other) {
        return other != null && rows.equals(other.rows);
    }
}
