/*
 * Overrides the location source for tests. Once move has run, getLastKnownLocation returns
 * mockLocation instead of the cached or system fix. Each move goes through the onLocationChanged
 * of EvsLocationManager, so lastLocation and the listeners update as they would for a real fix.
 * The reset action clears both mockLocation and lastLocation, so the next query goes back to the
 * system providers.
 */
package com.zalrafen.phone.ride.managers.mocks;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.zalrafen.phone.ride.managers.EvsLocationManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.widgets.CustomDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Location manager for testing: the simulator moves a mock position in 100 m steps from the phone's
 * own last position, and listeners hear of each move as of a real fix.
 */
public class MockLocationManager extends EvsLocationManager implements IMockManager {

    public static final double STEP_METERS = 100;
    /**
     * Metres per degree of latitude; a degree of longitude is this value times the cosine of the
     * latitude.
     */
    public static final double METERS_PER_DEGREE = 111320;

    public Location mockLocation;

    public MockLocationManager() {
        super();
        ManagerFactory.addActiveMockManager(this);
    }

    @Override
    public Location getLastKnownLocation() {
        return mockLocation != null ? mockLocation : super.getLastKnownLocation();
    }

    /**
     * Moves the mock position; the first move starts from the real last position, or from 0,0.
     */
    public void move(double northMeters, double eastMeters) {
        // The step starts from the mock position if there is one, otherwise from the cached or
        // system fix.
        Location from = getLastKnownLocation();
        Location moved = new Location("mock");
        double latitude = from != null ? from.getLatitude() : 0;
        double longitude = from != null ? from.getLongitude() : 0;
        moved.setLatitude(latitude + northMeters / METERS_PER_DEGREE);
        // East steps grow in degrees with latitude: at 60° the cosine is 0.5, so 100 m east adds
        // 100 / 55660 ≈ 0.0018°, twice what it adds at the equator.
        moved.setLongitude(longitude + eastMeters / (METERS_PER_DEGREE * Math.cos(Math.toRadians(latitude))));
        // The current time keeps onLocationChanged from dropping the move as older than
        // lastLocation.
        moved.setTime(System.currentTimeMillis());
        // Set before notifying, so listeners that read getLastKnownLocation see the moved
        // position.
        mockLocation = moved;
        onLocationChanged(moved);
    }

    @Override
    public List<MockAction> getActions() {
        List<MockAction> actions = new ArrayList<>();
        actions.add(new MockAction("Move 100 m north", CustomDialog.Action.ActionType.INFO, new CustomDialog.DialogListener() {
            @Override
            public void buttonTapped(CustomDialog dialog, View view) {
                move(STEP_METERS, 0);
            }
        }));
        actions.add(new MockAction("Move 100 m east", CustomDialog.Action.ActionType.INFO, new CustomDialog.DialogListener() {
            @Override
            public void buttonTapped(CustomDialog dialog, View view) {
                move(0, STEP_METERS);
            }
        }));
        actions.add(new MockAction("Use the phone's location", CustomDialog.Action.ActionType.WARNING, new CustomDialog.DialogListener() {
            @Override
            public void buttonTapped(CustomDialog dialog, View view) {
                // Both fields must be cleared; otherwise getLastKnownLocation would keep returning
                // the last mock fix through lastLocation.
                mockLocation = null;
                lastLocation = null;
            }
        }));
        return actions;
    }

    @Override
    public View getCustomView(Context context) {
        TextView tv = new TextView(context);
        tv.setTextColor(Color.BLACK);
        Location location = getLastKnownLocation();
        tv.setText(location == null ? "No location" : "Lat: " + location.getLatitude() + "\nLng: " + location.getLongitude());
        return tv;
    }

    @Override
    public String getTitle() {
        return "Location";
    }
}
