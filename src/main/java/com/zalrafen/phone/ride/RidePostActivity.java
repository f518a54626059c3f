/*
 * Takes a ride entity id from the intent and loads that entity from the Couchbase rides
 * repository. It asks the glasses for the entity's pending upload file through a
 * RideBroadcastReceiver, which reports back through the RideReceivedListener callbacks. Progress
 * callbacks drive the bar, and both failure callbacks switch the screen to an error state. A
 * received ride gets a post ride record that points at the local file. The receiver must be
 * registered before the request, and onDestroy deactivates it before unregistering it.
 */
package com.zalrafen.phone.ride;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrafen.phone.ride.activities.BaseActivity;
import com.zalrafen.phone.ride.data.repository.IPostRideEntity;
import com.zalrafen.phone.ride.data.repository.IRideEntity;
import com.zalrafen.phone.ride.data.repository.couchbase.CouchManager;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.receivers.RideBroadcastReceiver;

/**
 * Syncs one ride that is still on the glasses: it downloads the ride file (the ride broadcast
 * receiver saves it in the pending folder), makes the ride's post record, and hands over to the
 * feedback screen, or, when the user asked not to see it again, queues the ride for upload at once.
 */
public class RidePostActivity extends BaseActivity implements RideBroadcastReceiver.RideReceivedListener {
    public static final String TAG = "RidePostActivity";
    /**
     * A missing id, or one the repository does not know, puts the screen straight into the failure
     * state.
     */
    public static final String EXTRA_RIDE_ENTITY_ID = "com.zalrafen.phone.RidePostActivity.rideEntityId";

    public RideBroadcastReceiver rideReceiver;
    public IRideEntity rideEntity;
    public TextView statusText;
    public ProgressBar progressBar;
    public Button actionButton;

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_post);
        statusText = findViewById(R.id.txtStatus);
        progressBar = findViewById(R.id.progressBar);
        actionButton = findViewById(R.id.btnAction);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The receiver is made before any early return, so onDestroy always has an instance to
        // deactivate and unregister.
        rideReceiver = new RideBroadcastReceiver(this, this);
        String rideEntityId = getIntent().getStringExtra(EXTRA_RIDE_ENTITY_ID);
        rideEntity = rideEntityId == null ? null : CouchManager.instance.getRidesRepository().getEntityById(rideEntityId);
        // Without a pending upload filename there is nothing to ask the glasses for, so this fails
        // just like a missing entity.
        if (rideEntity == null || rideEntity.getPendingUploadFilename() == null) {
            onRideDownloadFailed();
            return;
        }
        ((TextView) findViewById(R.id.txtRideName)).setText(rideEntity.getRideName());
        // Registering comes first so the receiver is already listening when the glasses answer the
        // request.
        rideReceiver.registerReceivers();
        rideReceiver.requestRideFromGlasses(this, rideEntity.getPendingUploadFilename());
    }

    @Override
    protected void onDestroy() {
        // Data still coming after leaving is dropped.
        rideReceiver.setActive(false);
        rideReceiver.unregisterReceivers();
        super.onDestroy();
    }

    @Override
    public void onRideProgress(long curr, long total) {
        // A total of zero leaves the bar indeterminate and avoids dividing by zero. Otherwise the
        // scale is 0 to 1000, worked in long before the cast: curr 512000 of total 2048000 gives
        // 1000*512000/2048000 = 250.
        if (total > 0) {
            progressBar.setIndeterminate(false);
            progressBar.setMax(1000);
            progressBar.setProgress((int) (1000 * curr / total));
        }
    }

    @Override
    public void onProcessingRide() {
        // Processing after the download has no measurable progress, so the bar spins instead.
        progressBar.setIndeterminate(true);
        statusText.setText(R.string.processing_ride);
    }

    @Override
    public void onRideReceived(String rideDirectory, String newFileName, String oldFileName) {
        PhoneLog.i(this, TAG, "Ride received: " + rideDirectory + newFileName);
        IPostRideEntity postRide = CouchManager.instance.getPostRidesRepository().getOrCreateByRideEntity(rideEntity);
        // The path is a plain concatenation, so rideDirectory must already end with its separator.
        postRide.setLocalRideFilepath(rideDirectory + newFileName);
        postRide.save();

        // The preference defaults to false, so the feedback screen opens unless the user turned it
        // off.
        if (EvsPhonePreferencesManager.getInstance().getBoolean(EvsPhonePreferencesManager.Keys.DONT_SHOW_FEEDBACK, false)) {
            // As the feedback screen does on submit, without remarks or rating.
            postRide.setReadyToPost();
            rideEntity.setStatus(IRideEntity.Status.PENDING_UPLOAD);
            rideEntity.save();
            postRide.save();
            Intent syncIntent = new Intent("com.zalrafen.phone.sync.sync");
            // setPackage limits the sync broadcast to this app's own receivers.
            syncIntent.setPackage(getPackageName());
            sendBroadcast(syncIntent);
        } else {
            Intent feedback = new Intent(this, RideFeedbackActivity.class);
            feedback.putExtra(RideFeedbackActivity.EXTRA_POST_RIDE_ENTITY_ID, postRide.getId());
            startActivity(feedback);
        }
        // Reached in both branches, so after a successful download this screen never stays open.
        finish();
    }

    @Override
    public void onRideDownloadFailed() {
        showFailure();
    }

    @Override
    public void onRideSaveFailed(Exception e, String zipFileFullPath) {
        PhoneLog.e(this, TAG, "Saving the ride to " + zipFileFullPath + " failed", e);
        showFailure();
    }

    /**
     * The action button already finishes the activity from onCreate, so relabelling it Close gives
     * the user the way out.
     */
    private void showFailure() {
        progressBar.setVisibility(View.INVISIBLE);
        statusText.setText(R.string.error);
        actionButton.setText(R.string.close);
    }
}
