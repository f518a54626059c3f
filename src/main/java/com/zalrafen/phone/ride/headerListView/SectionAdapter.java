package com.zalrafen.phone.ride.headerListView;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list adapter in sections: each section lists its header view, when it has one, then its rows.
 * The count is worked out from numberOfSections and numberOfRows on every call, so
 * notifyDataSetChanged picks up new data.
 */
public abstract class SectionAdapter extends BaseAdapter {

    /**
     * getItemViewType must return a value below getViewTypeCount, so a new view type also needs a
     * higher count.
     */
    private static final int ROW_TYPE = 0;
    private static final int HEADER_TYPE = 1;

    public abstract int numberOfSections();

    public abstract int numberOfRows(int section);

    public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

    public abstract Object getRowItem(int section, int row);

    public boolean hasSectionHeaderView(int section) {
        return false;
    }

    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0; section < numberOfSections(); section++) {
            count += sectionSize(section);
        }
        return count;
    }

    /**
     * The section that holds the list position.
     */
    int getSection(int position) {
        // Subtracts each section's size until the position falls inside one. With section sizes 3
        // and 2, position 4 gives section 1.
        int section = 0;
        while (position >= sectionSize(section)) {
            position -= sectionSize(section);
            section++;
        }
        return section;
    }

    /**
     * The position inside its section: -1 for the header, else the row.
     */
    int getRowInSection(int position) {
        int section = 0;
        while (position >= sectionSize(section)) {
            position -= sectionSize(section);
            section++;
        }
        // With a header, offset 0 is the header. In a section of a header and two rows, offsets 0,
        // 1 and 2 give -1, 0 and 1.
        return hasSectionHeaderView(section) ? position - 1 : position;
    }

    private int sectionSize(int section) {
        return numberOfRows(section) + (hasSectionHeaderView(section) ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        int row = getRowInSection(position);
        return row < 0 ? null : getRowItem(getSection(position), row);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so an id belongs to a place in the list, not to an item.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getRowInSection(position) < 0 ? HEADER_TYPE : ROW_TYPE;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are not enabled, so they take no clicks or selection.
        return getRowInSection(position) >= 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int section = getSection(position);
        int row = getRowInSection(position);
        return row < 0 ? getSectionHeaderView(section, convertView, parent) : getRowView(section, row, convertView, parent);
    }
}
