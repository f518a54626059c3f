/*
 * Holds the array of workouts returned in a training result.
 */
package com.zalrafen.shared.data.training;

public class TrainingResultContent {

    @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
    public TrainingWorkout[] workouts;


    public TrainingResultContent() {
    }

    public TrainingWorkout[] getWorkouts() {
        return workouts;
    }

    public void setWorkouts(TrainingWorkout[] workouts) {
        this.workouts = workouts;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Appending an array uses its default Object.toString, a type-and-hash text, not the
        // workouts themselves.
        sb.append("TrainingResultContent [workouts = ").append(workouts).append("]");
        return sb.toString();
    }
}
