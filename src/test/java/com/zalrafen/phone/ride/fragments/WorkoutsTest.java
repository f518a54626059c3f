/*
 * Drives the workouts screens end to end under Robolectric. Each test posts workouts to the test
 * server as JSON built from step and group, opens the list from home or inside a
 * SingleFragmentActivity, and waits with GlassesTestSupport.settleUntil until the tab labels, the
 * adapter rows or the glasses' recorded state match. Small helpers find a list row by its title,
 * tap an action-sheet entry by its string resource, and flatten a view tree into its visible
 * texts. The server, the glasses' state and the sign-in all come from RideScreensTest, whose
 * teardown is reused here.
 */
package com.zalrafen.phone.ride.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.HomeScreenActivity;
import com.zalrafen.phone.ride.activities.SingleFragmentActivity;
import com.zalrafen.phone.ride.adapters.SpacerDashboardRow;
import com.zalrafen.phone.ride.adapters.TrainingInfoRow;
import com.zalrafen.phone.ride.adapters.TrainingStepRow;
import com.zalrafen.phone.ride.bt.service.GlassesTestSupport;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.ZalrafenApiAccountTest;
import com.zalrafen.shared.data.training.WorkoutStep;
import com.zalrafen.shared.data.training.WorkoutStepGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Workouts from home's training button, and a workout's details, against the backend stand-in
 * and the glasses stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = ZalrafenApiAccountTest.App.class)
public class WorkoutsTest {

    @After
    public void tearDown() {
        // A fresh RideScreensTest instance runs that class's teardown, because these tests use its
        // signed-in home, server and glasses helpers rather than setting up their own.
        new RideScreensTest().tearDown();
    }

    /** A workout as the web planner saves it on the server; its id. */
    static String webWorkout(String name, String durationType, String intensityType, JSONArray steps) throws Exception {
        // durationType names which duration field counts, timeSec or distanceKm, and the intensity
        // type names the unit of each step's from/to range.
        JSONObject workout = new JSONObject().put("name", name).put("description", name + " session").put("privacy", "private")
                .put("difficulty", "medium").put("intensityType", intensityType).put("intensityType2", "")
                .put("durationType", durationType).put("steps", steps);
        // The id comes from the server's reply, and the glasses' workouts map is keyed by that
        // same id, as the first test checks.
        return RideScreensTest.server("POST", "/api/v1/training/workout", workout).getString("id");
    }

    /**
     * A group repeats its data array repeatCount times; the details test shows a repeat of 2 as
     * "2x".
     */
    static JSONObject group(int repeatCount, JSONObject... steps) throws Exception {
        return new JSONObject().put("repeatCount", repeatCount).put("data", new JSONArray(steps));
    }

    /**
     * Both duration fields are always written, and the tests pass 0 for whichever one the
     * workout's durationType does not use.
     */
    static JSONObject step(String type, double seconds, double km, int from, int to) throws Exception {
        return new JSONObject().put("stepType", type)
                .put("duration", new JSONObject().put("timeSec", seconds).put("distanceKm", km))
                .put("intensityRange", new JSONObject().put("from", from).put("to", to));
    }

    /** Taps the action of that text in the action sheet on screen. */
    static void choose(int text) {
        // Reads the most recently shown dialog, so this must run after the tap that opened the
        // sheet.
        ViewGroup actions = ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_actions);
        for (int i = 0; i < actions.getChildCount(); i++) {
            // An action matches when any visible TextView inside it equals the resolved string,
            // not only its first text.
            if (texts(actions.getChildAt(i)).contains(RuntimeEnvironment.getApplication().getString(text))) {
                actions.getChildAt(i).performClick();
                // The condition is never true, so this settles for the full 300 ms and lets the
                // work started by the click run before the test checks anything.
                GlassesTestSupport.settleUntil(() -> false, 300);
                return;
            }
        }
        // With no action of that text the test fails here, rather than clicking some other action.
        throw new AssertionError("no action " + RuntimeEnvironment.getApplication().getString(text));
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Visibility is checked on each TextView alone, and a parent's own text comes before its
        // children's in the depth-first order.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) texts.add(((TextView) view).getText().toString());
        // The instanceof test in the loop condition stops recursion at leaf views, so a plain
        // TextView yields at most its own text.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    static WorkoutRecyclerAdapter.ViewHolder row(WorkoutFragment training, String name) {
        for (int i = 0; i < training.adapter.getItemCount(); i++) {
            // Holders for positions that are not laid out come back null and are skipped, so the
            // row sought must be on screen.
            WorkoutRecyclerAdapter.ViewHolder row = (WorkoutRecyclerAdapter.ViewHolder) training.recyclerView.findViewHolderForAdapterPosition(i);
            if (row != null && row.titleText.getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Both tab labels must match exactly, for example "My workouts (2)" with "On glasses (1)".
     */
    static boolean tabs(WorkoutFragment training, int onServer, int onGlasses) {
        return training.onServerItem.getText().toString().equals("My workouts (" + onServer + ")")
                && training.onGlassesItem.getText().toString().equals("On glasses (" + onGlasses + ")");
    }

    @Test
    public void workoutsListedOneSentToTheGlassesAndShownOnTheirTab() throws Exception {
        HomeScreenActivity home = RideScreensTest.signedInHome();
        // Intervals is three rounds of 60 s work and 30 s rest at heart-rate ranges; Tempo is one
        // 1200 s step at 200 to 220 W.
        String intervals = webWorkout("Intervals", "timeSec", "hrBpm", new JSONArray().put(group(3, step("Work", 60, 0, 150, 160), step("Rest", 30, 0, 110, 120))));
        String tempo = webWorkout("Tempo", "timeSec", "powerW", new JSONArray().put(group(1, step("Tempo", 1200, 0, 200, 220))));
        // the glasses still hold Tempo, sent to them earlier
        RideScreensTest.glasses.state.workouts.put(tempo, new byte[0]);

        home.findViewById(R.id.btnTraining).performClick();
        WorkoutFragment training = RideScreensTest.opened(WorkoutFragment.TAG);
        // Waiting for "(2)" on the server tab means both posted workouts have been listed before
        // the refresh.
        assertTrue(GlassesTestSupport.settleUntil(() -> training.onServerItem.getText().toString().endsWith("(2)"), 10000));
        // pulled to refresh, the glasses' list marks what they hold among the server's workouts
        training.onRefresh();
        // After the refresh, Tempo is the only server workout the glasses hold, so the counts are
        // 2 and 1.
        assertTrue(GlassesTestSupport.settleUntil(() -> tabs(training, 2, 1), 10000));

        row(training, "Intervals").actionsButton.performClick();
        choose(R.string.upload_to_glasses);
        // The upload passes once the glasses hold the Intervals id and their tab count rises to 2.
        assertTrue(GlassesTestSupport.settleUntil(() -> RideScreensTest.glasses.state.workouts.containsKey(intervals) && tabs(training, 2, 2), 10000));

        training.onGlassesItem.performClick();
        // The glasses tab lists both Tempo and Intervals.
        assertTrue(GlassesTestSupport.settleUntil(() -> training.adapter.getItemCount() == 2, 5000));
        row(training, "Tempo").actionsButton.performClick();
        choose(R.string.remove_from_glasses);
        // Removing Tempo lowers only the glasses count; the server still has 2, and the glasses
        // tab drops to one row.
        assertTrue(GlassesTestSupport.settleUntil(() -> !RideScreensTest.glasses.state.workouts.containsKey(tempo)
                && tabs(training, 2, 1) && training.adapter.getItemCount() == 1, 10000));

        // segment attack, started and stopped on the glasses' trainer
        for (int action : new int[]{R.string.start_segment_attack, R.string.stop_segment_attack}) {
            // The fragment's own actions button opens a new sheet for each of the two actions.
            training.getView().findViewById(R.id.btnActions).performClick();
            choose(action);
        }
        // Waiting for the stop command also covers the start command, since it was sent first.
        assertTrue(GlassesTestSupport.settleUntil(() -> RideScreensTest.glasses.state.log.contains("kv train=stop_sa"), 5000));
        assertTrue(RideScreensTest.glasses.state.log.contains("kv train=start_sa"));
    }

    @Test
    public void detailsShowTheGraphInfoAndEachStepInTheUsersUnits() throws Exception {
        RideScreensTest.signedIn();
        // Imperial units are set before the list is loaded, so durations and speeds appear in
        // miles and mph.
        ZalrafenApi.getUserData(RuntimeEnvironment.getApplication()).getPreferences().units = "imperial";
        // Distance total: 3.218688 + 2 × (1.609344 + 0.804672) = 8.04672 km, which is the 5.0 mi
        // expected on the row and in the details.
        webWorkout("Hills", "distanceKm", "speedKph", new JSONArray()
                .put(group(1, step("Warm up", 0, 3.218688, 30, 32)))
                .put(group(2, step("Climb", 0, 1.609344, 40, 45), step("Down", 0, 0.804672, 25, 28))));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleFragmentActivity.class)
                .putExtra(SingleFragmentActivity.EXTRA_FRAGMENT_TAG, WorkoutFragment.TAG);
        // The list fragment is opened alone in a SingleFragmentActivity rather than from home.
        WorkoutFragment training = (WorkoutFragment) Robolectric.buildActivity(SingleFragmentActivity.class, intent).setup().get()
                .getSupportFragmentManager().findFragmentByTag(WorkoutFragment.TAG);
        RideScreensTest.online();
        training.onRefresh();
        boolean listed = GlassesTestSupport.settleUntil(() -> tabs(training, 1, 0), 10000);
        // On failure, the message shows both tab labels as they stood.
        assertTrue(training.onServerItem.getText() + " " + training.onGlassesItem.getText(), listed);
        assertEquals("5.0 mi", row(training, "Hills").durationText.getText().toString());

        // Tapping the row's data area, not its actions button, opens the details.
        row(training, "Hills").itemView.findViewById(R.id.layoutTrainingRowData).performClick();
        WorkoutDetailsFragment details = RideScreensTest.opened(WorkoutDetailsFragment.TAG);
        View view = details.getView();
        assertEquals("Hills", details.workoutNameView.getText().toString());
        assertEquals("5.0 mi", details.durationTextView.getText().toString());
        // Nothing was put on the glasses in this test, so the details report the workout as not on
        // them.
        assertEquals(view.getContext().getString(R.string.not_on_glasses), details.onGlassesTextView.getText().toString());
        RecyclerView rows = details.recyclerView;
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // Scrolling to each position makes its holder bound before its texts are read; holders
            // that are not laid out come back null.
            rows.scrollToPosition(i);
            GlassesTestSupport.settleUntil(() -> false, 200);
            shown.addAll(texts(rows.findViewHolderForAdapterPosition(i).itemView));
        }
        // Speeds show each step's lower bound: 30, 40 and 25 km/h become 18.6, 24.9 and 15.5 mph,
        // and distances 3.218688, 1.609344 and 0.804672 km become 2.0, 1.0 and 0.5 mi.
        assertTrue(shown.toString(), shown.containsAll(List.of("Hills session", "Warm up", "2.0 mi", "18.6 mph",
                "2x", "Climb", "1.0 mi", "24.9 mph", "Down", "0.5 mi", "15.5 mph")));
        // Position 0 is the info row, whose graph holds the loaded workout.
        assertEquals("Hills", ((TrainingInfoRow.ViewHolder) rows.findViewHolderForAdapterPosition(0)).workoutGraph.workout.getName());
    }

    @Test
    public void detailsOfAWorkoutNoLongerStoredOpenEmpty() throws Exception {
        RideScreensTest.signedIn();
        // The id given here matches no workout on the server, and the details screen must still
        // reach resumed with no rows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleFragmentActivity.class)
                .putExtra(SingleFragmentActivity.EXTRA_FRAGMENT_TAG, WorkoutDetailsFragment.TAG)
                .putExtra(WorkoutDetailsFragment.WORKOUT_ID, "deleted-workout");
        WorkoutDetailsFragment details = (WorkoutDetailsFragment) Robolectric.buildActivity(SingleFragmentActivity.class, intent).setup().get()
                .getSupportFragmentManager().findFragmentByTag(WorkoutDetailsFragment.TAG);
        assertTrue(details.isResumed());
        assertEquals(0, details.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void stepRowsTakeViewTypesOfTheirOwn() {
        // Spacer and info rows fix the view types that every step row has to avoid.
        int spacer = new SpacerDashboardRow().getItemType();
        int info = new TrainingInfoRow(null, null).getItemType();
        for (int steps = 1; steps <= 6; steps++) {
            for (int repeats = 0; repeats <= 2; repeats++) {
                // The steps array holds only nulls, so any difference in type can come only from
                // the step count and the repeat count.
                int type = new TrainingStepRow(null, null, new WorkoutStepGroup(repeats, new WorkoutStep[steps])).getItemType();
                assertNotEquals(spacer, type);
                assertNotEquals(info, type);
                // Raising the repeat count by one must change the type, for each of 1 to 6 steps
                // and each of 0 to 2 repeats.
                assertNotEquals(type, new TrainingStepRow(null, null, new WorkoutStepGroup(repeats + 1, new WorkoutStep[steps])).getItemType());
            }
        }
    }
}
