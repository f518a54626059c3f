/*
 * Backs a grid of media thumbnails by binding a copied list of MediaData to cells and adding three
 * blank spacer rows after the items. It also keeps the set of selected items. Each view holder
 * registers itself as a state listener when it is created, so selection-mode and select-all/none
 * changes reach every holder. The holders report their own selection changes back through
 * addSelectedViewHolder and removeSelectedViewHolder. onAttachedToRecyclerView must run before
 * onCreateViewHolder, because item heights are derived from the RecyclerView's measured width.
 */
package com.zalrafen.phone.ride.adapters.media;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.data.MediaData;
import com.zalrafen.phone.ride.utils.FileUtils;
import com.zalrafen.phone.ride.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MediaGridAdapter extends RecyclerView.Adapter<MediaItemViewHolder> {

    /**
     * View types returned by getItemViewType: ITEM_TYPE for positions inside mediaDataList,
     * PLACEHOLDER_TYPE for the trailing spacer positions.
     */
    public final static int ITEM_TYPE = 1;
    public final static int PLACEHOLDER_TYPE = 2;

    public List<MediaData> mediaDataList;
    public final Activity context;
    public MediaTappedListener mediaTappedListener;
    public final int span;
    public RecyclerView recyclerView;
    public boolean selecting;
    /**
     * Filled mostly by holders through addSelectedViewHolder and removeSelectedViewHolder; as a
     * set, re-adding an item that is already selected has no effect.
     */
    public Set<MediaData> selectedMediaDataSet = new HashSet<>();
    /**
     * Every holder built in onCreateViewHolder is added here by its constructor; this class only
     * ever adds entries.
     */
    public List<MediaAdapterStateChangedListener> listeners = new ArrayList<>();

    public MediaGridAdapter(Activity context, int span) {
        this.span = span;
        this.context = context;
    }

    @Override
    public MediaItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View itemView;
        if (viewType == ITEM_TYPE) {
            itemView = inflater.inflate(R.layout.row_media_item, parent, false);
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            // Cells are as tall as one column is wide, e.g. a 1080 px wide list with span 3 gives
            // 360 px rows.
            params.height = recyclerView.getMeasuredWidth() / span;
            itemView.setLayoutParams(params);
        } else { // PLACEHOLDER_TYPE
            // Spacer rows are bare full-width views 55 dp tall, leaving blank room after the last
            // item.
            itemView = new View(context);

            int miniDrawerTabHeight = 55;
            int topPadding = (int) UIUtils.dpToPixels(context, miniDrawerTabHeight);
            itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topPadding));
        }

        itemView.setBackgroundColor(parent.getContext().getResources().getColor(R.color.tabMediaBackground));

        MediaItemViewHolder viewHolder = new MediaItemViewHolder(this, itemView);

        // New holders start in the adapter's current selection mode; later mode changes reach them
        // through the listeners list.
        viewHolder.selectableChanged(selecting);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final MediaItemViewHolder holder, int position) {

        // Positions past the list are spacers and need no binding.
        if (position < mediaDataList.size()) {

            final MediaData mediaData = mediaDataList.get(position);
            holder.setVisibility(View.VISIBLE);
            final String path = FileUtils.getMediaStorageDir();
            final String url = "file://" + path + mediaData.getFilename();

            holder.setMediaData(mediaData);
            // Restores the checkbox state from the shared set without animation, since a recycled
            // holder may still show another item's state.
            holder.setSelected(selectedMediaDataSet.contains(mediaData), false);

            if (mediaData.isComplete()) {
                holder.getProgressBar().setVisibility(View.INVISIBLE);

                // Uses the size the holder measured in setMediaData just above, so Glide scales
                // the thumbnail to the cell.
                Glide.with(context)
                        .load(url)
                        .apply(RequestOptions.centerCropTransform().dontAnimate().override(holder.imageWidth, holder.imageHeight))
                        .into(holder.getImageView());

            } else {
                holder.getProgressBar().setVisibility(View.VISIBLE);

                // Nothing downloaded yet: show the waiting placeholder and pass -1 to the progress
                // bar instead of a percentage.
                if (mediaData.getBytesDownloaded() == 0) {
                    holder.getImageView().setImageResource(R.drawable.ic_img_placeholder_waiting);
                    holder.getProgressBar().setProgress(-1);
                }
                else {
                    holder.getImageView().setImageResource(0);
                    // Percent done, e.g. 512 of 2048 bytes gives 25.
                    holder.getProgressBar().setProgress((int) (mediaData.getBytesDownloaded() * 100.0f / mediaData.getSize()));
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mediaDataList != null && position < mediaDataList.size() ? ITEM_TYPE : PLACEHOLDER_TYPE;
    }

    @Override
    public int getItemCount() {
        // Three spacer positions follow the items; a null list yields an empty grid.
        return mediaDataList != null ? mediaDataList.size() + 3 : 0;
    }

    public void setSelecting(boolean selecting) {
        this.selecting = selecting;
        // Switching mode in either direction discards the previous selection before the holders
        // are told.
        selectedMediaDataSet.clear();
        for (MediaAdapterStateChangedListener listener : listeners)
            listener.selectableChanged(selecting);
    }

    public void deleteSelectedMedia() {
        ArrayList<Integer> deleteIndices = new ArrayList<>();
        //noinspection ForLoopReplaceableByForEach
        for (Iterator<MediaData> it = selectedMediaDataSet.iterator(); it.hasNext();) {
            MediaData media = it.next();
            deleteIndices.add(mediaDataList.indexOf(media));
        }
        // Ascending order lets each removal notice be shifted by the number already announced:
        // indices 2, 5 and 7 become notices at 2, 4 and 5, matching positions as earlier rows
        // disappear.
        Collections.sort(deleteIndices);

        int safeIndex = 0;
        for (int index : deleteIndices) {
            int indexToRemove = index-safeIndex;
            notifyItemRemoved(indexToRemove);
            safeIndex ++;
        }
        // The list is trimmed only after all notices, by removing every selected item at once.
        mediaDataList.removeAll(selectedMediaDataSet);
        selectedMediaDataSet.clear();
    }

    public void addSelectedViewHolder(MediaItemViewHolder viewHolder) {
        selectedMediaDataSet.add(viewHolder.getMediaData());

        if (mediaTappedListener != null)
            mediaTappedListener.mediaSelectionChanged();
    }

    public void removeSelectedViewHolder(MediaItemViewHolder viewHolder) {
        selectedMediaDataSet.remove(viewHolder.getMediaData());

        if (mediaTappedListener != null)
            mediaTappedListener.mediaSelectionChanged();
    }

    public void selectAllMedia() {
        selectedMediaDataSet.clear();
        // The set is filled first, then each holder is told to select with animation; their
        // callbacks re-add items already in the set.
        selectedMediaDataSet.addAll(mediaDataList);
        for (MediaAdapterStateChangedListener listener: listeners)
            listener.setSelected(true, true);
    }

    public void selectNoneMedia() {
        selectedMediaDataSet.clear();
        for (MediaAdapterStateChangedListener listener : listeners)
            listener.setSelected(false, true);
    }

    public void addMediaAdapterStateChangedListener(MediaAdapterStateChangedListener listener) {
        listeners.add(listener);
    }

    public Set<MediaData> getSelectedMediaItems() {
        return selectedMediaDataSet;
    }

    public boolean isAllSelected() {
        // Compares counts only.
        return selectedMediaDataSet.size() == mediaDataList.size();
    }

    public void setMediaDataList(List<MediaData> mediaDataList) {

        // An equal list skips the full rebind.
        if (this.mediaDataList != null && this.mediaDataList.equals(mediaDataList))
            return;

        // Copies the list so later changes to the caller's list do not reach the adapter
        // unnoticed.
        this.mediaDataList = new ArrayList<>(mediaDataList);
        notifyDataSetChanged();
    }

    @Override
    public void onViewDetachedFromWindow(MediaItemViewHolder holder) {
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Stored for the row-height calculation in onCreateViewHolder.
        this.recyclerView = recyclerView;
    }

    public void setMediaTappedListener(MediaTappedListener mediaTappedListener) {
        this.mediaTappedListener = mediaTappedListener;
    }

    /**
     * Implemented by each view holder; calls go to every registered holder.
     */
    interface MediaAdapterStateChangedListener {
        void selectableChanged(boolean selectable);
        void setSelected(boolean selected, boolean animate);
    }
}
