/*
 * Holds screen styling as Strings: text sizes, colors and widths, plus an array of LayoutsConfig
 * entries and an array of Screens entries, with plain getters and setters throughout. Because it
 * extends EvsUserData, every instance also carries all the user profile fields and accessors;
 * these start null, and nothing declared here touches them. updateTime sits apart from the styling
 * values as a general response field. Arrays are returned and stored by reference, so callers
 * share them with the object.
 */
package com.zalrafen.shared.data.userdata;

public class ScreensInfo extends EvsUserData {
    /*
    "screensInfo":
    {
        "centerTextSize": "64",
        "centerTextSizeUnits": "3json",
        "segmentColor": "#41A6CD",
        "segmentWidthSize": "3",
        "routeColor": "#27C507",
        "routeWidthSize": "3",
        "leftGaugeColor": "#FFD100",
        "rightGaugeColor": "#FFA500",
        "elevationGraphLineColor": "#27C507",
        "elevationGraphLineSize": "2",
        "lapAlertColor": "#000000",
        "lapAlertSize": "3",
        "modeAlertColor": "#BD10E0",
        "modeAlertSize": "0",
        "darkColor": "#000000",
        "brightColor": "#DF0FFF",
        "menusColor": "#BD10E0",
        "layoutsConfig": [
          {
            "layoutConfig": "cior",
            "arch_size": "24",
            "arch_coords": "cc",
            "map_size": "49",
            "map_coords": "c",
            "gague_left_coords": "f",
            "gague_right_coords": "r",
            "center_coords": "cr",
            "left_up_coords": "tl",
            "left_down_coords": "bl",
            "right_up_coords": "tr",
            "right_down_coords": "br"
          }
        ],
        "screens": [
          {
            "name": "Default",
            "arc": "2",
            "center": "0",
            "left_up": "1",
            "left_down": "2",
            "right_up": "4",
            "right_down": "5",
            "layout": "um"
          }
        ]
    }
    */

    //General Response variables
    public String updateTime;

    // Real data
    public String centerTextSize;
    /**
     * Units travel separately from the size, so a centerTextSize of "64" is read together with
     * centerTextSizeUnits; neither is parsed here.
     */
    public String centerTextSizeUnits;
    /**
     * Colors are kept as text in the form shown in the sample, a hash followed by six hex digits,
     * and are not validated or converted.
     */
    public String segmentColor;
    /**
     * Width and size values such as "3" stay numeric text for callers to parse.
     */
    public String segmentWidthSize;
    public String routeColor;
    public String routeWidthSize;
    public String leftGaugeColor;
    public String rightGaugeColor;
    /**
     * The elevation graph, the lap alert and the mode alert each have a color field and a size
     * field, set and read independently.
     */
    public String elevationGraphLineColor;
    public String elevationGraphLineSize;
    public String lapAlertColor;
    public String lapAlertSize;
    public String modeAlertColor;
    public String modeAlertSize;
    /**
     * darkColor, brightColor and menusColor follow the same unvalidated text form as the other
     * colors.
     */
    public String darkColor;
    public String brightColor;
    public String menusColor;

    /**
     * May be null or empty; getLayoutsConfig returns this array itself rather than a copy.
     */
    public LayoutsConfig[] layoutsConfig;
    /**
     * Each Screens entry refers to a layout by its layoutsConfigId string; nothing here resolves
     * that id against layoutsConfig.
     */
    public Screens []screens;

    public String getBrightColor() {
        return brightColor;
    }

    public String getCenterTextSize() {
        return centerTextSize;
    }

    public String getCenterTextSizeUnits() {
        return centerTextSizeUnits;
    }

    public String getDarkColor() {
        return darkColor;
    }

    public String getElevationGraphLineColor() {
        return elevationGraphLineColor;
    }

    public String getElevationGraphLineSize() {
        return elevationGraphLineSize;
    }

    public String getLapAlertColor() {
        return lapAlertColor;
    }

    public String getLapAlertSize() {
        return lapAlertSize;
    }

    public LayoutsConfig[] getLayoutsConfig() {
        return layoutsConfig;
    }

    public String getLeftGaugeColor() {
        return leftGaugeColor;
    }

    /**
     * Reads a field declared at the end of the class; Java lets methods use fields declared later.
     */
    public String getLeftGaugeSize() {
        return leftGaugeSize;
    }

    public String getMenusColor() {
        return menusColor;
    }

    public String getModeAlertColor() {
        return modeAlertColor;
    }

    public String getModeAlertSize() {
        return modeAlertSize;
    }

    public String getRightGaugeColor() {
        return rightGaugeColor;
    }

    public String getRightGaugeSize() {
        return rightGaugeSize;
    }

    public String getRouteColor() {
        return routeColor;
    }

    public String getRouteWidthSize() {
        return routeWidthSize;
    }

    public Screens[] getScreens() {
        return screens;
    }

    public String getSegmentColor() {
        return segmentColor;
    }

    public String getSegmentWidthSize() {
        return segmentWidthSize;
    }

    /**
     * Side text size and its units work like the center pair but are absent from the sample above,
     * so they may stay null.
     */
    public String getSideTextSize() {
        return sideTextSize;
    }

    public String getSideTextSizeUnits() {
        return sideTextSizeUnits;
    }

    /**
     * updateTime is not part of the styling data and is passed through unchanged.
     */
    public String getUpdateTime() {
        return updateTime;
    }

    /**
     * Setters accept any text, including null, with no checks.
     */
    public void setBrightColor(String brightColor) {
        this.brightColor = brightColor;
    }

    public void setCenterTextSize(String centerTextSize) {
        this.centerTextSize = centerTextSize;
    }

    public void setCenterTextSizeUnits(String centerTextSizeUnits) {
        this.centerTextSizeUnits = centerTextSizeUnits;
    }

    public void setDarkColor(String darkColor) {
        this.darkColor = darkColor;
    }

    public void setElevationGraphLineColor(String elevationGraphLineColor) {
        this.elevationGraphLineColor = elevationGraphLineColor;
    }

    public void setElevationGraphLineSize(String elevationGraphLineSize) {
        this.elevationGraphLineSize = elevationGraphLineSize;
    }

    public void setLapAlertColor(String lapAlertColor) {
        this.lapAlertColor = lapAlertColor;
    }

    public void setLapAlertSize(String lapAlertSize) {
        this.lapAlertSize = lapAlertSize;
    }

    /**
     * Stores the caller's array without copying, so later edits to it show here.
     */
    public void setLayoutsConfig(LayoutsConfig[] layoutsConfig) {
        this.layoutsConfig = layoutsConfig;
    }

    public void setLeftGaugeColor(String leftGaugeColor) {
        this.leftGaugeColor = leftGaugeColor;
    }

    public void setLeftGaugeSize(String leftGaugeSize) {
        this.leftGaugeSize = leftGaugeSize;
    }

    public void setMenusColor(String menusColor) {
        this.menusColor = menusColor;
    }

    public void setModeAlertColor(String modeAlertColor) {
        this.modeAlertColor = modeAlertColor;
    }

    public void setModeAlertSize(String modeAlertSize) {
        this.modeAlertSize = modeAlertSize;
    }

    public void setRightGaugeColor(String rightGaugeColor) {
        this.rightGaugeColor = rightGaugeColor;
    }

    public void setRightGaugeSize(String rightGaugeSize) {
        this.rightGaugeSize = rightGaugeSize;
    }

    public void setRouteColor(String routeColor) {
        this.routeColor = routeColor;
    }

    public void setRouteWidthSize(String routeWidthSize) {
        this.routeWidthSize = routeWidthSize;
    }

    public void setScreens(Screens[] screens) {
        this.screens = screens;
    }

    public void setSegmentColor(String segmentColor) {
        this.segmentColor = segmentColor;
    }

    public void setSegmentWidthSize(String segmentWidthSize) {
        this.segmentWidthSize = segmentWidthSize;
    }

    public void setSideTextSize(String sideTextSize) {
        this.sideTextSize = sideTextSize;
    }

    public void setSideTextSizeUnits(String sideTextSizeUnits) {
        this.sideTextSizeUnits = sideTextSizeUnits;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * These four fields back the gauge size and side text accessors above; declaring them last
     * does not change behavior.
     */
    public String leftGaugeSize;
    public String rightGaugeSize;
    public String sideTextSize;
    public String sideTextSizeUnits;

}
