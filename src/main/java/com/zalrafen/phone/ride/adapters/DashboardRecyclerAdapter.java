package com.zalrafen.phone.ride.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * RecyclerView adapter over dashboard rows: each row gives its view type, makes the holder for that
 * type and binds it. The list is kept as given, so rows added to it later show after the next
 * notify. A non-null click listener is set on every row's view.
 */
public class DashboardRecyclerAdapter extends RecyclerView.Adapter<DashboardRecyclerAdapter.DashboardViewHolder> {

    public final Context context;
    public List<IDashboardRow> itemsList;
    public View.OnClickListener rowClickListener;

    public static class DashboardViewHolder extends RecyclerView.ViewHolder {
        public DashboardViewHolder(View itemView) {
            super(itemView);
        }
    }

    public DashboardRecyclerAdapter(Context context, List<IDashboardRow> itemsList, View.OnClickListener rowClickListener) {
        this.context = context;
        this.itemsList = itemsList;
        this.rowClickListener = rowClickListener;
    }

    /**
     * Notifies too: a SimpleSectionedRecyclerAdapter over this one shows rows only after it hears
     * that there are some.
     */
    public void setItemsList(List<IDashboardRow> itemsList) {
        this.itemsList = itemsList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty, so the position-based methods below are not called for it.
        return itemsList == null ? 0 : itemsList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return itemsList.get(position).getItemType();
    }

    @Override
    public DashboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder comes from the first row with that view type, so rows sharing a type must
        // make the same kind of holder. If no row has the type, for example after a list change
        // with no notify, it throws.
        for (IDashboardRow row : itemsList) {
            if (row.getItemType() == viewType) {
                return row.createViewHolder(parent);
            }
        }
        throw new IllegalStateException("No dashboard row of view type " + viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(DashboardViewHolder holder, int position) {
        itemsList.get(position).bindViewHolder(holder);
        // A null listener leaves any listener a recycled view already had.
        if (rowClickListener != null) {
            holder.itemView.setOnClickListener(rowClickListener);
        }
    }
}
