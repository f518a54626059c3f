/*
 * Stores ride documents in a Couchbase Lite database and finds them through five map views built
 * in generateViews. generateViews must run before any lookup, count or query method, because each
 * of those uses a view field that stays null until that call. Server JSON for a ride flows through
 * getOrUpdateRideEntity, which finds the entity by ride id or creates one, copies fields with
 * defaults and saves it. Upload files are matched to rides by their pending upload filename. The
 * pending and posted queries return rows in descending key order, newest keys first.
 */
package com.zalrafen.phone.ride.data.repository.couchbase;

import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.zalrafen.phone.ride.data.repository.IQuery;
import com.zalrafen.phone.ride.data.repository.IRideEntity;
import com.zalrafen.phone.ride.data.repository.IRidesRepository;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CBRidesRepository extends CBTypedRepository<IRideEntity> implements IRidesRepository {

    /**
     * View handles assigned in generateViews; each is null until then, and as public fields they
     * can also be queried from outside this class.
     */
    public View rideIdToDocumentView;
    public View filenameToDocumentView;
    public View unsyncedRidesView;
    public View postedRidesView;
    public View pendingProcessView;

    public CBRidesRepository() {
        super(CBRideEntity.class.getSimpleName());
    }

    /**
     * Each of these four helpers returns defaultValue when org.json throws, that is when the key
     * is absent or its value cannot be converted; e.g. getDouble(summary, "total_distance_meters",
     * 0) gives 0 for a summary without that key.
     */
    private double getDouble(JSONObject object, String key, double defaultValue) {
        try {
            return object.getDouble(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * true builds the mapper for the pending-post view and false the one for the posted view;
     * RideFilterMapper decides which rides land in each.
     */
    private Mapper getFilterMapper(final boolean filterByPending) {
        return new RideFilterMapper(this, filterByPending);
    }

    private int getInt(JSONObject object, String key, int defaultValue) {
        try {
            return object.getInt(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    private long getLong(JSONObject object, String key, long defaultValue) {
        try {
            return object.getLong(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    private String getString(JSONObject object, String key, String defaultValue) {
        try {
            return object.getString(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    @Override
    public void allViewCreated() {
    }

    /**
     * Emits the whole document under the key [rideStartLocalTime, rideId], so rows sort by start
     * time with ties broken by ride id; a missing property puts null in its slot rather than
     * skipping the document.
     */
    @Override
    public void emitDocument(Map<String, Object> map, Emitter emitter) {
        List<Object> keys = new ArrayList<>();
        keys.add(map.get(CBRideEntity.Properties.rideStartLocalTime.name()));
        keys.add(map.get(CBRideEntity.Properties.rideId.name()));
        emitter.emit(keys,map);
    }

    @Override
    public IRideEntity findRideEntityByRideId(String rideId) {
        Query query = rideIdToDocumentView.createQuery();
        // Equal start and end keys limit the query to rows whose key is exactly rideId.
        query.setStartKey(rideId);
        query.setEndKey(rideId);
        IRideEntity entity = null;
        try {
            QueryEnumerator queryEnumerator = query.run();
            Log.d("Database","Searching rideId="+rideId+" found="+queryEnumerator.getCount());
            // Only the first matching row is used; null is returned when nothing matches or the
            // query throws.
            if (queryEnumerator.getCount() > 0) {
                QueryRow row = queryEnumerator.next();

                DocumentData docData = new DocumentData(row.getDocument(),false);

                entity = createEntityFromDocument(docData);
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return entity;
    }

    @Override
    public void generateViews(String version) {
        // The base views are built first; every view below uses map version "1", and Couchbase
        // Lite keeps an existing index while the version is unchanged, so editing a map body needs
        // a new version string for the index to be rebuilt.
        super.generateViews(version);
        rideIdToDocumentView = mDatabase.getView("rideIdToDocumentView");
        rideIdToDocumentView.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> map, Emitter emitter) {
                Object rideId = map.get(CBRideEntity.Properties.rideId.name());
                // Documents without a rideId are not indexed, so findRideEntityByRideId cannot
                // find them.
                if (rideId != null) {
                    emitter.emit(rideId,map);
                }
            }
        },"1");
        // Limits this view to documents of this repository's entity type, as the other views below
        // are limited too.
        rideIdToDocumentView.setDocumentType(getEntityType());


        filenameToDocumentView = mDatabase.getView("filenameToDocumentView");
        filenameToDocumentView.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> map, Emitter emitter) {
                // The pending upload filename is the key of this view.
                Object pendingUploadFilename = map.get(CBRideEntity.Properties.pendingUploadFilename.name());
                // Only rides that carry a pending upload filename are indexed, and
                // getRideEntityByFilename looks them up by that key.
                if (pendingUploadFilename != null) {
                    Log.d("Database","emitting filename="+pendingUploadFilename);
                    emitter.emit(pendingUploadFilename,map);
                }
            }
        },"1");

        pendingProcessView = mDatabase.getView("pendingProcessView");
        pendingProcessView.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> map, Emitter emitter) {
                // Status is read with UNKNOWN as the fallback, and only the five statuses listed
                // in the switch are indexed; every other status, UNKNOWN included, is skipped.
                IRideEntity.Status status = CBUtils.getEnum(map,
                        IRideEntity.Status.values(),
                        CBRideEntity.Properties.status.name(),IRideEntity.Status.UNKNOWN);
                boolean emit = false;
                switch (status) {
                    case PENDING_UPLOAD:
                    case UPLOADING:
                    case CREATED:
                    case PROCESSING:
                    case PENDING_POST:
                        emit = true;
                        break;
                }
                if (emit) {
                    // Uses the start-time/rideId key, so the descending order in
                    // getPendingProcessQuery lists the latest start times first.
                    emitDocument(map,emitter);
                }
            }
        },"1");
        pendingProcessView.setDocumentType(getEntityType());

        filenameToDocumentView.setDocumentType(getEntityType());

        // The field is named unsyncedRidesView but the stored view is "pendingPostRidesView";
        // changing that string makes Couchbase Lite use a different view with its own index.
        unsyncedRidesView = mDatabase.getView("pendingPostRidesView");
        // These two views split rides that are neither DELETED nor DISCARDED by whether their
        // status is PENDING_POST.
        unsyncedRidesView.setMap(getFilterMapper(true),"1");
        unsyncedRidesView.setDocumentType(getEntityType());

        postedRidesView = mDatabase.getView("postedRidesView");
        postedRidesView.setMap(getFilterMapper(false),"1");
        postedRidesView.setDocumentType(getEntityType());
    }

    @Override
    public void entityChanged(IRideEntity entity, boolean modified) {
    }

    @Override
    public IRideEntity createEntityFromDocument(DocumentData document) {
        return new CBRideEntity(document);
    }

    @Override
    public IRideEntity getOrUpdateRideEntity(JSONObject rideJson) {
        IRideEntity entity = null;
        try {
            // A missing _id throws before entity is assigned, so nothing is saved and null is
            // returned.
            String rideId = rideJson.getString("_id");
            entity = findRideEntityByRideId(rideId);
            // No stored ride has this id yet, so a new entity is created and tagged with the id
            // before any fields are copied.
            if (entity == null) {
                entity = newEntity();
                entity.setRideId(rideId);
            }
            // name, updateTime, status and summary are required: if one is absent the
            // JSONException skips every later field, but the entity found or created above is
            // still saved below with whatever was set before the failure.
            entity.setRideName(rideJson.getString("name"));
            // updateTime must match the pattern with milliseconds and a literal trailing Z.
            entity.setUpdateTime(UIUtils.formatStringToDate(rideJson.getString("updateTime"),"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            // An absent hasLocationData counts as true, while an absent sharedToStrava leaves the
            // stored value unchanged.
            if (rideJson.has("hasLocationData")) {
                entity.setHasLocationData(rideJson.getBoolean("hasLocationData"));
            } else {
                entity.setHasLocationData(true);
            }
            if (rideJson.has("sharedToStrava")) {
                entity.setSharedToStrava(rideJson.getBoolean("sharedToStrava"));
            }
            entity.setServerStatus(rideJson.getString("status"));

            // With no privacySettings the level defaults to "public"; a level other than "public"
            // or "private" leaves the stored privacy as it was, and privacySettings without a
            // level throws and skips the rest.
            JSONObject privacySettings = rideJson.has("privacySettings") ? rideJson.getJSONObject("privacySettings") : null;
            String privacy = privacySettings != null ? privacySettings.getString("level") : "public";

            switch (privacy) {
                case "public":
                    entity.setPrivacy(IRideEntity.Privacy.PUBLIC);
                    break;
                case "private":
                    entity.setPrivacy(IRideEntity.Privacy.PRIVATE);
                    break;
            }

            String reducedRouteUrl = rideJson.has("reducedRoute") ? rideJson.getString("reducedRoute") : null;
            if (reducedRouteUrl != null) {
                entity.setReducedRouteUrl(reducedRouteUrl);
            }

            // Summary fields fall back through the helpers: 0 for distance, moving time, speed and
            // start time, null for route id and an empty string for route name.
            JSONObject summary = rideJson.getJSONObject("summary");

            entity.setDistanceMeters((float)getDouble(summary, "total_distance_meters", 0));
            entity.setMovingTimeSecs(getInt(summary, "moving_time_sec", 0));
            entity.setAverageSpeedInKPH(getDouble(summary, "speed_avg_moving_time_kph", 0));
            entity.setRouteId(getString(summary,"Route_ID",null));
            entity.setRouteName(getString(summary,"Route_Name",""));
            entity.setRideStartLocalTime(getLong(summary,"RideStartTime",0));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Saves only when an entity exists, which is every case where _id was read.
        if (entity != null) {
            entity.save();
        }
        return entity;
    }

    @Override
    public int getPendingPostRidesCount() {
        int count = 0;
        try {
            // Counting runs the whole view query; a query failure is swallowed and reported as 0.
            QueryEnumerator queryEnumerator = unsyncedRidesView.createQuery().run();
            count = queryEnumerator.getCount();
        } catch (CouchbaseLiteException e) {
        }
        return count;
    }

    @Override
    public IQuery<IRideEntity> getPendingPostRidesQuery() {
        CBQuery<IRideEntity> unsyncedRidesQuery = new CBQuery<>(this, unsyncedRidesView.createQuery());
        // Keys in this view are ride times, so descending order lists the latest rides first.
        unsyncedRidesQuery.setDescending(true);
        return unsyncedRidesQuery;
    }

    @Override
    public IQuery<IRideEntity> getPendingProcessQuery() {
        CBQuery<IRideEntity> pendingProcessQuery = new CBQuery<>(this,pendingProcessView.createQuery());
        pendingProcessQuery.setDescending(true);
        return pendingProcessQuery;
    }

    @Override
    public int getPostedRidesCount() {
        int count = 0;
        try {
            // Same counting as the pending-post count: a failure yields 0.
            QueryEnumerator queryEnumerator = postedRidesView.createQuery().run();
            count = queryEnumerator.getCount();
        } catch (CouchbaseLiteException e) {
        }
        return count;
    }

    @Override
    public IQuery<IRideEntity> getPostedRidesQuery() {
        CBQuery<IRideEntity> postedRidesQuery = new CBQuery<>(this, postedRidesView.createQuery());
        postedRidesQuery.setDescending(true);
        return postedRidesQuery;
    }

    @Override
    public IRideEntity getRideEntityByFilename(String filename) {
        Query query = filenameToDocumentView.createQuery();
        // Exact-key lookup on the pending upload filename.
        query.setStartKey(filename);
        query.setEndKey(filename);
        IRideEntity entity = null;
        try {
            QueryEnumerator queryEnumerator = query.run();
            Log.d("Database","Searching filename="+filename+" found="+queryEnumerator.getCount());
            // Every matching row is converted, so when several rides share a filename the last row
            // wins.
            for (int i = 0; i < queryEnumerator.getCount(); i++) {
                QueryRow row = queryEnumerator.getRow(i);

                DocumentData docData = new DocumentData(row.getDocument(),false);

                entity = createEntityFromDocument(docData);
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }

        // Reached both when nothing matched and when the query threw, so the method never returns
        // null: a new ride is created with this filename and saved.
        if (entity == null) {
            PhoneLog.i(CouchManager.instance.getContext(),"RidesSync","Creating new ride entity for file: "+filename);
            entity = newEntity();
            entity.setPendingUploadFilename(CouchManager.instance.getContext(),filename);
            entity.save();
        }
        return entity;
    }
}
