/*
 * Provides a repository of post-ride entities over a Couchbase Lite database, adding two map views
 * to the base repository's. One view emits posts ready to upload and the other keys posts by ride
 * id. Both views are built in generateViews, which must run before any query method here, since
 * the view fields are null until then. Query rows become CBPostRideEntity objects through
 * createEntityFromDocument, the hook the base repository also calls. getOrCreateByRideEntity falls
 * back to a new entity linked to the ride when no stored post matches.
 */
package com.zalrafen.phone.ride.data.repository.couchbase;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.zalrafen.phone.ride.data.repository.IPostRideEntity;
import com.zalrafen.phone.ride.data.repository.IPostRideRepository;
import com.zalrafen.phone.ride.data.repository.IQuery;
import com.zalrafen.phone.ride.data.repository.IQueryEnumerator;
import com.zalrafen.phone.ride.data.repository.IRideEntity;
import com.zalrafen.phone.ride.managers.PhoneLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Couch DB Repository for ride posts
 */
public class CBPostRideRepository extends CBTypedRepository<IPostRideEntity> implements IPostRideRepository {

    public View readyToSyncView;
    public View rideEntityIdView;


    public CBPostRideRepository(){
        // Passes the post-ride entity class name as the type, the same string CBEntity stores in a
        // new document's type field, so the views' type checks match these documents.
        super(CBPostRideEntity.class.getSimpleName());
    }


    /**
     * Builds both views, and each map function filters on the type field first.
     */
    private void createReadyToSyncView() {
        readyToSyncView = mDatabase.getView("readyToSyncView");
        // The version string given with each map must change whenever that map's logic changes, or
        // Couchbase Lite keeps serving the old index.
        readyToSyncView.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                String type = (String) document.get("type");


                // Documents with no type or with another entity type emit nothing.
                if (type != null && type.equals(getEntityType())) {

                    Object readyToPost = document.get(CBPostRideEntity.Properties.readyToPost.name());
                    Object submitted = document.get(CBPostRideEntity.Properties.submitted.name());
                    Object discarded = document.get(CBPostRideEntity.Properties.discarded.name());


                    // we want readyToPost == true && submitted == false && discarded == false
                    boolean isDiscarded = discarded != null && discarded instanceof Boolean && (Boolean) discarded;
                    // A non-Boolean value, such as the string "true", counts as false, so only a
                    // stored Boolean true passes.
                    boolean isReadyToPost = readyToPost != null && readyToPost instanceof Boolean && (Boolean) readyToPost;
                    boolean isSubmitted = submitted != null && submitted instanceof Boolean && (Boolean) submitted;


                    // For example readyToPost true, submitted absent and discarded false emits;
                    // the same document with submitted true does not.
                    if (isReadyToPost && !isSubmitted && !isDiscarded) {
                        // Keyed by document id, with the whole document as the value.
                        emitter.emit(document.get("_id"), document);
                    }
                }
            }
        }, "1");

        rideEntityIdView = mDatabase.getView("rideEntityIdView");
        rideEntityIdView.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                String type = (String) document.get("type");


                if (type != null && type.equals(getEntityType())) {

                    Object rideEntityId = document.get(CBPostRideEntity.Properties.rideEntityId.name());


                    if (rideEntityId != null) {
                        // Keyed by ride id, so postRideEntityByRideEntityId can select rows with
                        // equal start and end keys.
                        emitter.emit(rideEntityId, document);
                    }
                }
            }
        }, "1");

    }

    @Override
    public void emitDocument(Map<String, Object> document, Emitter emitter) {
        // Every document passed here is keyed by its id.
        emitter.emit(document.get("_id"), document);
    }

    @Override
    public void generateViews(String versionCode){
        super.generateViews(versionCode);
        // Both extra views are registered on each call, after the base repository's views.
        createReadyToSyncView();

    }

    @Override
    public List<IPostRideEntity> getAllReadyToPostEntities() {

        List<IPostRideEntity> documents = new ArrayList<>();

        try {
            // If the query fails, the stack trace is printed and the rows gathered so far are
            // returned.
            Query query = readyToSyncView.createQuery();
            QueryEnumerator enumerator = query.run();
            while (enumerator.hasNext()) {
                QueryRow row = enumerator.next();

                Document doc = row.getDocument();

                // Rows are built straight from each row's document rather than reloaded through
                // getEntityById.
                documents.add(this.createEntityFromDocument(new DocumentData(doc, false)));

            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return documents;
    }

    @Override
    public IQuery<IPostRideEntity> getAllReadyToPostQuery() {
        return new CBQuery<>(this, readyToSyncView.createQuery());
    }


    @Override
    public IPostRideEntity getOrCreateByRideEntity(IRideEntity rideEntity) {
        if (rideEntity == null) { //if null return a new post ride thing
            PhoneLog.i(CouchManager.instance.getContext(), "Database", "rideEntity is null, returning new post entity");
            return newEntity();
        }
        // Scans every document from the base all-documents view in turn instead of using the
        // ride-id view.
        IQueryEnumerator<IPostRideEntity> allPostRide = getAllViewQuery().run(); // getting all posts

        for (IPostRideEntity postRide:allPostRide){
            // A post without a stored ride id returns null here and is skipped.
            if (postRide != null && postRide.getRideEntityId() != null && postRide.getRideEntityId().equals(rideEntity.getId())) {
                return postRide;
            }
        }
        PhoneLog.i(CouchManager.instance.getContext(), "Database", "did not find post ride for id [" + rideEntity.getId() + "], returning new post entity");
        // setRideEntity stores the ride id and schedules a delayed save of the new post.
        IPostRideEntity postRide = newEntity();
        postRide.setRideEntity(rideEntity);
        return postRide;

    }

    @Override
    public IPostRideEntity postRideEntityByRideEntityId(String id) {
        Query query = rideEntityIdView.createQuery();
        // Equal start and end keys limit the range to rows whose key is exactly this ride id.
        query.setStartKey(id);
        query.setEndKey(id);
        try {
            QueryEnumerator iter = query.run();
            // Only the first matching row is returned; no match or a query failure returns null.
            for(QueryRow row : iter) {
                return createEntityFromDocument(new DocumentData(row.getDocument(),false));
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return null;
    }

    //used by base repository
    @Override
    public IPostRideEntity createEntityFromDocument(DocumentData docData){
        // Wraps the document without checking its type field.
        return new CBPostRideEntity(docData);
    }
}
