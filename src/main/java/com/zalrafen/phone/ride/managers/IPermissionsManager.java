/*
 * Declares runtime permission handling: checking and requesting permissions grouped in the
 * Permission enum, routing the activity's permission results back in, checking whether
 * notifications are enabled, and reading or setting an HFP flag.
 */
package com.zalrafen.phone.ride.managers;

public interface IPermissionsManager extends IBaseManager<PermissionsManager.PermissionsListener>{

    /**
     * Checks if permissions granted already
     * @return true if permissions granted
     */
    boolean isPermissionsGranted(Permission permissionToCheck);

    /**
     * Request a set of permissions
     */
    void requestPermissions(PermissionsManager.PermissionsRequest permissionRequest);

    /**
     * Request a single permission
     */
    void requestPermissions(Permission permission);

    /**
     * The permission handler, call on Activity.onRequestPermissionsResult()
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    /**
     * Check if app notifications are enabled
     */
    boolean isNotificationsEnabled();

    /**
     * Each constant bundles one or more Android permission strings; STORAGE and LOCATION carry two
     * each, and the others carry one.
     */
    public enum Permission {
        STORAGE("android.permission.WRITE_EXTERNAL_STORAGE","android.permission.READ_EXTERNAL_STORAGE"),
        LOCATION("android.permission.ACCESS_COARSE_LOCATION","android.permission.ACCESS_FINE_LOCATION"),
        PHONE("android.permission.CALL_PHONE"),
        SMS("android.permission.SEND_SMS"),
        BATTERY_OPTIMIZATION("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");

        private Permission(String ... _permissions) {
            this.permissions = _permissions;
        }
        public final String[] permissions;

        public String[] getPermissions() {
            return permissions;
        }
        /**
         * Searches every constant and its strings in order and returns the first constant that
         * lists the given string, or null when none does. For example,
         * "android.permission.ACCESS_FINE_LOCATION" maps to LOCATION. A null argument also returns
         * null, because equals is called on the stored string.
         */
        public static Permission permissionFromValue(String permission) {
            for (Permission p:Permission.values()) {
                for (String str:p.getPermissions()) {
                    if (str.equals(permission)) {
                        return p;
                    }
                }
            }
            return null;
        }
    }

    boolean isHFPEnabled();

    void setHFPEnabled(boolean hfpEnabled);
}
