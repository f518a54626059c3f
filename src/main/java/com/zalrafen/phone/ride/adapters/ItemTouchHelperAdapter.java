/*
 * Callbacks for drag-to-reorder and swipe-to-dismiss on adapter positions: the allow methods
 * decide whether an action may start, and the on methods carry it out.
 */
package com.zalrafen.phone.ride.adapters;

import android.support.v7.widget.RecyclerView;

@SuppressWarnings("UnusedReturnValue")
public interface ItemTouchHelperAdapter<T extends RecyclerView.ViewHolder> {
    boolean onItemMove(int fromAdapterPosition, int toAdapterPosition);
    boolean onItemDismiss(int adapterPosition);
    boolean allowItemMove(int adapterPosition);
    boolean allowItemDismiss(int adapterPosition);
    void onDragStarted(T viewHolder);
    void onDragEnded(T viewHolder);
}
