/*
 * Shows a list of Wi-Fi scan results in a RecyclerView and marks the row whose SSID matches the
 * connected network. The caller pushes a new array together with a connection status through
 * setWifiResultsArray. That method replaces both fields and emits insert, remove and change
 * notifications, and onBindViewHolder then reads both fields to style each row. Each bound holder
 * carries the result it shows and the adapter's listener, so a tap reports the holder itself back,
 * and the receiver can read the result and start or stop that row's progress bar.
 */
package com.zalrafen.phone.ride.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.widgets.CustomProgressBar;
import com.zalrafen.shared.wifi.WifiConnectionStatus;
import com.zalrafen.shared.wifi.WifiResult;

/**
 * Adapter class for list of networks. this adapter's rows are clickable and reference to the
 * ViewHolder instance on click for additional operations
 */
public class NetworkListRecyclerAdapter extends RecyclerView.Adapter<NetworkListRecyclerAdapter.ViewHolder> {
    // field members
    public WifiResult[] wifiResultsArray;
    public WifiResultListener listener;
    /**
     * Connection snapshot passed in with the last results array. When it is null, no row counts as
     * the current network.
     */
    public WifiConnectionStatus connectionStatus;


    public interface WifiResultListener {
        void onWifiRowSelected(ViewHolder viewHolder);
    }

    public NetworkListRecyclerAdapter (WifiResultListener listener) {
        this.listener = listener;
    }

    public WifiResult[] getWifiResultsArray() {
        return wifiResultsArray;
    }

    /**
     * Notifications follow from the size change. Growing from 3 to 5 rows inserts range (3, 2),
     * and shrinking from 5 to 2 removes range (2, 3). In both cases the rows that remain, 0 up to
     * min(old, new) - 1, are marked changed so they rebind with the new data. A null array counts
     * as size 0.
     */
    public void setWifiResultsArray(WifiResult[] wifiResultsArray, WifiConnectionStatus connectionStatus) {
        // Read before the field is replaced, because getItemCount still reports the old array's
        // length at this point.
        int oldSize = getItemCount();
        this.connectionStatus = connectionStatus;
        this.wifiResultsArray = wifiResultsArray;
        int newSize = this.wifiResultsArray != null ? this.wifiResultsArray.length : 0;
        if (newSize > oldSize) {
            notifyItemRangeInserted(oldSize, (newSize - oldSize));
        } else if (newSize < oldSize) {
            notifyItemRangeRemoved(newSize, (oldSize - newSize));
        }
        int count = Math.min(newSize, oldSize);
        notifyItemRangeChanged(0, count);
    }

    @Override
    public int getItemCount() {
        return wifiResultsArray != null ? wifiResultsArray.length : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_network, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        WifiResult result = wifiResultsArray[position];
        // The SSID is used only when the status says it is connected. A null status, a
        // disconnected status and a null SSID all fall back to an empty string.
        String connectedNetwork = connectionStatus == null ? "" : connectionStatus.isConnected ? connectionStatus.SSID : "";
        if (connectedNetwork == null)
            connectedNetwork = "";

        // A holder can be recycled while its progress bar is running, so every bind stops and
        // hides it first.
        holder.stopProgress();

        // Double quotes are removed and whitespace is trimmed before a case-insensitive compare. A
        // connected SSID of Home wrapped in quotes therefore matches a result named home.
        connectedNetwork = connectedNetwork.replace("\"","").trim();
        boolean isCurrentNetwork = result.SSID.equalsIgnoreCase(connectedNetwork);
        holder.wifiResult = result;
        holder.getNetworkNameText().setVisibility(View.VISIBLE);
        holder.listener = listener;
        holder.actionText.setText(isCurrentNetwork ? R.string.continue_label : R.string.connect);
        holder.getNetworkNameText().setTextColor(isCurrentNetwork ?
                holder.itemView.getResources().getColor(R.color.sensorConnected) :
                holder.itemView.getResources().getColor(R.color.phoneTextColor));
        holder.networkConnectedImage.setVisibility(isCurrentNetwork ? View.VISIBLE : View.INVISIBLE);
        holder.networkNameText.setText(result.SSID);
        // The lock icon appears only for a secured network that is not the current one.
        holder.privateImageView.setVisibility(!isCurrentNetwork && result.networkSecured ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * Acts as the row's click target: the constructor registers the holder as the row's click
     * listener, and onBindViewHolder fills in its listener and wifiResult fields.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView actionText;
        public CustomProgressBar progressBar;
        public final View networkConnectedImage;
        public final TextView networkNameText;
        public final ImageView privateImageView;

        public WifiResultListener listener;
        public WifiResult wifiResult;

        public TextView getNetworkNameText() {
            return networkNameText;
        }

        public WifiResult getWifiResult() {
            return wifiResult;
        }

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            actionText = itemView.findViewById(R.id.txtAction);
            progressBar = itemView.findViewById(R.id.progressBar);
            networkConnectedImage = itemView.findViewById(R.id.imgNetworkConnected);
            networkNameText = itemView.findViewById(R.id.txtNetworkName);
            privateImageView = itemView.findViewById(R.id.imgPrivate);
        }

        @Override
        public void onClick(View v) {
            // The listener stays null until the holder is bound for the first time, and taps
            // before that are ignored.
            if (listener != null) {
                listener.onWifiRowSelected(this);
            }
        }

        /**
         * Shows and starts the bar. The next onBindViewHolder for this holder stops and hides it
         * again.
         */
        public void startProgress() {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.start();
        }

        public void stopProgress() {
            progressBar.setVisibility(View.INVISIBLE);
            progressBar.stop();
        }
    }

}
