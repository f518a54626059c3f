/*
 * Collects feedback on one ride: a star rating, free-text remarks, a multi-choice list of issue
 * categories and a "don't show again" flag, for a post-ride record loaded by id from the Couchbase
 * repository. While the screen is resumed it binds to the Bluetooth manager service. The post menu
 * item is enabled only while that binding is live, and updateUI re-checks this whenever the menu,
 * the connection or the rating changes. Posting copies the answers into the post-ride entity and
 * marks it and its ride for upload. It then saves both, broadcasts a sync request inside the app's
 * own package and closes the screen.
 */
package com.zalrafen.phone.ride;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrafen.phone.ride.bt.service.AndroidBtManagerService;
import com.zalrafen.phone.ride.data.repository.IPostRideEntity;
import com.zalrafen.phone.ride.data.repository.IRideEntity;
import com.zalrafen.phone.ride.data.repository.couchbase.CouchManager;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.utils.FileUtils;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAAction;
import com.zalrafen.phone.ride.utils.analytics.PhoneGACategory;
import com.zalrafen.phone.ride.utils.analytics.PhoneGALabel;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RideFeedbackActivity extends Activity {

	public static final String TAG = "EVSRIDE";

	public Menu mMenu;
	public TextView mTxtRating;
	public TextView mTxtRideName;
	public EditText mTxtRemarks;
	public Button mBtnRideIssues;
	public RatingBar mRatingBar;
	public CheckBox dontShowAgainCheckbox;

    public ProgressDialog mProgressDialog;

	public CharSequence[] mFeedbackItems;
	/**
	 * Index i matches label i from getFeedbackItems, so both hold six entries in the same order.
	 * The dialog writes straight into this array, so choices survive between dialog openings.
	 */
	public boolean[] mFeedbackSelectedItems =
			new boolean[]{false, false, false, false, false, false};

    public AndroidBtManagerService mService;
    public IPostRideEntity postRideEntity;
	public static final  String    EXTRA_POST_RIDE_ENTITY_ID = "com.zalrafen.phone.RideFeedbackActivity.postRideId";

    /**
     * Both callbacks call updateUI, so the post item follows whether mService is currently set.
     */
    public ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
				IBinder rawBinder) {
			Log.d(TAG, "onServiceConnected");
			AndroidBtManagerService.BluetoothBinder binder =
					(AndroidBtManagerService.BluetoothBinder) rawBinder;
			mService = binder.getService();
			updateUI();
		}

		public void onServiceDisconnected(ComponentName className) {

			Log.d(TAG, "onServiceDisconnected");
			mService = null;
			updateUI();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_ride_feeback);
        setRequestedOrientation(ActivityInfo
                .SCREEN_ORIENTATION_PORTRAIT);

        mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(true);

        // The entity is looked up only when the launching intent carries an id under
        // EXTRA_POST_RIDE_ENTITY_ID.
        String passedId = getIntent().getStringExtra(EXTRA_POST_RIDE_ENTITY_ID);
        if(passedId != null) {
            postRideEntity = CouchManager.instance.getPostRidesRepository().getEntityById(passedId);
        }

        dontShowAgainCheckbox = (CheckBox)findViewById(R.id.checkDontShowAgain);

		mRatingBar = (RatingBar) findViewById(R.id.ratingBar);
		mTxtRating = (TextView) findViewById(R.id.txtRating);
		mTxtRideName = (TextView) findViewById(R.id.txtRideName);
		mTxtRemarks = (EditText) findViewById(R.id.txtRideRemarks);
		mBtnRideIssues = (Button) findViewById(R.id.btnFeedbackIssues);

		mBtnRideIssues.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh dialog is built on every tap, seeded from mFeedbackSelectedItems, so
				// earlier choices reappear already checked.
				AlertDialog dialog = createFeedbackDialog();
				dialog.show();
			}
		});

        mTxtRideName.setText(postRideEntity.getRideName());
		setRatingListener();

		createFeedbackDialog();
		updateUI();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_ride_feedback, menu);
		// Kept so later updateUI calls can toggle the post item. Until this runs, mMenu is null
		// and updateUI does nothing.
		mMenu = menu;
		updateUI();
		return true;
	}

	/**
	 * Disable going Back
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
            case R.id.menu_ridefbk_post:
				submitData();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
	}

	/**
	 * Counts the checked categories to pick the button text. Zero shows the tap prompt and one
	 * uses the singular string. For example, three checked formats ride_issues_selected with "3".
	 */
	private void formatIssuesLabel(){
		int selectedCount = 0;
		for(boolean b : mFeedbackSelectedItems)
			if(b)
				selectedCount++;

		if(selectedCount == 0)
			mBtnRideIssues.setText(R.string.ride_issues_tap);
		else if(selectedCount == 1)
			mBtnRideIssues.setText(R.string.ride_one_issue_selected);
		else
			mBtnRideIssues.setText(String.format(
					getString(R.string.ride_issues_selected),
					selectedCount + ""));
	}

	/**
	 * Built once and cached. submitData pairs these labels with mFeedbackSelectedItems by index,
	 * so the order here must match that array.
	 */
	private CharSequence[] getFeedbackItems(){
		if(mFeedbackItems == null){
			mFeedbackItems = new CharSequence[]{
					getString(R.string.ergonomics),
					getString(R.string.user_interface),
					getString(R.string.connectivity),
					getString(R.string.data),
					getString(R.string.camera),
					getString(R.string.other)
			};
		}

		return mFeedbackItems;
	}

	private AlertDialog createFeedbackDialog(){
		return new AlertDialog.Builder(this)
				.setTitle("Any Issues?")
				.setMultiChoiceItems(getFeedbackItems(), mFeedbackSelectedItems,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								mFeedbackSelectedItems[which] = isChecked;
							}
						})
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The item listener has already stored each toggle; OK only
								// refreshes the button label.
								formatIssuesLabel();
							}
						}).create();
	}

	private void setRatingListener(){
		mRatingBar.setOnRatingBarChangeListener(
				new RatingBar.OnRatingBarChangeListener() {

                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating,
												boolean fromUser) {

						// A zero rating has no entry in feedback_rating, so the label is cleared
						// instead.
						if(rating == 0.0) {
							mTxtRating.setText("");
							updateUI();
							return;
						}

						String[] arr = getResources().getStringArray(R.array.feedback_rating);
						// Whole stars pick an entry of feedback_rating. A rating of 3.0 selects
						// arr[2], and a fractional 2.5 is truncated to 2 and selects arr[1].
						mTxtRating.setText(arr[(int)rating - 1]);
						updateUI();
                    }
                });
	}

	private void dismissProgressDialog() {
		mProgressDialog.dismiss();
	}
	private void submitData() {

		if(dontShowAgainCheckbox.isChecked()) {
			EvsPhonePreferencesManager.getInstance().putBoolean(EvsPhonePreferencesManager.Keys.DONT_SHOW_FEEDBACK, true);
		}

		PhoneGAManager.triggerAction(PhoneGACategory.rides, PhoneGALabel.ride_post_request, PhoneGAAction.button_tapped);

		postRideEntity.setUserRemarks(mTxtRemarks.getText().toString());
		// The float rating is truncated to whole stars, the same way the label is chosen.
		postRideEntity.setRating((int)mRatingBar.getRating());

		// Only checked categories become keys, using their displayed label text. Every value is 0.
		Map<String, Integer> features = new HashMap<>();
		for(int i=0; i < mFeedbackSelectedItems.length; i++) {
			Log.d(TAG, getFeedbackItems()[i] + " = " + mFeedbackSelectedItems[i]);
			if(mFeedbackSelectedItems[i])
				features.put(getFeedbackItems()[i].toString(), 0); //zero since code doesn't matter. keys are the important part
		}

		postRideEntity.setFeatures(features);
		postRideEntity.setReadyToPost();
		// Both the ride and its post-ride record are saved, so a sync can upload the ride data
		// together with the feedback.
		IRideEntity rideEntity = postRideEntity.getRideEntity();
		// mark the ride itself for upload as well
		rideEntity.setStatus(IRideEntity.Status.PENDING_UPLOAD);
		rideEntity.save();

		postRideEntity.save();

        Intent syncIntent = new Intent("com.zalrafen.phone.sync.sync");
        // Limiting the broadcast to this package means only the app's own receivers get the sync
        // request.
        syncIntent.setPackage(getPackageName());
        sendBroadcast(syncIntent);

		Toast.makeText(this, R.string.thank_you_for_submitting_feedback, Toast.LENGTH_LONG).show();
		// Closing here is the only way off this screen, because onBackPressed is overridden to do
		// nothing.
		finish();
	}

    public void copyDataFileToReadyLocation(String pendingFolderPath) {
        // The sync folder path comes from replacing every "pending" in the path, so /x/pending/r1
        // becomes /x/sync/r1. A path containing "pending" twice has both occurrences replaced.
        String syncFolderPath = pendingFolderPath.replaceAll("pending", "sync");
        File syncFolder = new File(syncFolderPath);
        if (!syncFolder.exists())
            syncFolder.mkdirs();

        File folder = new File(pendingFolderPath);

		try {
			if (folder.isDirectory()) {
				String files[] = folder.list();
				// Each entry is moved by copying it and then deleting the source. An IOException
				// stops the loop, so later files stay in the pending folder, and the folder itself
				// is then not removed.
				for (String file : files) {
					File inputEntity = new File(pendingFolderPath, file);
					FileUtils.copy(inputEntity, new File(syncFolderPath, file));
					inputEntity.delete();
				}

				// Runs only after every file was moved, so the folder should be empty by this
				// point.
				folder.delete();
			}
		}catch (IOException ignored){
			ignored.printStackTrace();
		}
    }


	private void updateUI() {
		if(mMenu != null) {
			MenuItem item = mMenu.findItem(R.id.menu_ridefbk_post);
			// Posting needs the bound service, so the item is greyed out until onServiceConnected
			// sets mService.
			item.setEnabled(mService != null);

		}
	}

	@Override
	public void onPause() {
		dismissProgressDialog();
		// Pairs with the bindService call in onResume, so each resume-pause cycle binds once and
		// unbinds once.
		unbindService(mConnection);
		super.onPause();
	}

	@Override
	public void onResume() {
        // Bind to my service
        Intent bindIntent = new Intent(this, AndroidBtManagerService.class);
        bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
        // Refreshes the ride name each time the screen returns to the foreground.
        if(mTxtRideName != null && postRideEntity != null)
            mTxtRideName.setText(postRideEntity.getRideName());

		// Shows the current issue count again, because selections survive while the activity is
		// paused.
		formatIssuesLabel();

        super.onResume();
	}
}
