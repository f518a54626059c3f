package com.zalrafen.phone.ride.sync.handlers

import com.zalrafen.phone.ride.managers.IProfileManager
import com.zalrafen.phone.ride.managers.ManagerFactory
import com.zalrafen.phone.ride.sync.ServerSyncService
import com.zalrafen.phone.ride.utils.Callback
import com.zalrafen.phone.ride.utils.ZalrafenApi

class ProfileSyncHandler(service: ServerSyncService) : ServerSyncHandler(service) {

    val profileManager: IProfileManager = ManagerFactory.getProfileManager()

    /**
     * Returns false when the profile needs no sync, true once the upload request has been sent;
     * the result of the upload arrives later through the callback.
     */
    override fun syncNow(): Boolean {
        if (!profileManager.isRequireToSync())
            return false // no need to sync, profile is up to date

        // The timestamp is captured before the request so a profile change made while the upload
        // is in flight can be detected afterwards.
        val updateTime = profileManager.getLastUpdateTimestamp()

        ZalrafenApi.sendProfileToServer(service, object: Callback<Void>() {
            override fun onSuccess(data: Void?) {
                // serverUpdateComplete gets the timestamp taken before sending, so a newer local
                // edit leaves the profile still needing sync.
                if (!profileManager.serverUpdateComplete(updateTime)) {
                    // profile was updated since start of update request, re-schedule sync
                    service.scheduleSync()
                }
            }

            override fun onError(statusCode: Int, e: Exception?) {
                // an error occured, re-schedule sync
                service.scheduleSync()
            }
        })

        return true
    }

    override fun onDestroy() {
    }
}
