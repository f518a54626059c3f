/*
 * Supplies a full-width button row labelled to shut down the glasses, built in code rather than
 * inflated from a layout. bindViewHolder copies the row's fragment into the holder, and the whole
 * item view is registered as the click target with the holder as its listener.
 */
package com.zalrafen.phone.ride.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalrafen.phone.ride.BaseFragment;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.utils.UIUtils;

public class ShutdownGlassesRow implements IDashboardRow<ShutdownGlassesRow.ViewHolder> {

    public final BaseFragment fragment;

    public ShutdownGlassesRow(BaseFragment fragment) {
        this.fragment = fragment;
    }
    public static class ViewHolder extends DashboardRecyclerAdapter.DashboardViewHolder implements View.OnClickListener {

        /**
         * Overwritten on every bind, so a recycled holder refers to the fragment of the row it
         * last showed.
         */
        public BaseFragment fragment;
        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }
    }

    @Override
    public void bindViewHolder(ViewHolder holder) {
        holder.fragment = fragment;
    }

    @Override
    public ViewHolder createViewHolder(ViewGroup parent) {
        // Width matches the parent and height wraps the text; the 8 dp bottom margin is converted
        // to pixels for this screen's density.
        Button v = new Button (parent.getContext());
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = UIUtils.dpToPixels(parent.getContext(),8);
        v.setLayoutParams(layoutParams);
        v.setBackgroundColor(Color.parseColor( "#eeeeee" ));
        v.setText(R.string.shutdown_glasses);
        v.setTextColor(parent.getResources().getColor(R.color.phoneRed));
        return new ViewHolder(v);
    }

    @Override
    public int getItemType() {
        return 12;
    }
}
