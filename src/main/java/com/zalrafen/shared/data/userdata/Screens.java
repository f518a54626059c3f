/*
 * Describes one named screen: the layout it uses, through layoutsConfigId, and a value for each of
 * its arc, center and four corner slots, all as Strings.
 */
package com.zalrafen.shared.data.userdata;

public class Screens {
    /*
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
    */

    public String name;
    /**
     * Plain text id. Nothing here looks up the matching LayoutsConfig, so a missing or unknown id
     * is not detected.
     */
    public String layoutsConfigId;
    /**
     * Slot values arrive as digit strings such as "2" or "0" and are not parsed.
     */
    public String arc;
    public String center;
    public String left_up;
    public String left_down;
    public String right_up;
    public String right_down;

    public String getArc() {
        return arc;
    }

    public String getCenter() {
        return center;
    }

    public String getLayoutsConfigId() {
        return layoutsConfigId;
    }

    public String getLeft_down() {
        return left_down;
    }

    public String getLeft_up() {
        return left_up;
    }

    /**
     * The name, such as "Default", is free text with no uniqueness check.
     */
    public String getName() {
        return name;
    }

    public String getRight_down() {
        return right_down;
    }

    public String getRight_up() {
        return right_up;
    }

    /**
     * Setters accept null or any text.
     */
    public void setArc(String arc) {
        this.arc = arc;
    }

    public void setCenter(String center) {
        this.center = center;
    }

    public void setLayoutsConfigId(String layoutsConfigId) {
        this.layoutsConfigId = layoutsConfigId;
    }

    public void setLeft_down(String left_down) {
        this.left_down = left_down;
    }

    public void setLeft_up(String left_up) {
        this.left_up = left_up;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRight_down(String right_down) {
        this.right_down = right_down;
    }

    public void setRight_up(String right_up) {
        this.right_up = right_up;
    }
}
