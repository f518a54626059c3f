/*
 * Wraps one stored workout document as an IWorkoutEntity, reading and writing each field through
 * the base class's typed getters and setValue under the keys named by Properties. Steps are held
 * twice: as a JSON string under stepsData and as a parsed array cached in the steps field, which
 * setSteps and getSteps keep in step. fromTrainingWorkout copies a workout in and saves,
 * getGlassesWorkout copies the stored fields back out into a new workout, and the getWorkout*
 * methods derive totals from the cached steps.
 */
package com.zalrafen.phone.ride.data.repository.couchbase;

import com.zalrafen.phone.ride.data.repository.IWorkoutEntity;
import com.zalrafen.shared.data.training.DifficultyTypeEnum;
import com.zalrafen.shared.data.training.Duration;
import com.zalrafen.shared.data.training.DurationTypeEnum;
import com.zalrafen.shared.data.training.IntensityRange;
import com.zalrafen.shared.data.training.TrainingWorkout;
import com.zalrafen.shared.data.training.WorkoutIntensityEnum;
import com.zalrafen.shared.data.training.WorkoutStep;
import com.zalrafen.shared.data.training.WorkoutStepGroup;

import java.util.Date;

public class CBWorkoutEntity extends CBEntity implements IWorkoutEntity {

    /**
     * Constant names are used verbatim as document keys (the repository's view mappers read them
     * with name()), so renaming a constant changes which stored field is read and leaves values in
     * existing documents under the old key.
     */
    public enum Properties
    {
        stepsData, durationType, intensityType, name, userName, updateTime, difficulty, privacy, userImageUrl, description, onGlasses, time, userId, intensityType2,
        creationTime, originalTZOffsetInMinutes, onServer, glassesRequireUpdate
    }

    // Cached copy of the steps, parsed lazily from the stored JSON
    public WorkoutStepGroup[] steps;

    public CBWorkoutEntity(DocumentData documentData) {
        super(documentData);
    }

    /**
     * Copies the descriptive fields and steps from the given workout, then saves once at the end
     * so all of them are written together. The id and the onGlasses, onServer and
     * glassesRequireUpdate flags are not copied, so this entity keeps its own identity and sync
     * state.
     */
    @Override
    public void fromTrainingWorkout(TrainingWorkout fromWorkout)
    {
        setUpdateTime(fromWorkout.getUpdateTime());
        setUserImageUrl(fromWorkout.getUserImageUrl());
        setPrivacy(fromWorkout.getPrivacy());
        setDifficulty(fromWorkout.getDifficulty());
        setIntensityType(fromWorkout.getIntensityType());
        setTime(fromWorkout.getTime());
        setDescription(fromWorkout.getDescription());
        setUserId(fromWorkout.getUserId());
        setName(fromWorkout.getName());
        setUserName(fromWorkout.getUserName());
        setIntensityType2(fromWorkout.getIntensityType2());
        setCreationTime(fromWorkout.getCreationTime());
        setDurationType(fromWorkout.getDurationType());
        setOriginalTZOffsetInMinutes(fromWorkout.getOriginalTZOffsetInMinutes());
        setSteps(fromWorkout.getSteps());

        this.save();
    }

    @Override
    public Date getCreationTime() {
        return getDate(Properties.creationTime);
    }

    @Override
    public String getDescription() {
        return getString(Properties.description);
    }

    /**
     * Like the other enum getters, hands getEnum the full list of values to match against and
     * UNKNOWN as the default.
     */
    @Override
    public DifficultyTypeEnum getDifficulty() {
        return getEnum(DifficultyTypeEnum.values(),Properties.difficulty, DifficultyTypeEnum.UNKNOWN);
    }

    @Override
    public DurationTypeEnum getDurationType() {
        return getEnum(DurationTypeEnum.values(), Properties.durationType, DurationTypeEnum.UNKNOWN);
    }

    /**
     * Builds a new TrainingWorkout from the stored fields, the reverse of fromTrainingWorkout but
     * also carrying the id; the three sync flags are left out. Steps come through getSteps, so
     * stepsData is parsed here if the cache is still empty.
     */
    @Override
    public TrainingWorkout getGlassesWorkout() {
        TrainingWorkout workout = new TrainingWorkout();
        workout.setId(getId());
        workout.setUpdateTime(getUpdateTime());
        workout.setUserImageUrl(getUserImageUrl());
        workout.setPrivacy(getPrivacy());
        workout.setDifficulty(getDifficulty());
        workout.setIntensityType(getIntensityType());
        workout.setTime(getTime());
        workout.setDescription(getDescription());
        workout.setUserId(getUserId());
        workout.setName(getName());
        workout.setUserName(getUserName());
        workout.setIntensityType2(getIntensityType2());
        workout.setCreationTime(getCreationTime());
        workout.setDurationType(getDurationType());
        workout.setOriginalTZOffsetInMinutes(getOriginalTZOffsetInMinutes());
        workout.setSteps(getSteps());

        return workout;
    }

    @Override
    public WorkoutIntensityEnum getIntensityType() {
        return getEnum(WorkoutIntensityEnum.values(), Properties.intensityType, WorkoutIntensityEnum.UNKNOWN);
    }

    @Override
    public String getIntensityType2() {
        return getString(Properties.intensityType2);
    }

    @Override
    public String getName() {
        return getString(Properties.name);
    }

    @Override
    public int getOriginalTZOffsetInMinutes() {
        return getInt(Properties.originalTZOffsetInMinutes);
    }

    @Override
    public String getPrivacy() {
        return getString(Properties.privacy);
    }

    /**
     * Parses stepsData only while the cache is null; a null parse result leaves the cache null, so
     * parsing is tried again on the next call. Once filled, the cache is returned as is and is
     * replaced only through setSteps.
     */
    @Override
    public WorkoutStepGroup[] getSteps() {
        if (steps == null)
        {
            steps = mGson.fromJson(getString(Properties.stepsData), WorkoutStepGroup[].class);
        }
        return steps;
    }

    @Override
    public Date getTime() {
        return getDate(Properties.time);
    }

    @Override
    public Date getUpdateTime() {
        return getDate(Properties.updateTime);
    }

    @Override
    public String getUserId() {
        return getString(Properties.userId);
    }

    @Override
    public String getUserImageUrl() {
        return getString(Properties.userImageUrl);
    }

    @Override
    public String getUserName() {
        return getString(Properties.userName);
    }

    /**
     * Sums each step's duration times its group's repeat count, reading seconds for timeSec
     * workouts and kilometres times 1000 for distanceKm workouts, so the unit of the result
     * follows the duration type. For any other duration type, steps that have a duration add
     * nothing. Example: a timeSec group repeated 3 times with steps of 60 and 30 seconds gives
     * 3*60 + 3*30 = 270.
     */
    @Override
    public float getWorkoutDuration()
    {
        float timeSec = 0;
        DurationTypeEnum durationType = getDurationType();
        WorkoutStepGroup[] groups = getSteps();
        // With no parsed steps the total is 0.
        if (groups == null) { return timeSec; }
        for (WorkoutStepGroup group: groups) {
            int repeatCount = group.getRepeatCount();
            WorkoutStep[] steps2 = group.getWorkoutSteps();
            for (WorkoutStep step: steps2) {
                Duration dur = step.getDuration();
                if (dur != null) {
                    switch (durationType) {
                        case timeSec:
                            timeSec += (float) dur.getTimeSec() * repeatCount;
                            break;
                        case distanceKm:
                            timeSec += 1000 * dur.getDistanceKm() * repeatCount;
                            break;
                        default:
                            break;
                    }
                } else {
                    // A step without a duration counts as one unit per repetition, whatever the
                    // duration type.
                    timeSec += repeatCount;
                }
            }
        }
        return timeSec;
    }

    /**
     * Returns the largest upper bound (getTo) of every step's intensity range. Starting at 0 means
     * a missing step list gives 0 and the result is never below 0. Example: upper bounds 80, 60
     * and 95 give 95.
     */
    @Override
    public float getWorkoutMaxIntensity()
    {
        float maxIntens = 0;
        WorkoutStepGroup[] groups = getSteps();
        if (groups == null) { return maxIntens; }
        for (WorkoutStepGroup group: groups) {
            WorkoutStep[] steps2 = group.getWorkoutSteps();
            for (WorkoutStep step: steps2) {
                IntensityRange ir = step.getIntensityRange();
                maxIntens = Math.max(ir.getTo(), maxIntens);
            }
        }
        return maxIntens;
    }

    /**
     * Returns the smallest upper bound (getTo) among all steps, using -1 to mean nothing seen yet;
     * -1 is also what comes back when there are no steps. Example: upper bounds 80, 60 and 95 seed
     * the minimum with 80, then yield 60.
     */
    @Override
    public float getWorkoutMinIntensity()
    {
        float minIntens = -1;
        WorkoutStepGroup[] groups = getSteps();
        if (groups == null) { return minIntens; }
        for (WorkoutStepGroup group: groups) {
            WorkoutStep[] steps2 = group.getWorkoutSteps();
            for (WorkoutStep step: steps2) {
                IntensityRange ir = step.getIntensityRange();
                // The first step replaces the sentinel, so -1 cannot win the Math.min that
                // follows.
                if (minIntens == -1) { minIntens = ir.getTo(); }
                minIntens = Math.min(ir.getTo(), minIntens);
            }
        }
        return minIntens;
    }

    /**
     * Set by the repository when a workout already on the glasses receives a different updateTime,
     * and read under the same key by its requireUpdateView mapper.
     */
    @Override
    public boolean isGlassesRequireUpdate() {
        return getBoolean(Properties.glassesRequireUpdate);
    }

    /**
     * The onGlasses and onServer flags decide which of the repository's two list views include
     * this document.
     */
    @Override
    public boolean isOnGlasses() {
        return getBoolean(Properties.onGlasses);
    }

    @Override
    public boolean isOnServer() {
        return getBoolean(Properties.onServer);
    }

    @Override
    public void setCreationTime(Date creationTime) {
        setValue(Properties.creationTime, creationTime);
    }

    @Override
    public void setDescription(String description) {
        setValue(Properties.description, description);
    }

    @Override
    public void setDifficulty(DifficultyTypeEnum difficulty) {
        setValue(Properties.difficulty, difficulty);
    }

    @Override
    public void setDurationType(DurationTypeEnum durationType) {
        setValue(Properties.durationType, durationType);
    }

    @Override
    public void setGlassesRequireUpdate(boolean require) {
        setValue(Properties.glassesRequireUpdate, require);
    }

    @Override
    public void setIntensityType(WorkoutIntensityEnum intensityType) {
        setValue(Properties.intensityType, intensityType);
    }

    @Override
    public void setIntensityType2(String intensityType2) {
        setValue(Properties.intensityType2, intensityType2);
    }

    @Override
    public void setName(String name) {
        setValue(Properties.name, name);
    }

    @Override
    public void setOnGlasses(boolean onGlasses) {
        setValue(Properties.onGlasses, onGlasses);
    }

    @Override
    public void setOnServer(boolean onServer) {
        setValue(Properties.onServer, onServer);
    }

    @Override
    public void setOriginalTZOffsetInMinutes(int originalTZOffsetInMinutes) {
        setValue(Properties.originalTZOffsetInMinutes, originalTZOffsetInMinutes);
    }

    @Override
    public void setPrivacy(String privacy) {
        setValue(Properties.privacy, privacy);
    }

    /**
     * Updates the cache and the stored JSON together so a later getSteps does not see an outdated
     * cache; writing the public steps field directly changes only the cache and not the document.
     */
    @Override
    public void setSteps(WorkoutStepGroup[] steps) {
        this.steps = steps;
        setValue(Properties.stepsData, mGson.toJson(this.steps));
    }

    @Override
    public void setTime(Date time) {
        setValue(Properties.time, time);
    }

    @Override
    public void setUpdateTime(Date updateTime) {
        setValue(Properties.updateTime, updateTime);
    }

    @Override
    public void setUserId(String userId) {
        setValue(Properties.userId, userId);
    }

    @Override
    public void setUserImageUrl(String userImageUrl) {
        setValue(Properties.userImageUrl, userImageUrl);
    }

    @Override
    public void setUserName(String userName) {
        setValue(Properties.userName, userName);
    }
}
