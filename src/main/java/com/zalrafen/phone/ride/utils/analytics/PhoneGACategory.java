/*
 * Event categories; triggerAction sends each constant's name as the category.
 */
package com.zalrafen.phone.ride.utils.analytics;

public enum PhoneGACategory {
    home, profile, login, glasses, settings, camera_settings, routes, rides, workouts, media, bug_report
}
