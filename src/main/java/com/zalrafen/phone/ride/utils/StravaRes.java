/*
 * Public-field holder for an id, status, error and two string identifiers.
 */
package com.zalrafen.phone.ride.utils;

public class StravaRes {
    public int id;
    public String external_id;
    public String error;
    public String status;
    public String activity_id;
}
