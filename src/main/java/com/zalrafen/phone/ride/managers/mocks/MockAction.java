/*
 * Holds one debug-menu entry: a label, the CustomDialog action type, and the listener that runs
 * when the entry is tapped.
 */
package com.zalrafen.phone.ride.managers.mocks;

import android.view.View;

import com.zalrafen.phone.ride.widgets.CustomDialog;

public class MockAction {

    //<editor-fold desc="Members">
    public String title;
    public CustomDialog.Action.ActionType actionType;
    public CustomDialog.DialogListener actionCallback;
    /**
     * The constructor does not set this, so it stays null unless assigned directly.
     */
    public View customView;
    //</editor-fold>

    //<editor-fold desc="Constructor">
    public MockAction(String title, CustomDialog.Action.ActionType actionType, CustomDialog.DialogListener actionCallback) {
        this.title = title;
        this.actionType = actionType;
        this.actionCallback = actionCallback;
    }
    //</editor-fold>

    //<editor-fold desc="Getters">
    public CustomDialog.DialogListener getActionCallback() {
        return actionCallback;
    }

    public CustomDialog.Action.ActionType getActionType() {
        return actionType;
    }

    public View getCustomView() {
        return customView;
    }

    public String getTitle() {
        return title;
    }
    //</editor-fold>

}
