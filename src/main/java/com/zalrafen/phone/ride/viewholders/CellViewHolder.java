package com.zalrafen.phone.ride.viewholders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A generic abstract class for all the  {@link android.support.v7.widget.RecyclerView} cells. Each
 * cell extending this class should have its own {@link ICellData} implementation that defines its appearance.
 * Given a specific View, a concrete {@link CellViewHolder} should identify and assign all its {@link android.view.View}
 * fields using the view passed to {@link #initViews(View view)}.
 */
public abstract class CellViewHolder<T extends ICellData> extends RecyclerView.ViewHolder {

    /**
     * The row view is inflated with attachToRoot false because the RecyclerView attaches it
     * itself. initViews runs inside this constructor, so subclass fields are not yet initialized
     * when it executes.
     */
    public CellViewHolder(Context context, ViewGroup parent, int layoutRes) {
        super(LayoutInflater.from(context).inflate(layoutRes, parent, false));
        initViews(itemView);
    }

    /**
     * Called once from the base constructor, before any subclass field initializers or constructor
     * body have run.
     */
    public abstract void initViews(View view);

    /**
     * Called on every rebind, so every view the holder touches must be fully reset here.
     */
    public abstract void bindData(T data);
}
