/*
 * Binds the found-glasses list to a RecyclerView with one extra trailing row. Each ViewHolder
 * keeps the device bound to it, which is null for that trailing row. Taps reach
 * onRowSelectedListener only from rows that have a device, and the holder can also report where
 * its picture and name sit on screen and hide them.
 */
package com.zalrafen.phone.ride.ui.initialsetup;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.managers.EvsBluetoothManager;

import java.util.List;

/**
 * The glasses found by the Bluetooth search, one row each (picture and name), and an empty last
 * row after them, which has no device. The list is the caller's, which tells of its changes. A tap
 * on a glasses row goes to the row listener.
 */
public class GlassesRecyclerAdapter extends RecyclerView.Adapter<GlassesRecyclerAdapter.ViewHolder> {

    public interface OnRowSelectedListener {
        void rowClicked(ViewHolder viewHolder);
    }

    /**
     * The list is held by reference and read at bind time, so a change shows only after the caller
     * notifies the adapter.
     */
    public final List<EvsBluetoothManager.BluetoothDeviceInfo> devicesList;
    public OnRowSelectedListener onRowSelectedListener;

    public GlassesRecyclerAdapter(List<EvsBluetoothManager.BluetoothDeviceInfo> devicesList) {
        this.devicesList = devicesList;
    }

    public void setOnRowSelectedListener(OnRowSelectedListener onRowSelectedListener) {
        this.onRowSelectedListener = onRowSelectedListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView glassesImage;
        public final TextView titleView;
        public final View separator;
        /**
         * Rebound on every bind; it is null on the trailing row, which keeps onClick from calling
         * the listener.
         */
        public EvsBluetoothManager.BluetoothDeviceInfo bluetoothDeviceData;

        public ViewHolder(View itemView) {
            super(itemView);
            glassesImage = itemView.findViewById(R.id.imgGlasses);
            titleView = itemView.findViewById(R.id.txtGlassesName);
            separator = itemView.findViewById(R.id.separator);
            // The whole row takes the click, so any tap on it leads to onClick.
            itemView.setOnClickListener(this);
        }

        public EvsBluetoothManager.BluetoothDeviceInfo getBluetoothDeviceData() {
            return bluetoothDeviceData;
        }

        public Rect getGlassesImageRectOnScreen() {
            return rectOnScreen(glassesImage);
        }

        public Rect getTitleViewRectOnScreen() {
            return rectOnScreen(titleView);
        }

        public void hideImageAndName() {
            glassesImage.setVisibility(View.INVISIBLE);
            titleView.setVisibility(View.INVISIBLE);
        }

        private Rect rectOnScreen(View view) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // getLocationOnScreen gives the top-left corner, and the width and height give the
            // rest: a 40×20 view at (100, 300) gives Rect(100, 300, 140, 320).
            return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        }

        @Override
        public void onClick(View v) {
            // The listener may be null or set later; a tap with no device or no listener does
            // nothing.
            if (bluetoothDeviceData != null && onRowSelectedListener != null) {
                onRowSelectedListener.rowClicked(this);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_glasses, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Positions 0 to size-1 are devices, and position size is the trailing row.
        boolean isDevice = position < devicesList.size();
        holder.bluetoothDeviceData = isDevice ? devicesList.get(position) : null;
        // The trailing row keeps its space but shows nothing. Setting VISIBLE on device rows also
        // undoes hideImageAndName on a recycled holder.
        int visibility = isDevice ? View.VISIBLE : View.INVISIBLE;
        holder.glassesImage.setVisibility(visibility);
        holder.titleView.setVisibility(visibility);
        holder.titleView.setText(isDevice ? holder.bluetoothDeviceData.getName() : "");
        // Only rows above another device have a separator.
        holder.separator.setVisibility(position < devicesList.size() - 1 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        // The extra row is counted even for an empty list, which then shows one blank row.
        return devicesList.size() + 1;
    }
}
