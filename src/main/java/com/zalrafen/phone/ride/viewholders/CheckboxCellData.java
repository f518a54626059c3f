/*
 * Holds the state of one toggle row: a title and a description, each given as text or as a string
 * resource, the checked flag, and the callback that reports a change of the toggle.
 */
package com.zalrafen.phone.ride.viewholders;

import android.content.Context;

public class CheckboxCellData extends GenericCellData {
    public final CheckedChangedListener listener;
    public int titleResourceId;
    public int descriptionResourceId;
    public String title;
    public String description;
    public boolean checked;

    public CheckboxCellData (int titleResourceId, String description, boolean checked, CheckedChangedListener listener) {
        this.titleResourceId = titleResourceId;
        this.description = description;
        this.checked = checked;
        this.listener = listener;
    }

    /**
     * Returns the description text when it is not null, and otherwise looks up
     * descriptionResourceId in the context's resources.
     */
    public String getDescription(Context context) {
        if (description != null) {
            return description;
        }

        return context.getResources().getString(descriptionResourceId);
    }

    public CheckedChangedListener getListener() {
        return listener;
    }

    /**
     * Follows the same rule as the description. The constructor sets only titleResourceId, so
     * title stays null and the resource is used unless title is assigned later.
     */
    public String getTitle(Context context) {
        if (title != null) {
            return title;
        }

        return context.getResources().getString(titleResourceId);
    }

    public boolean isChecked() {
        return checked;
    }

    public interface CheckedChangedListener {
        public void checkedChanged(boolean isChecked);
    }
}
