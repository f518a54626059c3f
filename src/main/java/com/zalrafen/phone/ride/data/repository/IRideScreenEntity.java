/*
 * Stored ride-screen layout. It holds attribute names for the four corners and the center, a
 * display name, a list position, an UP or DOWN layout, an arc flag and a last-updated time, and
 * converts to the shared Screens type.
 */
package com.zalrafen.phone.ride.data.repository;

import com.zalrafen.shared.data.userdata.Screens;

public interface IRideScreenEntity extends IEntity {
    enum LayoutType {
        UP,
        DOWN
    }

    String getTopLeft();

    void setTopLeft(String attr);

    String getTopRight();

    void setTopRight(String attr);

    String getBottomLeft();

    void setBottomLeft(String attr);

    String getBottomRight();

    void setBottomRight(String attr);

    String getCenter();

    void setCenter(String attr);

    String getName();

    void setName(String name);

    int getPosition();

    public void setPosition(int position);

    LayoutType getLayoutType();

    void setLayoutType(LayoutType layout);

    boolean isArcOn();

    void setArcOn(boolean arcOn);

    Screens toServerScreen();

    long getLastUpdatedTime();

    void setLastUpdatedTime(long lastUpdatedTime);
}
