/*
 * Base for the sync handlers; it holds the owning service, which they use as a Context for logging
 * and requests and to call scheduleSync or syncError.
 */
package com.zalrafen.phone.ride.sync.handlers;

import com.zalrafen.phone.ride.sync.ServerSyncService;

public abstract class ServerSyncHandler implements ISyncHandler {
    public final ServerSyncService service;
    public ServerSyncHandler(ServerSyncService service) {
        this.service = service;
    }
}
