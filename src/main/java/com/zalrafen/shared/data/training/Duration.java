/*
 * A step's length, held as both seconds and kilometres. Which value counts is chosen by the
 * workout's DurationTypeEnum in TrainingWorkout.getWorkoutDuration.
 */
package com.zalrafen.shared.data.training;

public class Duration {
    /**
     * Both fields stay 0 when built with the no-argument constructor.
     */
    public float timeSec;
    public float distanceKm;

    public Duration() {
    }

    public Duration(float timeSec, float distanceKm) {
        this.timeSec = timeSec;
        this.distanceKm = distanceKm;
    }

    public float getDistanceKm() {
        return distanceKm;
    }

    public float getTimeSec() {
        return timeSec;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Duration{");
        sb.append("timeSec='").append(timeSec).append('\'');
        sb.append(", distanceKm='").append(distanceKm).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
