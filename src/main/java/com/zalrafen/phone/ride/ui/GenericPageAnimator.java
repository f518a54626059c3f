/*
 * Slides a page horizontally, moving either the whole container or a list of child views in a
 * staggered sequence. Each view enters from, or leaves toward, the off-screen side set by the move
 * direction and the layout direction. Each perform step returns its total duration so the wizard
 * can wait for it.
 */
package com.zalrafen.phone.ride.ui;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.zalrafen.phone.ride.utils.UIUtils;

public class GenericPageAnimator extends BasePageAnimator {
	/**
	 * Null means the whole container is animated as one. Only the constructor that takes view ids
	 * sets it.
	 */
	public View[] sequenceViews;

	public GenericPageAnimator(@NonNull ViewGroup container) {
		super(container);
	}

	public GenericPageAnimator(@NonNull ViewGroup container, int[] sequenceViewIdsArray) {
		super(container);
		if (sequenceViewIdsArray != null) {
			sequenceViews = new View[sequenceViewIdsArray.length];
			for (int i = 0; i < sequenceViewIdsArray.length; i++) {
				sequenceViews[i] = container.findViewById(sequenceViewIdsArray[i]);
			}
		}
	}

	@Override
	public void initViews() {

	}

	@Override
	public int performAnimateIn(boolean moveForward) {
		int durationTaken = 0;
		if (sequenceViews == null) {
			UIUtils.animate(container).translationX(0).setDuration(UIUtils.ANIMATION_DURATION_SLOW).setInterpolator(UIUtils.decelerateInterpolator);
			durationTaken = UIUtils.ANIMATION_DURATION_SLOW;
		} else {
			int sequenceViewsAmount = sequenceViews.length;
			if (otherAnimator instanceof GenericPageAnimator && ((GenericPageAnimator) otherAnimator).sequenceViews != null) {
				sequenceViewsAmount = ((GenericPageAnimator) otherAnimator).sequenceViews.length;
			}
			// Offsets the start by the difference between the outgoing page's sequence length and
			// this one's. If the outgoing page had 5 views and this page has 3, the views start at
			// 2, 3 and 4 item delays; fewer outgoing views give an offset of 0.
			long startDelay = Math.max(0, (sequenceViewsAmount - this.sequenceViews.length) * UIUtils.ANIMATION_ITEM_DELAY);
			for (View view : sequenceViews) {
				UIUtils.animate(view).translationX(0).setStartDelay(startDelay).setInterpolator(UIUtils.decelerateInterpolator).setDuration(UIUtils.ANIMATION_DURATION_SLOW).setListener(null);
				startDelay += UIUtils.ANIMATION_ITEM_DELAY;
			}

			// After the loop, startDelay is one item delay past the last view's start, so the
			// result is that value plus the slow duration.
			durationTaken = (int) startDelay + UIUtils.ANIMATION_DURATION_SLOW;
		}

		return durationTaken;
	}

	@Override
	public int performAnimateOut(boolean moveForward) {
		int durationTaken = 0;
		if (sequenceViews == null) {
			UIUtils.animate(container).translationX(getOutOfScreenPositionX(moveForward, false)).setDuration(UIUtils.ANIMATION_DURATION_SLOW).setInterpolator(UIUtils.accelerateInterpolator);
			durationTaken = UIUtils.ANIMATION_DURATION_SLOW;
		} else {
			// Leaving views start at 0 and step by one item delay each, so n views report n item
			// delays plus the slow duration.
			int startDelay = 0;
			for (View view : sequenceViews) {
				UIUtils.animate(view).translationX(getOutOfScreenPositionX(moveForward, false)).setStartDelay(startDelay).setInterpolator(UIUtils.accelerateInterpolator).setDuration(UIUtils.ANIMATION_DURATION_SLOW).setListener(null);
				startDelay += UIUtils.ANIMATION_ITEM_DELAY;
			}

			durationTaken = startDelay + UIUtils.ANIMATION_DURATION_SLOW;
		}

		return durationTaken;
	}

	@Override
	public void prepareAnimateIn(BasePageAnimator outAnimator, boolean moveForward) {
		container.setVisibility(View.VISIBLE);
		if (sequenceViews != null) {
			for (View view : sequenceViews) {
				view.setTranslationX(getOutOfScreenPositionX(moveForward, true));
			}
		} else {
			container.setTranslationX(getOutOfScreenPositionX(moveForward, true));
		}
	}
}
