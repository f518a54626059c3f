/*
 * Stored workout that also implements the shared IWorkout interface. It keeps flags for being on
 * the glasses, being on the server and needing a glasses update, and converts to and from
 * TrainingWorkout.
 */
package com.zalrafen.phone.ride.data.repository;

import com.zalrafen.shared.data.training.IWorkout;
import com.zalrafen.shared.data.training.TrainingWorkout;

public interface IWorkoutEntity extends IEntity, IWorkout {
    boolean isOnGlasses();

    void setOnGlasses(boolean onGlasses);

    boolean isOnServer();

    void setOnServer(boolean onServer);

    boolean isGlassesRequireUpdate();

    void setGlassesRequireUpdate(boolean glassesRequireUpdate);

    TrainingWorkout getGlassesWorkout();

    void fromTrainingWorkout(TrainingWorkout workout);
}
