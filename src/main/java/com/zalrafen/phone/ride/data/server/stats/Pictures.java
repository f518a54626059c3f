package com.zalrafen.phone.ride.data.server.stats;

import com.zalrafen.shared.utils.SimpleGSON;

/**
 * Picture counts for a period: average, number of rides and total, from the
 * same-named JSON keys.
 */
public class Pictures {
    /**
     * The NameOverride keys, not the field names, must match the server's JSON.
     */
    @SimpleGSON.NameOverride("avg")
    public int avg;
    @SimpleGSON.NameOverride("rides")
    public int rides;
    @SimpleGSON.NameOverride("total")
    public int total;
}
