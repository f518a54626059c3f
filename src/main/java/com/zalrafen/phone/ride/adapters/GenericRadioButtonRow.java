/*
 * A selectable dashboard row with an icon, a title, details and a description that is shown only
 * while the row is checked. Each row registers with a RadioButtonRowsGroup in its constructor and
 * takes a numeric id from a static counter. A tap on the item asks the group to check that id.
 * setChecked stores the state, updates any bound views and notifies the listener. bindViewHolder
 * uses the same two-way row/holder link as the other rows, so setChecked can reach the views.
 */
package com.zalrafen.phone.ride.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;

public class GenericRadioButtonRow implements IDashboardRow<GenericRadioButtonRow.ViewHolder> {

    public interface RadioButtonCheckedListener {
        void radioChecked(GenericRadioButtonRow row, boolean checked);
    }

    /**
     * Shared by all instances and incremented once per construction, so ids run 1, 2, 3 and so on
     * for the life of the process.
     */
    public static int ID = 1;

    public final RadioButtonRowsGroup radioGroup;
    public int id;

    public int titleResourceId;
    public int detailsResourceId;
    public final int descriptionResourceId;
    public int imgResourceId;
    public boolean checked;
    public GenericRadioButtonRow.ViewHolder viewHolder;
    public GenericRadioButtonRow.RadioButtonCheckedListener checkedListener;

    public GenericRadioButtonRow(RadioButtonRowsGroup group, int titleResourceId, int detailsResourceId, int imgResourceId) {
        // A description id of 0 means the row has no description.
        this(group, titleResourceId, detailsResourceId, 0, imgResourceId);
    }

    public GenericRadioButtonRow(RadioButtonRowsGroup group, int titleResourceId, int detailsResourceId, int descriptionResourceId, int imgResourceId) {
        this.titleResourceId = titleResourceId;
        this.detailsResourceId = detailsResourceId;
        this.descriptionResourceId = descriptionResourceId;
        this.imgResourceId = imgResourceId;
        this.radioGroup = group;

        // The id is assigned before addRow, so the group sees the final id; group must not be null
        // or addRow throws.
        this.id = ID++;

        radioGroup.addRow(this);
    }

    public int getId() {
        return id;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * The listener is called on every call, even when the value does not change and when no holder
     * is bound.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        if (viewHolder != null) {
            viewHolder.radioButton.setChecked(checked);
            // This path sets the description text whenever the description is about to be shown.
            if (checked && this.descriptionResourceId != 0) {
                viewHolder.descriptionView.setText(descriptionResourceId);
            }
            // For example, checked true with a description id of 0 gives GONE, so a row without a
            // description never opens an empty line.
            viewHolder.descriptionView.setVisibility(checked && this.descriptionResourceId != 0 ? View.VISIBLE : View.GONE);
        }
        if (checkedListener != null) {
            checkedListener.radioChecked(this, checked);
        }
    }

    public void setCheckedListener(RadioButtonCheckedListener checkedListener) {
        this.checkedListener = checkedListener;
    }

    @Override
    public int getItemType() {
        return RADIO_BUTTON_TYPE;
    }

    @Override
    public void bindViewHolder(GenericRadioButtonRow.ViewHolder holder) {
        // Drops the holder link of the row this recycled holder showed before, so that row's
        // setChecked no longer touches views now showing this row.
        if (holder.radioRow != null && holder.radioRow != this && holder.radioRow.viewHolder == holder) {
            holder.radioRow.viewHolder = null;
        }
        viewHolder = holder;
        holder.titleView.setText(titleResourceId);
        holder.detailsView.setText(detailsResourceId);
        if (this.descriptionResourceId != 0 && this.checked) {
            holder.descriptionView.setText(descriptionResourceId);
            holder.descriptionView.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionView.setVisibility(View.GONE);
        }
        holder.iconView.setImageResource(imgResourceId);
        holder.radioButton.setChecked(checked);
        // radioRow is set last; onClick uses it to find the group and id to check.
        holder.radioRow = this;
    }

    @Override
    public GenericRadioButtonRow.ViewHolder createViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_generic_radio_button, parent, false);
        return new GenericRadioButtonRow.ViewHolder(view);
    }

    public static class ViewHolder extends DashboardRecyclerAdapter.DashboardViewHolder implements View.OnClickListener {

        public final ImageView iconView;
        public final TextView titleView;
        public final TextView detailsView;
        public final RadioButton radioButton;
        public final TextView descriptionView;

        public GenericRadioButtonRow radioRow;

        public ViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.imgIcon);
            titleView = (TextView) itemView.findViewById(R.id.txtTitle);
            detailsView = (TextView) itemView.findViewById(R.id.txtDetails);
            radioButton = (RadioButton) itemView.findViewById(R.id.radioButton);
            descriptionView = (TextView) itemView.findViewById(R.id.txtDescription);
            // The radio button only shows the state; taps fall through to the item view and go
            // through the group.
            radioButton.setClickable(false);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps before the first bind, when radioRow is still null, are ignored.
            if (radioRow != null && radioRow.radioGroup != null) {
                radioRow.radioGroup.setChecked(radioRow.getId());
            }
        }
    }
}
