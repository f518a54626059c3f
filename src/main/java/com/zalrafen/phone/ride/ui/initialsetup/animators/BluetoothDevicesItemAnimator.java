/*
 * A RecyclerView item animator that queues appearing and disappearing rows and plays them together
 * when runPendingAnimations is called. New rows rise from one row height below and fade in, while
 * removed rows slide left by the screen width. Each row in a group starts a fixed per-item delay
 * after the one before it, top to bottom. A shared counter goes up when a row starts and down when
 * it ends, and isRunning reports true while the counter is nonzero. Change and persistence events
 * finish at once with no animation.
 */
package com.zalrafen.phone.ride.ui.initialsetup.animators;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import com.zalrafen.phone.ride.ui.initialsetup.GlassesRecyclerAdapter;
import com.zalrafen.phone.ride.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BluetoothDevicesItemAnimator extends RecyclerView.ItemAnimator {
    /**
     * Rows queued by animateAppearance, kept in adapter-position order and emptied after each
     * dispatch.
     */
    public List<ItemInfo> viewHoldersAddedList = new ArrayList<>();
    /**
     * Rows queued by animateDisappearance, ordered by their pre-layout top.
     */
    public List<ItemInfo> viewHoldersRemovedList = new ArrayList<>();

    public TimeInterpolator addInterpolator = new DecelerateInterpolator();
    public TimeInterpolator removeInterpolator = null;

    /**
     * Row animations started but not yet ended; isRunning depends on every start being matched by
     * a decrement.
     */
    public int runningAnimationsCount;


	@Override
	public boolean animateDisappearance(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull ItemHolderInfo preLayoutInfo, @Nullable ItemHolderInfo postLayoutInfo) {
        viewHoldersRemovedList.add(new ItemInfo(viewHolder, preLayoutInfo));
        Collections.sort(viewHoldersRemovedList, new Comparator<ItemInfo>() {
            @Override
            public int compare(ItemInfo t1, ItemInfo t2) {
                // Subtracting the tops sorts rows top to bottom: tops 120 and 40 give 80, so the
                // row at 40 comes first and gets the smaller delay.
                return t1.preLayoutInfo.top - t2.preLayoutInfo.top;
            }
        });
        // Returning true makes RecyclerView call runPendingAnimations, which consumes the queue.
        return true;
	}

	@Override
	public boolean animateAppearance(@NonNull final RecyclerView.ViewHolder viewHolder, @Nullable ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
        // starting position of views: below the list and not visible
        viewHolder.itemView.setTranslationY(viewHolder.itemView.getMeasuredHeight());
        // A recycled holder may still carry the negative X offset left by a remove slide.
        viewHolder.itemView.setTranslationX(0);
        viewHolder.itemView.setAlpha(0);

        viewHoldersAddedList.add(new ItemInfo(viewHolder, preLayoutInfo));
        Collections.sort(viewHoldersAddedList, new Comparator<ItemInfo>() {
            @Override
            public int compare(ItemInfo t1, ItemInfo t2) {
                // Adapter positions 3 and 1 give 2, so row 1 is queued first and rises first.
                return t1.viewHolder.getAdapterPosition() - t2.viewHolder.getAdapterPosition();
            }
        });
        return true;
	}

	@Override
	public boolean animateChange(@NonNull RecyclerView.ViewHolder oldViewHolder, @NonNull RecyclerView.ViewHolder newViewHolder, @NonNull ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
		// Both holders must be reported as finished exactly once, so the new holder is dispatched
		// only when it is a different object.
		dispatchAnimationFinished(oldViewHolder);
		if (oldViewHolder != newViewHolder) {
			dispatchAnimationFinished(newViewHolder);
		}
		return false;
	}

	@Override
	public boolean animatePersistence(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
		dispatchAnimationFinished(viewHolder);
		return false;
	}


	@Override
	public void endAnimation(RecyclerView.ViewHolder item) {
	}

	@Override
	public void endAnimations() {
	}

	@Override
	public boolean isRunning() {
		return runningAnimationsCount != 0;
	}


    @Override
    public void runPendingAnimations() {
        // Adds go first, but both groups start their stagger at zero delay, so the two groups play
        // at the same time.
        if(!viewHoldersAddedList.isEmpty()) {
			dispatchAddAnimation();
		}
		if(!viewHoldersRemovedList.isEmpty()) {
			dispatchRemoveAnimation();
		}
    }

	private void dispatchAddAnimation() {
		Log.d("ANIMATION", "dispatchAddAnimation on " + viewHoldersAddedList.size() + " items");

		// Only rows that actually animate advance the delay, so the third animated row starts 2 ×
		// ANIMATION_ITEM_DELAY after the first.
		int delay = 0;
		for (final ItemInfo info : viewHoldersAddedList) {
			// Counted before the skip below; a skipped row takes its own count back off.
			runningAnimationsCount++;

			final RecyclerView.ViewHolder viewHolder = info.viewHolder;
			viewHolder.itemView.clearAnimation();

			// onAnimationEnd only dispatching animation is finished for this particular item
			dispatchAnimationStarted(viewHolder);

			if(viewHolder instanceof GlassesRecyclerAdapter.ViewHolder) {
				// don't animate items with no name and BD address (last empty bluetoothDeviceData item)
				if (((GlassesRecyclerAdapter.ViewHolder) viewHolder).getBluetoothDeviceData() == null) {
					// A skipped row stays at its start state of alpha 0 and shifted down, and it
					// is finished at once.
					runningAnimationsCount--;
					dispatchAnimationFinished(viewHolder);
					continue;
				}
			}

			// Animates from the start state set in animateAppearance back to the row's laid-out
			// place at full opacity.
			UIUtils.animate(viewHolder.itemView)
					.translationY(0)
					.translationX(0)
					.alpha(1)
					.setDuration(UIUtils.ANIMATION_DURATION)
					.setStartDelay(delay)
                    .setInterpolator(addInterpolator)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							dispatchAnimationFinished(viewHolder);
							runningAnimationsCount--;
						}
					});

			delay += UIUtils.ANIMATION_ITEM_DELAY;
		}

		// Emptied so the next layout pass queues from scratch and no row is animated twice.
		viewHoldersAddedList.clear();
	}

	private void dispatchRemoveAnimation() {
		int delay = 0;
		int pageWidth = 0;
        for(final ItemInfo info : viewHoldersRemovedList) {
        	runningAnimationsCount++;
        	info.animationInProgress = true;

        	final RecyclerView.ViewHolder viewHolder = info.viewHolder;
            viewHolder.itemView.clearAnimation();

            if (pageWidth == 0) {
				// Read once from the first row; every removed row slides the same screen width.
				pageWidth = viewHolder.itemView.getContext().getResources().getDisplayMetrics().widthPixels;
			}

            // onAnimationEnd only dispatching animation is finished for this particular item
			dispatchAnimationStarted(viewHolder);

            // Sliding the full screen width to the left leaves the row off screen wherever it sat
            // horizontally.
            UIUtils.animate(viewHolder.itemView)
                            .translationX(pageWidth * -1)
                            .translationY(0)
							.setDuration(UIUtils.ANIMATION_DURATION)
                            .setStartDelay(delay)
                            .setInterpolator(removeInterpolator)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    runningAnimationsCount--;
                                    dispatchAnimationFinished(viewHolder);
                                }
                            });

			delay += UIUtils.ANIMATION_ITEM_DELAY;
        }

        viewHoldersRemovedList.clear();
	}

	/**
	 * Pairs a holder with the layout info captured when it was queued.
	 */
	private static class ItemInfo {
        public RecyclerView.ItemAnimator.ItemHolderInfo preLayoutInfo;
        public RecyclerView.ViewHolder viewHolder;
        public boolean animationInProgress;

        public ItemInfo(RecyclerView.ViewHolder holder, ItemHolderInfo info) {
            viewHolder = holder;
            preLayoutInfo = info;
        }
    }
}
