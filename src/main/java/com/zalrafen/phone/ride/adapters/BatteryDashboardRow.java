package com.zalrafen.phone.ride.adapters;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrafen.phone.ride.R;
import com.zalrafen.shared.events.fromGlasses.BatteryState;

/**
 * Dashboard row with the glasses' battery: the charge in percent and whether it is charging, or
 * N/A while no battery state is known. It uses the sensor row's layout and view holder.
 */
public class BatteryDashboardRow implements IDashboardRow<SensorDashboardRow.ViewHolder> {
    public BatteryState batteryState;

    public BatteryDashboardRow(BatteryState batteryState) {
        this.batteryState = batteryState;
    }

    @Override
    public int getItemType() {
        return BATTERY_VIEW_TYPE;
    }

    @Override
    public void bindViewHolder(SensorDashboardRow.ViewHolder holder) {
        Resources resources = holder.itemView.getResources();
        // The sensor layout's image is not used for the battery.
        holder.imageView.setVisibility(View.GONE);
        // No state, or a negative percentage, counts as unknown. The row then shows N/A in the
        // disabled colour and the plain battery label.
        boolean known = batteryState != null && batteryState.precentage >= 0;
        // For example, 85 shows as "85%"; "%%" is the literal percent sign.
        holder.textView.setText(known ? String.format("%d%%", batteryState.precentage) : resources.getString(R.string.na));
        holder.textView.setTextColor(resources.getColor(known ? R.color.phoneBlack : R.color.phoneDisabledColor));
        holder.statusText.setText(known && batteryState.isCharging ? R.string.charging : R.string.battery);
    }

    @Override
    public SensorDashboardRow.ViewHolder createViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_sensors_dashboard, parent, false);
        return new SensorDashboardRow.ViewHolder(itemView);
    }
}
