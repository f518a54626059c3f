/*
 * Contract shared by the dashboard rows: each row reports a view type, creates a holder for that
 * type and binds its data into such a holder. The constants are the type numbers the rows return.
 */
package com.zalrafen.phone.ride.adapters;

import android.view.ViewGroup;

public interface IDashboardRow<T extends DashboardRecyclerAdapter.DashboardViewHolder> {
    int TOGGLE_BUTTON_TYPE = 7;
    int RADIO_BUTTON_TYPE = 8;
    int TITLE_DETAILS_TYPE = 9;
    int TITLE_SUBTITLES_TYPE = 10;
    int RIDE_SCREEN_TYPE = 11;
    int SHUTDOWN_TYPE = 12;

    /**
     * Each value must match the kind of holder createViewHolder builds, since bindViewHolder
     * expects that holder type.
     */
    int getItemType();
    void bindViewHolder(T holder);
    T createViewHolder(ViewGroup parent);

    int BATTERY_VIEW_TYPE = 1;
    int STORAGE_VIEW_TYPE = 2;
    int SENSORS_VIEW_TYPE = 3;
    int SPACER_VIEW_TYPE = 4;
    int FRIENDS_SLIDER_SETTINGS_TYPE = 5;
    int TRAINING_VIEW_TYPE = 6;
    int STEP_GROUP_TYPE = 100;
}
