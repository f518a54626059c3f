/*
 * Holds an avg, rides and total triple mapped from same-named JSON keys through
 * SimpleGSON.NameOverride, with getters and setters over the public fields. Unset ints stay 0. No
 * method here derives avg from total and rides, so each holds what the source supplied.
 */
package com.zalrafen.phone.ride.data.server.stats;

import com.zalrafen.shared.utils.SimpleGSON;

import java.util.HashMap;
import java.util.Map;

public class MovingTimeSec {
    @SimpleGSON.NameOverride("avg")
    public int avg;
    @SimpleGSON.NameOverride("rides")
    public int rides;
    @SimpleGSON.NameOverride("total")
    public int total;
    /**
     * Getter returns this live map; setAdditionalProperty replaces any value under an existing
     * name.
     */
    public Map<String, Object> additionalProperties = new HashMap<>();

    /**
     *
     * @return
     * The avg
     */
    public int getAvg() {
        // Zero also when avg was never set.
        return avg;
    }

    /**
     *
     * @param avg
     * The avg
     */
    public void setAvg(int avg) {
        this.avg = avg;
    }

    /**
     *
     * @return
     * The rides
     */
    public int getRides() {
        return rides;
    }

    /**
     *
     * @param rides
     * The rides
     */
    public void setRides(int rides) {
        this.rides = rides;
    }

    /**
     *
     * @return
     * The total
     */
    public int getTotal() {
        return total;
    }

    /**
     *
     * @param total
     * The total
     */
    public void setTotal(int total) {
        this.total = total;
    }

    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }
}
