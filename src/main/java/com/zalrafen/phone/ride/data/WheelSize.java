/*
 * Wheel size option holding display text, a tire size label and a circumference, compared by tire
 * size and circumference only.
 */
package com.zalrafen.phone.ride.data;

import com.zalrafen.utilities.Keep;

@Keep
public class WheelSize {
    public String displayText;
    public String tireSize;
    public double wheelCircumference;


    public WheelSize(){}


    public WheelSize(double circumference, String displayText, String size) {
        wheelCircumference = circumference;
        this.displayText = displayText;
        tireSize = size;
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj instanceof WheelSize) && (obj!=null)){
            WheelSize wheelSize = (WheelSize) obj;
            // Circumference must match exactly as a double; displayText is ignored.
            return (wheelSize.tireSize.equals(tireSize)) && (wheelSize.wheelCircumference == wheelCircumference);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Circumference is truncated, e.g. 2.105 adds 2.
        return tireSize.hashCode() + (int)wheelCircumference;
    }
}
