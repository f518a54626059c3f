/*
 * Binds a CheckboxCellData to a row holding a title, a description with clickable links and a
 * jelly toggle, and passes the user's toggles on to the cell's listener. initViews registers this
 * holder as the toggle's change listener. Each bindData detaches it, applies the new state and
 * then registers it again, so the state set by binding is never reported as a user change.
 */
package com.zalrafen.phone.ride.viewholders;

import android.content.Context;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.nightonke.jellytogglebutton.JellyToggleButton;

public class CheckboxViewHolder extends CellViewHolder<CheckboxCellData>
        implements CompoundButton.OnCheckedChangeListener {
    public CheckboxCellData.CheckedChangedListener listener;
    public TextView titleView;
    public TextView descriptionView;
    public JellyToggleButton toggle;

    public CheckboxViewHolder(Context context, ViewGroup parent) {
        super(context, parent, R.layout.row_generic_toggle_button);
    }

    @Override
    public void initViews(View view) {
        titleView = UIUtils.findViewById(view, R.id.txtTitle);
        descriptionView = UIUtils.findViewById(view, R.id.txtDescription);
        toggle = UIUtils.findViewById(view, R.id.toggleEnable);
        toggle.setOnCheckedChangeListener(this);
        // Linkify.ALL makes web links, email addresses, phone numbers and map addresses in the
        // description clickable.
        descriptionView.setAutoLinkMask(Linkify.ALL);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Listener calls are suppressed when no cell listener is bound.
        if (listener != null) {
            listener.checkedChanged(isChecked);
        }
    }

    @Override
    public void bindData(CheckboxCellData data) {
        toggle.setOnCheckedChangeListener(null); // to avoid unwanted callback
        // The listener is replaced on every bind because one holder serves different rows over
        // time. Keeping the old listener would report toggles to the row this holder showed
        // before.
        listener = data.getListener();

        Context context = itemView.getContext();
        titleView.setText(data.getTitle(context));
        descriptionView.setText(data.getDescription(context));
        toggle.setCheckedImmediately(data.isChecked(), data.isChecked());

        toggle.setOnCheckedChangeListener(this); // restore listener
    }
}
