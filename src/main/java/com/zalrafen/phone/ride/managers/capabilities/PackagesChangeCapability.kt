/*
 * Registers two supported glasses versions with the base capability, one with the boolean flag set
 * and one without.
 */
package com.zalrafen.phone.ride.managers.capabilities

import com.zalrafen.phone.ride.managers.capabilities.products.RaptorPlusGlassesVersion

class PackagesChangeCapability : AbstractCapability() {
    init {
        super.addSupportedVersion(RaptorPlusGlassesVersion(true, 0, 19))
        super.addSupportedVersion(RaptorPlusGlassesVersion(false, 0, 1060))
    }
}
