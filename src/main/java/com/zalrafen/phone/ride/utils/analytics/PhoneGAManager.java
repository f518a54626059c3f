/*
 * Maps the app's screen classes to analytics screen names and sends screen views and events
 * through a Google Analytics Tracker. setScreenName stores the tracker and name in static fields
 * and sends a screen-view hit. triggerAction reuses those fields, so it sends no event until
 * setScreenName has been called at least once. The object overload looks up the caller's runtime
 * class in GoogleAnalyticsScreenNames and reports "N/A" when the class is not listed.
 */
package com.zalrafen.phone.ride.utils.analytics;

import com.zalrafen.phone.ride.AboutFragment;
import com.zalrafen.phone.ride.BugReportActivity;
import com.zalrafen.phone.ride.ZalrafenFragment;
import com.zalrafen.phone.ride.WebViewFragment;
import com.zalrafen.phone.ride.activities.InitialSetupActivity;
import com.zalrafen.phone.ride.activities.RouteMapActivity;
import com.zalrafen.phone.ride.data.repository.couchbase.CouchManager;
import com.zalrafen.phone.ride.fragments.AppDemoTourFragment;
import com.zalrafen.phone.ride.fragments.ControllerFragment;
import com.zalrafen.phone.ride.fragments.DashboardFragment;
import com.zalrafen.phone.ride.fragments.DisplayConfigurationFragment;
import com.zalrafen.phone.ride.fragments.HomeScreenFragment;
import com.zalrafen.phone.ride.fragments.LoginFragment;
import com.zalrafen.phone.ride.fragments.LoginNativeFragment;
import com.zalrafen.phone.ride.fragments.ManageStorageFragment;
import com.zalrafen.phone.ride.fragments.MediaFragment;
import com.zalrafen.phone.ride.fragments.OtaFragment;
import com.zalrafen.phone.ride.fragments.ProfileFragment;
import com.zalrafen.phone.ride.fragments.RideScreensFragment;
import com.zalrafen.phone.ride.fragments.RidesFragment;
import com.zalrafen.phone.ride.fragments.RoutesFragment;
import com.zalrafen.phone.ride.fragments.SettingsConnectivityFragment;
import com.zalrafen.phone.ride.fragments.SettingsGlassesFragment;
import com.zalrafen.phone.ride.fragments.SettingsSocialFragment;
import com.zalrafen.phone.ride.fragments.WheelSizeFragment;
import com.zalrafen.phone.ride.fragments.WorkoutDetailsFragment;
import com.zalrafen.phone.ride.fragments.WorkoutFragment;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class PhoneGAManager {
    public static final String TAG = "Analytics";

    /**
     * Null until the first setScreenName; never null after that, because a null name is replaced
     * by "N/A".
     */
    public static String screenName;
    /**
     * Events go to whichever tracker was passed to the most recent setScreenName.
     */
    public static Tracker tracker;


    /**
     * Each constant pairs a fully qualified class name with the screen name reported for it.
     */
    public enum GoogleAnalyticsScreenNames {
        About(AboutFragment.class.getName(), "about"),
        Home(HomeScreenFragment.class.getName(), "home"),
        Dashboard(DashboardFragment.class.getName(), "dashboard"),
        Controller(ControllerFragment.class.getName(), "controller"),
        DisplayConfiguration(DisplayConfigurationFragment.class.getName(), "display_settings"),
        RideScreens(RideScreensFragment.class.getName(), "ride_screens"),
        Routes(RoutesFragment.class.getName(), "routes"),
        Rides(RidesFragment.class.getName(), "rides"),
        /**
         * RouteMapActivity is listed twice; screenNameFromClass returns the first match in
         * declaration order, so that class reports "route_details".
         */
        RouteDetails(RouteMapActivity.class.getName(), "route_details"),
        RideDetails(RouteMapActivity.class.getName(), "ride_details"),
        Workouts(WorkoutFragment.class.getName(), "workouts"),
        WorkoutDetails(WorkoutDetailsFragment.class.getName(), "workout_details"),
        Media(MediaFragment.class.getName(), "media"),
        /**
         * Profile and ProfileView both report "profile", and Login and NativeLogin both report
         * "login", so these screens share one name in reports.
         */
        Profile(ZalrafenFragment.class.getName(), "profile"),
        ProfileView(ProfileFragment.class.getName(), "profile"),
        SettingsSocial(SettingsSocialFragment.class.getName(), "settings_social"),
        SettingsVideo(SettingsGlassesFragment.class.getName(), "settings_camera"),
        SettingsConnectivity(SettingsConnectivityFragment.class.getName(), "settings_connectivity"),
        BugReport(BugReportActivity.class.getName(), "bug_report"),
        Login(LoginFragment.class.getName(), "login"),
        Ota(OtaFragment.class.getName(), "ota"),
        WheelSize(WheelSizeFragment.class.getName(), "wheelSize"),
        NativeLogin(LoginNativeFragment.class.getName(), "login"),
        ClearStorage(ManageStorageFragment.class.getName(), "clear_storage"),
        URLViewer(WebViewFragment.class.getName(), "url_viewer"),
        AppDemoTour(AppDemoTourFragment.class.getName(), "demo_tour"),
        InitialSetup(InitialSetupActivity.class.getName(), "initial_setup");

        /**
         * values() returns a new array on every call; this cached array spares that allocation on
         * each lookup.
         */
        public static GoogleAnalyticsScreenNames[] values = values();

        public final String className;
        public final String screenName;

        GoogleAnalyticsScreenNames(String className, String screenName) {
            this.className = className;
            this.screenName = screenName;
        }
    }

    /**
     * Does a linear scan for an exact class-name match, so a subclass of a listed class is not
     * matched; returns null when nothing matches.
     */
    public static String screenNameFromClass(Class clazz) {


        String clazzName = clazz.getName();
        for (GoogleAnalyticsScreenNames gals : GoogleAnalyticsScreenNames.values) {
            if (gals.className.equals(clazzName)) {
                return gals.screenName;
            }
        }

        return null;
    }

    public static void setScreenName(Tracker tracker, String screenName) {
        if (screenName == null) {
            screenName = "N/A";
        }
        // Stored before sending, so later triggerAction calls are attributed to this screen.
        PhoneGAManager.screenName = screenName;
        PhoneGAManager.tracker = tracker;
        // The screen name set on the tracker is carried by the empty screen-view hit built next
        // and by later hits.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void setScreenName(Tracker tracker, Object caller) {
        // Uses the caller's runtime class; a null caller throws a NullPointerException.
        setScreenName(tracker, screenNameFromClass(caller.getClass()));
    }

    public static void triggerAction(PhoneGACategory category, PhoneGALabel label, PhoneGAAction action) {
        // Events raised before the first setScreenName are dropped without any log.
        if ((tracker != null) && (screenName != null)) {

            String labelStr = label.name();
            // Needs CouchManager.instance to be set, since its context is read for the log call.
            PhoneLog.i(CouchManager.instance.getContext(), TAG, "Category: " + category.name() + " Action: " + action.name() + " Label: " + labelStr);
            // For example, category settings, action button_tapped and label gps_on send the
            // strings "settings", "button_tapped" and "gps_on".
            tracker.send(new HitBuilders.EventBuilder().setCategory(category.name()).setAction(action.name()).setLabel(labelStr).build());
        }
    }

}
