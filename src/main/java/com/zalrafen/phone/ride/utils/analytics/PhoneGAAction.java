/*
 * Actions attached to events sent by PhoneGAManager.triggerAction.
 */
package com.zalrafen.phone.ride.utils.analytics;

public enum PhoneGAAction {
    button_tapped, event_occurred;
}
