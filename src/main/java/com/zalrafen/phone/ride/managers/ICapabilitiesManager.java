/*
 * Answers whether a given capability is supported, and notifies CapabilityListener instances.
 */
package com.zalrafen.phone.ride.managers;

import com.zalrafen.phone.ride.managers.capabilities.ICapability;

public interface ICapabilitiesManager extends IBaseManager<CapabilitiesManager.CapabilityListener> {

    boolean isCapabilitySupported(ICapability capability);

}
