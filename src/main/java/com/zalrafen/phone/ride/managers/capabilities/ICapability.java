/*
 * Contract for asking whether a given glasses version has one capability.
 */
package com.zalrafen.phone.ride.managers.capabilities;

import com.zalrafen.phone.ride.data.GlassesVersion;

public interface ICapability {

    boolean isSupported(GlassesVersion currentVersion);

}
