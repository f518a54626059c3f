/*
 * Seven button values: four directions and three CENTER variants.
 */
package com.zalrafen.phone.ride.widgets;

public enum  ControllerButtonType {
    UP,
    DOWN,
    LEFT,
    RIGHT,
    CENTER,
    CENTER_DOUBLE,
    CENTER_LONG
}
