/*
 * Replaces the real permission checks with flags that a debug panel flips, so screens can be
 * exercised with any mix of location, storage and notification access. getActions offers one
 * toggle per flag and one that decides whether requests succeed, and getCustomView prints the
 * current values. isPermissionsGranted answers from the flags. requestPermissions replies after a
 * delay through the inherited onRequestPermissionsResult, with every result set from
 * grantPermissions.
 */
package com.zalrafen.phone.ride.managers.mocks;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.zalrafen.phone.ride.managers.BaseManager;
import com.zalrafen.phone.ride.managers.IPermissionsManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.PermissionsManager;
import com.zalrafen.phone.ride.widgets.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class MockPermissionsManager extends PermissionsManager implements  IMockManager, IPermissionsManager {
    // ===============================================
    // fields
    // ===============================================

    public boolean locationEnabled = true;
    /**
     * Storage, notifications and request success start false, while location starts true.
     */
    public boolean storageEnabled;
    /**
     * Shapes only the result codes of requestPermissions and never changes the other flags, so
     * isPermissionsGranted gives the same answer after a granted request until a toggle is tapped.
     */
    public boolean grantPermissions;
    public boolean notificationsEnabled;

    // ===============================================
    // IMockManager, IPermissionsManager
    // ===============================================

    @Override
    public List<MockAction> getActions() {
        ArrayList<MockAction> mockActions = new ArrayList<>();
        // Each label shows what a tap would do, worked out from the flag's value when the list is
        // built.
        mockActions.add(new MockAction(
                (locationEnabled ? "DISABLE" : "ENABLE") + " location",
                CustomDialog.Action.ActionType.INFO,
                new CustomDialog.DialogListener() {
                    @Override
                    public void buttonTapped(CustomDialog dialog, View button) {
                        locationEnabled = !locationEnabled;
                    }
                }));

        mockActions.add(new MockAction(
                (storageEnabled ? "DISABLE" : "ENABLE") + " storage",
                CustomDialog.Action.ActionType.INFO,
                new CustomDialog.DialogListener() {
                    @Override
                    public void buttonTapped(CustomDialog dialog, View button) {
                        storageEnabled = !storageEnabled;
                    }
                }));

        mockActions.add(new MockAction(
                (!notificationsEnabled ? "ENABLE" : "DISABLE") + " notifications",
                CustomDialog.Action.ActionType.INFO,
                new CustomDialog.DialogListener() {
                    @Override
                    public void buttonTapped(CustomDialog dialog, View button) {
                        notificationsEnabled = !notificationsEnabled;
                    }
                }));

        mockActions.add(new MockAction(
                "Toggle permission success",
                CustomDialog.Action.ActionType.INFO,
                new CustomDialog.DialogListener() {
                    @Override
                    public void buttonTapped(CustomDialog dialog, View button) {
                        grantPermissions = !grantPermissions;
                    }
                }));

        return mockActions;
    }

    @Override
    public View getCustomView(Context c) {
        // The text is a snapshot taken when the view is built; it does not change when a flag is
        // toggled afterwards.
        TextView tv = new TextView(c);
        tv.setTextColor(Color.BLACK);
        tv.setText("Location permission is: " + locationEnabled + "\nStorage permission is: " + storageEnabled + "\nNotifications permission is: " + notificationsEnabled + "\npermissions should " + (grantPermissions ? "SUCCESS" : "FAIL"));

        return tv;
    }

    @Override
    public String getTitle() {
        return "Permissions";
    }

    @Override
    public boolean isNotificationsEnabled() {
       // Answers from the toggle alone.
       return notificationsEnabled;
    }

    // ===============================================
    // Constructor
    // ===============================================

    public MockPermissionsManager() {
        super();
        // Registers this instance with ManagerFactory's active mock managers as soon as it is
        // built.
        ManagerFactory.addActiveMockManager(this);
    }

    // ===============================================
    // implements IPermissionsManager
    // ===============================================

    @Override
    public boolean isPermissionsGranted(Permission permission) {
        // BATTERY_OPTIMIZATION is reported as not granted whatever the flags are.
        if (permission == Permission.BATTERY_OPTIMIZATION) {
            return false;
        }
        
        String[] permissionNames = permission.getPermissions();

        // we need true on all permissions
        boolean permissionsGranted = true;
        // For a permission listing ACCESS_FINE_LOCATION and WRITE_EXTERNAL_STORAGE, with location
        // on and storage off, the loop passes the first name and stops at the second, returning
        // false; an empty list returns true.
        for (String permissionName : permissionNames) {
            // unknown permissions count as granted
            boolean tempGranted = true;
            switch (permissionName) {
                case Manifest.permission.ACCESS_FINE_LOCATION:
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    tempGranted = locationEnabled;
                    break;

                case Manifest.permission.READ_EXTERNAL_STORAGE:
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    tempGranted = storageEnabled;
                    break;

                case Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE:
                    tempGranted = notificationsEnabled;
                    break;
            }

            if (!tempGranted) {
                permissionsGranted = false;
                break;
            }
        }

        return permissionsGranted;
    }

    @Override
    public void requestPermissions(final Permission permission) {

        // The answer arrives half a second later on BaseManager's main handler, not within this
        // call.
        BaseManager.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Every entry gets the same code; a two-name permission with grantPermissions
                // false yields DENIED, DENIED.
                int resultCode = grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                String[] permissions = permission.getPermissions();
                int[] grantResults = new int[permissions.length];
                for (int i = 0; i < grantResults.length; i++) {
                    grantResults[i] = resultCode;
                }

                // Passes request code 0. The names are fetched again from the permission, and
                // grantResults has the length of the first fetch.
                onRequestPermissionsResult(0, permission.getPermissions(), grantResults);
            }
        }, 500);
    }
}
