package com.zalrafen.phone.ride.ui.initialsetup.animators;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewGroup;

import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.ui.BasePageAnimator;
import com.zalrafen.phone.ride.utils.UIUtils;

/**
 * Renders the transitions for the different stages of the connection. The Parent is responsible for
 * Providing the transitions through {@link #setFlowIndex(int)} method and the operations will be
 * done on the correct child group.
 */
public class BluetoothPairPageAnimator extends BasePageAnimator {
	/**
	 * Flow stages. Their number order gives the direction of a transition, so forward means moving
	 * to a higher index.
	 */
	public static final int SEARCH_INDEX = 0;
	public static final int CONNECTING_INDEX = 1;
	public static final int SUCCESS_INDEX = 2;
	public static final int FAILURE_INDEX = 3;

	public BluetoothPairSearchAnimator		searchAnimator;
	public BluetoothPairConnectionAnimator connectingAnimator;
	public BluetoothPairSuccessAnimator 	successAnimator;

	public int flowIndex;

	//region Construction
	public BluetoothPairPageAnimator(ViewGroup container, ViewGroup searchContainer, ViewGroup connectingContainer, ViewGroup successContainer) {
		super(container);
		searchAnimator = new BluetoothPairSearchAnimator(searchContainer);
		connectingAnimator = new BluetoothPairConnectionAnimator(connectingContainer);
		successAnimator = new BluetoothPairSuccessAnimator(successContainer);

		searchAnimator.setHidden();
		connectingAnimator.setHidden();
		successAnimator.setHidden();
	}
	//endregion

	//region Not Needed Methods - Acting Only Through Searcher
	@Override
	public void initViews() {
	}

	@Override
	public void prepareAnimateIn(BasePageAnimator originAnimator, boolean animateForward) {
	}
	//endregion

	//region SetFlowIndex
	/**
	 * Initiate the transition or change to the according index.
	 * @param index the target flow index
	 */
	public void setFlowIndex(int index) {
		Context context = container.getContext();
		PhoneLog.d(context, "Communication", "Setting flow Index to : " + index, null);
		// Setting the current index again does nothing, so transitions are never replayed.
		if(index == flowIndex) {
			return;
		}

		BasePageAnimator originAnimator = null;
		BasePageAnimator targetAnimator = null;

		boolean animateForward = (flowIndex < index);

		switch (index) {
			case SEARCH_INDEX:
				targetAnimator = searchAnimator;
				// Going back to search only hides the connecting page when coming from connecting
				// or failure; from success nothing is animated out.
				originAnimator = ((flowIndex == CONNECTING_INDEX) || (flowIndex == FAILURE_INDEX)) ? connectingAnimator : null;
				break;

			case CONNECTING_INDEX:
				targetAnimator = connectingAnimator;
				originAnimator = searchAnimator;
				break;

			case SUCCESS_INDEX:
				targetAnimator = successAnimator;
				originAnimator = ((flowIndex == CONNECTING_INDEX) || (flowIndex == FAILURE_INDEX)) ? connectingAnimator : searchAnimator;
				break;

			case FAILURE_INDEX:
				// Failure reuses the connecting page, with no origin or target, so no page change
				// happens; only its failure panel appears.
				connectingAnimator.animateFailureStateIn();
				break;

			default:
				break;
		}

		flowIndex = index;

		// if required - transition out origin
		if (originAnimator != null) {
			// final animator should be defined as value could be mutable
			final BasePageAnimator finalAnimatorOut = originAnimator;
			// The origin is hidden only after its animate-out duration, so its animation can
			// finish first.
			int delay = originAnimator.animateOut(targetAnimator, animateForward);
			container.postDelayed(new Runnable() {
				@Override
				public void run() {
					// change the origin animator to be hidden
					finalAnimatorOut.setHidden();
				}
			}, delay);
		}

		// if required - transition in target
		if (targetAnimator != null) {
			targetAnimator.animateIn(originAnimator, animateForward);
		}
	}

	// convenience method to check the current state of this group dispatcher
	public int getFlowIndex() {
		return flowIndex;
	}
	//endregion

	//region Animation Operations
	@Override
	public int performAnimateIn(boolean animateForward) {
		// begin only with searcher and return its animate-in duration
		return searchAnimator.animateIn(null, animateForward);
	}

	@Override
	public int performAnimateOut(boolean animateForward) {
		switch(flowIndex) {
			case SEARCH_INDEX:
				return searchAnimator.animateOut(null, animateForward);

			case CONNECTING_INDEX:
			case FAILURE_INDEX:
				// Failure is drawn on the connecting page, so that page is the one animated out.
				return connectingAnimator.animateOut(null, animateForward);

			case SUCCESS_INDEX:
				return successAnimator.animateOut(null, animateForward);
		}
		// An index with no page falls back to the default duration.
		return UIUtils.ANIMATION_DURATION;
	}
	//endregion

	//region Methods Derived from Parent
	public void setGlassesInitialLocation(Rect initialLocation) {
		connectingAnimator.setGlassesInitialLocation(initialLocation);
	}

	public void setGlassesNameInitialLocation(Rect titleRect) {
		connectingAnimator.setGlassesNameInitialLocation(titleRect);
	}

	public void setGlassesName(String name) {
		connectingAnimator.setGlassesName(name);
		successAnimator.setGlassesName(name);
	}

	public void animateNotificationBarDialogNote() {
		// The note belongs to the connecting page, so it is ignored at any other stage, failure
		// included.
		if(flowIndex == CONNECTING_INDEX) {
			connectingAnimator.animateNotificationBarDialogNote();
		}
	}

	public void animateEmptyState(boolean animateForward) {
		searchAnimator.animateEmptyState(animateForward);
	}

	public void animateScanComplete() {
		searchAnimator.animateScanComplete();
	}

	public void animateScanStart(boolean animateForward, int numFound, int index) {
		searchAnimator.animateScanStart(animateForward, numFound, index);
	}
	//endregion
}
