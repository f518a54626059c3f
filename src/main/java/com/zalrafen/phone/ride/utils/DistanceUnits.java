/*
 * Pairs each distance unit with its measurement system name, metric or imperial.
 */
package com.zalrafen.phone.ride.utils;

public enum DistanceUnits {
    METERS("metric"),
    MILES("imperial");

    public final String unitText;

    DistanceUnits(String s) {
        unitText = s;
    }

    public String getUnitText() {
        return unitText;
    }
}
