/*
 * Contract for a tab page: it supplies its Fragment and title and receives Bluetooth connection
 * status changes along with the device name.
 */
package com.zalrafen.phone.ride;

import android.support.v4.app.Fragment;

import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;

public interface IFragment {
    Fragment getFragment();

    String getTitle();

    void statusChanged(AndroidBtRfClientChannel.eConnectionStatus connectionStatus, String deviceName);
}
