/*
 * Units or scales that a workout's intensity values are given in.
 */
package com.zalrafen.shared.data.training;

public enum WorkoutIntensityEnum {powerW, powerPercentageFtp, powerZones, hrBpm, hrZones, speedKph, cadenceRpm, UNKNOWN}
