/*
 * Sends screen layout settings to the glasses: an offset, a scaled width in pixels and a border
 * flag. Each boxed field stays null until its setter is called, so an unset value can be told
 * apart from zero or false.
 */
package com.zalrafen.shared.events.toGlasses;

public class ScreenSetupEvent extends Event {

    public Integer mdX = null, mdY = null;
    public Boolean mShowBorders = null;
    public Integer mScaledXPix = null;

    public void setShowBorders(Boolean showBorders) {
        this.mShowBorders = showBorders;
    }

    public void setScaleDxPix(Integer xPix) {
        this.mScaledXPix = xPix;
    }

    public void setDX(Integer dX) {
        this.mdX = dX;
    }

    public void setDY(Integer dY) {
        this.mdY = dY;
    }
}
