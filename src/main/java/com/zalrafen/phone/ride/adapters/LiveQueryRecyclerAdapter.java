/*
 * A base RecyclerView adapter whose rows come from a live query that runs only while the adapter
 * is attached to a RecyclerView. Change events are debounced onto the main thread, where one
 * runnable swaps in the new enumerator. It then notifies rows whose property maps differ from the
 * last snapshot and reports the count difference as an inserted or removed range. Subclasses read
 * rows through getItemAtPosition and may override onDataChanged.
 */
package com.zalrafen.phone.ride.adapters;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;

import com.zalrafen.phone.ride.data.repository.DataChangedListener;
import com.zalrafen.phone.ride.data.repository.IChangeEvent;
import com.zalrafen.phone.ride.data.repository.IEntity;
import com.zalrafen.phone.ride.data.repository.ILiveQuery;
import com.zalrafen.phone.ride.data.repository.IQuery;
import com.zalrafen.phone.ride.data.repository.IQueryEnumerator;
import com.zalrafen.phone.ride.data.repository.couchbase.CBUtils;
import com.zalrafen.phone.ride.managers.PhoneLog;

import java.util.Map;

public abstract class LiveQueryRecyclerAdapter<T extends RecyclerView.ViewHolder, DATA extends IEntity> extends RecyclerView.Adapter<T> implements DataChangedListener<DATA> {

    public IQuery<DATA> query;
    public ILiveQuery<DATA> liveQuery;
    public IQueryEnumerator<DATA> enumerator;
    public RecyclerView recyclerView;
    public boolean attachedToRecycler;
    /**
     * A single instance lets removeCallbacks cancel a pending update before a new one is posted.
     */
    public LiveQueryRecyclerAdapter<T, DATA>.UpdateAdapterRunnable updateAdapterRunnable = new UpdateAdapterRunnable();
    /**
     * Property maps from the last update, keyed by position, used to spot rows whose contents
     * changed.
     */
    public SparseArray<Map<String, Object>> oldPropertiesMap = new SparseArray<Map<String, Object>>();
    /**
     * Uses the main looper, so the notify calls run on the UI thread no matter which thread calls
     * changed.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public LiveQueryRecyclerAdapter() {
        super();
    }

    @Override
    public void changed(IChangeEvent<DATA> event) {
        // Events that come less than 10 ms apart collapse into one update; for example, events at
        // 0, 5 and 8 ms give a single run at about 18 ms.
        mainHandler.removeCallbacks(updateAdapterRunnable);
        mainHandler.postDelayed(updateAdapterRunnable, 10);
    }

    public void destroy() {
        // Stops and detaches any live query and clears the stored query, so a later attach will
        // not restart it.
        setQuery(null);
    }

    @Override
    public int getItemCount() {
        return enumerator == null ? 0 : enumerator.getCount();
    }

    public DATA getItemAtPosition(int position) {
        // enumerator must not be null, and position must be below getItemCount.
        return enumerator.getRowAtIndex(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.attachedToRecycler = true;
        // A query set before attaching is started here.
        if (this.liveQuery == null && this.query != null) {
            setQuery(this.query);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
        this.attachedToRecycler = false;

        // The query field is kept, so a later attach builds a new live query from it.
        if (liveQuery != null) {
            liveQuery.stop();
            liveQuery.removeChangeListener(this);
            liveQuery = null;
        }
    }

    public void setQuery(IQuery<DATA> query) {
        this.query = query;
        if (attachedToRecycler && liveQuery != null) {
            liveQuery.removeChangeListener(this);
            liveQuery.stop();
            liveQuery = null;
        }

        // Without an attached RecyclerView only the query is stored; onAttachedToRecyclerView
        // starts it later.
        if (query != null && attachedToRecycler) {
            liveQuery = query.toLiveQuery();
            liveQuery.addChangeListener(this);
            liveQuery.start();
        }
    }

    private class UpdateAdapterRunnable implements Runnable {

        @Override
        public void run() {
            // An update posted before detach or destroy can still run afterwards; it stops here
            // once liveQuery is null.
            if (liveQuery == null) {
                return;
            }

            // recyclerView is not null here, because liveQuery exists only while the adapter is
            // attached.
            PhoneLog.d(recyclerView.getContext(), "Thumbnails", "LiveQueryRecyclerAdapter UpdateAdapterRunnable", null);
            int oldCount = enumerator != null ? enumerator.getCount() : 0;

            IQueryEnumerator<DATA> newEnumerator =  liveQuery.getRows();

            int newCount = newEnumerator != null ? newEnumerator.getCount() : 0;
            enumerator = newEnumerator;

            // to save from unnecessary updates for no changes we check if there is something changed in entity attributes
            if (null != enumerator) {
                // Only the first oldCount positions are compared and snapshotted; rows beyond them
                // are covered by the insert below and have no snapshot until the next update.
                for (int i = 0; i < oldCount; i++) {
                    if (i < enumerator.getCount()) {
                        DATA entity = enumerator.getRowAtIndex(i);
                        Map<String, Object> newProperties = (entity != null) ? entity.getProperties() : null;
                        if (!CBUtils.isPropertiesEquals(newProperties, oldPropertiesMap.get(i))) {
                            notifyItemChanged(i);
                        }
                        oldPropertiesMap.put(i, newProperties);
                    }
                }
            }

            // For example, old 5 and new 3 removes 2 rows from position 3; old 3 and new 5 inserts
            // 2 at position 3; equal counts insert an empty range.
            if (oldCount > newCount) {
                notifyItemRangeRemoved(newCount, oldCount - newCount);
            } else {
                notifyItemRangeInserted(oldCount, newCount - oldCount);
            }

            onDataChanged();
        }
    }

    /**
     * Empty hook, called after each update's notifications.
     */
    public void onDataChanged() {  }
}
