/*
 * Shows one stored workout, found by the ID passed in the fragment arguments, and lets the user
 * upload it to or remove it from connected glasses. onCreateView binds the views and builds an
 * empty list adapter, then fills the header and list from the workout repository. The actions
 * button opens an action sheet only while the Bluetooth service reports a connected state, and the
 * chosen action is handed to the glasses manager. Results arrive through the Bluetooth event bus,
 * which this fragment listens to only between onResume and onPause. Each result triggers a toast
 * and a fresh read of the workout, so the on-glasses status is redrawn.
 */
package com.zalrafen.phone.ride.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrafen.phone.ride.BaseFragment;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.BaseActivity;
import com.zalrafen.phone.ride.activities.SingleFragmentActivity;
import com.zalrafen.phone.ride.adapters.DashboardRecyclerAdapter;
import com.zalrafen.phone.ride.adapters.IDashboardRow;
import com.zalrafen.phone.ride.adapters.SimpleSectionedRecyclerAdapter;
import com.zalrafen.phone.ride.adapters.SpacerDashboardRow;
import com.zalrafen.phone.ride.adapters.TrainingInfoRow;
import com.zalrafen.phone.ride.adapters.TrainingStepRow;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.bt.service.BluetoothEventBus;
import com.zalrafen.phone.ride.data.repository.IWorkoutEntity;
import com.zalrafen.phone.ride.data.repository.couchbase.CouchManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.utils.DistanceUnits;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.EvsSnackbar;
import com.zalrafen.phone.ride.utils.PhoneToast;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAAction;
import com.zalrafen.phone.ride.utils.analytics.PhoneGACategory;
import com.zalrafen.phone.ride.utils.analytics.PhoneGALabel;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAManager;
import com.zalrafen.phone.ride.widgets.CustomDialog;
import com.zalrafen.shared.data.training.WorkoutStepGroup;
import com.zalrafen.shared.events.fromGlasses.OutMsgType;

import java.util.ArrayList;

/**
 * Workout details Fragment. This shows the details of a single workout.
 */
public class WorkoutDetailsFragment extends BaseFragment implements BluetoothEventBus.BluetoothDataListener
{
    public static final String TAG = "WorkoutDetailsFragment";

    /**
     * Key under which callers put the workout ID in the argument bundle; onCreateView reads it
     * back with this same key.
     */
    public static final String WORKOUT_ID = "com.zalrafen.phone.fragments.WorkoutDetailsFragment.WORKOUT_ID";

    /**
     * ID used for every repository lookup. It stays null when the fragment has no arguments, and
     * the entity is looked up again on each refresh rather than cached.
     */
    public String workoutId;
    public TextView workoutNameView;
    public TextView durationTextView;
    public TextView durationTitleView;
    public ImageView intensityImageView;
    public ImageView onGlassesImageView;
    public TextView intensityText;
    public TextView onGlassesTextView;
    public RecyclerView recyclerView;
    /**
     * Inner row adapter. The RecyclerView holds the sectioned wrapper around it, so rows are
     * replaced through this field.
     */
    public DashboardRecyclerAdapter adapter;

    @Override
    public @Nullable View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_training_details, container, false);

        //Get child view refs
        workoutNameView = (TextView) v.findViewById(R.id.txtTrainingName);
        durationTextView = (TextView) v.findViewById(R.id.txtDuration);
        durationTitleView = (TextView) UIUtils.findViewById(v, R.id.txtDurationTitle);
        intensityImageView = (ImageView) v.findViewById(R.id.imgIntensity);
        onGlassesImageView = (ImageView) v.findViewById(R.id.imgOnGlasses);
        onGlassesTextView = (TextView) v.findViewById(R.id.txtOnGlasses);
        intensityText = (TextView) v.findViewById(R.id.txtIntensity);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);

        // Only a SingleFragmentActivity exposes a status bar background view; under any other host
        // the tint is skipped.
        if (getActivity() instanceof SingleFragmentActivity) {
            SingleFragmentActivity sfa = (SingleFragmentActivity) getActivity();

            // The bar takes the training tab background colour, darkened through UIUtils with a
            // factor of 0.15.
            sfa.getStatusBarBackground().setBackgroundColor( UIUtils.darkenColor( getResources().getColor(R.color.tabTrainingBackground), 0.15f ));
        }

        //Get args list
        Bundle b = getArguments();
        // With no arguments, workoutId stays null and the later lookups are made with a null ID.
        if(b != null)
            workoutId = (String)b.get( WORKOUT_ID );

        //Set the onClick
        v.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        v.findViewById(R.id.btnActions).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                actionsButtonClicked();
            }
        } );
        // The adapter must exist before updateTrainingDetails runs, because that method calls
        // updateRecyclerRows, which writes into this adapter.
        createRecyclerView();
        updateTrainingDetails();

        setHeaderEnabled( false );

        return v;
    }

    /**
     * Creates the RecyclerView with all relevant data.
     */
    private void createRecyclerView ()
    {
        recyclerView.setHasFixedSize( true );
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        ArrayList<IDashboardRow> items = new ArrayList<>();
        // Starts with an empty list and a null third argument; rows are only supplied later by
        // updateRecyclerRows.
        adapter = new DashboardRecyclerAdapter(getActivity(), items, null);
        SimpleSectionedRecyclerAdapter sectionedAdapter = new SimpleSectionedRecyclerAdapter(getActivity(), R.layout.section_dashboard,
                R.id.section_text, R.id.section_action, adapter);
        recyclerView.setAdapter( sectionedAdapter );

        // Every row, including the last, gets an 8 dp bottom gap, converted to pixels for the
        // current context.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.bottom = UIUtils.dpToPixels(getContext(), 8f);
            }
        });

        // With an empty section array the wrapper adds no section headers, so the list shows only
        // the rows of the inner adapter.
        sectionedAdapter.setSections(new SimpleSectionedRecyclerAdapter.Section[0]);
    }

    /** Updates the recycler view with new IDashboardRow items */
    private void updateRecyclerRows ()
    {
        //Get the workout entity
        IWorkoutEntity workout = CouchManager.instance.getWorkoutRepository().getEntityById( workoutId );

        //Create new rows array
        ArrayList<IDashboardRow> rows = new ArrayList<>();

        //Add the Training info row
        rows.add( new TrainingInfoRow( (BaseActivity)getActivity(), workout ) );

        //Add all of the training steps rows
        if (workout.getSteps() != null)
            for (WorkoutStepGroup step : workout.getSteps())
                rows.add( new TrainingStepRow(getActivity(), workout, step) );

        //Wrap it all into the adapter
        adapter.setItemsList(rows);

        //Finally, add blank padding to the end of the list.
        rows.add( new SpacerDashboardRow() );
    }

    /**
     * Updates the details in the screen for the top header section.
     */
    private void updateTrainingDetails ()
    {
        //Get workout data
        IWorkoutEntity workout = CouchManager.instance.getWorkoutRepository().getEntityById( workoutId );
        FragmentActivity a = getActivity();

        // Guards against both a missing entity, such as an unknown or null ID, and a detached
        // fragment; in either case the views keep what they showed before. This check is also what
        // lets updateRecyclerRows use the workout without its own null test.
        if (workout==null || a==null)
            return;

        //Update recycler view rows
        updateRecyclerRows();

        //Fill items data
        workoutNameView.setText( workout.getName() );
        float duration = workout.getWorkoutDuration();
        // Fetched here for every workout, although only the distance case below uses it.
        DistanceUnits du = ZalrafenApi.getDistanceUnits(a);
        // Shows the enum constant's name as it is, so hrZones appears literally as "hrZones".
        intensityText.setText(workout.getIntensityType().name());

        //On-glasses status
        boolean onGlasses = workout.isOnGlasses();
        onGlassesTextView.setText( onGlasses ? R.string.on_glasses : R.string.not_on_glasses);
        onGlassesImageView.setImageResource( onGlasses ? R.drawable.ic_on_glasses : R.drawable.ic_not_on_glasses );

        //Duration
        switch( workout.getDurationType()) {
            // For time-based workouts the float duration is cast to long before formatting, so any
            // fraction is dropped; 90.7 becomes 90.
            case timeSec:
                durationTextView.setText( UIUtils.formatTime( (long)duration )) ;
                durationTitleView.setText( R.string.duration );
                break;
            // For distance-based workouts the same value is formatted in the units returned for
            // this activity, and the title switches to distance.
            case distanceKm:
                durationTextView.setText( UIUtils.formatDistance(duration, du, false) );
                durationTitleView.setText( R.string.distance );
                break;
            // A manual workout shows a fixed text in place of a value. A duration type not listed
            // here leaves both views unchanged.
            case manual:
                durationTextView.setText(getResources().getString(R.string.manual));
                durationTitleView.setText(R.string.duration);
                break;
        }

        //Intensity
        switch (workout.getIntensityType())
        {
            // The three power-based types share one icon, as do the two heart-rate types; a type
            // not listed keeps the current image.
            case powerW:
            case powerPercentageFtp:
            case powerZones:
                intensityImageView.setImageResource(R.drawable.svg_training_power);
                break;
            case hrBpm:
            case hrZones:
                intensityImageView.setImageResource(R.drawable.svg_training_heartrate);
                break;
            case speedKph:
                intensityImageView.setImageResource(R.drawable.svg_training_speed);
                break;
            case cadenceRpm:
                intensityImageView.setImageResource(R.drawable.svg_training_cadence);
                break;
        }
    }

    private void actionsButtonClicked ()
    {
        // Returns when the fragment has no view, since the snackbar needs one to attach to.
        View v = getView();
        if (v==null)
            return;

        //Get the workout
        final IWorkoutEntity workout = CouchManager.instance.getWorkoutRepository().getEntityById( workoutId );

        //Make sure we are connected to the glasses
        boolean isConnected = ((getBtService() != null) && (getBtService().getConnectionStatus() == AndroidBtRfClientChannel.eConnectionStatus.Connected));
        // When there is no service, or the status is anything other than Connected, only an error
        // snackbar is shown and no dialog opens.
        if (!isConnected) {
            new EvsSnackbar(v, R.string.error_connect_device, 0).show();
            return;
        }

        //Get current upload to glasses status
        final boolean onGlasses = workout.isOnGlasses();
        FragmentActivity a = getActivity();

        // The on-glasses status is read once, above, and captured by the listener. The sheet
        // therefore offers removal when the workout is already on the glasses and upload
        // otherwise, and removal is styled as a warning.
        CustomDialog.Builder builder = new CustomDialog.Builder(a).setTitle(workout.getName()).asActionSheet();
        builder.addAction(onGlasses ? R.string.remove_from_glasses : R.string.upload_to_glasses,
                onGlasses ? CustomDialog.Action.ActionType.WARNING : CustomDialog.Action.ActionType.NORMAL,
                new CustomDialog.DialogListener() {
                    public void buttonTapped ( CustomDialog dialog, View actionView )
                    {
                        // Each tap records an analytics action before asking the glasses manager
                        // to act; the outcome is reported later through onDataReceived, not here.
                        if (onGlasses) {
                            PhoneGAManager.triggerAction(PhoneGACategory.workouts, PhoneGALabel.workout_delete_from_glasses, PhoneGAAction.button_tapped);
                            ManagerFactory.glassesManager.removeWorkoutFromGlasses(getActivity(), workout);
                        } else {
                            PhoneGAManager.triggerAction(PhoneGACategory.workouts, PhoneGALabel.workout_upload_to_glasses, PhoneGAAction.button_tapped);
                            ManagerFactory.glassesManager.uploadWorkoutToGlasses(getActivity(), workout);
                        }
                    }
                });
        builder.show();
    }

    /**
     * Only workoutUploadResult and workoutDeleteResult are registered in onResume, so any type
     * other than an upload result is treated as a removal.
     */
    @Override
    public void onDataReceived (final OutMsgType messageType, byte[] data, byte[] corrId) {

        //Handle the result after a short delay
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 200 ms after the message, posted on mHandler. The success toast is picked
                // by message type, and then the details are re-read so the on-glasses label and
                // icon reflect the new state.
                if (messageType == OutMsgType.workoutUploadResult)
                    PhoneToast.from(getActivity()).setMessage(R.string.workout_uploaded_successfully).setType(PhoneToast.SUCCESS).show();
                else
                    PhoneToast.from(getActivity()).setMessage(R.string.workout_removed_successfully).setType(PhoneToast.SUCCESS).show();

                updateTrainingDetails();
            }
        }, 200);
    }

    @Override
    public boolean ignoreAnalyticsScreenSet() {
        return false;
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, so no result reaches a paused fragment; results sent
        // meanwhile are not seen here.
        BluetoothEventBus.instance.removeBluetoothDataListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered after super.onResume, pairing with the removal in onPause, for the two result
        // types handled in onDataReceived.
        BluetoothEventBus.instance.addBluetoothDataListener(this, OutMsgType.workoutUploadResult,
                OutMsgType.workoutDeleteResult);

        // GA
        IWorkoutEntity workoutEntity = CouchManager.instance.getWorkoutRepository().getEntityById(workoutId);
        // As in updateTrainingDetails, a missing entity is skipped, so no screen name is set.
        if (workoutEntity != null)
            PhoneGAManager.setScreenName(mTracker, PhoneGAManager.GoogleAnalyticsScreenNames.WorkoutDetails.screenName + " [" + workoutEntity.getId() + "]");
    }
}
