/*
 * Binds one BLE sensor's state into a dashboard row: an icon and generic name chosen by sensor
 * type, and a status label and tint chosen by connection state and whether the sensor is
 * configured. createViewHolder inflates the row layout and caches its three views. bindViewHolder
 * reads deviceState each time it runs, so replacing that field and rebinding updates the row.
 */
package com.zalrafen.phone.ride.adapters;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.shared.events.fromGlasses.BleDeviceState;

public class SensorDashboardRow implements IDashboardRow<SensorDashboardRow.ViewHolder> {
	/**
	 * Public and mutable; read only inside bindViewHolder, so a new value shows after the next
	 * bind.
	 */
	public BleDeviceState deviceState;

	public SensorDashboardRow(BleDeviceState deviceState) {
		this.deviceState = deviceState;
	}

	public static class ViewHolder extends DashboardRecyclerAdapter.DashboardViewHolder {
		public final ImageView imageView;
		public final TextView textView;
		public final TextView statusText;

		public ViewHolder(View itemView) {
			super(itemView);
			imageView = (ImageView) itemView.findViewById(R.id.imgIcon);
			textView = (TextView) itemView.findViewById(R.id.txtName);
			statusText = (TextView) itemView.findViewById(R.id.txtStatus);
		}
	}

	@Override
	public void bindViewHolder(ViewHolder holder) {
		// Both stay 0 when the sensor type matches none of the cases below; a nameId of 0 makes an
		// unconfigured row show an empty name.
		int resId = 0, nameId=0;
		int statusColor = R.color.sensorConnected;
		int statusTextId = R.string.connected;
		// Only the CONNECTED case and the not-configured paths recolor the name, so connecting and
		// disconnected sensors keep this black name.
		int nameColor = R.color.phoneBlack;
		// Example: a configured sensor in CONNECTING gets the sensorConnecting tint on icon and
		// status, the "connecting" label, and a black name.
		if (deviceState.isConfigured) {
			switch (deviceState.state) {
				case CONNECTED:
					statusColor = R.color.sensorConnected;
					nameColor = R.color.sensorConnected;
					statusTextId = R.string.connected;
					break;
				case CONNECTING:
					statusColor = R.color.sensorConnecting;
					statusTextId = R.string.connecting;
					break;
				case DISCONNECTED:
					statusColor = R.color.sensorDisconnected;
					statusTextId = R.string.disconnected;
					break;
				default:
					// any other state is shown like an unconfigured sensor
					statusTextId = R.string.not_configured;
					statusColor = R.color.sensorNotConfigured;
					nameColor = R.color.sensorNotConfigured;
					break;
			}
		} else {
			statusTextId = R.string.not_configured;
			statusColor = R.color.sensorNotConfigured;
			nameColor = R.color.sensorNotConfigured;
		}

		switch (deviceState.type) {
			case HeartRate: {
				resId = R.drawable.svg_sensor_heartrate;
				nameId = R.string.sensor_heart_rate;
			} break;
			case CadenceOnly: {
				resId = R.drawable.svg_sensor_cadence;
				nameId = R.string.sensor_cadence_only;
			} break;
			case SpeedOnly: {
				resId = R.drawable.svg_sensor_speed;
				nameId = R.string.sensor_speed_only;
			} break;
			case CadenceSpeed: {
				resId = R.drawable.svg_sensor_speed_and_cadence;
				nameId = R.string.sensor_cadence_and_speed;
			} break;
			case Controller: {
				resId = R.drawable.svg_sensor_controller;
				nameId = R.string.sensor_controller;
			} break;

			case PowerLeft: {
				resId = R.drawable.svg_sensor_power;
				nameId = R.string.sensor_power_left;
			} break;

		}

		// A configured sensor shows the name it reports; an unconfigured one shows the generic
		// type label, for example sensor_heart_rate for a HeartRate sensor.
		if (deviceState.isConfigured) {
			holder.textView.setText(deviceState.name);
		} else if (nameId != 0) {
			Resources r = holder.textView.getContext().getResources();
			holder.textView.setText(r.getString(nameId));
		} else {
			holder.textView.setText("");
		}

		// One resolved color tints both the icon and the status text, so the two always match.
		int color = holder.itemView.getContext().getResources().getColor(statusColor);

		holder.imageView.setImageResource(resId);
		holder.imageView.setColorFilter(color);
		holder.statusText.setTextColor(color);
		holder.statusText.setText(statusTextId);
		holder.textView.setTextColor(holder.itemView.getContext().getResources().getColor(nameColor));
	}

	@Override
	public ViewHolder createViewHolder(ViewGroup parent) {
		View itemView = LayoutInflater.from(parent.getContext())
		                              .inflate(R.layout.row_sensors_dashboard, parent, false);
		return new ViewHolder(itemView);
	}

	@Override
	public int getItemType() {
		// Each row class in this package returns a different constant here (2, 3, 4, 12).
		return 3;
	}

}
