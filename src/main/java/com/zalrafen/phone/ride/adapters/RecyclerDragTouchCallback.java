/*
 * Drives ItemTouchHelper for vertical drag reordering. For each position it asks an
 * ItemTouchHelperAdapter whether moving or dismissing is allowed, and it forwards moves to that
 * adapter. The dragInProgress flag makes onDragStarted fire once per gesture: getMovementFlags
 * sets the flag on the first query for a movable position, and clearView clears it and calls
 * onDragEnded when the view is released.
 */
package com.zalrafen.phone.ride.adapters;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class RecyclerDragTouchCallback extends ItemTouchHelper.Callback {

    public boolean dragInProgress;
    public ItemTouchHelperAdapter touchHelperAdapter;

    public RecyclerDragTouchCallback(ItemTouchHelperAdapter touchHelperAdapter) {
        this.touchHelperAdapter = touchHelperAdapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Long-press dragging is switched on or off for the whole list, based only on what the
        // adapter allows for position 0.
        return touchHelperAdapter.allowItemMove(0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return touchHelperAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        int position = viewHolder.getAdapterPosition();

        if (!dragInProgress && touchHelperAdapter.allowItemMove(position)) {
            dragInProgress = true;
            touchHelperAdapter.onDragStarted(viewHolder);
        }

        int dragFlags = !touchHelperAdapter.allowItemMove(position) ? 0 : ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = !touchHelperAdapter.allowItemDismiss(position) ? 0 : ItemTouchHelper.START | ItemTouchHelper.END;

        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        dragInProgress = false;
        touchHelperAdapter.onDragEnded(viewHolder);
        super.clearView(recyclerView, viewHolder);
    }
}
