/*
 * Overlays a FrameLayout on the top edge of a full-size ListView and, on every scroll, fills it
 * with the header of the section that holds the first visible row. The frame's current child is
 * passed back to the adapter for reuse, and the frame is hidden when the list is empty or that
 * section has no header. setAdapter must be called before the list holds rows, because the scroll
 * listener reads the adapter field.
 */
package com.zalrafen.phone.ride.headerListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * A ListView for a SectionAdapter whose top shows the header of the section being scrolled
 * through, pinned above the rows.
 */
public class HeaderListView extends RelativeLayout {

    public final ListView listView;
    public final FrameLayout pinnedHeader;
    public SectionAdapter adapter;

    public HeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pinnedHeader = new FrameLayout(context);
        // Added after the list, so the frame is drawn over it; WRAP_CONTENT keeps the frame only
        // as tall as the header.
        addView(pinnedHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount is passed along so that an empty list can hide the frame without
                // asking the adapter.
                updatePinnedHeader(firstVisibleItem, totalItemCount);
            }
        });
    }

    public void setAdapter(SectionAdapter adapter) {
        this.adapter = adapter;
        listView.setAdapter(adapter);
    }

    private void updatePinnedHeader(int firstVisibleItem, int totalItemCount) {
        // With no rows the section is -1, and any negative section or a section without a header
        // hides the frame.
        int section = totalItemCount > 0 ? adapter.getSection(firstVisibleItem) : -1;
        if (section < 0 || !adapter.hasSectionHeaderView(section)) {
            pinnedHeader.setVisibility(View.GONE);
            return;
        }
        View current = pinnedHeader.getChildCount() > 0 ? pinnedHeader.getChildAt(0) : null;
        View header = adapter.getSectionHeaderView(section, current, pinnedHeader);
        // The frame's child is swapped only when the adapter returns a new view, so scrolling
        // within one section reuses the same header view.
        if (header != current) {
            pinnedHeader.removeAllViews();
            pinnedHeader.addView(header);
        }
        pinnedHeader.setVisibility(View.VISIBLE);
    }
}
