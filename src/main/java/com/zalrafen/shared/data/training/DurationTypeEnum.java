/*
 * Ways a workout measures step length; timeSec and distanceKm match the Duration field names.
 */
package com.zalrafen.shared.data.training;

public enum DurationTypeEnum {timeSec, distanceKm, UNKNOWN, manual}
