/*
 * One workout step: its length, its intensity range, comments and a step type. TrainingWorkout
 * reads the length for totals and the range for intensity extremes.
 */
package com.zalrafen.shared.data.training;

public class WorkoutStep {
    /**
     * May be null; getWorkoutDuration then counts the step as one unit per repeat.
     */
    public Duration duration;
    /**
     * Must be non-null for the workout's intensity totals, which read its upper bound.
     */
    public IntensityRange intensityRange;
    public String comments;
    public String stepType;

    public WorkoutStep() {
    }



    public WorkoutStep(Duration duration, IntensityRange intensityRange) {
        this.duration = duration;
        this.intensityRange = intensityRange;
    }

    public String getComments() {
        return comments;
    }

    public Duration getDuration() {
        return duration;
    }

    public IntensityRange getIntensityRange() {
        return intensityRange;
    }

    public String getStepType() {
        return stepType;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public void setIntensityRange(IntensityRange intensityRange) {
        this.intensityRange = intensityRange;
    }

    public void setStepType(String stepType) {
        this.stepType = stepType;
    }
}
