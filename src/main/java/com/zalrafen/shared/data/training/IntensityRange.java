package com.zalrafen.shared.data.training;

/**
 * Intensity bounds of one workout step, in the unit of the workout's intensity type.
 */
public class IntensityRange {
    /**
     * Nothing here checks that from is at most to; the no-arg constructor leaves both at 0.
     */
    public float from;
    public float to;

    public IntensityRange() {
    }

    public IntensityRange(float from, float to) {
        this.from = from;
        this.to = to;
    }

    public float getFrom() {
        return from;
    }

    public float getTo() {
        return to;
    }
}
