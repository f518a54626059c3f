/*
 * Read and write contract for one workout: its description, duration and intensity kinds,
 * difficulty, grouped steps, timestamps and owner details. It ends with three totals computed from
 * the steps.
 */
package com.zalrafen.shared.data.training;

import java.util.Date;

public interface IWorkout {
    String getId();

    String getName();

    String getDescription();

    DurationTypeEnum getDurationType();

    WorkoutIntensityEnum getIntensityType();

    /**
     * A second intensity field, a free string next to the enum-typed intensity.
     */
    String getIntensityType2();

    DifficultyTypeEnum getDifficulty();

    WorkoutStepGroup[] getSteps();

    Date getTime();

    Date getCreationTime();

    Date getUpdateTime();

    int getOriginalTZOffsetInMinutes();

    String getUserName();

    String getUserImageUrl();

    String getUserId();

    String getPrivacy();

    void setName(String name);

    void setDescription(String description);

    void setDurationType(DurationTypeEnum durationType);

    void setIntensityType(WorkoutIntensityEnum intensityType);

    void setIntensityType2(String intensityType2);

    void setDifficulty(DifficultyTypeEnum difficulty);

    void setSteps(WorkoutStepGroup[] steps);

    void setTime(Date time);

    void setCreationTime(Date creationTime);

    void setUpdateTime(Date updateTime);

    void setOriginalTZOffsetInMinutes(int originalTZOffsetInMinutes);

    void setUserName(java.lang.String userName);

    void setUserImageUrl(java.lang.String picUrl);

    void setUserId(String userId);

    void setPrivacy(String privacy);

    /**
     * The last three methods are derived from the step groups, not stored.
     */
    float getWorkoutDuration();

    float getWorkoutMaxIntensity();

    float getWorkoutMinIntensity();
}
