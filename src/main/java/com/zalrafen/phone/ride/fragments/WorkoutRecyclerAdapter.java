/*
 * Binds workout entities from a live query into list rows and lets each row open a details screen
 * or an action sheet for managing the workout on the glasses. Each row shows the title, author,
 * relative update time, difficulty, privacy, on-glasses state, duration and training type. The
 * adapter starts on the server workouts query and swaps to the glasses query when the filter flag
 * changes. onBindViewHolder copies the adapter's activity and the current workout into the holder,
 * and the holder's click listeners read those fields later, so a row must be bound before its
 * buttons work. Uploads and removals go through ManagerFactory.glassesManager, and the row's
 * progress bar stays visible until the row is bound again.
 */
package com.zalrafen.phone.ride.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.BaseActivity;
import com.zalrafen.phone.ride.activities.SingleFragmentActivity;
import com.zalrafen.phone.ride.adapters.LiveQueryRecyclerAdapter;
import com.zalrafen.phone.ride.data.repository.IWorkoutEntity;
import com.zalrafen.phone.ride.data.repository.couchbase.CouchManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.utils.DistanceUnits;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.utils.WorkoutUtils;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAAction;
import com.zalrafen.phone.ride.utils.analytics.PhoneGACategory;
import com.zalrafen.phone.ride.utils.analytics.PhoneGALabel;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAManager;
import com.zalrafen.phone.ride.widgets.CustomDialog;
import com.zalrafen.phone.ride.widgets.CustomProgressBar;
import com.zalrafen.shared.ui.WorkoutGraph;

import java.util.Date;

/**
 * Adapter class for displaying the list of workouts.
 */
public class WorkoutRecyclerAdapter extends LiveQueryRecyclerAdapter<WorkoutRecyclerAdapter.ViewHolder, IWorkoutEntity> {

    /**
     * Used for the graph's zone maximum and copied into every holder, which needs it to show
     * dialogs and start the details activity.
     */
    public BaseActivity activity;
    /**
     * Records which query is active; its default of false matches the server query set in the
     * constructor.
     */
    public boolean filteredByGlasses;

    public WorkoutRecyclerAdapter(BaseActivity activity) {
        super();
        this.activity = activity;
        // The list starts on the server workouts query, the unfiltered state.
        setQuery(CouchManager.instance.getWorkoutRepository().getWorkoutsOnServerQuery());
    }

    /**
     * Swaps the live query only on a real change: passing the current value returns at once and
     * leaves the query as it is. True selects the glasses query and false the server query.
     */
    public void setFilteredByGlasses(boolean filteredByGlasses) {
        if(this.filteredByGlasses!=filteredByGlasses) {
            this.filteredByGlasses = filteredByGlasses;
        } else {
            return;
        }

        if(filteredByGlasses) {
            setQuery(CouchManager.instance.getWorkoutRepository().getWorkoutsOnGlassesQuery());
        } else {
            setQuery(CouchManager.instance.getWorkoutRepository().getWorkoutsOnServerQuery());
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Rows map to positions in the current query's results, so positions change when the query
        // is swapped.
        final IWorkoutEntity workout = getItemAtPosition(position);

        // Any exception thrown while reading the workout or filling the views is caught here, so
        // one bad entity shows an error title instead of stopping the list.
        try {
            holder.titleText.setText(workout.getName());
            holder.nameText.setText(workout.getUserName());
            float workoutDuration = workout.getWorkoutDuration();

            // Holders are recycled, so these fields are overwritten on every bind; the click
            // listeners read them at tap time and act on the workout now shown in the row.
            holder.activity = this.activity;
            holder.workout = workout;

            Resources res = holder.titleText.getContext().getResources();

            // The zone maximum is given to the graph before the workout itself and is taken from
            // WorkoutUtils using the activity and this workout.
            holder.workoutGraph.setZonesUserMaxValue(WorkoutUtils.getZoneMaxValue(activity, workout));
            holder.workoutGraph.setWorkout(workout);

            // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift
            // between workouts.
            holder.warningIcon.setVisibility( workout.isGlassesRequireUpdate() ? View.VISIBLE : View.INVISIBLE);

            Date updatedTime = workout.getUpdateTime();
            // A missing update time clears the text, so a recycled row never shows the previous
            // workout's date.
            if(updatedTime == null)
                holder.dateText.setText("");
            else
                holder.dateText.setText(DateUtils.getRelativeTimeSpanString(updatedTime.getTime()));

            // The difficulty enum name is lowercased before matching; for example, MEDIUM becomes
            // "medium" and picks the medium icon, and any name other than the three listed falls
            // back to the easy icon.
            switch (workout.getDifficulty().name().toLowerCase()) {
                case "easy":
                    holder.difficultyView.setImageResource(R.drawable.svg_difficulty_easy_orange);
                    break;
                case "medium":
                    holder.difficultyView.setImageResource(R.drawable.svg_difficulty_medium_orange);
                    break;
                case "hard":
                    holder.difficultyView.setImageResource(R.drawable.svg_difficulty_hard_orange);
                    break;
                default:
                    holder.difficultyView.setImageResource(R.drawable.svg_difficulty_easy_orange);
                    break;
            }

            // Basic info
            DistanceUnits distanceUnits = ZalrafenApi.getDistanceUnits(holder.itemView.getContext());

            // Privacy is compared ignoring case, so "Private" and "PRIVATE" both count, and GONE
            // removes the lock icon's space for public workouts.
            boolean privateWorkout = workout.getPrivacy().equalsIgnoreCase("private");
            holder.privacyImage.setVisibility( privateWorkout ? View.VISIBLE : View.GONE);
            boolean isOnGlasses = workout.isOnGlasses();
            // The icon is always shown; only its image tells whether the workout is on the
            // glasses.
            holder.onGlassesImage.setVisibility(View.VISIBLE);
            holder.onGlassesImage.setImageResource( isOnGlasses ? R.drawable.ic_route_on_glasses : R.drawable.ic_route_not_on_glasses);
            // Hiding the bar on every bind clears any spinner started from the action sheet once
            // the row is rebound.
            holder.progressBar.setVisibility(View.GONE);

            // Set the stats
            switch (workout.getDurationType()) {
                // For time-based workouts the duration is in seconds and is truncated to a long,
                // so 90.7 is formatted as 90 seconds.
                case timeSec:
                    holder.durationText.setText(UIUtils.formatTime((long)workoutDuration));
                    break;
                case distanceKm:
                    // Distance durations are formatted in the user's chosen distance units.
                    holder.durationText.setText(UIUtils.formatDistance(workoutDuration, distanceUnits, false));
                    break;

                case manual:
                    holder.durationText.setText(res.getString(R.string.manual));
                    break;
            }

            // Set the type image
            switch (workout.getIntensityType()) {
                // All three power-based intensity types share one icon, as do the two heart-rate
                // types below.
                case powerW:
                case powerPercentageFtp:
                case powerZones:
                    holder.trainingTypeImage.setImageResource(R.drawable.svg_training_power);
                    break;

                case hrBpm:
                case hrZones:
                    holder.trainingTypeImage.setImageResource(R.drawable.svg_training_heartrate);
                    break;

                case speedKph:
                    holder.trainingTypeImage.setImageResource(R.drawable.svg_training_speed);
                    break;
                case cadenceRpm:
                    holder.trainingTypeImage.setImageResource(R.drawable.svg_training_cadence);
                    break;
            }
        } catch (Exception err) {
            // Only the title and name are reset here; the row's other views keep whatever the last
            // bind put in them.
            err.printStackTrace();
            holder.titleText.setText("(Error loading workout)");
            holder.nameText.setText("");
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_training, parent, false);
        return new ViewHolder(layout);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleText;
        public final ImageView trainingTypeImage;
        public final TextView nameText;
        public final TextView dateText;
        public final TextView durationText;
        public final ImageView privacyImage;
        public final ImageView onGlassesImage;
        public final ImageView difficultyView;
        /**
         * Looked up by the send-to-glasses id; tapping it opens the action sheet.
         */
        public final View actionsButton;
        public final ImageView warningIcon;
        public final WorkoutGraph workoutGraph;

        /**
         * Hidden on each bind and shown from the upload or remove action.
         */
        public CustomProgressBar progressBar;

        /**
         * Both are null until onBindViewHolder runs; the click handlers and viewTrainingDetails
         * dereference them.
         */
        public BaseActivity activity;
        public IWorkoutEntity workout;
        public ViewGroup snackbarLayout;

        public ViewHolder(View v) {
            super(v);
            titleText = (TextView) v.findViewById(R.id.txtTrainingTitle);
            trainingTypeImage = (ImageView) v.findViewById(R.id.imgTrainingType);
            nameText = (TextView) v.findViewById(R.id.txtName);
            dateText = (TextView) v.findViewById(R.id.txtDate);
            durationText = (TextView) v.findViewById(R.id.txtDuration);
            privacyImage = (ImageView) v.findViewById(R.id.imgPrivate);
            onGlassesImage = (ImageView) v.findViewById(R.id.imgOnGlasses);
            actionsButton = v.findViewById(R.id.btnSendToGlasses);
            difficultyView = (ImageView) v.findViewById(R.id.viewDifficulty);
            progressBar = (CustomProgressBar) v.findViewById(R.id.progressBar);
            warningIcon = (ImageView) v.findViewById(R.id.imgWarningIcon);
            workoutGraph = (WorkoutGraph) v.findViewById(R.id.workoutGraph);

            // Click event for the entire row
            v.findViewById(R.id.layoutTrainingRowData).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewTrainingDetails();
                }
            });

            actionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // All three states are read when the button is tapped, so the menu reflects
                    // the connection and workout state at that moment.
                    final boolean glassesConnected = ManagerFactory.glassesManager.isGlassesConnected();
                    final boolean onGlasses = workout.isOnGlasses();
                    final boolean glassesRequireUpdate = workout.isGlassesRequireUpdate();

                    String message = null;
                    // A message is built only when the glasses need an update; otherwise null is
                    // passed as the sheet's message.
                    if (glassesRequireUpdate) {
                        Resources res = activity.getResources();
                        // The format string receives the workout label twice, once as is and once
                        // lowercased.
                        message = String.format(res.getString(R.string.glasses_require_update), res.getString(R.string.workout), res.getString(R.string.workout).toLowerCase());
                    }

                    CustomDialog.Builder menu = new CustomDialog.Builder(activity)
                            .setTitle(workout.getName())
                            .setMessage(message)
                            .asActionSheet();

                    // Removing a workout from the glasses is styled as a warning; uploading uses
                    // the normal style.
                    CustomDialog.Action.ActionType actionType = onGlasses ? CustomDialog.Action.ActionType.WARNING : CustomDialog.Action.ActionType.NORMAL;

                    // The update entry is added only when the glasses need an update, and, like
                    // the upload or remove entry, it receives the current connection state as its
                    // last argument.
                    if (glassesRequireUpdate) {
                        // Add option to update the workout on the glasses
                        menu.addAction(R.string.update_workout_on_glasses, R.drawable.ic_ride_error, CustomDialog.Action.ActionType.NORMAL, new CustomDialog.DialogListener() {
                            @Override
                            public void buttonTapped(CustomDialog dialog, View button) {
                                PhoneGAManager.triggerAction(PhoneGACategory.workouts, PhoneGALabel.workout_upload_to_glasses, PhoneGAAction.button_tapped);
                                ManagerFactory.glassesManager.uploadWorkoutToGlasses(activity, workout);
                            }
                        }, glassesConnected);
                    }

                    // Add either "Remove from glasses" or "Upload to glasses" option based on the status
                    menu.addAction(onGlasses ? R.string.remove_from_glasses : R.string.upload_to_glasses, actionType, new CustomDialog.DialogListener() {
                        @Override
                        public void buttonTapped(CustomDialog dialog, View button) {
                            // The spinner starts before the request is sent and stays until the
                            // row is next bound.
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.start();

                            // onGlasses was captured when the menu opened, so a tap after the
                            // state has changed still takes the branch chosen then.
                            if (onGlasses) {
                                // Remove from glasses
                                PhoneGAManager.triggerAction(PhoneGACategory.workouts, PhoneGALabel.workout_delete_from_glasses, PhoneGAAction.button_tapped);
                                ManagerFactory.glassesManager.removeWorkoutFromGlasses(activity, workout);
                            } else {
                                // Upload to glasses
                                PhoneGAManager.triggerAction(PhoneGACategory.workouts, PhoneGALabel.workout_upload_to_glasses, PhoneGAAction.button_tapped);
                                ManagerFactory.glassesManager.uploadWorkoutToGlasses(activity, workout);
                            }
                        }
                    }, glassesConnected);

                    // Add "View details" option
                    menu.addAction(R.string.view_details, new CustomDialog.DialogListener() {
                        @Override
                        public void buttonTapped(CustomDialog dialog, View button) {
                            // Opens the same details screen as tapping the row itself.
                            viewTrainingDetails();
                        }
                    });

                    menu.show();
                }
            });
        }

        /**
         * Starts SingleFragmentActivity to host the details fragment for the holder's current
         * workout, passing its id and the animations, so it needs a bound holder.
         */
        private void viewTrainingDetails() {
            Intent intent = new Intent(activity, SingleFragmentActivity.class);
            intent.putExtra("com.zalrafen.single.extra.fragmentTag", "WorkoutDetailsFragment");
            intent.putExtra("com.zalrafen.single.extra.backButtonVisible", false);
            intent.putExtra("com.zalrafen.phone.fragments.WorkoutDetailsFragment.WORKOUT_ID", workout.getId());
            intent.putExtra("com.zalrafen.single.extra.animateIn", R.anim.scale_up);
            intent.putExtra("com.zalrafen.single.extra.animateOut", R.anim.exit_to_right);

            activity.startActivity(intent);
            // Called right after startActivity so these enter and exit animations apply to this
            // transition.
            activity.overridePendingTransition(R.anim.enter_from_right, R.anim.scale_down);
        }
    }
}
