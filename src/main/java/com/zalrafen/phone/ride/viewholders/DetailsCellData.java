/*
 * Describes a text row with a title, given as a string or a string resource, optional detail lines
 * that are joined into one block, and an optional click callback. The details button shows only
 * when there is a listener and its flag is set. The three-argument constructor turns the flag on
 * exactly when a listener is given, while the four-argument constructor keeps the flag as it is
 * passed.
 */
package com.zalrafen.phone.ride.viewholders;

import android.content.Context;

import java.util.List;

public class DetailsCellData extends GenericCellData {
    public RowClickedListener listener;
    public List<String> detailsList;
    public boolean detailsButtonEnabled;

    public int titleResourceId;
    public String title;

    public DetailsCellData(int titleResourceId) {
        this(titleResourceId, null, null);
    }

    /**
     * This constructor leaves listener null and detailsButtonEnabled false, so the row has no
     * details button and its clicks report nothing.
     */
    public DetailsCellData(String title, List<String> detailLines) {
        this.title = title;
        this.detailsList = detailLines;
    }

    public DetailsCellData(int titleResourceId, RowClickedListener listener) {
        this(titleResourceId, null, listener);
    }

    public DetailsCellData(int titleResourceId, List<String> detailLines) {
        this(titleResourceId, detailLines, null);
    }

    public DetailsCellData(int titleResourceId,  List<String> detailLines, RowClickedListener listener) {
        this.titleResourceId = titleResourceId;
        this.detailsList = detailLines;
        this.listener = listener;
        this.detailsButtonEnabled = listener != null;
    }

    public DetailsCellData(int titleResourceId,  List<String> detailLines, RowClickedListener listener, boolean detailsButtonEnabled) {
        this.titleResourceId = titleResourceId;
        this.detailsList = detailLines;
        this.listener = listener;
        this.detailsButtonEnabled = detailsButtonEnabled;
    }

    public RowClickedListener getListener() {
        return listener;
    }

    public String getText(Context context) {
        if (title != null) {
            return title;
        }

        return context.getResources().getString(titleResourceId);
    }

    /**
     * Returns null for a null or empty list, which lets the view hide the description. Otherwise
     * each line, the last included, ends with a newline. For example, ["A", "B"] gives "A\nB\n".
     */
    public String getDetailsText() {
        if (null == detailsList || detailsList.isEmpty())
            return null;

        StringBuilder sb = new StringBuilder();
        for (String s : detailsList) {
            sb.append(s).append("\n");
        }
        return sb.toString();
    }

    /**
     * Both checks are needed because the four-argument constructor can set the flag while the
     * listener is null.
     */
    public boolean isDetailsButtonVisible() {
        return listener != null && detailsButtonEnabled;
    }

    public interface RowClickedListener {
        public void rowClicked(DetailsCellData data);
    }
}
