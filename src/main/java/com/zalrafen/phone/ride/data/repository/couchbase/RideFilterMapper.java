/*
 * Indexes ride documents by a time key for either the pending-post list or the posted list, chosen
 * by the filterByPending flag given to the constructor.
 */
package com.zalrafen.phone.ride.data.repository.couchbase;

import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.zalrafen.phone.ride.data.repository.IRideEntity;

import java.util.Map;

public class RideFilterMapper implements Mapper {
    private final CBRidesRepository repository;
    private final boolean filterByPending;
    public RideFilterMapper(CBRidesRepository ridesRepository, boolean filterByPending) {
        this.repository = ridesRepository;
        this.filterByPending = filterByPending;
    }

    @Override
    public void map(Map<String, Object> map, Emitter emitter) {
        Object status = map.get(CBRideEntity.Properties.status.name());
        if (status!= null) {
            // A status string that matches no Status name is treated as PENDING_POST; a document
            // with no status is never emitted.
            IRideEntity.Status statusEnum = IRideEntity.Status.PENDING_POST;
            for (IRideEntity.Status stat : IRideEntity.Status.values()) {
                if (stat.name().equals(status)) {
                    statusEnum = stat;
                    break;
                }
            }
            if (statusEnum != IRideEntity.Status.DELETED && statusEnum != IRideEntity.Status.DISCARDED) {
                // DELETED and DISCARDED rides go to neither view; every other ride goes to exactly
                // one of the two, depending on filterByPending.
                if ((filterByPending && statusEnum == IRideEntity.Status.PENDING_POST) ||
                        (!filterByPending && statusEnum != IRideEntity.Status.PENDING_POST)) {
                    // The key falls back from rideStartLocalTime to updateTime to the current
                    // time, so a ride with neither property sorts by when the map ran.
                    Object updateTime = map.get(CBRideEntity.Properties.rideStartLocalTime.name());
                    if (updateTime == null) {
                        updateTime = map.get(CBRideEntity.Properties.updateTime.name());
                    }
                    if (updateTime == null) {
                        updateTime = System.currentTimeMillis();
                    }
                    emitter.emit(updateTime, map);
                }
            }
        }
    }
}
