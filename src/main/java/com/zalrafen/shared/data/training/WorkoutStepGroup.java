/*
 * A run of steps performed repeatCount times in a row; getWorkoutDuration multiplies each step's
 * length by this count.
 */
package com.zalrafen.shared.data.training;

public class WorkoutStepGroup {
    /**
     * Defaults to 0 with the no-argument constructor, and then the group adds nothing to the
     * duration total.
     */
    public int repeatCount;
    public WorkoutStep[] data;

    public WorkoutStepGroup() {
    }

    public WorkoutStepGroup(int repeatCount, WorkoutStep[] data) {
        this.repeatCount = repeatCount;
        this.data = data;
    }

    public int getRepeatCount () { return repeatCount; }
    /**
     * The array is returned directly, and the workout totals loop over it without a null check.
     */
    public WorkoutStep[] getWorkoutSteps () { return data; }

    public void setData(WorkoutStep[] data) {
        this.data = data;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }
}
