/*
 * Holds a distance with long and short unit labels and renders it either rounded to a whole number
 * or with one decimal through UIUtils.formatDec. The choice is set by formatType, which is fixed
 * when the object is built.
 */
package com.zalrafen.phone.ride.utils;

public class FormattedDistance {

    public static final int INTEGER_TYPE = 0;
    public static final int FLOAT_TYPE = 1;
    public final int formatType;

    public float distance;
    public String longUnits;
    public String shortUnits;

    public FormattedDistance(float distance, int formatType, String longUnits, String shortUnits) {
        this.formatType = formatType;
        this.distance = distance;
        this.longUnits = longUnits;
        this.shortUnits = shortUnits;
    }

    public float getDistance() {
        return distance;
    }

    public String getDistanceAsString() {
        // Math.round on a float rounds half up, so 2.5 shows as "3" and 12.46 shows as "12".
        if (formatType == INTEGER_TYPE) {
            return ""+Math.round(distance);
        }
        return UIUtils.formatDec(distance, 1);
    }

    public String getLongText() {
        if (formatType == INTEGER_TYPE) {
            // The long form puts a space before the unit, while getShortText attaches the unit
            // directly.
            return ""+Math.round(distance)+" "+longUnits;
        }
        return UIUtils.formatDec(distance, 1)+ " "+longUnits;
    }

    public String getShortText() {
        if (formatType == INTEGER_TYPE) {
            return ""+Math.round(distance)+shortUnits;
        }
        return UIUtils.formatDec(distance, 1)+shortUnits;
    }

    public String getShortUnits() {
        return shortUnits;
    }
}
