/*
 * Checks and requests Android runtime permissions and reports the outcome both to one-off
 * PermissionsRequest objects and to registered listeners. A request is queued in requestsList, and
 * the system is asked only for the still-missing strings of its Permission. The result arrives
 * through onRequestPermissionsResult, which splits it into granted and denied strings and hands
 * each group to notifyPermissions. On the main thread, that method maps strings back to Permission
 * values, answers and removes the covered queued requests, then calls every listener. The manager
 * also reads and stores the phone-sharing flag and detects whether the notification listener
 * service is running.
 */
package com.zalrafen.phone.ride.managers;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.zalrafen.phone.ride.notifications.EvsNotificationListenerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PermissionsManager extends BaseManager<PermissionsManager.PermissionsListener> implements IPermissionsManager {

    public interface PermissionsListener {
        void permissionsGranted(Permission permission);

        void permissionsDenied(Permission permission);
    }

    /**
     * One-off callback for a single request. It stays in requestsList until a result covers it,
     * then is dropped.
     */
    public static abstract class PermissionsRequest {
        public Permission permission;

        public PermissionsRequest(Permission permission) {
            this.permission = permission;
        }

        /**
         * True only when every string of this request's Permission is in the list. A Permission
         * with two strings is not covered by a result holding just one of them.
         */
        private boolean contains(List<String> permissionList) {
            return permissionList.containsAll(Arrays.asList(permission.getPermissions()));
        }

        public Permission getPermission() {
            return permission;
        }

        public abstract void permissionsDenied(Permission permission);

        public abstract void permissionsGranted(Permission permission);
    }

    /**
     * Pending requests in the order they were made, rewritten inside the main-thread task of
     * notifyPermissions.
     */
    public List<PermissionsRequest> requestsList = new ArrayList<>();

    @Override
    public boolean isHFPEnabled() {
        return EvsPhonePreferencesManager.getInstance().getBoolean(EvsPhonePreferencesManager.Keys.SHARE_PHONE, false);
    }

    @Override
    public boolean isNotificationsEnabled() {
        // Treats the listener as enabled when its service class is among the running services. The
        // Integer.MAX_VALUE cap asks for every running service.
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (EvsNotificationListenerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isPermissionsGranted(Permission permission) {
        // Every string must be granted. The &= does not short-circuit, so each string is checked,
        // and an empty array leaves the result true.
        String[] permissions = permission.getPermissions();
        boolean result = true;
        for (String p : permissions) {
            result &= (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getContext(), p));
        }
        return result;
    }

    @Override
    public void onContextChanged() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {
        isResumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<String> grantedPermissions = new ArrayList<>();
        List<String> notGrantedPermissions = new ArrayList<>();

        // Relies on grantResults being index-aligned with permissions and at least as long.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                grantedPermissions.add(permissions[i]);
            } else {
                notGrantedPermissions.add(permissions[i]);
            }
        }
        // Granted strings are reported before denied ones, so a mixed result produces both groups
        // of calls, in that order.
        notifyPermissions(grantedPermissions, true);
        notifyPermissions(notGrantedPermissions, false);

    }

    @Override
    public void onResume() {
        isResumed = true;
    }

    @Override
    public void requestPermissions(PermissionsRequest permissionsRequest) {
        // Queued before asking, so that even the already-granted path, which notifies at once,
        // finds this request when the posted task runs.
        requestsList.add(permissionsRequest);
        requestPermissions(permissionsRequest.getPermission());
    }

    @Override
    public void setHFPEnabled(boolean enabled) {
        EvsPhonePreferencesManager.getInstance().putBoolean(EvsPhonePreferencesManager.Keys.SHARE_PHONE, enabled);
    }

    private void notifyPermissions(final List<String> permissions, final boolean granted) {
        // An empty group, such as the denied side of an all-granted result, posts nothing and
        // calls no one.
        if (permissions.isEmpty()) {
            return;
        }
        String[] permArray = new String[permissions.size()];
        permissions.toArray(permArray);
        // A set, so several strings that map to one Permission report it once. Strings with no
        // matching Permission are dropped.
        final Set<Permission> permissionsList = new HashSet<>();
        for (String permission : permArray) {
            Permission p = Permission.permissionFromValue(permission);
            if (p != null) {
                permissionsList.add(p);
            }
        }
        // Runs on the main thread, so callbacks may fire after this method has returned.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Matching requests are answered and dropped; the rest stay pending
                List<PermissionsRequest> remainingRequests = new ArrayList<>();
                for (PermissionsRequest request : requestsList) {
                    // A request that is only partly covered by this list stays pending, unless its
                    // other strings are already granted. With mixed results it may never be answered.
                    if (request.contains(permissions) || (granted
                            && !Collections.disjoint(permissions, Arrays.asList(request.getPermission().getPermissions()))
                            && isPermissionsGranted(request.getPermission()))) {
                        // A covered request is told about every Permission in this group, not only
                        // its own.
                        for (Permission permission : permissionsList) {
                            if (granted) {
                                request.permissionsGranted(permission);
                            } else {
                                request.permissionsDenied(permission);
                            }
                        }
                    } else {
                        remainingRequests.add(request);
                    }
                }
                // Rebuilt rather than removed from inside the loop, which would make the ArrayList
                // iterator throw ConcurrentModificationException.
                requestsList.clear();
                requestsList.addAll(remainingRequests);

                // Listeners are called after the requests, once per Permission in the group.
                forEach(new Callback<PermissionsListener>() {
                    @Override
                    public void on(PermissionsListener listener) {
                        for (Permission permission : permissionsList) {
                            if (granted) {
                                listener.permissionsGranted(permission);
                            } else {
                                listener.permissionsDenied(permission);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void requestPermissions(Permission permission) {

        // Does nothing below Android M, where permissions are granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsList = new ArrayList<>();
            String[] permissions = permission.getPermissions();
            for (String p : permissions) {
                // Only strings not yet granted are asked for.
                if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(getContext(), p)) {
                    permissionsList.add(p);
                }
            }
            if (permissionsList.size() > 0) {
                String[] array = new String[permissionsList.size()];
                permissionsList.toArray(array);
                // getContext must be an Activity or the cast throws. 666 is the request code the
                // system passes back with the result.
                ActivityCompat.requestPermissions(((Activity) getContext()), array, 666);
            } else {
                // When everything is already granted, the full string set is reported as granted
                // without asking, which also covers the request just queued.
                List<String> listToNotify = Arrays.asList(permission.getPermissions());
                notifyPermissions(listToNotify, true);
            }
        }
    }
}
