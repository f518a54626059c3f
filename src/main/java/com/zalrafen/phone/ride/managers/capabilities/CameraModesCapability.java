/*
 * Enables camera modes for RaptorPlusGlassesVersion glasses with keyset 0, with one build-0 entry
 * for each img2048 setting.
 */
package com.zalrafen.phone.ride.managers.capabilities;

import com.zalrafen.phone.ride.managers.capabilities.products.RaptorPlusGlassesVersion;

public class CameraModesCapability extends AbstractCapability {

    //<editor-fold desc="Constructor">
    public CameraModesCapability() {
        super();

        addSupportedVersion(new RaptorPlusGlassesVersion(true, 0, 0));
        addSupportedVersion(new RaptorPlusGlassesVersion(false, 0, 0));
    }
    //</editor-fold>

}
