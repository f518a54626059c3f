/*
 * Uploads ride summary files from two directories, one for saved rides and one for discarded
 * rides, with a flag telling the server which kind each file is. Each file is deleted once its
 * upload succeeds, and failed files remain for the next run. syncNow returns true when either
 * directory lists any file.
 */
package com.zalrafen.phone.ride.sync.handlers;

import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.sync.ServerSyncService;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.FileUtils;

import java.io.File;

public class SummarySyncHandler extends ServerSyncHandler {
    public SummarySyncHandler(ServerSyncService service) {
        super(service);
    }

    /**
     * saved is passed to uploadSummaryFile and is also included in the failure log.
     */
    private void uploadFilename(File path, final String filename, final boolean saved) {
        final File file = new File(path, filename);
        ZalrafenApi.uploadSummaryFile(service, file, new ZalrafenApi.RequestCompleted<Boolean>() {
            @Override
            public void RequestCompleted(Boolean result) {
                PhoneLog.i(service, "RidesSync", "Upload summary file succeeded [" + filename + "]");
                // Deletion happens only on success, so a failed file is sent again on the next
                // run.
                file.delete();//remove file after uploaded to server
            }

            @Override
            public void RequestFailed(String errorMessage) {
                PhoneLog.i(service, "RidesSync", "Upload summary file failed [" + filename + "] Error [" + errorMessage + "] saved [" + saved + "]");
            }
        }, saved);
    }
    
    @Override
    public void onDestroy() {

    }
    @Override
    public boolean syncNow() {
        boolean retVal = false;
        //upload summaries of saved rides
        File saved = new File(FileUtils.getSavedSummaryRidesDir(service));
        if (saved.isDirectory()) {
            String[] files = saved.list();
            // retVal is set from the saved directory and only raised by the discarded one; for
            // example, saved empty and discarded holding 2 files gives true.
            retVal = files.length > 0;
            for (String filename : files) {
                uploadFilename(saved, filename, true);
            }
        }
        //upload summaries of discarded rides
        File discarded = new File(FileUtils.getDiscardedSummaryRidesDir(service));
        if (discarded.isDirectory()) {
            String[] files = discarded.list();
            if(files.length > 0)
                retVal = true;
            for (String filename : files) {
                // false marks these summaries as belonging to discarded rides.
                uploadFilename(discarded, filename, false);
            }
        }
        return retVal;
    }
}
