/*
 * Gates the OTA flow for RaptorPlusGlassesVersion glasses with keyset 0, with build 10 when
 * img2048 is set and build 664 otherwise.
 */
package com.zalrafen.phone.ride.managers.capabilities;

import com.zalrafen.phone.ride.managers.capabilities.products.RaptorPlusGlassesVersion;

public class OtaFlowCapability extends AbstractCapability {

    //<editor-fold desc="Constructor">
    public OtaFlowCapability() {
        super();

        addSupportedVersion(new RaptorPlusGlassesVersion(true, 0, 10));
        addSupportedVersion(new RaptorPlusGlassesVersion(false, 0, 664));
    }
    //</editor-fold>

}
