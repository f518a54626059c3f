/*
 * Works out whether a capability is supported by the connected glasses and gives the answer to
 * listeners registered for that capability's class. Adding a listener schedules a task on the
 * shared background thread. The task builds a fresh instance of the listener's capability class,
 * checks it against the glasses version and posts the result to the main thread. Every listener
 * registered for that same class is notified again, not only the one just added.
 */
package com.zalrafen.phone.ride.managers;

import com.zalrafen.phone.ride.data.GlassesVersion;
import com.zalrafen.phone.ride.managers.capabilities.ICapability;

public class CapabilitiesManager extends BaseManager<CapabilitiesManager.CapabilityListener> implements ICapabilitiesManager {

    public static final String TAG = "CapabilitiesManager";

    public interface CapabilityListener<T extends ICapability> {
        void capabilitySupported(T capability);

        void capabilityNotSupported(T capability);

        Class<T> getCapabilityClass();
    }

    /**
     * Matching uses equals on the runtime class, so a listener asking for a superclass or
     * interface is never called for a subclass instance.
     */
    private void notifyCapabilitySupported(final ICapability capability, final boolean capabilitySupported) {
        final Class capabilityClass = capability.getClass();

        forEachOnMainThread(new Callback<CapabilityListener>() {
            @Override
            public void on(CapabilityListener listener) {
                if (listener.getCapabilityClass().equals(capabilityClass)) {
                    if (capabilitySupported) {
                        listener.capabilitySupported(capability);
                    } else {
                        listener.capabilityNotSupported(capability);
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onContextChanged() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public synchronized void addListener(final CapabilityListener listener) {
        // Registering first puts the listener in the list before the background result is
        // delivered; a duplicate is not re-added but the check still runs.
        super.addListener(listener);

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The capability class needs an accessible no-argument constructor; if
                    // instantiation fails, the stack trace is printed and no listener hears
                    // anything.
                    ICapability capability = (ICapability) listener.getCapabilityClass().newInstance();

                    boolean isCapabilitySupported = isCapabilitySupported(capability);

                    // Notify the listeners of the result
                    notifyCapabilitySupported(capability, isCapabilitySupported);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean isCapabilitySupported(ICapability capability) {
        GlassesVersion version = ManagerFactory.glassesManager.getGlassesVersion();
        // When no glasses version is known, every capability is reported as supported.
        boolean isSupported = version == null ? true : capability.isSupported(version);

        PhoneLog.d(null, TAG, "Capability: " + capability.getClass().getSimpleName() + " is " + (isSupported ? "supported" : "Not supported")
                + " for glasses version " + version, null);

        return isSupported;
    }
}
