/*
 * Buffers edits to one Couchbase Lite document and writes them back as a new revision. put records
 * each changed value both in changedProperties and in a cached merged view that getPropertiesMap
 * builds lazily from stored properties overlaid by pending changes. flushNow saves that view whole
 * and then resets both. flush writes at once on the caller's thread, or after 100 ms on one
 * background thread shared by every instance; put and flushNow lock the instance.
 */
package com.zalrafen.phone.ride.data.repository.couchbase;

import android.os.Handler;
import android.os.HandlerThread;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.utils.UIUtils;

import java.util.HashMap;
import java.util.Map;

public class DocumentData {
    public final Document document;
    /**
     * True for the Database constructors, including lookup by key; delete refuses while true and
     * setType clears it.
     */
    public boolean isNew = false;
    public final Map<String, Object> changedProperties = new HashMap<>();
    /**
     * Cached merged view; null means getPropertiesMap rebuilds it and flushNow has nothing to
     * save.
     */
    public HashMap<String, Object> userProperties;

    public static final Handler flushHandler;

    /**
     * One per instance, so removeCallbacks cancels only this instance's pending flush.
     */
    public final Runnable updateRunnable;

    static {
        HandlerThread flushThread = new HandlerThread("DocumentDataFlushThread");
        flushThread.start();
        flushHandler = new Handler(flushThread.getLooper());
    }

    public DocumentData(Document document) {
        this(document, false);
    }


    public DocumentData(Database database) {
        this(database.createDocument(), true);
    }

    public DocumentData(Database database, String key) {
        this(database.getDocument(key), true);
    }

    /**
     * Returns true and records the value only when it differs from the merged view. Enums are
     * stored by name, so putting an enum whose name equals the stored string returns false.
     * Putting null over a missing key counts as equal.
     */
    public synchronized boolean put(String key, Object obj) {

        Object fromMap = getPropertiesMap().get(key);

        boolean sameValue = false;
        // numbers are compared by value, enums by name
        if (obj == fromMap) {
            sameValue = true;
        } else if (obj instanceof Number && fromMap instanceof Number
                && UIUtils.isNumbersEqual((Number) obj, (Number) fromMap)) {
            sameValue = true;
        } else if (obj instanceof  Enum && ((Enum) obj).name().equals(fromMap)) {
            sameValue = true;
        } else if (obj != null && obj.equals(fromMap)) {
            sameValue = true;
        }

        if (!sameValue) {
            if (obj instanceof Enum) {
                changedProperties.put(key, ((Enum) obj).name());
                getPropertiesMap().put(key, ((Enum) obj).name());
            } else {
                changedProperties.put(key, obj);
                getPropertiesMap().put(key, obj);
            }
            return true;
        }

        return false;
    }

    public DocumentData(Document document, boolean isNew) {
        this.document = document;
        this.isNew = isNew;
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                flushHandler.removeCallbacks(updateRunnable);
                flushNow();
            }
        };
    }

    public String getId() {
        if (document != null)
            return document.getId();

        Object id = getPropertiesMap().get("_id");

        return id != null ? id.toString() : "";
    }

    public boolean isNewDocument() {
        return isNew;
    }

    /**
     * Returns the live cache, so edits made directly to it are saved by the next flushNow but do
     * not count as changes.
     */
    public synchronized Map<String, Object> getPropertiesMap() {
        if (userProperties != null)
            return userProperties;

        HashMap<String, Object> returnMap = new HashMap<>();
        Map<String, Object> props = document.getProperties();

        if (props != null)
            returnMap.putAll(props);

        returnMap.putAll(changedProperties);

        userProperties = returnMap;

        return returnMap;
    }


    /**
     * Returns false when there is no document, when the document is new, or when an exception is
     * thrown.
     */
    public boolean delete() {
        if (document == null)
            return false;

        try {
            if (!isNew)
                return document.delete();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }

        return false;
    }

    public void purge() {
        if (document == null)
            return;

        try {
            document.purge();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
    }

    private synchronized void flushNow() {
        if (changedProperties.size() == 0)
            return;

        final Map<String, Object> properties = userProperties;

        if (properties == null)
            return;

        try {
            document.update(new Document.DocumentUpdater() {
                @Override
                public boolean update(UnsavedRevision newRevision) {
                    newRevision.setUserProperties(properties);

                    // Reset only once the updater runs, so the next getPropertiesMap rebuilds from
                    // the new revision.
                    changedProperties.clear();
                    userProperties = null;
                    return true;
                }
            });
        } catch (CouchbaseLiteException e) {
            PhoneLog.e(CouchManager.instance.getContext(), "Database", "id[ " + getId() + "] flush now update failed");
            e.printStackTrace();
        }
    }

    // a delayed flush is debounced on the shared flush thread
    public void flush(boolean delayed) {
        flushHandler.removeCallbacks(updateRunnable);
        if (delayed) {
            flushHandler.postDelayed(updateRunnable, 100);
        } else {
            flushNow();
        }
    }

    public void setType(String typeName) {
        put("type", typeName);
        // Clearing isNew lets a later delete act on the document.
        isNew=  false;
    }
}
