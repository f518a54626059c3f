/*
 * Stand-in for Couchbase Lite 1.x's Document (see Manager for why the replacement exists): one document
 * by id; Database.getDocument hands out the same object for an id until the document is purged.
 * update() always builds on the current revision and replaces all properties; deleting leaves a
 * tombstone (a later update brings the document back, as in Couchbase Lite); purge forgets it.
 */
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Document {
    private final Database database;
    private final String id;

    Document(Database database, String id) {
        this.database = database;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The current properties, read-only, with _id and _rev; null when there is no live revision. */
    public Map<String, Object> getProperties() {
        Database.Stored doc = database.current(id);
        return doc != null ? doc.properties : null;
    }

    public Object getProperty(String key) {
        Map<String, Object> properties = getProperties();
        return properties != null ? properties.get(key) : null;
    }

    /** The stored revisions, oldest first (at most the database's maximum revision tree depth). */
    public List<SavedRevision> getRevisionHistory() throws CouchbaseLiteException {
        Database.Stored doc = database.current(id);
        if (doc == null) return Collections.emptyList();
        List<SavedRevision> history = new ArrayList<>();
        // These are placeholders with no revision id or properties, unlike Couchbase Lite, whose
        // history revisions each carry their own.
        for (int i = 0; i < doc.revisions.size(); i++) history.add(new SavedRevision());
        return history;
    }

    /** Calls the updater on the current revision (again if another write got in first) and saves. */
    public SavedRevision update(DocumentUpdater updater) throws CouchbaseLiteException {
        while (true) {
            Database.Stored base = database.current(id);
            Map<String, Object> current = new HashMap<>();
            if (base != null && !base.deleted) current.putAll(base.properties);
            current.put("_id", id);
            if (base != null) current.put("_rev", base.revisionId());
            UnsavedRevision revision = new UnsavedRevision(current);
            if (!updater.update(revision)) return null;
            SavedRevision saved = database.save(id, base, revision.getProperties(), false);
            if (saved != null) return saved;
        }
    }

    /** Writes a tombstone; false when there is no live revision to delete. */
    public boolean delete() throws CouchbaseLiteException {
        while (true) {
            Database.Stored base = database.current(id);
            if (base == null || base.deleted) return false;
            if (database.save(id, base, null, true) != null) return true;
        }
    }

    public void purge() throws CouchbaseLiteException {
        database.purge(id);
    }

    public interface DocumentUpdater {
        boolean update(UnsavedRevision newRevision);
    }
}
