/*
 * Shows a DetailsCellData as a row with a title, an optional description with clickable links, and
 * an action button. A click on the whole row and a click on the button both reach onClick, which
 * passes the data bound last to that data's listener. Clicks report nothing until bindData has
 * run, because data starts out null.
 */
package com.zalrafen.phone.ride.viewholders;

import android.content.Context;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.CustomProgressBar;

public class DetailsViewHolder extends CellViewHolder<DetailsCellData>  implements View.OnClickListener {
    public TextView titleText;
    public TextView descriptionText;
    public Button actionButton;
    public CustomProgressBar progressBar;

    public DetailsCellData data;

    public DetailsViewHolder(Context context, ViewGroup parent) {
        super(context, parent, R.layout.row_generic_details);
    }

    @Override
    public void initViews(View view) {
        titleText = UIUtils.findViewById(view, R.id.txtTitle);
        descriptionText = UIUtils.findViewById(view, R.id.txtDescription);
        actionButton = UIUtils.findViewById(view, R.id.btnAction);
        progressBar = UIUtils.findViewById(view, R.id.progressBar);
        descriptionText.setAutoLinkMask(Linkify.ALL);
        view.setOnClickListener(this);
        actionButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (data != null && data.getListener() != null) {
            data.getListener().rowClicked(data);
        }
    }

    @Override
    public void bindData(DetailsCellData data) {
        // The data is kept so that onClick reports the row this holder shows now, which changes
        // each time the holder is bound again.
        this.data = data;
        titleText.setText(data.getText(itemView.getContext()));
        String details = data.getDetailsText();
        // When there are no detail lines, the text is null and the description is set to GONE, so
        // it takes up no space in the row.
        if (details != null) {
            descriptionText.setText(details);
            descriptionText.setVisibility(View.VISIBLE);
        } else {
            descriptionText.setVisibility(View.GONE);
        }

        actionButton.setText("");
        // INVISIBLE, unlike GONE, keeps the button's space in the layout whether or not the button
        // is shown.
        actionButton.setVisibility(data.isDetailsButtonVisible()? View.VISIBLE : View.INVISIBLE);
        actionButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_details, 0);
        // Each bind clears the button text, puts the details icon at the end of the button and
        // hides the progress bar, returning these views to their default look.
        progressBar.setVisibility(View.GONE);
    }
}
