/*
 * Builds a dashboard row that summarizes one workout: author name, relative update time,
 * difficulty and privacy with icons, a description, and a graph that can be collapsed.
 * createViewHolder inflates the layout and looks up each child view once, and bindViewHolder fills
 * those views from the workout every time the row is shown. Whether the graph is open is kept in
 * the SHOW_TRAINING_GRAPH preference. Binding reads it, defaulting to true, and applies it without
 * animation. The holder's button flips it with an animation and writes it back, so rows bound
 * later open the same way.
 */
package com.zalrafen.phone.ride.adapters;

import android.animation.ValueAnimator;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.BaseActivity;
import com.zalrafen.phone.ride.data.repository.IWorkoutEntity;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.utils.WorkoutUtils;
import com.zalrafen.shared.data.training.DifficultyTypeEnum;
import com.zalrafen.shared.ui.WorkoutGraph;

import java.util.Date;

public class TrainingInfoRow implements IDashboardRow<TrainingInfoRow.ViewHolder> {

    /**
     * Used for resources and for the zone maximum passed to the graph.
     */
    public final BaseActivity activity;
    public IWorkoutEntity workout;

    public TrainingInfoRow(BaseActivity activity, IWorkoutEntity workout) {
        this.activity = activity;
        this.workout = workout;
    }

    @Override
    public void bindViewHolder(ViewHolder viewHolder) {
        // Any exception is printed and ends the bind early, so the views after the failing step
        // keep whatever they showed before.
        try {
            viewHolder.nameText.setText(this.workout.getUserName());
            Date updateTime = workout.getUpdateTime();
            // A missing update time falls back to the current time, so the relative span shows
            // zero elapsed time instead of failing on null.
            if (updateTime == null)
                updateTime = new Date();
            viewHolder.dateText.setText(DateUtils.getRelativeTimeSpanString(updateTime.getTime()));
            DifficultyTypeEnum diffType = this.workout.getDifficulty();
            viewHolder.difficultyText.setText(diffType.name());
            viewHolder.privacyText.setText(this.workout.getPrivacy());
            // Matches on the lowercased enum constant name, so EASY or Easy both pick the easy
            // icon, and any other name also falls back to the easy icon.
            switch (diffType.name().toLowerCase()) {
                case "easy":
                    viewHolder.difficultyView.setImageResource(R.drawable.svg_difficulty_easy_orange);
                    break;
                case "medium":
                    viewHolder.difficultyView.setImageResource(R.drawable.svg_difficulty_medium_orange);
                    break;
                case "hard":
                    viewHolder.difficultyView.setImageResource(R.drawable.svg_difficulty_hard_orange);
                    break;
                default:
                    viewHolder.difficultyView.setImageResource(R.drawable.svg_difficulty_easy_orange);
                    break;
            }
            // Compared case-insensitively, so any value other than "private" shows the public
            // icon; a null privacy throws here and ends the bind through the catch.
            boolean isPrivate = this.workout.getPrivacy().equalsIgnoreCase("private");
            String description = this.workout.getDescription();
            // A blank or whitespace-only description counts as missing and is replaced by the
            // no-description string.
            boolean validDesc = description != null && !description.trim().isEmpty();
            if (!validDesc) {
                description = this.activity.getResources().getString(R.string.no_description_found);
            }

            // The cast requires the description's parent to be a LinearLayout; otherwise it throws
            // and the catch ends the bind.
            LinearLayout.LayoutParams textViewParams = (LinearLayout.LayoutParams) viewHolder.descriptionText.getLayoutParams();
            textViewParams.gravity = validDesc ? Gravity.START : Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;

            EvsPhonePreferencesManager prefs = EvsPhonePreferencesManager.getInstance();
            boolean showTrainingGraph = prefs.getBoolean(EvsPhonePreferencesManager.Keys.SHOW_TRAINING_GRAPH, true);

            // Applied without animation because a bound row must show its final height at once.
            viewHolder.setShowGraph(showTrainingGraph, false);


            viewHolder.descriptionText.setVisibility(validDesc ? View.VISIBLE : View.GONE);
            // The params are set again so the changed gravity takes effect.
            viewHolder.descriptionText.setLayoutParams(textViewParams);
            viewHolder.descriptionText.setTextColor(this.activity.getResources().getColor(validDesc ? R.color.phoneDisabledColor : R.color.phoneDisabledColorBold));
            viewHolder.descriptionText.setText(description);


            viewHolder.privacyImage.setImageResource(isPrivate ? R.drawable.ic_private : R.drawable.ic_public);
            viewHolder.workoutGraph.setZonesUserMaxValue(WorkoutUtils.getZoneMaxValue(this.activity, this.workout));
            viewHolder.workoutGraph.setWorkout(this.workout);
            // The "no graph data" text appears only when the duration is exactly 0.
            viewHolder.noGraphDataTextView.setVisibility(this.workout.getWorkoutDuration() == 0 ? View.VISIBLE : View.GONE);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemType() {
        // The view type keeps this row's holders apart from other row kinds; step rows use types
        // from 1000 upward.
        return 6;
    }

    @Override
    public TrainingInfoRow.ViewHolder createViewHolder(ViewGroup parent) {
        // Inflated without attaching, because the list attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_training_info, parent, false);
        return new TrainingInfoRow.ViewHolder(view);
    }


    public static class ViewHolder extends DashboardRecyclerAdapter.DashboardViewHolder {

        public final WorkoutGraph workoutGraph;
        public final TextView nameText;
        public final TextView dateText;
        public final TextView privacyText;
        public final TextView difficultyText;
        public final TextView descriptionText;
        public final TextView noGraphDataTextView;
        public final ImageView difficultyView;
        public final ImageView privacyImage;
        public final Button showGraphButton;
        public final View graphContainer;
        public BaseActivity activity;
        /**
         * Current graph state; the button inverts it, and binding overwrites it from the
         * preference.
         */
        public boolean showGraph;

        /**
         * Sets the button label, then sizes the graph container to 80dp converted to pixels, or to
         * 0. Without animation the height is applied at once. With animation a 0-to-1
         * ValueAnimator runs for 400 ms and scales the height on each frame. The animation always
         * starts from the closed or full height, not from the current one.
         */
        public void setShowGraph(boolean enabled, boolean animate) {

            this.showGraph = enabled;
            this.showGraphButton.setText(showGraph ? R.string.hide_graph : R.string.show_graph);
            int height = UIUtils.dpToPixels(itemView.getContext(), 80);

            ViewGroup.LayoutParams layoutParams = graphContainer.getLayoutParams();
            if (!animate) {
                layoutParams.height = enabled ? height : 0;
                graphContainer.setLayoutParams(layoutParams);
                return;
            }

            final int finalHeight = height;
            ValueAnimator va = ValueAnimator.ofFloat(0,1);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    // For example, with a 240-pixel target at an animated value of 0.25, opening
                    // gives 60 and closing gives 180; the params are set again each frame so the
                    // container is laid out anew.
                    layoutParams.height = (int) (enabled ? (finalHeight * value) : (finalHeight * (1 - value)));
                    graphContainer.setLayoutParams(layoutParams);
                }
            });
            va.setDuration(400);
            va.start();
        }

        public ViewHolder(View itemView) {
            super(itemView);
            this.workoutGraph = itemView.findViewById(R.id.workoutGraph);
            this.nameText = itemView.findViewById(R.id.txtName);
            this.dateText = itemView.findViewById(R.id.txtDate);
            this.privacyImage = itemView.findViewById(R.id.imgPrivate);
            this.difficultyView = itemView.findViewById(R.id.viewDifficulty);
            this.descriptionText = itemView.findViewById(R.id.txtDescription);
            this.difficultyText = itemView.findViewById(R.id.txtDifficulty);
            this.privacyText = itemView.findViewById(R.id.txtPrivate);
            this.noGraphDataTextView = itemView.findViewById((R.id.txtNoGraphData));
            this.showGraphButton = itemView.findViewById(R.id.btnShowHideGraph);
            this.graphContainer = itemView.findViewById(R.id.layoutGraphContainer);
            showGraphButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles first, so the value written to the preference is the new state.
                    setShowGraph(!showGraph, true);
                    EvsPhonePreferencesManager.getInstance().putBoolean(EvsPhonePreferencesManager.Keys.SHOW_TRAINING_GRAPH, showGraph);
                }
            });
        }
    }
}
