/*
 * Stand-in for Couchbase Lite 1.x's View (see Manager for why the replacement exists): a map (and
 * optional reduce) over the live documents, optionally only those whose "type" is the view's document
 * type. The index is kept in memory and brought up to date with every write when a query runs; a map
 * function that throws skips that document, and rows with a null key are left out, as in Couchbase Lite.
 */
package com.couchbase.lite;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class View {
    private final Database database;
    private final String name;
    private Mapper mapper;
    private Reducer reducer;
    private String version;
    private String documentType;
    private final Map<String, List<QueryRow>> index = new HashMap<>();
    private long indexedSequence;

    View(Database database, String name) {
        this.database = database;
        this.name = name;
    }

    /** Returns true when the version differs from the one set before. */
    public boolean setMap(Mapper mapper, String version) {
        return setMapReduce(mapper, null, version);
    }

    public boolean setMapReduce(Mapper mapper, Reducer reducer, String version) {
        synchronized (database) {
            boolean changed = this.version == null || !this.version.equals(version);
            this.mapper = mapper;
            this.reducer = reducer;
            this.version = version;
            reset();
            return changed;
        }
    }

    public void setDocumentType(String documentType) {
        synchronized (database) {
            this.documentType = documentType;
            reset();
        }
    }

    public Query createQuery() {
        return new Query(database, this);
    }

    Reducer getReducer() {
        return reducer;
    }

    private void reset() {
        index.clear();
        indexedSequence = 0;
    }

    void forget(String docId) {
        index.remove(docId);
    }

    /** Called with the database locked: re-maps the documents written since the last call. */
    List<QueryRow> rows(Collection<Database.Stored> docs, long lastSequence) {
        for (Database.Stored doc : docs) {
            if (doc.sequence <= indexedSequence) continue;
            index.remove(doc.id);
            if (doc.deleted || mapper == null) continue;
            if (documentType != null && !documentType.equals(doc.properties.get("type"))) continue;
            final List<QueryRow> emitted = new ArrayList<>();
            final String docId = doc.id;
            try {
                mapper.map(doc.properties, new Emitter() {
                    @Override
                    public void emit(Object key, Object value) {
                        if (key == null) return;
                        try {
                            emitted.add(new QueryRow(database, docId, Json.roundTrip(key), value));
                        } catch (CouchbaseLiteException e) {
                            throw new IllegalArgumentException(e);
                        }
                    }
                });
            } catch (RuntimeException e) {
                Log.w("View", name + ": map failed for " + docId, e);
                continue;
            }
            if (!emitted.isEmpty()) index.put(docId, emitted);
        }
        indexedSequence = lastSequence;
        List<QueryRow> rows = new ArrayList<>();
        for (List<QueryRow> docRows : index.values()) rows.addAll(docRows);
        return rows;
    }
}
