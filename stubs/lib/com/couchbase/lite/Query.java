/*
 * Stand-in for Couchbase Lite 1.x's Query (see Manager for why the replacement exists): the rows of a
 * view (or of all live documents, keyed by id) sorted by key in Couchbase Lite's collation, ties by
 * document id, the whole order reversed when descending; start and end keys are inclusive bounds.
 */
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Query {
    final Database database;
    final View view;
    Object startKey;
    Object endKey;
    boolean descending;

    Query(Database database, View view) {
        this.database = database;
        this.view = view;
    }

    public void setStartKey(Object startKey) {
        this.startKey = startKey;
    }

    public void setEndKey(Object endKey) {
        this.endKey = endKey;
    }

    public void setDescending(boolean descending) {
        this.descending = descending;
    }

    public QueryEnumerator run() throws CouchbaseLiteException {
        Object start = startKey != null ? Json.roundTrip(startKey) : null;
        Object end = endKey != null ? Json.roundTrip(endKey) : null;
        int direction = descending ? -1 : 1;
        List<QueryRow> rows = new ArrayList<>();
        for (QueryRow row : database.rows(view)) {
            if (start != null && direction * Json.compare(row.key, start) < 0) continue;
            if (end != null && direction * Json.compare(row.key, end) > 0) continue;
            rows.add(row);
        }
        Collections.sort(rows, new Comparator<QueryRow>() {
            @Override
            public int compare(QueryRow a, QueryRow b) {
                int c = Json.compare(a.key, b.key);
                return c != 0 ? c : a.getDocumentId().compareTo(b.getDocumentId());
            }
        });
        if (descending) Collections.reverse(rows);
        Reducer reducer = view != null ? view.getReducer() : null;
        if (reducer != null && !rows.isEmpty()) {
            List<Object> keys = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (QueryRow row : rows) {
                keys.add(row.key);
                values.add(row.value);
            }
            rows = Collections.singletonList(new QueryRow(database, null, null, reducer.reduce(keys, values, false)));
        }
        return new QueryEnumerator(rows);
    }

    /** A live query with this query's options as they are now. */
    public LiveQuery toLiveQuery() {
        return new LiveQuery(this);
    }
}
