/*
 * Keeps route entities in Couchbase Lite in step with routes from the server and answers the route
 * screens' queries. createOrUpdateRouteByEvsRoute copies a server route onto a new or existing
 * entity, flags it for a glasses update when needed, and saves it. generateViews adds two views:
 * one holds routes on the glasses, the other routes that are neither deleted nor glasses-only. The
 * base class calls generateViews from its own constructor, so both view fields are set before this
 * class's constructor body runs.
 */
package com.zalrafen.phone.ride.data.repository.couchbase;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.Reducer;
import com.couchbase.lite.View;
import com.zalrafen.phone.ride.data.repository.IQuery;
import com.zalrafen.phone.ride.data.repository.IRouteEntity;
import com.zalrafen.phone.ride.data.repository.IRoutesRepository;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.shared.data.userdata.EvsRoute;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CBRoutesRepository extends CBTypedRepository<IRouteEntity> implements IRoutesRepository {

    public View routesOnGlassesView;
    public View activeRoutesView;


    public CBRoutesRepository() {
        super(CBRouteEntity.class.getSimpleName());
    }

    /**
     * Only a case-insensitive "true" gives true; null, "yes" or "1" all give false.
     */
    private boolean getBoolean(String value) {
        if (value == null) return false;
        else return Boolean.parseBoolean(value);
    }
    /**
     * Returns 0.0f for null or anything that fails to parse, so bad server values never throw:
     * "12.5" gives 12.5f and "abc" gives 0.0f.
     */
    private float getFloat(String value) {
        float result = 0.0f;
        if (value == null) {
            result = 0.0f;
        } else {
            try {
                result = Float.parseFloat(value);
            } catch (Exception ex) {
                result = 0.0f;
            }
        }

        return result;
    }

    @Override
    public void createOrUpdateRouteByEvsRoute(EvsRoute route) {
        // Looking up by the server id makes a second sync of the same route update the one
        // document instead of creating another.
        IRouteEntity entity = getEntityById(route._id);
        if (entity == null) {
            entity = newEntity(route._id);
        }

        // Only this one pattern is tried; a null result is treated as time 0 in the comparison
        // below.
        Date updateTimeDate = UIUtils.formatStringToDate(route.updateTime, new String[]{"yyyy-MM-dd'T'HH:mm:ss"});
        long updateTimeMillis = updateTimeDate != null ? updateTimeDate.getTime() : 0;
        // Compared before setUpdateTimeString below, so this reads the stored time rather than the
        // incoming one. It is true when the time changed or an update is still pending, and the
        // route is already on the glasses.
        boolean needUpdateFromGlasses = (entity.getUpdateTime() != updateTimeMillis || entity.isGlassesRequireUpdate()) && entity.isOnGlasses();
        entity.setDifficulty(IRouteEntity.Difficulty.fromServerString(route.difficulty));
        entity.setElevationGain(getFloat(route.elevationGain));
        entity.setFavorite(getBoolean(route.favorite));
        entity.setName(route.name);
        entity.setRouteUrl(route.routeUrl);
        entity.setReducedRouteUrl(route.reducedRouteUrl);
        entity.setStatus(IRouteEntity.Status.fromServerString(route.status));
        entity.setTimeString(route.time);
        entity.setLengthMeters(getFloat(route.lengthMeters));
        entity.setUpdateTimeString(route.updateTime);
        // Marks the entity as coming from the server, which keeps it in activeRoutesView.
        entity.setGlassesOnlyRoute(false);
        // Example: with stored time 1000, incoming time 2000 and the route on the glasses, the
        // flag becomes true. If the times match it keeps its old value while on the glasses. It is
        // cleared whenever the route is off the glasses.
        entity.setGlassesRequireUpdate(needUpdateFromGlasses);

        entity.save();
    }

    @Override
    public void emitDocument(Map<String, Object> document, Emitter emitter) {
        // The key sorts rows by update time and then by name, and the whole document is emitted as
        // the value, so every row carries all properties.
        List<Object> key = new ArrayList<>();

        key.add(document.get(CBRouteEntity.Properties.updateTime.name()));
        key.add(document.get(CBRouteEntity.Properties.name.name()));
        emitter.emit(key, document);
    }

    @Override
    public void generateViews(String entityType) {
        // Must run first: the base constructor throws unless super.generateViews has set mViewAll.
        // The view fields here have no initializers, so values assigned during the base
        // constructor are not overwritten afterwards.
        super.generateViews(entityType);

        routesOnGlassesView = mDatabase.getView("routesOnGlassesView");
        // The "1" is the map version; Couchbase Lite keeps the old index until it changes, so it
        // must be raised whenever this map logic changes.
        routesOnGlassesView.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                boolean onGlasses = CBUtils.getBoolean(document, CBRouteEntity.Properties.onGlasses.name());
                if (onGlasses) {
                    emitDocument(document, emitter);
                }
            }
        }, "1");

        // Limits the map to documents whose type property equals this repository's entity type.
        routesOnGlassesView.setDocumentType(getEntityType());

        activeRoutesView = mDatabase.getView("activeRoutesView");
        activeRoutesView.setDocumentType(getEntityType());
        activeRoutesView.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // A missing or unrecognised status becomes UNKNOWN, so such routes still count as
                // active; only DELETED routes and glasses-only routes are left out.
                IRouteEntity.Status routeStatus = CBUtils.getEnum(document, IRouteEntity.Status.values(), CBRouteEntity.Properties.status.name(), IRouteEntity.Status.UNKNOWN);
                boolean isGlassesOnly = CBUtils.getBoolean(document, CBRouteEntity.Properties.glassesOnlyRoute.name(), false);
                if (routeStatus != IRouteEntity.Status.DELETED && !isGlassesOnly) {
                    emitDocument(document, emitter);
                }
            }
        }, "1");
    }

    @Override
    public int getRoutesOnGlassesCount() {
        int count = 0;
        try {
            // Counts index rows; a query failure is printed and reported as 0.
            QueryEnumerator queryEnumerator = routesOnGlassesView.createQuery().run();
            count = queryEnumerator.getCount();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return count;
    }

    @Override
    public int getRoutesRequireUpdateCount() {
        // only a route on the glasses can need an update there
        int count = 0;
        for (IRouteEntity route : getAllRoutesOnGlassesQuery().run()) {
            // Null entries are skipped rather than counted.
            if (route != null && route.isGlassesRequireUpdate()) count++;
        }
        return count;
    }

    @Override
    public int getAllActiveRoutesCount() {
        int count = 0;
        try {
            QueryEnumerator queryEnumerator = activeRoutesView.createQuery().run();
            count = queryEnumerator.getCount();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return count;
    }

    @Override
    public IQuery<IRouteEntity> getAllActiveViewQuery() {
        CBQuery query = new CBQuery(this, activeRoutesView.createQuery());
        // Descending order lists the highest update time first, with ties ordered by name in
        // reverse.
        query.setDescending(true);
        return query;
    }

    @Override
    public IQuery<IRouteEntity> getAllRoutesOnGlassesQuery() {
        CBQuery query = new CBQuery(this, routesOnGlassesView.createQuery());
        query.setDescending(true);
        return query;
    }

    @Override
    public IRouteEntity createEntityFromDocument(DocumentData documentData) {
        return new CBRouteEntity(documentData);
    }

    @Override
    public void entityChanged(IRouteEntity entity, boolean external) {

    }

    @Override
    public Reducer getReducer() {
        // No reducer, so the base class builds the all-routes view with a plain map and each row
        // is one document.
        return null;
    }

    /**
     * Runs on the given looper. Each message must carry a document id String in obj, or the cast
     * fails; an id with no document is ignored.
     */
    public static class BackgroundSyncHandler extends Handler {
        public CBRoutesRepository repository;

        public BackgroundSyncHandler(CBRoutesRepository repository, Looper looper) {
            super(looper);
            this.repository = repository;
        }

        @Override
        public void handleMessage(Message msg) {
            String id = (String) msg.obj;
            IRouteEntity entity = repository.getEntityById(id);
            if (entity != null) repository.entityChanged(entity, true);
        }
    }
}
