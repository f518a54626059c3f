/*
 * A dashboard row that shows a title, a description, an optional progress ring and an optional
 * action button, and binds those values into a reusable ViewHolder. bindViewHolder links row and
 * holder both ways and clears the link held by whichever row used the holder before. Because of
 * that link, the progress, action and listener setters can act on the views at once. The title,
 * description and title color setters only store their value until the next bind. Text comes from
 * a resource id unless that id is -1, in which case the matching String field is used.
 */
package com.zalrafen.phone.ride.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.widgets.CustomProgressBar;

public class GenericDetailsRow implements IDashboardRow<GenericDetailsRow.ViewHolder> {

    /**
     * SUBTITLES selects the row_generic_details layout and item type TITLE_DETAILS_TYPE; DETAILS
     * selects row_general_details_info and TITLE_SUBTITLES_TYPE.
     */
    public enum DetailsType {
        SUBTITLES,
        DETAILS,
    }

    public interface ActionClickedListener {
        void onActionClicked(GenericDetailsRow row);
    }

    /**
     * The holder currently showing this row, or null before the first bind or after another row
     * has taken this holder over in bindViewHolder.
     */
    public GenericDetailsRow.ViewHolder holder;
    public View.OnClickListener onClickListener;
    public final DetailsType detailsType;
    public int titleTextResourceId;
    public String titleText;
    public int descriptionTextResourceId;
    public String descriptionText;
    public int titleColor;
    public boolean progressVisible;
    /**
     * -1 means unset; bindViewHolder replaces it with the phoneGreen color and stores the result.
     */
    public int progressColor = -1;
    /**
     * Both action values start at -1, which makes updateActionButton leave the button's text or
     * color as it already is.
     */
    public int actionTextResourceId;
    public int actionTextColorId;
    public GenericDetailsRow.ActionClickedListener actionClickedListener;

    /**
     * Uses a title color of -1, which is resolved to phoneTextColor at bind, and the SUBTITLES
     * type.
     */
    public GenericDetailsRow(int titleResourceId, int detailsResourceId, View.OnClickListener onClick) {
        this(titleResourceId, detailsResourceId, -1, onClick);
    }

    public GenericDetailsRow(View.OnClickListener onClick) {
        // All ids are -1, so the title and description come from titleText and descriptionText,
        // which must be set before binding.
        this(-1,-1, -1, onClick);
    }

    public GenericDetailsRow(int titleResourceId, int detailsResourceId, DetailsType detailsType, View.OnClickListener onClick) {
        this(titleResourceId, detailsResourceId, -1, detailsType, onClick);
    }

    public GenericDetailsRow(int titleResourceId, int detailsResourceId, int titleColor, View.OnClickListener onClick) {
        this(titleResourceId, detailsResourceId, titleColor, DetailsType.SUBTITLES, onClick);
    }

    public GenericDetailsRow(int titleTextResourceId, int descriptionTextResourceId, int titleColor, DetailsType detailsType, View.OnClickListener onClick) {
        this.detailsType = detailsType;
        this.titleTextResourceId = titleTextResourceId;
        this.descriptionTextResourceId = descriptionTextResourceId;
        this.titleColor = titleColor;
        this.onClickListener = onClick;
        this.actionTextResourceId = -1;
        this.actionTextColorId = -1;
    }

    @Override
    public int getItemType() {
        return detailsType == DetailsType.SUBTITLES ? TITLE_DETAILS_TYPE : TITLE_SUBTITLES_TYPE;
    }

    @Override
    public void bindViewHolder(GenericDetailsRow.ViewHolder holder) {
        // A recycled holder may still be referenced by the row it showed before, so that row's
        // link is dropped and its later setters cannot rebind views that now show this row. The
        // check that holder.row.holder == holder leaves alone a row that has already moved on to
        // another holder.
        if (holder.row != null && holder.row != this && holder.row.holder == holder) {
            holder.row.holder = null;
        }
        this.holder = holder;
        holder.row = this;
        holder.onClickListener = onClickListener;
        if (titleTextResourceId != -1) {
            holder.titleText.setText(titleTextResourceId);
        } else {
            holder.titleText.setText(titleText);
        }

        if (descriptionTextResourceId != -1) {
            holder.descriptionText.setText(descriptionTextResourceId);
        } else {
            holder.descriptionText.setText(descriptionText);
        }

        // The resolved color is written back into the field, so later binds skip the lookup and
        // use the same value.
        if (-1 == titleColor) titleColor = holder.itemView.getContext().getResources().getColor(R.color.phoneTextColor);
        if (-1 == progressColor) progressColor = holder.itemView.getResources().getColor(R.color.phoneGreen);
        updateProgressBar();
        holder.titleText.setTextColor(titleColor);
        // The holder keeps its own copy of the listener because its button click handler reads
        // from the holder, not from the row.
        holder.actionClickedListener = actionClickedListener;
        updateActionButton();
    }

    public void setTitleTextResourceId(int titleResourceId) {
        this.titleTextResourceId = titleResourceId;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setDescriptionResourceId(int descriptionResourceId) {
        this.descriptionTextResourceId = descriptionResourceId;
    }

    public void setDescriptionText(String descriptionText) {
        this.descriptionText = descriptionText;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    /**
     * Updates the views directly instead of rebinding. Turning progress off here only calls
     * stop(); the visibility becomes GONE through updateProgressBar on the next bind.
     */
    public void setProgressVisible(boolean visible) {
        this.progressVisible = visible;

        if (holder == null) {
            return;
        }

        if (holder.progressBar != null) {
            if (progressVisible) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.start();
            } else {
                holder.progressBar.stop();
            }
        }

        if (holder.actionButton != null) {
            // This is the same rule updateActionButton applies: the button shows only while there
            // is a listener and no progress.
            holder.actionButton.setVisibility(progressVisible || actionClickedListener == null  ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Rebinding redoes the whole row, so texts, title color, progress state and the action button
     * are all applied again, not just the ring color.
     */
    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        if (holder == null) {
            return;
        }

        bindViewHolder(this.holder);
    }

    private void updateProgressBar() {
        // Called only from bindViewHolder after holder is set; progressBar is null when the
        // inflated layout has no such view.
        if (null == holder.progressBar) {
            return;
        }
        holder.progressBar.setRingColor(this.progressColor);
        holder.progressBar.setVisibility(this.progressVisible ? View.VISIBLE : View.GONE);
        if (progressVisible) {
            holder.progressBar.start();
        } else {
            holder.progressBar.stop();
        }
    }

    public void setActionTextResourceId(int actionTextResourceId) {
        this.actionTextResourceId = actionTextResourceId;
        if (holder == null) {
            return;
        }

        bindViewHolder(this.holder);
    }

    public void setActionTextColorId(int actionTextColorId) {
        this.actionTextColorId = actionTextColorId;
        if (holder == null) {
            return;
        }

        bindViewHolder(this.holder);
    }

    public void setActionClickedListener(GenericDetailsRow.ActionClickedListener actionClickedListener) {
        this.actionClickedListener = actionClickedListener;
        if (holder == null) {
            return;
        }

        bindViewHolder(this.holder);
    }

    private void updateActionButton() {
        if (holder.actionButton == null) {
            return;
        }

        // With -1 the button keeps whatever text it had, which in a recycled holder is the text
        // left by the previous row.
        if (actionTextResourceId != -1) {
            holder.actionButton.setText(actionTextResourceId);
        }
        if (actionTextColorId != -1) {
            // The value is passed to setTextColor as a color itself, not looked up as a resource.
            holder.actionButton.setTextColor(actionTextColorId);
        }

        // For example, with a listener set and progressVisible false the button is VISIBLE; with
        // progressVisible true, or with no listener, it is GONE.
        holder.actionButton.setVisibility(progressVisible || actionClickedListener == null  ? View.GONE : View.VISIBLE);

    }

    @Override
    public GenericDetailsRow.ViewHolder createViewHolder(ViewGroup parent) {
        // The layout follows the same detailsType test as getItemType, so each item type always
        // gets holders from one layout.
        int layoutResId = detailsType == DetailsType.SUBTITLES ? R.layout.row_generic_details : R.layout.row_general_details_info;
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new GenericDetailsRow.ViewHolder(view);
    }

    /**
     * actionButton and progressBar are null when the chosen layout lacks them; titleText and
     * descriptionText are used without checks, so every layout must contain them.
     */
    public static class ViewHolder extends DashboardRecyclerAdapter.DashboardViewHolder implements View.OnClickListener {
        public final TextView titleText;
        public final TextView descriptionText;
        public final Button actionButton;
        public CustomProgressBar progressBar;
        public GenericDetailsRow row;
        public View.OnClickListener onClickListener;
        public GenericDetailsRow.ActionClickedListener actionClickedListener;

        public ViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.txtTitle);
            descriptionText = (TextView) itemView.findViewById(R.id.txtDescription);
            progressBar = (CustomProgressBar) itemView.findViewById(R.id.progressBar);
            actionButton = (Button) itemView.findViewById(R.id.btnAction);
            if (null != actionButton) {
                // The handler is registered once per holder and reads the holder's current row and
                // listener fields when clicked, so a rebind retargets it without registering
                // again.
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionClickedListener != null) {
                            actionClickedListener.onActionClicked(row);
                        }
                    }
                });
            }
            // Taps on the whole item go to whichever onClickListener the last bind copied in.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onClickListener != null) {
                onClickListener.onClick(v);
            }
        }
    }
}
