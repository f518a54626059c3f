/*
 * One workout from the training service. Durations and intensities are kept as plain strings and
 * turned into enums on each read. It walks its step groups to compute total duration and the
 * highest and lowest intensity ceilings. Every group is taken with its repeat count. Those walks
 * need a non-null steps array, a non-null step array in each group and, for the intensity methods,
 * a non-null intensity range on every step.
 */
package com.zalrafen.shared.data.training;

import java.util.Date;

public class TrainingWorkout implements IWorkout{

    public Date time;
    public Date creationTime;
    public Date updateTime;
    public String name;
    public String description;
    /**
     * Enum names are kept as text here; setDurationType and setIntensityType store name(), and the
     * getters turn the text back with valueOf.
     */
    public String durationType;
    public String intensityType;
    public String intensityType2;
    public DifficultyTypeEnum difficulty;

    @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
    public WorkoutStepGroup[] steps;
    /**
     * A timezone offset from UTC in minutes.
     */
    public int originalTZOffsetInMinutes;//difference of tz to UTC in minutes
    public String userName;
    public String userImageUrl;
    public String userId;
    public String privacy;

    /**
     * Backing field for getId and setId.
     */
    public String _id;

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public DurationTypeEnum getDurationType() {
        // valueOf throws IllegalArgumentException for a name outside DurationTypeEnum and
        // NullPointerException when the field is null.
        return DurationTypeEnum.valueOf(durationType);
    }

    @Override
    public WorkoutIntensityEnum getIntensityType() {
        return WorkoutIntensityEnum.valueOf(intensityType);
    }

    @Override
    public String getIntensityType2() {
        return intensityType2;
    }

    @Override
    public DifficultyTypeEnum getDifficulty() {
        return difficulty;
    }

    @Override
    public WorkoutStepGroup[] getSteps() {
        return steps;
    }

    @Override
    public Date getTime() {
        return time;
    }

    @Override
    public Date getCreationTime() {
        return creationTime;
    }

    @Override
    public Date getUpdateTime() {
        return updateTime;
    }

    @Override
    public int getOriginalTZOffsetInMinutes() {
        return originalTZOffsetInMinutes;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getUserImageUrl() {
        return userImageUrl;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getPrivacy() {
        return privacy;
    }

    @Override
    public float getWorkoutDuration() {
        // Each step's length times its group's repeat count is added up, in seconds or in metres
        // by the workout's duration type.
        DurationTypeEnum durationTypeEnum = getDurationTypeEnum();
        float duration = 0f;

        for ( WorkoutStepGroup stepGroup : steps ) {
            int repeatCount = stepGroup.getRepeatCount();
            for ( WorkoutStep step : stepGroup.getWorkoutSteps() ) {
                Duration stepDuration = step.getDuration();
                if ( stepDuration != null ) {
                    // For UNKNOWN or manual no case matches, so steps that have a duration add
                    // nothing.
                    switch( durationTypeEnum ) {
                        case timeSec:
                            // Example: a group repeated 3 times with steps of 60 s and 30 s adds
                            // 180 + 90 = 270.
                            duration += stepDuration.getTimeSec() * repeatCount;
                            break;

                        case distanceKm: // convert to meters
                            // Example: a 1.5 km step repeated 2 times adds 1500 × 2 = 3000 metres.
                            duration += (stepDuration.getDistanceKm() * 1000f) * repeatCount;
                            break;

                    }
                }
                else {
                    // A step with no duration counts as 1 unit per repeat, whatever the duration
                    // type.
                    duration += repeatCount;
                }
            }
        }
        return duration;
    }

    @Override
    public float getWorkoutMaxIntensity() {
        // Starting at 0 means that if every ceiling is negative, or there are no steps, the result
        // is 0.
        float intensity = 0f;

        for ( WorkoutStepGroup stepGroup : steps ) {
            for ( WorkoutStep step : stepGroup.getWorkoutSteps() ) {
                // Only the upper bound of each range is compared.
                intensity = Math.max(step.getIntensityRange().getTo(), intensity);
            }
        }
        return intensity;
    }

    @Override
    public float getWorkoutMinIntensity() {
        // -1 marks that no step has been seen yet; with no steps the method returns -1.
        float intensity = -1f;
        for ( WorkoutStepGroup stepGroup : steps ) {
            for ( WorkoutStep step : stepGroup.getWorkoutSteps() ) {
                IntensityRange currentIntensity = step.getIntensityRange();
                // The first step replaces the marker with its ceiling. Example: ceilings 200, 150,
                // 250 give 200, then 150, then 150.
                if (intensity == -1f)  intensity = currentIntensity.getTo();
                // Like the maximum, this compares upper bounds, so it yields the lowest ceiling,
                // not the lowest lower bound.
                intensity = Math.min(currentIntensity.getTo(), intensity);
            }
        }
        return intensity;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public void setDurationType(DurationTypeEnum durationType) {
        // name() throws NullPointerException on a null argument, so this setter cannot clear the
        // field.
        this.durationType = durationType.name();
    }

    @Override
    public void setIntensityType(WorkoutIntensityEnum intensityType) {
        this.intensityType = intensityType.name();
    }

    @Override
    public void setIntensityType2(String intensityType2) {
        this.intensityType2 = intensityType2;
    }

    @Override
    public void setDifficulty(DifficultyTypeEnum difficulty) {
        this.difficulty = difficulty;
    }

    @Override
    public void setSteps(WorkoutStepGroup[] steps) {
        this.steps = steps;
    }

    @Override
    public void setTime(Date time) {
        this.time = time;
    }

    @Override
    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    @Override
    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public void setOriginalTZOffsetInMinutes(int originalTZOffsetInMinutes) {
        this.originalTZOffsetInMinutes = originalTZOffsetInMinutes;
    }

    @Override
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public void setUserImageUrl(String userImageUrl) {
        this.userImageUrl = userImageUrl;
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    public void setId(String id) {
        _id = id;
    }

    public DurationTypeEnum getDurationTypeEnum() {
        // Same conversion as getDurationType, with the same exceptions.
        return DurationTypeEnum.valueOf( durationType ); }

    public WorkoutIntensityEnum getIntensityTypeEnum() {
        // Same conversion as getIntensityType.
        return WorkoutIntensityEnum.valueOf( intensityType ); }

}
