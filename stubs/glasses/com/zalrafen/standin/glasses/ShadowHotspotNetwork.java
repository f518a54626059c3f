package com.zalrafen.standin.glasses;

import android.net.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Part of the glasses stand-in (not the app): under Robolectric a Network cannot look up a host
 * (its framework code calls a libcore method that the JVM lacks), so the app's HTTP bound to the
 * glasses' hotspot network could not reach the hotspot's web server. This shadow looks the host up
 * with the JVM; tests that import over the hotspot name it in @Config(shadows = ...).
 */
@Implements(Network.class)
public class ShadowHotspotNetwork extends ShadowNetwork {
    /**
     * Looks the host up with the JVM's resolver, unlike Android, which resolves on this network.
     */
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
