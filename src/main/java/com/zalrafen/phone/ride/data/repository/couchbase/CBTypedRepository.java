/*
 * Base for repositories that store one entity type in the shared Couchbase Lite database. The
 * constructor starts a per-repository background thread and a main-thread Handler, calls the
 * overridable generateViews and allViewCreated hooks, and registers a database change listener.
 * That listener turns each changed document whose type matches entityType into an entity through
 * createEntityFromDocument and calls entityChanged. It then reports the entity to registered
 * listeners as added or changed, while deletions go to entityDeleted with only the id. Because
 * these hooks run inside the base constructor, subclass overrides execute before the subclass's
 * own field initializers and constructor body.
 */
package com.zalrafen.phone.ride.data.repository.couchbase;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.DocumentChange;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.Reducer;
import com.couchbase.lite.View;
import com.zalrafen.phone.ride.data.repository.IEntity;
import com.zalrafen.phone.ride.data.repository.IQuery;
import com.zalrafen.phone.ride.data.repository.ITypedRepository;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class CBTypedRepository<T extends IEntity> implements ITypedRepository<T> {
    public static final String TAG = "CBTypedRepository";

    public final String entityType;
    /**
     * Set by a field initializer, so it is available to the hooks called from the constructor.
     * When it is null the constructor returns early and no views or change listener are set up.
     */
    public final Database mDatabase = CouchManager.instance.getDatabase();
    public View mViewAll;
    /**
     * removeEntityChangedListener replaces this list with a new one rather than editing it, so a
     * loop over the old list is not disturbed by a removal.
     */
    public List<EntityChangeListener<T>> listeners = new ArrayList<>();
    public final Handler backgroundHandler;
    public final Handler mHandler;

    public boolean isRunning;
    public ReferenceQueue<? super T> referenceQueue;

    public enum ChangeType {
        DELETE,
        ADDED,
        CHANGED
    }

    public CBTypedRepository(String entityName) {
        // The thread name is the entity name plus -Thread, e.g. CBRouteEntity-Thread for the
        // routes repository.
        HandlerThread thread = new HandlerThread(entityName + "-Thread");
        thread.start();
        this.backgroundHandler = new Handler(thread.getLooper());
        this.mHandler = new Handler(Looper.getMainLooper());
        this.referenceQueue = new ReferenceQueue<T>();
        this.isRunning = true;
        this.entityType = entityName;
        if (mDatabase == null) return;

        generateViews(entityName);
        // Every override of generateViews must call super, which creates mViewAll; this check
        // enforces that.
        if (mViewAll == null) {
            throw new RuntimeException("generateViews must call super.");
        }

        // Runs after all views exist and before the change listener is attached.
        allViewCreated();

        mDatabase.addChangeListener(new Database.ChangeListener() {
            @Override
            public void changed(Database.ChangeEvent event) {
                List<DocumentChange> changes = event.getChanges();
                for (DocumentChange change : changes) {
                    ChangeType changeType = ChangeType.CHANGED;
                    // A deleted revision has no body to read a type from, so deletions are passed
                    // on by id for every document, whatever its type.
                    if (change.getAddedRevision().isDeleted()) {
                        entityDeleted(change.getDocumentId());
                        continue;
                    } else {
                        Document document = mDatabase.getDocument(change.getDocumentId());
                        // Null properties mean there is no readable current revision, so the
                        // change is skipped.
                        if (document.getProperties() == null) {
                            continue;
                        }
                        Object objectType = document.getProperty("type");
                        // Only documents whose type equals this repository's entityType get
                        // through, so each repository handles just its own entities.
                        if (objectType == null || !objectType.equals(entityType)) {
                            continue;
                        }

                        // A document with a single revision has just been added
                        try {
                            if (document.getRevisionHistory().size() == 1) {
                                changeType = ChangeType.ADDED;
                            }
                        } catch (CouchbaseLiteException e) {
                            // If the history cannot be read, the change is reported as CHANGED.
                            e.printStackTrace();
                        }

                        T entity = createEntityFromDocument(new DocumentData(document, false));
                        // The entityChanged hook runs before listeners are told; the event's
                        // external flag is passed through to both.
                        entityChanged(entity, event.isExternal());

                        notifyChange(entity, changeType, event.isExternal());
                    }
                }
            }
        });
    }

    /**
     * Dispatches to each registered listener, in registration order, according to the change type.
     */
    private void notifyChange(final T entity, final ChangeType changeType, final boolean isExternal) {
        for (EntityChangeListener<T> listener : listeners) {
            switch (changeType) {
                case ADDED:
                    listener.onEntityAdded(entity, isExternal);
                    break;
                case CHANGED:
                    listener.onEntityChanged(entity, isExternal);
                    break;
                case DELETE:
                    listener.onEntityDeleted(entity, isExternal);
                    break;
                default:
                    break;
            }
        }
    }

    public abstract void emitDocument(Map<String, Object> document, Emitter emitter);
    public abstract T createEntityFromDocument(DocumentData documentData);

    /**
     * Returning null gives a plain map view; a subclass that returns a Reducer gets a map-reduce
     * view instead.
     */
    public Reducer getReducer() {
        return null;
    }

    /**
     * These hooks have empty bodies; subclasses override the ones they need.
     */
    public void entityChanged(T entity, boolean external) {
    }

    public void newEntityCreated(T entity){}
    public void entityDeleted(String docId){}

    @Override
    public void addEntityChangedListener(EntityChangeListener<T> listener) {
        // Removing first keeps a listener from being registered twice; re-adding an existing
        // listener moves it to the end.
        removeEntityChangedListener(listener);
        listeners.add(listener);
    }

    public void allViewCreated() {
    }

    public void generateViews(final String entityType) {
        // The view is named entityType plus View, e.g. CBRouteEntityView.
        mViewAll = mDatabase.getView(entityType + "View");
        Reducer reducer = getReducer();
        Mapper mapper = new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                emitDocument(document, emitter);
            }
        };
        // Restricts the map to documents whose type property equals entityType.
        mViewAll.setDocumentType(entityType);
        // The "1" is the view version; Couchbase Lite rebuilds the index only when it changes, so
        // it must be raised if emitDocument or the reducer changes.
        if (reducer != null) mViewAll.setMapReduce(mapper, reducer, "1");
        else mViewAll.setMap(mapper, "1");
    }

    @Override
    public IQuery<T> getAllViewQuery() {
        CBQuery query = new CBQuery(this, mViewAll.createQuery());
        // Descending, so rows come highest key first.
        query.setDescending(true);
        return query;
    }

    @Override
    public int getAllViewsCount() {
        int count = 0;
        try {
            // A failed query leaves the count at 0 without logging.
            QueryEnumerator queryEnumerator = mViewAll.createQuery().run();
            count = queryEnumerator.getCount();
        } catch (CouchbaseLiteException e) {
        }
        return count;
    }

    @Override
    public void clearCache() {

    }

    @Override
    public T getEntityById(String id) {
        // getExistingDocument gives null for an unknown id, so null is returned instead of a new
        // document being created.
        Document document = mDatabase.getExistingDocument(id);
        if (document != null) {
            return createEntityFromDocument(new DocumentData(document, false));
        }
        return null;
    }

    @Override
    public T newEntity() {
        return newEntity(null);
    }

    @Override
    public T newEntity(String id) {
        T entity;
        // With an id, getDocument returns the document with that id, creating it if absent.
        // Without an id, the entity is built from the database alone.
        if (id != null) {
            Document newDocument = mDatabase.getDocument(id);
            entity = createEntityFromDocument(new DocumentData(newDocument, true));
        } else {
            entity = createEntityFromDocument(new DocumentData(mDatabase));
        }
        entity.getId();
        // Lets subclasses prepare each new entity before it is returned.
        newEntityCreated(entity);

        return entity;
    }

    public String getEntityType() {
        return entityType;
    }

    @Override
    public void removeEntityChangedListener(EntityChangeListener<T> listener) {
        // Builds a new list that leaves out the given listener, compared by reference, and any
        // null entries.
        List<EntityChangeListener<T>> remainingListeners = new ArrayList<>();
        for(EntityChangeListener<T> existingListener : listeners){
            if(existingListener != null && existingListener != listener){
                remainingListeners.add(existingListener);
            }
        }
        listeners = remainingListeners;
    }

    public interface EntityChangeListener<T extends IEntity> {
        void onEntityAdded(T entity, boolean isExternal);

        void onEntityChanged(T entity, boolean isExternal);

        void onEntityDeleted(T entity, boolean isExternal);
    }

    public interface RetrieveDataCallback<T> {
        public void onSuccess(T data);
        public void onError(Exception e);
    }

    private class WeakReferenceWithId<R> extends WeakReference<R> {
        public String cacheId;

        public WeakReferenceWithId(String id, R referent, ReferenceQueue<? super R> q) {
            super(referent, q);
            cacheId = id;
        }
    }
}
