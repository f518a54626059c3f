package com.zalrafen.phone.ride.managers;

/**
 * App-wide configuration limits.
 */
public interface IAppConfiguration {


    /**
     * @return maximum number of ride screens
     */
    int getMaxRideScreens();
}
