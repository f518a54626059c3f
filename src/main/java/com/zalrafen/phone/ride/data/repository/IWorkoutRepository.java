/*
 * Workout repository that creates or updates workouts from JSON, which may throw JSONException. It
 * also queries workouts needing a glasses update, on the glasses, or on the server.
 */
package com.zalrafen.phone.ride.data.repository;

import org.json.JSONException;
import org.json.JSONObject;

public interface IWorkoutRepository extends ITypedRepository<IWorkoutEntity> {

    IWorkoutEntity createOrUpdateByJSON(JSONObject json) throws JSONException;

    IQuery<IWorkoutEntity> getWorkoutsRequireUpdateQuery();

    IQuery<IWorkoutEntity> getWorkoutsOnGlassesQuery();

    IQuery<IWorkoutEntity> getWorkoutsOnServerQuery();
}
