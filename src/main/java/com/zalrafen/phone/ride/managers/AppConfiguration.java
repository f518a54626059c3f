package com.zalrafen.phone.ride.managers;

/**
 * Class responsible for application-wide configurations.
 */
public class AppConfiguration implements IAppConfiguration {



    /**
     * Return the maximum number of supported ride screen configurations.
     */
    @Override
    public int getMaxRideScreens() {
        // Fixed maximum number of ride screen configurations.
        return 6;
    }
}
