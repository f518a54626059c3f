/*
 * Stand-in for Couchbase Lite 1.x's Database (see Manager for why the replacement exists). The documents
 * live in memory and, one JSON file each, in the database's folder under the app's files folder; every
 * write goes to its file (written aside, then renamed over the old one) before it counts. Writes may
 * come from any thread. Change listeners are called on the writing thread after each write (one event
 * per document write; purges notify only live queries, as in Couchbase Lite 1.2).
 */
package com.couchbase.lite;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Database {
    private static final String TAG = "Database";

    private final Manager manager;
    private final File directory;
    private final Map<String, Stored> stored = new HashMap<>();
    private final Map<String, Document> documents = new HashMap<>();
    private final Map<String, View> views = new HashMap<>();
    private final CopyOnWriteArrayList<ChangeListener> changeListeners = new CopyOnWriteArrayList<>();
    private final List<LiveQuery> liveQueries = new CopyOnWriteArrayList<>();
    private long lastSequence;
    private int maxRevTreeDepth = 20;

    Database(Manager manager, File directory) throws CouchbaseLiteException {
        this.manager = manager;
        this.directory = directory;
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new CouchbaseLiteException("cannot create " + directory);
        }
        File[] files = directory.listFiles();
        for (File file : files != null ? files : new File[0]) {
            if (!file.getName().endsWith(".json")) continue;
            try {
                Stored doc = Stored.read(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
                stored.put(doc.id, doc);
                lastSequence = Math.max(lastSequence, doc.sequence);
            } catch (IOException | JSONException e) {
                Log.w(TAG, "skipping unreadable " + file, e);
            }
        }
    }

    public void setMaxRevTreeDepth(int maxRevTreeDepth) {
        this.maxRevTreeDepth = maxRevTreeDepth;
    }

    public boolean close() {
        for (LiveQuery query : liveQueries) query.stop();
        changeListeners.clear();
        manager.forget(this);
        return true;
    }

    public Query createAllDocumentsQuery() {
        return new Query(this, null);
    }

    /** A document with a new random id; it is stored on its first update. */
    public Document createDocument() {
        return getDocument(UUID.randomUUID().toString());
    }

    /** The one Document object for this id (made if the id is unknown), or null for a null or empty id. */
    public synchronized Document getDocument(String id) {
        if (id == null || id.isEmpty()) return null;
        Document document = documents.get(id);
        if (document == null) {
            document = new Document(this, id);
            documents.put(id, document);
        }
        return document;
    }

    /** The document if it has a live (stored, not deleted) revision, else null. */
    public synchronized Document getExistingDocument(String id) {
        Stored doc = id != null ? stored.get(id) : null;
        return doc != null && !doc.deleted ? getDocument(id) : null;
    }

    public synchronized View getView(String name) {
        View view = views.get(name);
        if (view == null) {
            view = new View(this, name);
            views.put(name, view);
        }
        return view;
    }

    public void addChangeListener(ChangeListener listener) {
        changeListeners.addIfAbsent(listener);
    }

    synchronized Stored current(String id) {
        return stored.get(id);
    }

    /**
     * Stores a new revision on top of base; returns null, storing nothing, when base is no longer the
     * current revision (the caller then retries on the current one).
     */
    SavedRevision save(String id, Stored base, Map<String, Object> properties, boolean deleted)
            throws CouchbaseLiteException {
        synchronized (this) {
            if (stored.get(id) != base) return null;
            Map<String, Object> body = new HashMap<>();
            if (!deleted) {
                for (Map.Entry<String, Object> e : properties.entrySet()) {
                    if (!e.getKey().startsWith("_")) body.put(e.getKey(), e.getValue());
                }
            }
            List<String> revisions = new ArrayList<>(base != null ? base.revisions : Collections.<String>emptyList());
            int generation = base != null ? Integer.parseInt(base.revisionId().split("-")[0]) + 1 : 1;
            // The suffix here is random, unlike Couchbase Lite, which derives it from a digest of
            // the revision, so the same edit on the same base gets a different id each time.
            revisions.add(generation + "-" + UUID.randomUUID().toString().replace("-", ""));
            while (revisions.size() > Math.max(1, maxRevTreeDepth)) revisions.remove(0);
            @SuppressWarnings("unchecked")
            Map<String, Object> json = (Map<String, Object>) Json.roundTrip(body);
            Stored doc = new Stored(id, lastSequence + 1, deleted, revisions, deleted ? null : json);
            write(doc);
            lastSequence = doc.sequence;
            stored.put(id, doc);
        }
        DocumentChange change = new DocumentChange(id, deleted);
        ChangeEvent event = new ChangeEvent(Collections.singletonList(change));
        for (ChangeListener listener : changeListeners) {
            try {
                listener.changed(event);
            } catch (Throwable t) {
                Log.w(TAG, "change listener failed", t);
            }
        }
        notifyLiveQueries();
        return new SavedRevision();
    }

    /** Forgets the document and its history; Database listeners hear nothing, live queries re-run. */
    void purge(String id) throws CouchbaseLiteException {
        synchronized (this) {
            File file = fileFor(id);
            if (file.exists() && !file.delete()) throw new CouchbaseLiteException("cannot delete " + file);
            stored.remove(id);
            documents.remove(id);
            for (View view : views.values()) view.forget(id);
        }
        notifyLiveQueries();
    }

    /** The rows of a view (brought up to date with every write first), or of all live documents. */
    synchronized List<QueryRow> rows(View view) {
        if (view != null) return view.rows(stored.values(), lastSequence);
        List<QueryRow> rows = new ArrayList<>();
        for (Stored doc : stored.values()) {
            if (!doc.deleted) rows.add(new QueryRow(this, doc.id, doc.id, Collections.singletonMap("rev", doc.revisionId())));
        }
        return rows;
    }

    void addLiveQuery(LiveQuery query) {
        if (!liveQueries.contains(query)) liveQueries.add(query);
    }

    void removeLiveQuery(LiveQuery query) {
        liveQueries.remove(query);
    }

    private void notifyLiveQueries() {
        for (LiveQuery query : liveQueries) query.databaseChanged();
    }

    /** Named by the id's UTF-8 bytes in hex, so ids that differ only in case stay apart on any disk. */
    private File fileFor(String id) {
        StringBuilder name = new StringBuilder();
        for (byte b : id.getBytes(StandardCharsets.UTF_8)) name.append(String.format("%02x", b));
        return new File(directory, name.append(".json").toString());
    }

    private void write(Stored doc) throws CouchbaseLiteException {
        File file = fileFor(doc.id);
        File aside = new File(directory, file.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(aside)) {
            out.write(doc.toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new CouchbaseLiteException("cannot write " + file, e);
        }
        if (!aside.renameTo(file)) throw new CouchbaseLiteException("cannot write " + file);
    }

    /** One document as stored: its revision ids (oldest first) and its properties, null once deleted. */
    static final class Stored {
        final String id;
        final long sequence;
        final boolean deleted;
        final List<String> revisions;
        /** Read-only, with _id and _rev. */
        final Map<String, Object> properties;

        Stored(String id, long sequence, boolean deleted, List<String> revisions, Map<String, Object> body) {
            this.id = id;
            this.sequence = sequence;
            this.deleted = deleted;
            this.revisions = Collections.unmodifiableList(revisions);
            if (body == null) {
                this.properties = null;
            } else {
                Map<String, Object> properties = new LinkedHashMap<>(body);
                properties.put("_id", id);
                properties.put("_rev", revisionId());
                this.properties = Collections.unmodifiableMap(properties);
            }
        }

        String revisionId() {
            return revisions.get(revisions.size() - 1);
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("sequence", sequence);
            json.put("deleted", deleted);
            json.put("revisions", new JSONArray(revisions));
            if (properties != null) json.put("properties", Json.toJson(properties));
            return json;
        }

        @SuppressWarnings("unchecked")
        static Stored read(JSONObject json) throws JSONException {
            Map<String, Object> properties = json.has("properties")
                    ? new HashMap<>((Map<String, Object>) Json.fromJson(json.getJSONObject("properties"))) : null;
            if (properties != null) {
                properties.remove("_id");
                properties.remove("_rev");
            }
            return new Stored(json.getString("id"), json.getLong("sequence"), json.getBoolean("deleted"),
                    (List<String>) Json.fromJson(json.getJSONArray("revisions")), properties);
        }
    }

    public interface ChangeListener {
        void changed(ChangeEvent event);
    }

    public static class ChangeEvent {
        private final List<DocumentChange> changes;

        ChangeEvent(List<DocumentChange> changes) {
            this.changes = changes;
        }

        public List<DocumentChange> getChanges() {
            return changes;
        }

        /** Always false: every change is written by this app (there is no replication). */
        public boolean isExternal() {
            return false;
        }
    }
}
