package com.zalrafen.phone.ride.data.server.stats;

import com.zalrafen.shared.utils.SimpleGSON;

/**
 * Distance (metres) totals for a period: average, number of rides and total, from the
 * same-named JSON keys.
 */
public class TotalDistanceMeters {
    /**
     * Average and total are doubles, so fractional metres are kept; rides is a whole count.
     */
    @SimpleGSON.NameOverride("avg")
    public double avg;
    @SimpleGSON.NameOverride("rides")
    public int rides;
    @SimpleGSON.NameOverride("total")
    public double total;
}
