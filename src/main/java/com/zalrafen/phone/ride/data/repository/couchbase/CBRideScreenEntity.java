/*
 * Wraps one stored ride-screen layout: a name, a position, five slot values, a layout type and an
 * arc flag. Each setter stores its value and, when setValue returns true, stamps the screen's
 * last-update time with the current clock. setLastUpdatedTime also advances a global preference
 * that holds the newest stamp seen across all screens. toServerScreen turns the stored fields into
 * the shared Screens object sent to the server.
 */
package com.zalrafen.phone.ride.data.repository.couchbase;

import com.zalrafen.phone.ride.data.repository.IRideScreenEntity;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.PhoneLog;

public class CBRideScreenEntity extends CBEntity implements IRideScreenEntity {
    public CBRideScreenEntity(DocumentData dd) {
        super(dd);
    }

    @Override
    public String getCenter() {
        return getString(Properties.center);
    }

    @Override
    public void setCenter(String center) {
        // Each setter follows the same pattern: setUpdated runs only when setValue returns true,
        // so calls that get false leave the update time unchanged.
        if (setValue(Properties.center,center))
            setUpdated();
    }

    @Override
    public String getBottomLeft() {
        return getString(Properties.bottomLeft);
    }

    @Override
    public void setBottomLeft(String bottomLeft) {
        if (setValue(Properties.bottomLeft, bottomLeft))
            setUpdated();
    }

    @Override
    public String getTopLeft() {
        return getString(Properties.topLeft);
    }

    @Override
    public void setTopLeft(String topLeft) {
        if (setValue(Properties.topLeft, topLeft))
            setUpdated();
    }

    @Override
    public String getBottomRight() {
        return getString(Properties.bottomRight);
    }

    @Override
    public void setBottomRight(String bottomRight) {
        if (setValue(Properties.bottomRight, bottomRight))
            setUpdated();
    }

    @Override
    public String getTopRight() {
        return getString(Properties.topRight);
    }

    @Override
    public void setTopRight(String topRight) {
        if (setValue(Properties.topRight, topRight))
            setUpdated();
    }

    @Override
    public String getName() {
        return getString(Properties.name);
    }

    @Override
    public void setName(String name) {
        if (setValue(Properties.name, name))
            setUpdated();
    }

    @Override
    public LayoutType getLayoutType() {
        // A missing or unrecognised stored layout falls back to UP.
        return getEnum(LayoutType.values(), Properties.layoutType, LayoutType.UP);
    }

    @Override
    public void setLayoutType(LayoutType layoutType) {
        if (setValue(Properties.layoutType, layoutType))
            setUpdated();
    }

    @Override
    public boolean isArcOn() {
        // With no stored value the arc reads as on. New screens created by the repository set it
        // to false explicitly.
        return getBoolean(Properties.arcOn, true);
    }

    @Override
    public void setArcOn(boolean arcOn) {
        if (setValue(Properties.arcOn, arcOn))
            setUpdated();
    }

    @Override
    public int getPosition() {
        return getInt(Properties.position);
    }

    @Override
    public void setPosition(int position) {
        if (setValue(Properties.position, position))
            setUpdated();
    }

    @Override
    public long getLastUpdatedTime() {
        return getLong(Properties.lastUpdateTime);
    }

    @Override
    public void setLastUpdatedTime(long time) {
        // Reads the global stamp before storing, so it can be compared with the new time
        // afterwards. The fallback of 0 means the first screen stamped always advances it.
        long lastUpdateTime = EvsPhonePreferencesManager.getInstance().getLong(EvsPhonePreferencesManager.Keys.RIDE_SCREENS_LAST_UPDATE_TIME,0);
        setValue(Properties.lastUpdateTime, time);
        PhoneLog.d(null,"RideScreensSyncHandler",getName() + " - setting last update time to " + time,null);
        // The global preference only moves forward. A screen stamp of 500 against a stored 800
        // updates the screen but leaves the global value at 800.
        if (time > lastUpdateTime) {
            PhoneLog.d(null,"RideScreensSyncHandler","Global screens LastUpdateTime changed to " + time,null);
            //update global 'lastUpdate' preference
            EvsPhonePreferencesManager.getInstance().putLong(EvsPhonePreferencesManager.Keys.RIDE_SCREENS_LAST_UPDATE_TIME, time);
        }
    }

    @Override
    public com.zalrafen.shared.data.userdata.Screens toServerScreen()
    {
        com.zalrafen.shared.data.userdata.Screens screens = new com.zalrafen.shared.data.userdata.Screens();
        // The server format carries the arc as the strings "true" and "false", which updateScreens
        // reads back with "true".equals.
        screens.setArc(isArcOn() ? "true" : "false");
        screens.setRight_up(getTopRight());
        screens.setRight_down(getBottomRight());
        screens.setLeft_up(getTopLeft());
        screens.setLeft_down(getBottomLeft());
        // Every layout other than DOWN, including UP, is sent as "up".
        screens.setLayoutsConfigId(getLayoutType() == LayoutType.DOWN ? "down" : "up");
        screens.setName(getName());
        screens.setCenter(getCenter());

        return screens;
    }

    private void setUpdated() {
        // Uses wall-clock milliseconds, so the screen stamp and the global preference both take
        // the current time.
        setLastUpdatedTime(System.currentTimeMillis());
    }

    /**
     * Each constant is the key for one stored screen property.
     */
    public enum Properties {
        arcOn,
        center,
        topLeft,
        topRight,
        bottomLeft,
        bottomRight,
        name,
        layoutType,
        position,
        lastUpdateTime

        }
}
