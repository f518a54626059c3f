/*
 * Handles ride broadcasts from the glasses: the list of unsynced rides, download progress, the
 * downloaded ride bytes, and notices of new rides. A list reply is matched against pending-post
 * ride entities in the repository. Entries the glasses no longer hold are deleted, and newly seen
 * files are marked pending. A downloaded ride is written as a zip into a per-ride pending
 * directory, and results go to two optional listeners. Ride bytes that arrive while the receiver
 * is inactive are dropped; requestRideFromGlasses sets it active.
 */
package com.zalrafen.phone.ride.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalrafen.phone.ride.bt.service.AndroidBtManagerService;
import com.zalrafen.phone.ride.data.repository.IQueryEnumerator;
import com.zalrafen.phone.ride.data.repository.IRideEntity;
import com.zalrafen.phone.ride.data.repository.IRidesRepository;
import com.zalrafen.phone.ride.data.repository.couchbase.CouchManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.FileUtils;
import com.zalrafen.shared.events.common.EvsMsg;
import com.zalrafen.shared.events.fromGlasses.EvsOutMsg;
import com.zalrafen.shared.events.toGlasses.RideActivitySummaryRequestEvent;
import com.zalrafen.shared.events.toGlasses.RideUnsyncedActivitiesRequestEvent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RideBroadcastReceiver extends EvsBroadcastReceiver {
  public static final String ACTION_DOWNLOAD_ID = "com.zalrafen.phone.ride.download";
  public static final String ACTION_LIST_ID = "com.zalrafen.phone.ride.list";
  public static final String ACTION_NEW_RIDE_ID = "com.zalrafen.phone.ride.new";

  public static final String RIDE_FILENAME_RECEIVED = "Ride_Summary_Zip_Path";

  public static final String TAG = "RideBroadcastReceiver";

  public RideReceivedListener rideListener;
  public RidesListReceivedListener ridesListListener;

  public boolean generateMapWhenDone;

  /**
   * The trailing slash lets callers use the result as a directory, e.g. "<pending dir>r17/".
   */
  private String getPendingRideDir(String rideId){
    return FileUtils.getPendingSyncRidesDir(activity) + rideId + "/";
  }

  public RideBroadcastReceiver(Activity activity) {
    this(activity, null);
  }
  public RideBroadcastReceiver(Activity activity, RideReceivedListener rideListener) {
    super(activity, new String[]{ACTION_DOWNLOAD_ID, ACTION_LIST_ID, ACTION_NEW_RIDE_ID});
    this.rideListener = rideListener;
  }


  @Override
  public void onReceive(final Context context, Intent intent) {
    EvsMsg.createInIntent(intent);
    String action = intent.getAction();

    switch (action) {
      case ACTION_DOWNLOAD_ID:
        // A download broadcast carries either the final ride bytes or progress counters; missing
        // counters default to 0.
        byte[] bytes = EvsMsg.getBinData(intent);
        if (bytes != null){
          onRideReceived(bytes);
        }
        else {
          if (rideListener != null) {
            final long curr = intent.getLongExtra("progress", 0);
            final long total = intent.getLongExtra("total", 0);
            rideListener.onRideProgress(curr, total);
          }
        }
        break;
      case ACTION_LIST_ID:
        ridesListReceived(context, intent);
        break;
      case ACTION_NEW_RIDE_ID:
        // A new-ride notice asks for the unsynced list again, and the reply comes back as
        // ACTION_LIST_ID.
        queryRidesFromGlasses();
        break;
    }

  }

  public void queryRidesFromGlasses(){
    RideUnsyncedActivitiesRequestEvent ev = new RideUnsyncedActivitiesRequestEvent();
    AndroidBtManagerService.sendMessageToGlasses(activity, ev);
  }

  public void queryRidesFromServer(final ZalrafenApi.RequestCompleted<java.util.List<IRideEntity>> callback) {
    // The list listener is only told that server rides arrived; the list itself goes to the
    // callback.
    ZalrafenApi.queryLatestRides(activity, new ZalrafenApi.RequestCompleted<java.util.List<IRideEntity>>() {
      @Override
      public void RequestFailed(String reason) {
        Log.d(TAG, "queryRidesFromServer#requestFailed: " + reason);
        if (callback != null) callback.RequestFailed(reason);
      }

      @Override
      public void RequestCompleted(java.util.List<IRideEntity> o) {
        if (ridesListListener != null) {
          ridesListListener.onNewRidesFromServer();
        }
        if (callback != null) callback.RequestCompleted(o);
      }
    });
  }

  public void requestRideFromGlasses(Context context, String filename){
    setActive(true);
    AndroidBtManagerService.sendMessageToGlasses(context, new RideActivitySummaryRequestEvent(filename));
  }

  private void ridesListReceived(final Context context, final Intent intent) {
    try {
      String sFiles = EvsOutMsg.extractContentString(EvsMsg.getJsonData(intent));

      String[] files;

      Set<String> fileList = new HashSet<>();

      if (sFiles == null) {
        handleRidesListReceived(context, null);
        return;
      }

      // The content is a quoted, semicolon-separated list. For example, "\"a.zip;b.zip;\"" loses
      // its quotes and splits into a.zip and b.zip. Empty pieces are dropped, and duplicates
      // collapse in the set.
      sFiles = sFiles.replace("\"", "").trim();
      files = sFiles.isEmpty() ? new String[]{} : sFiles.split(";");

      for (String f : files) {
        if (f != null && !f.isEmpty()) {
          fileList.add(f);
        }
      }
      handleRidesListReceived(context, fileList);
    } catch (Exception e) {
      e.printStackTrace();
      // Parse failures are handled the same way as a missing list.
      handleRidesListReceived(context, null);
    }
  }

  private void handleRidesListReceived(final Context context, Set<String> fileList){
    // an empty list still drops the pending rides the glasses no longer have
    if (fileList == null) {
      Log.d(TAG, "handleRidesListReceived: No rides available for syncing");
      if (ridesListListener != null) {
        ridesListListener.onNewRidesFromGlasses(null);
      }
      return;
    }
    ManagerFactory.getBtService().updateNotification();

    final List<IRideEntity> l = new ArrayList<>();

    IRidesRepository rr = CouchManager.instance.getRidesRepository();

    IQueryEnumerator<IRideEntity> pendingRides = rr.getPendingPostRidesQuery().run();

    // A pending entity whose filename is in the list is taken out of the set, so it is not
    // reported again. A pending entity missing from the list is deleted, and entities from the
    // query with another status are skipped.
    for (IRideEntity re : pendingRides) {
      if (re.getStatus() != IRideEntity.Status.PENDING_POST) {
        continue;
      }
      if (!fileList.remove(re.getPendingUploadFilename())) {
        re.delete();
      }
    }

    // left with new files we didn't know of
    for (String filename : fileList) {
      // Only files without a pending entity reach the listener. An UNKNOWN status becomes
      // PENDING_POST, while any other status is kept.
      IRideEntity re = rr.getRideEntityByFilename(filename);
      if (re.getStatus() == IRideEntity.Status.UNKNOWN) {
        re.setStatus(IRideEntity.Status.PENDING_POST);
      }
      l.add(re);
    }

    if (ridesListListener != null) {
      ridesListListener.onNewRidesFromGlasses(l);
    }
    Log.d(TAG, "handleRidesListReceived: generating outes list");

  }

  public void setRidesListListener(RidesListReceivedListener ridesListListener) {
    this.ridesListListener = ridesListListener;
  }

  private void onRideReceived(final byte[] rideBytes) {
    // The entity id comes from the hosting activity's launch intent, not from the broadcast;
    // without it the bytes are ignored.
    String idStr = activity.getIntent().getStringExtra("com.zalrafen.phone.RidePostActivity.rideEntityId");

    if (idStr == null) {
      return;
    }

    IRidesRepository rr = CouchManager.instance.getRidesRepository();
    IRideEntity re = rr.getEntityById(idStr);

    String filename = re.getPendingUploadFilename();
    File f = filename == null ? null : new File(filename);

    // The ride id is the file's base name with ".zip" removed, e.g. "/x/r17.zip" gives "r17",
    // which also names the pending directory.
    String rideId = f == null ? null : f.getName().replace(".zip", "");

    String rideEntityId = rideId;

    if (rideEntityId == null || filename == null) {
      if (rideListener != null) {
        rideListener.onRideDownloadFailed();
      }
      return;
    }

    // The active flag is set by requestRideFromGlasses; bytes arriving while it is off are
    // discarded without notifying the listener.
    if (!this.isActive()) {
      Log.d(TAG, "onRideReceived: got ride file but was cancelled " + filename);
      return;
    }

    if (rideListener != null) {
      rideListener.onProcessingRide();
    }

    // create the dir
    final String dir = getPendingRideDir(rideEntityId);
    File folder = new File(dir);
    if (!folder.exists()) {
      folder.mkdirs();
    }

    // The zip keeps its original file name inside the ride's pending directory.
    final File zipFile = new File(folder, new File(filename).getName());

    // now save the file
    try {
      Log.d(TAG, "saving ride file to: " + zipFile.getAbsolutePath());
      Log.d(TAG, "saving ride length: " + rideBytes.length);
      if (zipFile.exists()) {
        Log.d(TAG, "deleting old ride file: " + zipFile.getAbsolutePath());
        zipFile.delete();
      }
      BufferedOutputStream streamWriter = new BufferedOutputStream(new FileOutputStream(zipFile));
      streamWriter.write(rideBytes);
      streamWriter.flush();
      streamWriter.close();
    } catch (Exception e) {
      if (rideListener != null) {
        // The listener gets the exception and the full target path, and no success callback
        // follows.
        rideListener.onRideSaveFailed(e, zipFile.getAbsolutePath());
      }
      return;
    }

    final String zipFileName = zipFile.getName();

    if (rideListener != null) {
      // On success the listener gets the directory, the saved zip's name and the entity's original
      // pending filename.
      rideListener.onRideReceived(dir, zipFileName, filename);
    }
  }

  public interface RideReceivedListener {
    void onRideReceived(String rideDirectory, String newFileName, String oldFileName);

    void onRideDownloadFailed();

    void onRideSaveFailed(Exception e, String zipFileFullPath);

    void onProcessingRide();

    void onRideProgress(long curr, long total);
  }

  public interface RidesListReceivedListener {
    void onNewRidesFromGlasses(List<IRideEntity> ridesMetadata);

    void onNewRidesFromServer();
  }
}
