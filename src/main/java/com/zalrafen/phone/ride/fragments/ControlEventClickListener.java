/*
 * Turns a button click into a control for the glasses. Each click passes its fixed control type to
 * the owning ControllerFragment's sendControlEvent, then gives a short vibration.
 */
package com.zalrafen.phone.ride.fragments;

import android.view.View;

import com.zalrafen.phone.ride.managers.VibrateManager;
import com.zalrafen.shared.events.toGlasses.ControllEvent;

public class ControlEventClickListener implements View.OnClickListener {

    public final ControllerFragment controller;
    public final ControllEvent.ControllType controlType;

    public ControlEventClickListener(ControllerFragment controller, ControllEvent.ControllType controlType) {
        this.controller = controller;
        this.controlType = controlType;
    }

    @Override
    public void onClick(View v) {
        controller.sendControlEvent(controlType);
        // This vibration also happens when sendControlEvent sends nothing because the glasses are
        // not connected.
        VibrateManager.vibrate(controller.getActivity(), VibrateManager.VIBRATE_SHORT);
    }
}
