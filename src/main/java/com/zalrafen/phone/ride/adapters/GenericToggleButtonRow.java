/*
 * A dashboard row with a JellyToggleButton, a title and a description. It stores the toggle state
 * and an enabled flag, and on bind it paints the toggle and the texts in enabled or disabled
 * colors. The holder forwards each check change to the listener copied from the row at bind time.
 * The setters only store values, which take effect on the next bind.
 */
package com.zalrafen.phone.ride.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.nightonke.jellytogglebutton.JellyToggleButton;

public class GenericToggleButtonRow implements IDashboardRow<GenericToggleButtonRow.ViewHolder> {

    public int titleTextResourceId;
    public int descriptionTextResourceId;
    public boolean state;
    public CompoundButton.OnCheckedChangeListener onChangeListener;
    /**
     * When not null this string is used as the title instead of titleTextResourceId.
     */
    public String titleStr = null;
    public boolean enabled = true;

    public GenericToggleButtonRow(int titleTextResourceId, int descriptionTextResourceId, boolean state, CompoundButton.OnCheckedChangeListener toggleListener) {
        this.state = state;
        this.titleTextResourceId = titleTextResourceId;
        this.descriptionTextResourceId = descriptionTextResourceId;
        this.onChangeListener = toggleListener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Only the stored value changes; the toggle moves on the next bind. The holder does not write
     * user changes back here, so unless the listener calls this, a rebind restores the old state.
     */
    public void setNewState(boolean newState) {
        this.state = newState;
    }

    public void setTitleStr(String titleStr) {
        this.titleStr = titleStr;
    }

    @Override
    public int getItemType() {
        return TOGGLE_BUTTON_TYPE;
    }

    @Override
    public void bindViewHolder(ViewHolder holder) {
        holder.onChangeListener = this.onChangeListener;
        holder.settingsToggle.setCheckedImmediately(this.state, false);
        holder.settingsToggle.setEnabled(enabled);

        if (null != this.titleStr) {
            holder.titleText.setText(this.titleStr);
        } else {
            holder.titleText.setText(titleTextResourceId);
        }

        // 0 means no description; the text is cleared so a recycled holder does not keep the
        // previous row's description.
        if (descriptionTextResourceId != 0) {
            holder.descriptionText.setText(descriptionTextResourceId);
        } else {
            holder.descriptionText.setText("");
        }

        // When disabled, both thumbs use toggleThumbDisabledColor and the left background uses
        // toggleDisabledColor; the right background color is never set here.
        holder.settingsToggle.setRightThumbColor(holder.settingsToggle.getResources().getColor(enabled ? R.color.toggleThumbOnColor : R.color.toggleThumbDisabledColor));
        holder.settingsToggle.setLeftThumbColor(holder.settingsToggle.getResources().getColor(enabled ? R.color.toggleThumbOffColor : R.color.toggleThumbDisabledColor));
        holder.settingsToggle.setLeftBackgroundColor(holder.settingsToggle.getResources().getColor(enabled ? R.color.toggleOffColor : R.color.toggleDisabledColor));

        // Both branches set the text colors, so a recycled holder that showed a disabled row does
        // not stay grey.
        if (!enabled) {
            holder.titleText.setTextColor(holder.itemView.getResources().getColor(R.color.phoneDisabledColorBold));
            holder.descriptionText.setTextColor(holder.itemView.getResources().getColor(R.color.phoneDisabledColorBold));
        } else {
            holder.titleText.setTextColor(holder.itemView.getResources().getColor(R.color.phoneTextColor));
            holder.descriptionText.setTextColor(holder.itemView.getResources().getColor(R.color.phoneDisabledColor));
        }
    }

    @Override
    public ViewHolder createViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_generic_toggle_button, parent, false);
        return new ViewHolder(view);
    }

    public static class ViewHolder extends DashboardRecyclerAdapter.DashboardViewHolder implements CompoundButton.OnCheckedChangeListener {

        public final JellyToggleButton settingsToggle;
        public final TextView titleText;
        public final TextView descriptionText;
        public CompoundButton.OnCheckedChangeListener onChangeListener;

        public ViewHolder(View itemView) {
            super(itemView);
            settingsToggle = (JellyToggleButton) itemView.findViewById(R.id.toggleEnable);
            titleText = (TextView) itemView.findViewById(R.id.txtTitle);
            descriptionText = (TextView) itemView.findViewById(R.id.txtDescription);
            // The holder listens to its own toggle once, and bindViewHolder changes only the
            // listener it forwards to.
            settingsToggle.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // bindViewHolder sets the state with setCheckedImmediately(state, false), which does not
            // call back, so every change that reaches here is the user's.
            if (onChangeListener != null) {
                onChangeListener.onCheckedChanged(buttonView, isChecked);
            }
        }
    }
}
