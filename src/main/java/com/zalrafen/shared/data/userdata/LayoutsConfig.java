/*
 * Describes one screen layout: an id plus the size and position codes of its arch, map, two
 * gauges, center and four corner slots, all as Strings. ScreensInfo holds an array of these, and a
 * Screens entry names one through its layoutsConfigId string; matching the two is left to callers.
 */
package com.zalrafen.shared.data.userdata;

public class LayoutsConfig {
    /*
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
     */

    public String id;
    /**
     * Sizes arrive as numeric text such as "24" and are not parsed, so null or non-numeric values
     * reach callers unchanged.
     */
    public String arch_size;
    /**
     * Position fields hold short codes such as "cc" or "c", taken verbatim from the layout JSON.
     */
    public String arch_coords;
    public String map_size;
    public String map_coords;
    /**
     * Field and accessor names use the spelling gague; any rename must update the field, getter
     * and setter together.
     */
    public String gague_left_coords;
    public String gague_right_coords;
    public String center_coords;
    /**
     * These four share name stems with the corner fields of Screens.
     */
    public String left_up_coords;
    public String left_down_coords;
    public String right_up_coords;
    public String right_down_coords;

    public String getArch_coords() {
        return arch_coords;
    }

    public String getArch_size() {
        return arch_size;
    }

    public String getCenter_coords() {
        return center_coords;
    }

    public String getGague_left_coords() {
        return gague_left_coords;
    }

    public String getGague_right_coords() {
        return gague_right_coords;
    }

    /**
     * Returns id, which the sample above carries under the key layoutConfig.
     */
    public String getId() {
        return id;
    }

    public String getLeft_down_coords() {
        return left_down_coords;
    }

    public String getLeft_up_coords() {
        return left_up_coords;
    }

    public String getMap_coords() {
        return map_coords;
    }

    public String getMap_size() {
        return map_size;
    }

    public String getRight_down_coords() {
        return right_down_coords;
    }

    public String getRight_up_coords() {
        return right_up_coords;
    }

    /**
     * Setters store values unchecked; any String, null included, is accepted.
     */
    public void setArch_coords(String arch_coords) {
        this.arch_coords = arch_coords;
    }

    public void setArch_size(String arch_size) {
        this.arch_size = arch_size;
    }

    public void setCenter_coords(String center_coords) {
        this.center_coords = center_coords;
    }

    public void setGague_left_coords(String gague_left_coords) {
        this.gague_left_coords = gague_left_coords;
    }

    public void setGague_right_coords(String gague_right_coords) {
        this.gague_right_coords = gague_right_coords;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLeft_down_coords(String left_down_coords) {
        this.left_down_coords = left_down_coords;
    }

    public void setLeft_up_coords(String left_up_coords) {
        this.left_up_coords = left_up_coords;
    }

    public void setMap_coords(String map_coords) {
        this.map_coords = map_coords;
    }

    public void setMap_size(String map_size) {
        this.map_size = map_size;
    }

    public void setRight_down_coords(String right_down_coords) {
        this.right_down_coords = right_down_coords;
    }

    public void setRight_up_coords(String right_up_coords) {
        this.right_up_coords = right_up_coords;
    }
}
