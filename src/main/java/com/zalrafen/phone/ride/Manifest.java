/*
 * Holds permission name strings as constants, grouped under a nested permission class for use in
 * code.
 */
package com.zalrafen.phone.ride;

public final class Manifest {
  public static final class permission {
    public static final String INTERNAL_CONTROLLER = "com.zalrafen.permission.INTERNAL_CONTROLLER";
    public static final String MAPS_RECEIVE = "com.zalrafen.phone.ride.permission.MAPS_RECEIVE";
  }
}
