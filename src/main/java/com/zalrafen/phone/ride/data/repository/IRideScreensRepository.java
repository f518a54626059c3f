/*
 * Repository of ride screens that updates from an array of server Screens, reorders positions from
 * a list, returns both server and local lists, and reports a last update time.
 */
package com.zalrafen.phone.ride.data.repository;

import com.zalrafen.shared.data.userdata.Screens;

import java.util.List;

public interface IRideScreensRepository extends ITypedRepository<IRideScreenEntity> {
    void updateScreens(Screens[] serverScreensList);

    void delete(IRideScreenEntity screen);

    void updateScreensPositionsByList(List<IRideScreenEntity> screensList);

    List<Screens> getServerScreensList();

    List<IRideScreenEntity> getScreensList();

    long getLastUpdateTime();
}
