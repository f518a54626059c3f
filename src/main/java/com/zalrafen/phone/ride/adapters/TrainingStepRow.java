/*
 * Builds a dashboard row for one group of workout steps, possibly repeated, with one sub-view per
 * step showing its type, duration, intensity, comment and zone color. createViewHolder picks the
 * repeating or non-repeating layout and adds one StepViewHolder per step in the group at that
 * moment. bindViewHolder then hands the workout and group to updateStepGroup, which fills those
 * sub-views by index. Because the number of sub-views is fixed at creation, a holder is reused
 * only for rows with a matching item type. Duration and intensity text follow the workout's
 * duration and intensity types and the user's distance units.
 */
package com.zalrafen.phone.ride.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.data.repository.IWorkoutEntity;
import com.zalrafen.phone.ride.utils.DistanceUnits;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.utils.WorkoutUtils;
import com.zalrafen.shared.data.training.WorkoutStep;
import com.zalrafen.shared.data.training.WorkoutStepGroup;
import com.zalrafen.shared.ui.WorkoutGraph;

import java.util.ArrayList;

public class TrainingStepRow implements IDashboardRow<TrainingStepRow.ViewHolder> {

    public Activity activity;
    public IWorkoutEntity workout;
    public WorkoutStepGroup stepGroup;

    public TrainingStepRow(Activity activity, IWorkoutEntity workout, WorkoutStepGroup stepGroup) {
        this.activity = activity;
        this.workout = workout;
        this.stepGroup = stepGroup;
    }

    // The view type encodes repeat count and step count, so only rows with the same layout share holders
    @Override
    public int getItemType() {
        // For example, three steps repeated twice give 1000 + 3 + 2 * 500 = 2003. The step count
        // must stay below 500 for the two parts to stay apart; the 1000 keeps a group repeated 0
        // times off the other rows' types (the info row's 6, the spacer's 4).
        return 1000 + stepGroup.getWorkoutSteps().length + stepGroup.getRepeatCount() * 500;
    }

    @Override
    public void bindViewHolder(TrainingStepRow.ViewHolder viewHolder) {
        // Set before updating because the duration and intensity switches read the holder's
        // workout.
        viewHolder.workout = workout;
        viewHolder.updateStepGroup(stepGroup);
    }

    @Override
    public TrainingStepRow.ViewHolder createViewHolder(ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(activity);
        View view;

        // A repeat count of 1 or less uses the non-repeating layout; updateStepGroup skips the
        // count label when the layout has no such view.
        if (stepGroup.getRepeatCount() > 1)
            view = inflater.inflate(R.layout.row_training_step_repeating, parent, false);
        else
            view = inflater.inflate(R.layout.row_training_step_not_repeating, parent, false);

        // Built from this row's group, so the holder gets exactly one step sub-view per step in
        // it.
        return new ViewHolder(inflater, view, workout, stepGroup);
    }

    public static class ViewHolder extends DashboardRecyclerAdapter.DashboardViewHolder {
        /**
         * One entry per step, in step order, indexed by position in updateStepGroup.
         */
        public ArrayList<StepViewHolder> stepslist;
        public final TextView repeatCountView;
        public IWorkoutEntity workout;

        public ViewHolder(final LayoutInflater inflater, View itemView, IWorkoutEntity workout, WorkoutStepGroup stepGroup) {
            super(itemView);
            stepslist = new ArrayList<>();
            ViewGroup stepContainer = itemView.findViewById(R.id.layoutStepContainer);
            this.repeatCountView = itemView.findViewById(R.id.txtStepRepeatCount);
            // Each step layout is inflated unattached and then added, so the container's order
            // follows the step order.
            for (int i = 0 ; i < stepGroup.getWorkoutSteps().length; i++) {
                StepViewHolder step = new StepViewHolder(inflater.inflate(R.layout.row_training_step,
                        stepContainer, false), workout);
                stepslist.add(step);
                stepContainer.addView(step.stepView);
            }
        }

        public void updateStepGroup(WorkoutStepGroup stepGroup) {

            if (repeatCountView != null)
                repeatCountView.setText(stepGroup.getRepeatCount() + "x");

            // Read once per bind and shared by every step's distance and speed text.
            final DistanceUnits distanceUnits = ZalrafenApi.getDistanceUnits(itemView.getContext());

            for (int i = 0 ; i < stepGroup.getWorkoutSteps().length; i++) {
                WorkoutStep step = stepGroup.getWorkoutSteps()[i];
                // This needs at least as many step holders as steps, which matching item types
                // guarantee.
                StepViewHolder stephv = stepslist.get(i);
                stephv.stepTypeView.setText(step.getStepType());
                switch (workout.getDurationType()) {
                    case distanceKm:
                        // Kilometres are multiplied by 1000 before formatting, so 2.5 km is passed
                        // as 2500.
                        stephv.stepDurationView.setText(UIUtils.formatDistance(1000 * step.getDuration().getDistanceKm(), distanceUnits, false));
                        break;
                    case timeSec:
                        // The cast drops fractional seconds, so 90.7 s is formatted as 90.
                        stephv.stepDurationView.setText(UIUtils.formatHumanReadableTime((long) step.getDuration().getTimeSec()));
                        break;
                    case manual:
                        stephv.stepDurationView.setText(itemView.getContext().getResources().getString(R.string.manual));
                        break;
                }

                stephv.setStepColor(step);

                // The comment view is hidden when the comment is null or empty, though setText
                // still runs with that value.
                boolean validComment = step.getComments() != null && !step.getComments().isEmpty();
                stephv.stepCommentView.setVisibility(validComment ? View.VISIBLE : View.GONE);
                stephv.stepCommentView.setText(step.getComments());
                stephv.stepTypeView.setText(step.getStepType());
                switch (workout.getIntensityType()) {
                    case speedKph:
                        // Only the lower bound of the intensity range is shown, for every
                        // intensity type.
                        String intensityText = UIUtils.speedToString(step.getIntensityRange().getFrom(), distanceUnits);
                        stephv.stepIntensityView.setText(intensityText);
                        break;
                    case powerW:
                    case powerPercentageFtp:
                    case powerZones:
                        // All three power types print the lower bound as is, with a " w" suffix.
                        stephv.stepIntensityView.setText(step.getIntensityRange().getFrom() + " w");
                        break;
                    case hrBpm:
                    case hrZones:
                        stephv.stepIntensityView.setText(step.getIntensityRange().getFrom() + " BPM");
                        break;
                    case cadenceRpm:
                        stephv.stepIntensityView.setText(step.getIntensityRange().getFrom() + " Rpm");
                        break;
                }
            }
        }
    }


    /**
     * Holds one step's inflated sub-view and its children. It is not a list view holder, and the
     * enclosing ViewHolder owns it.
     */
    private static class StepViewHolder {
        public final View stepView;
        public IWorkoutEntity workout;
        public final TextView stepTypeView;
        public final TextView stepDurationView;
        public final TextView stepIntensityView;
        public final TextView stepCommentView;
        public final View intensityColorView;
        /**
         * Colors for zones 1 to 5, in order; setStepColor indexes into this array.
         */
        public final int[] zoneColors;
        public final int[] zonesRangeValues;

        public StepViewHolder(View stepView, IWorkoutEntity workout) {
            this.stepView = stepView;
            this.workout = workout;
            this.stepTypeView = this.stepView.findViewById(R.id.txtStepType);
            this.stepDurationView = this.stepView.findViewById(R.id.txtStepDuration);
            this.stepIntensityView = this.stepView.findViewById(R.id.txtStepIntensity);
            this.stepCommentView = this.stepView.findViewById(R.id.txtStepComment);
            this.intensityColorView = this.stepView.findViewById(R.id.viewIntensityColor);
            Resources res = stepView.getContext().getResources();
            zoneColors = new int[] {
                    res.getColor(R.color.training_zone1),
                    res.getColor(R.color.training_zone2),
                    res.getColor(R.color.training_zone3),
                    res.getColor(R.color.training_zone4),
                    res.getColor(R.color.training_zone5)
            };
            // Taken from the workout given at creation; rebinding does not recompute it.
            this.zonesRangeValues = WorkoutUtils.getZoneRangesForWorkout(stepView.getContext(), workout);
        }

        public void setStepColor(WorkoutStep step) {

            // The returned index is used directly, so it must fall within the five zone colors.
            int colorIndex = WorkoutGraph.getIntensityColorIndex(zoneColors, zonesRangeValues, step.getIntensityRange());

            int fillColor = zoneColors[colorIndex];

            intensityColorView.setBackgroundColor(fillColor);
        }



    }


}
