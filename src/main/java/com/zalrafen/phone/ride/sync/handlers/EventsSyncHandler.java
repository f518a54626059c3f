/*
 * Uploads every file in the events directory to the analytics endpoint and deletes each file only
 * after the server confirms it. A failed upload leaves its file in place for the next run. Each
 * file is sent asynchronously, and syncNow does not wait for the results.
 */
package com.zalrafen.phone.ride.sync.handlers;

import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.sync.ServerSyncService;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.FileUtils;

import java.io.File;

public class EventsSyncHandler extends ServerSyncHandler {

    public EventsSyncHandler(ServerSyncService service) {
        super(service);
    }

    /**
     * fileName is a bare name returned by File.list, so the full path is rebuilt by joining it to
     * the events directory with "/".
     */
    private void uploadEventsFile(final String fileName) {
        String absFilePath = FileUtils.getEventsDir(service) + "/" + fileName;
        final File file = new File(absFilePath);

        ZalrafenApi.uploadAnalyticEvents(service, file, new ZalrafenApi.RequestCompleted<Boolean>() {
            @Override
            public void RequestFailed(String errorMessage) {
                PhoneLog.e(service, "CommunicationServer",
                        "Failed to upload events file "+  fileName + " to server with error: " + errorMessage);
            }

            @Override
            public void RequestCompleted(Boolean result) {
                PhoneLog.i(service, "CommunicationServer",
                        "Upload events file " + fileName + " to server succeeded");
                // Deletion happens only in the success callback; on failure the file stays and is
                // uploaded again on a later run.
                file.delete();
            }
        });
    }

    @Override
    public void onDestroy() {

    }
    @Override
    public boolean syncNow() {
        File eventsDir = new File(FileUtils.getEventsDir(service));
        // When the path is not a directory nothing is uploaded, yet true is still returned; false
        // comes only from an existing directory that is empty or cannot be listed.
        if (eventsDir.isDirectory()) {
            String[] fileNames = eventsDir.list();
            if(fileNames == null || fileNames.length == 0)
                return false;
            for (String eventsFileName : fileNames) {
                uploadEventsFile(eventsFileName);
            }
        }
        return true;
    }
}
