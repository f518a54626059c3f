/*
 * Holds maximum values and a moving-time figure mapped from server JSON through
 * SimpleGSON.NameOverride. Most keys are snake_case and differ from the field names, while
 * cadenceMax keeps its own name. Getters and setters only read and write the public fields.
 */
package com.zalrafen.phone.ride.data.server.stats;

import com.zalrafen.shared.utils.SimpleGSON;

import java.util.HashMap;
import java.util.Map;

public class Max {
    @SimpleGSON.NameOverride("cadenceMax")
    public int cadenceMax;
    /**
     * Read from key "hr_max"; an int that stays 0 when unset.
     */
    @SimpleGSON.NameOverride("hr_max")
    public int hrMax;
    /**
     * A single int here, whereas StatsData maps the same key name to a MovingTimeSec object.
     */
    @SimpleGSON.NameOverride("moving_time_sec")
    public int movingTimeSec;
    @SimpleGSON.NameOverride("power_max")
    public int powerMax;
    /**
     * The only double, so fractional values keep their decimals.
     */
    @SimpleGSON.NameOverride("speed_max_kph")
    public double speedMaxKph;
    /**
     * Getter returns this live map; a repeated name in setAdditionalProperty replaces the earlier
     * value.
     */
    public Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     *
     * @return
     * The cadenceMax
     */
    public int getCadenceMax() {
        return cadenceMax;
    }

    /**
     *
     * @param cadenceMax
     * The cadenceMax
     */
    public void setCadenceMax(int cadenceMax) {
        this.cadenceMax = cadenceMax;
    }

    /**
     *
     * @return
     * The hrMax
     */
    public int getHrMax() {
        return hrMax;
    }

    /**
     *
     * @param hrMax
     * The hr_max
     */
    public void setHrMax(int hrMax) {
        this.hrMax = hrMax;
    }

    /**
     *
     * @return
     * The movingTimeSec
     */
    public int getMovingTimeSec() {
        return movingTimeSec;
    }

    /**
     *
     * @param movingTimeSec
     * The moving_time_sec
     */
    public void setMovingTimeSec(int movingTimeSec) {
        this.movingTimeSec = movingTimeSec;
    }

    /**
     *
     * @return
     * The powerMax
     */
    public int getPowerMax() {
        return powerMax;
    }

    /**
     *
     * @param powerMax
     * The power_max
     */
    public void setPowerMax(int powerMax) {
        this.powerMax = powerMax;
    }

    /**
     *
     * @return
     * The speedMaxKph
     */
    public double getSpeedMaxKph() {
        return speedMaxKph;
    }

    /**
     *
     * @param speedMaxKph
     * The speed_max_kph
     */
    public void setSpeedMaxKph(double speedMaxKph) {
        // Stores the value as given, with no rounding or range check.
        this.speedMaxKph = speedMaxKph;
    }

    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }
}
