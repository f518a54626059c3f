package com.zalrafen.phone.ride.viewholders;

/**
 * A generic interface for all the  {@link android.support.v7.widget.RecyclerView} cells data
 * model classes. Each data model should implement this interface and declare its own view type.
 * Each {@link CellViewHolder} concrete class should match with a concrete {@link ICellData} one.
 */

public interface ICellData {
    /**
     * Rows with equal values must be bindable by the same CellViewHolder type.
     */
    public int getViewType();
}
