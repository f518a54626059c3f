/*
 * Difficulty levels of a workout, used by TrainingWorkout.
 */
package com.zalrafen.shared.data.training;

public enum DifficultyTypeEnum {easy, medium, UNKNOWN, hard}
