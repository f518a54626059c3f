/*
 * A dashboard row with no data: createViewHolder inflates the spacer layout, and bindViewHolder
 * leaves it as inflated.
 */
package com.zalrafen.phone.ride.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrafen.phone.ride.R;

public class SpacerDashboardRow implements IDashboardRow<SpacerDashboardRow.ViewHolder> {
    public static class ViewHolder extends DashboardRecyclerAdapter.DashboardViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public ViewHolder createViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext())
                                      .inflate(R.layout.row_spacer, parent, false);
        return new ViewHolder(itemView);
    }

    /**
     * There is nothing to bind; the inflated layout is the whole row, so a recycled holder needs
     * no reset.
     */
    @Override
    public void bindViewHolder(ViewHolder holder) {

    }

    @Override
    public int getItemType() {
        return 4;
    }
}
