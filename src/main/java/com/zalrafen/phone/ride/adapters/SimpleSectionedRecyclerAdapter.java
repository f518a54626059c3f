/*
 * Wraps another RecyclerView adapter and interleaves section header rows between its items.
 * Headers live in a SparseArray keyed by their position in the combined list. setSections sorts
 * the sections and computes those keys, and the two conversion methods translate between base and
 * combined positions by counting the headers that come before. Headers use view type 0, so every
 * base view type is shifted up by one in getItemViewType and back down in onCreateViewHolder. An
 * observer on the base adapter forwards its change notifications and keeps mValid up to date.
 */
package com.zalrafen.phone.ride.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalrafen.phone.ride.utils.UIUtils;

import java.util.Arrays;
import java.util.Comparator;

public class SimpleSectionedRecyclerAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Receives the section's title text when that section's action button is tapped.
     */
    public interface OnActionClickedListener {
        void onActionClicked(String action);
    }

    public static final int SECTION_TYPE = 0;

    /**
     * False while the base adapter has no items; getItemCount then reports 0, hiding the headers
     * as well.
     */
    public boolean mValid = true;
    public int mSectionResourceId;
    public int mTextResourceId;
    public final int mActionResourceId;
    public final Context mContext;
    public OnActionClickedListener onActionClickedListener;

    public RecyclerView.Adapter mBaseAdapter;
    /**
     * Keyed by sectionedPosition. SparseArray keeps its keys sorted, so valueAt(i) visits the
     * sections in list order, which both conversion loops depend on.
     */
    public SparseArray<Section> mSections = new SparseArray<>();

    public SimpleSectionedRecyclerAdapter(Context context, int sectionResourceId, int textResourceId, int actionResourceId,
                                          RecyclerView.Adapter baseAdapter) {
        mSectionResourceId = sectionResourceId;
        mTextResourceId = textResourceId;
        mActionResourceId = actionResourceId;
        mBaseAdapter = baseAdapter;
        mContext = context;

        // Changed rows are forwarded at their sectioned positions. Inserts and removes are
        // forwarded using the base adapter's own positions: the sectioned positions are not
        // recomputed, so the headers stay at their old keys until setSections is called again.
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                // Example: sections with firstPosition 0 and 3 have keys 0 and 4. A base change of
                // items 2..3 maps to sectioned 3 and 5, giving a count of 5-3+1 = 3, which
                // includes the header at 4.
                int sectionedStart = positionToSectionedPosition(positionStart);
                notifyItemRangeChanged(sectionedStart, positionToSectionedPosition(positionStart + itemCount - 1) - sectionedStart + 1);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyItemRangeRemoved(positionStart, itemCount);
            }
        });
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public final Button actionButton;
        public OnActionClickedListener onActionClickedListener;

        /**
         * The inflated section view must contain both ids. The click handler reads
         * onActionClickedListener when the button is tapped, so each bind can swap it.
         */
        public SectionViewHolder(View view, int textResourceId, int actionResourceId) {
            super(view);
            title = (TextView) view.findViewById(textResourceId);
            actionButton = (Button) view.findViewById(actionResourceId);

            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onActionClickedListener != null) {
                        onActionClickedListener.onActionClicked(title.getText().toString());
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return (mValid ? mBaseAdapter.getItemCount() + mSections.size() : 0);
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by the header's index: the first header
        // gets MAX_VALUE, the second MAX_VALUE-1. Other rows use the base adapter's id for their
        // mapped position.
        return isSectionHeaderPosition(position)
                ? Integer.MAX_VALUE - mSections.indexOfKey(position)
                : mBaseAdapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        // Example: a base item of view type 0 is reported as type 1, leaving 0 for headers.
        return isSectionHeaderPosition(position)
                ? SECTION_TYPE
                : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    public static class Section {
        /**
         * firstPosition is a base-adapter position; sectionedPosition is filled in by setSections.
         */
        public int firstPosition;
        public int sectionedPosition;
        public String title;
        public String actionText;
        public final boolean actionEnabled;

        public Section(int firstPosition, String title) {
            this(firstPosition, title, null);
        }

        public Section(int firstPosition, String title, String actionText) {
            this.firstPosition = firstPosition;
            this.title = title;
            this.actionText = actionText;

            // The action is enabled only when action text is given; onBindViewHolder passes the
            // listener to the header only in that case.
            actionEnabled = actionText != null;
        }

        public String getTitle() {
            return title;
        }
    }

    public boolean isSectionHeaderPosition(int position) {
        return mSections.get(position) != null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isSectionHeaderPosition(position)) {
            Section section = mSections.get(position);
            String title = section.title;
            String action = section.actionText;
            SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;
            final TextView textView = sectionViewHolder.title;
            final Button actionButton = sectionViewHolder.actionButton;
            // With a null listener, tapping the button of a section without an action does
            // nothing.
            sectionViewHolder.onActionClickedListener = section.actionEnabled ? onActionClickedListener
                    : null;
            actionButton.setText(action);

            // A holder that last showed an untitled section is shown again at its own height.
            if (!UIUtils.isNullOrEmptyString(title)) {
                textView.setVisibility(View.VISIBLE);
                holder.itemView.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.itemView.setLayoutParams(layoutParams);
                textView.setText(title);
            } else {
                // An untitled section is collapsed to zero height and made GONE, so it takes no
                // space but still occupies a position.
                ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
                layoutParams.height = 0;
                holder.itemView.setLayoutParams(layoutParams);
                holder.itemView.setVisibility(View.GONE);
            }
        } else {
            // The base adapter binds the holders it created, using its own position.
            mBaseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int typeView) {
        if (typeView == SECTION_TYPE) {
            final View view = LayoutInflater.from(mContext).inflate(mSectionResourceId, parent, false);
            return new SectionViewHolder(view, mTextResourceId, mActionResourceId);
        } else {
            return mBaseAdapter.onCreateViewHolder(parent, typeView - 1);
        }
    }

    /**
     * Adds one for each section whose firstPosition is at or before position. Example: with
     * sections at 0 and 3, base item 3 becomes 3+2 = 5, because the header at 4 comes before it.
     */
    public int positionToSectionedPosition(int position) {
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).firstPosition > position) break;
            ++offset;
        }
        return position + offset;
    }

    public int sectionedPositionToPosition(int sectionedPosition) {
        // Headers have no base position and return -1. Example: with keys 0 and 4, sectioned
        // position 5 passes both headers, so the offset is -2 and the result is 3.
        if (isSectionHeaderPosition(sectionedPosition)) return -1;

        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).sectionedPosition > sectionedPosition) break;
            --offset;
        }
        return sectionedPosition + offset;
    }


    public void setOnActionClickedListener(OnActionClickedListener onActionClickedListener) {
        this.onActionClickedListener = onActionClickedListener;
        // Notifying the base adapter reaches this adapter through the observer's onChanged, which
        // rebinds every row so the headers pick up the new listener.
        mBaseAdapter.notifyDataSetChanged();
    }

    public void setSections(Section[] sections) {
        mSections.clear();

        // Sorts the caller's array in place by firstPosition.
        Arrays.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section o, Section o1) {
                return (o.firstPosition == o1.firstPosition)
                        ? 0
                        : ((o.firstPosition < o1.firstPosition) ? -1 : 1);
            }
        });
        // The offset is the number of headers already placed, since each header pushes the later
        // rows down by one. Example: firstPositions 3 and 0 sort to 0 and 3 and get keys 0 and 4.
        int offset = 0;
        for (Section section : sections) {
            section.sectionedPosition = section.firstPosition + offset;
            // append is valid here because the keys arrive in ascending order.
            mSections.append(section.sectionedPosition, section);
            ++offset;
        }
        notifyDataSetChanged();
    }

}
