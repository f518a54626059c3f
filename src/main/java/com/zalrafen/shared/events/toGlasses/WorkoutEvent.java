/*
 * Sends a workout command chosen by WorkoutAction, with an optional workout id and a workout text
 * payload. getWorkout and setWorkout read and write the message field.
 */
package com.zalrafen.shared.events.toGlasses;

public class WorkoutEvent extends Event {

    public WorkoutAction mAction;
    public String workoutId;
    public String message;

    public WorkoutEvent() { super();}

    public WorkoutAction getAction() {return mAction;}

    public String getWorkout() {
        return message;
    }

    public String getWorkoutId() {
        return workoutId;
    }
    public void setWorkoutId(String workoutId) {
        this.workoutId = workoutId;
    }

    public void setWorkout(String message) {
        this.message = message;
    }

    public WorkoutEvent(WorkoutAction action)
    {
        this.mAction = action;
    }

    public enum WorkoutAction {
        LIST_REQUEST, DELETE_WORKOUT, UPLOAD_WORKOUT, WORKOUT_DATA_REQUEST
    }

}
