/*
 * Maps workout documents to CBWorkoutEntity objects and keeps three Couchbase Lite views over
 * them: workouts flagged for a glasses update, workouts on the glasses and workouts on the server.
 * createOrUpdateByJSON turns a server JSON object into a new or existing entity and flags it for a
 * glasses update when a workout already on the glasses gets a different updateTime. generateViews
 * must run before the three query methods, since it assigns the view fields they read. Every view
 * emits the same compound key through emitDocument, and every query reads it in descending order.
 */
package com.zalrafen.phone.ride.data.repository.couchbase;

import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.View;
import com.zalrafen.phone.ride.data.repository.IQuery;
import com.zalrafen.phone.ride.data.repository.IWorkoutEntity;
import com.zalrafen.phone.ride.data.repository.IWorkoutRepository;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.shared.data.training.DifficultyTypeEnum;
import com.zalrafen.shared.data.training.DurationTypeEnum;
import com.zalrafen.shared.data.training.WorkoutIntensityEnum;
import com.zalrafen.shared.data.training.WorkoutStepGroup;
import com.zalrafen.shared.utils.SimpleGSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CBWorkoutRepository extends CBTypedRepository<IWorkoutEntity>
        implements IWorkoutRepository {

    /**
     * Static, so all instances share it; here it parses the steps array of incoming JSON.
     */
    public static SimpleGSON mGson = new SimpleGSON();

    public View requireUpdateView;
    public View workoutsOnGlassesView;
    public View workoutsOnServerView;

    /**
     * Hands the entity class's simple name, "CBWorkoutEntity", to the base repository.
     */
    public CBWorkoutRepository() {
        super(CBWorkoutEntity.class.getSimpleName());
    }

    /**
     * Every field except time and originalTZOffsetInMinutes is required: getString throws
     * JSONException for a missing key and valueOf throws IllegalArgumentException for an unknown
     * enum name, in both cases before any entity is fetched or changed. Dates use a pattern with
     * milliseconds and a literal Z.
     */
    @Override
    public IWorkoutEntity createOrUpdateByJSON(JSONObject jsonObject) throws JSONException
    {
        String id = jsonObject.getString("_id");
        Date updateTime = UIUtils.formatStringToDate(jsonObject.getString("updateTime"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        String userImageUrl = jsonObject.getString("userImageUrl");
        String privacy = jsonObject.getString("privacy");
        DifficultyTypeEnum difficulty = DifficultyTypeEnum.valueOf(jsonObject.getString("difficulty"));
        WorkoutIntensityEnum intensityType = WorkoutIntensityEnum.valueOf(jsonObject.getString("intensityType"));
        // A missing time stays null and, below, leaves any time already stored on the entity
        // unchanged.
        Date time = jsonObject.has("time") ? UIUtils.formatStringToDate(jsonObject.getString("time"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") : null;
        String description = jsonObject.getString("description");
        String userId = jsonObject.getString("userId");
        String title = jsonObject.getString("name");
        String userName = jsonObject.getString("userName");
        String intensityType2 = jsonObject.getString("intensityType2");
        Date creationTime = UIUtils.formatStringToDate(jsonObject.getString("creationTime"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        DurationTypeEnum durationType = DurationTypeEnum.valueOf(jsonObject.getString("durationType"));
        // A missing offset is stored as 0 rather than keeping the entity's earlier value.
        int originalTZOffsetInMinutes = jsonObject.has("originalTZOffsetInMinutes") ? jsonObject.getInt("originalTZOffsetInMinutes") : 0;
        // The steps value is turned back into JSON text and parsed as an array of step groups.
        WorkoutStepGroup[] steps = mGson.fromJson(jsonObject.get("steps").toString(), WorkoutStepGroup[].class);

        // Reuses the stored entity for this id, so an update keeps its local sync flags, which the
        // server JSON does not carry.
        IWorkoutEntity entity = getEntityById(id);
        if (entity == null) {
            entity = newEntity(id);
        }
        // A changed workout already on the glasses has to be sent again
        boolean changed = !updateTime.equals(entity.getUpdateTime()) && entity.isOnGlasses();

        // The comparison above must come before this overwrite, since the old update time is lost
        // afterwards. Example: stored 10:00 with onGlasses true and incoming 11:00 makes changed
        // true, so the flag is raised below.
        entity.setUpdateTime(updateTime);
        entity.setUserImageUrl(userImageUrl);
        entity.setPrivacy(privacy);
        entity.setDifficulty(difficulty);
        entity.setIntensityType(intensityType);
        if (time!=null) { entity.setTime(time); }
        entity.setDescription(description);
        entity.setUserId(userId);
        entity.setName(title);
        entity.setUserName(userName);
        entity.setIntensityType2(intensityType2);
        entity.setCreationTime(creationTime);
        entity.setDurationType(durationType);
        entity.setOriginalTZOffsetInMinutes(originalTZOffsetInMinutes);
        entity.setSteps(steps);
        // Only raises the flag; an unchanged workout keeps whatever value the flag already had.
        if (changed) { entity.setGlassesRequireUpdate(true); }

        entity.save();

        return entity;
    }

    /**
     * Emits the key [updateTime, name] with the whole document as the value, so rows sort by
     * update time first and by name among equal times, and each row carries the full document.
     */
    @Override
    public void emitDocument(Map<String, Object> doc, Emitter emitter) {
        List resultList = new ArrayList();
        resultList.add(doc.get(CBWorkoutEntity.Properties.updateTime.name()));
        resultList.add(doc.get(CBWorkoutEntity.Properties.name.name())); // name
        emitter.emit(resultList, doc);
    }

    /**
     * Builds the base views first, then the three workout views. getView returns the named view,
     * creating it if needed; setDocumentType limits each view to documents of the given type, and
     * the version string "1" has to change whenever a map function changes, or the existing index
     * keeps being used.
     */
    @Override
    public void generateViews(String viewsPrefix) {
        super.generateViews(viewsPrefix);

        requireUpdateView = mDatabase.getView("requireUpdateView");
        requireUpdateView.setDocumentType(viewsPrefix);
        requireUpdateView.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                boolean require = CBUtils.getBoolean(document, CBWorkoutEntity.Properties.glassesRequireUpdate.name());
                if (require) {
                    emitDocument(document, emitter);
                }
            }
        }, "1");

        workoutsOnServerView = mDatabase.getView("workoutsOnServerView");
        workoutsOnServerView.setDocumentType(viewsPrefix);
        workoutsOnServerView.setMap(createMapper(false), "1");

        workoutsOnGlassesView = mDatabase.getView("workoutsOnGlassesView");
        workoutsOnGlassesView.setDocumentType(viewsPrefix);
        workoutsOnGlassesView.setMap(createMapper(true), "1");
    }

    /**
     * true builds the on-glasses filter and false the on-server one; a document with both flags
     * appears in both views, and one with neither in none.
     */
    private Mapper createMapper(final boolean isOnGlasses)
    {
        return new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                boolean onGlasses = CBUtils.getBoolean(document, CBWorkoutEntity.Properties.onGlasses.name());
                boolean onServer = CBUtils.getBoolean(document, CBWorkoutEntity.Properties.onServer.name());

                if ( (isOnGlasses && onGlasses) || (!isOnGlasses && onServer) ) {
                    emitDocument(document, emitter);
                }
            }
        };
    }

    /**
     * Reverses the [updateTime, name] key order. workoutsOnGlassesView is null until generateViews
     * has run.
     */
    @Override
    public IQuery<IWorkoutEntity> getWorkoutsOnGlassesQuery() {
        com.couchbase.lite.Query q = workoutsOnGlassesView.createQuery();
        CBQuery<IWorkoutEntity> query = new CBQuery<>(this, q);
        query.setDescending(true);
        return query;
    }

    @Override
    public IQuery<IWorkoutEntity> getWorkoutsOnServerQuery() {
        com.couchbase.lite.Query q = workoutsOnServerView.createQuery();
        CBQuery<IWorkoutEntity> query = new CBQuery<>(this, q);
        query.setDescending(true);
        return query;
    }

    @Override
    public IQuery<IWorkoutEntity> getWorkoutsRequireUpdateQuery() {
        com.couchbase.lite.Query q = requireUpdateView.createQuery();
        CBQuery<IWorkoutEntity> query = new CBQuery<>(this, q);
        query.setDescending(true);
        return query;
    }

    /**
     * Wraps document data in the entity type this repository serves.
     */
    @Override
    public IWorkoutEntity createEntityFromDocument(DocumentData doc) {
        return new CBWorkoutEntity(doc);
    }
}
