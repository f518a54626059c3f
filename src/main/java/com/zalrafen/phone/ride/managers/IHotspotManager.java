/*
 * Contract for the glasses hotspot: request it with a handshake file name, query its state and
 * data, and disconnect.
 */
package com.zalrafen.phone.ride.managers;

import com.zalrafen.phone.ride.data.HotspotData;

public interface IHotspotManager extends IBaseManager<HotspotManager.HotspotListener> {

    boolean isHotspotRequested();
    boolean isConnectedToHotspot();
    HotspotData getHotspotData();
    void requestHotspotState(String handshakeFile);
    void disconnectFromHotspot();

}
