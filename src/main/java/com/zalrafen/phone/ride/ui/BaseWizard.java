/*
 * Hosts a sequence of pages in two stacked layers, with page backgrounds drawn under page views,
 * and moves between pages by index. Each navigation call first checks that the current page is
 * interactive. It then resolves the target by clamping, skipping, or finishing the activity past
 * the last page. Finally it either runs the paired in and out animators or swaps the views at
 * once. Page lifecycle calls and interactivity are driven from here, and resume and stop wait
 * until the durations reported by the animators have passed. Pages also share a string key-value
 * map through the wizard.
 */
package com.zalrafen.phone.ride.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.ui.initialsetup.PageBackgroundView;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseWizard implements IWizard {
	public static final String TAG = "BaseWizard";
	public final Activity activity;
	public final ViewGroup container;
	public final FrameLayout pagesContainer;
	public final FrameLayout backgroundsContainer;

	/**
	 * Index into pagesList of the page on screen. It starts at 0, which is the page addPage
	 * animates in first.
	 */
	public int currentPageIndex;
	public Map<String, String> keyValuePairsMap;

	public List<BaseWizardPage> pagesList = new ArrayList<>();
	public CustomDialog closeWizardDialog;

	/**
	 * Builds its own full-size frame inside the given container. backgroundsContainer is added
	 * first so that page backgrounds draw beneath pagesContainer.
	 */
	public BaseWizard(Activity activity, ViewGroup container) {
		this.activity = activity;
		keyValuePairsMap = new HashMap<>();
		this.container = new FrameLayout(this.activity);
		this.container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		this.backgroundsContainer = new FrameLayout(this.activity);
		this.backgroundsContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		this.pagesContainer = new FrameLayout(this.activity);
		this.pagesContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		this.pagesContainer.setBackgroundColor(Color.TRANSPARENT);
		this.container.addView(this.backgroundsContainer);
		this.container.addView(this.pagesContainer);
		container.addView(this.container);
	}

	private void animatePageIn(final BaseWizardPage page, BasePageAnimator previousPageAnimator, boolean moveForward) {
		BasePageAnimator animator = page.getAnimator();
		ImageView pageBackground = page.getPageBackgroundView();

		// Stays 0 when the page has no animator. The background then appears without a fade, and
		// the resume runnable fires after 5 ms.
		int animationDuration = 0;
		if (animator != null) {
			animationDuration = animator.animateIn(previousPageAnimator, moveForward);
		}

		if (pageBackground != null) {
			pageBackground.setAlpha(0.0f);
			pageBackground.setVisibility(View.VISIBLE);
			UIUtils.animate(pageBackground).alpha(1.0f).setDuration(animationDuration).setListener(null);
		}

		// onStart runs at once, while onResume, onCurrentPageChanged and setInteractive(true) wait
		// until the reported duration has passed, so the page takes no input mid-animation. The
		// resumed check keeps an already resumed page from being resumed or reported again.
		page.onStart();
		container.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!page.isResumed()) {
					page.onResume();
					onCurrentPageChanged(page);
				}

				if (!page.isInteractive()) {
					page.setInteractive(true);
				}
			}
		}, animationDuration + 5); // runs shortly after the animation ends
	}

	private void animatePageOut(final BaseWizardPage page, BasePageAnimator nextPageAnimator, boolean moveForward) {
		int animationDuration = 0;

		// Cleared first so that moveToNext, moveToPrevious and finish ignore this page while it
		// leaves.
		page.setInteractive(false);
		final PageBackgroundView pageBackground = page.getPageBackgroundView();
        BasePageAnimator animator = page.getAnimator();
        if (animator != null) {
            animationDuration = animator.animateOut(nextPageAnimator, moveForward);
        }
		if (pageBackground != null) {
			// The page view is set invisible only from this fade's end listener, after its
			// background has faded out.
			UIUtils.animate(pageBackground).alpha(0.0f).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					pageBackground.setVisibility(View.INVISIBLE);
					page.setVisibility(View.INVISIBLE);
				}
			});
		}

		container.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (page.isResumed()) {
					page.onPause();
				}

				page.onStop();
			}
		}, animationDuration + 5); // runs shortly after the animation ends
	}

	public void addPage(BaseWizardPage page) {
		boolean firstPage = pagesList.isEmpty();
		ImageView pageBackgroundView = page.getPageBackgroundView();
		// The index equals the list size before the add, so the first page gets 0 and each later
		// page gets the next position.
		page.setPageIndex(pagesList.size());
		if (pageBackgroundView != null) {
			pageBackgroundView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			pageBackgroundView.setAlpha(0.0f);
			pageBackgroundView.setVisibility(View.INVISIBLE);
			backgroundsContainer.addView(pageBackgroundView);
		}

		pagesContainer.addView(page.getView());
		pagesList.add(page);
		// The first page added animates in straight away, as a forward move with no outgoing
		// animator. Later pages stay hidden until the wizard navigates to them.
		if (firstPage) {
			animatePageIn(page, null, true);
		} else {
			page.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public int findPageIndex(Class<? extends BaseWizardPage> pageType) {
		return getPageIndex(pageType);
	}

	@Override
	public void finish() {
		BaseWizardPage currentPage = getCurrentPage();
		// Ignored while the current page is mid-transition. Otherwise the page is stopped before
		// the activity finishes.
		if (!currentPage.isInteractive()) return;
		currentPage.onStop();

		activity.finish();
	}

	public ViewGroup getContainerView() {
		return container;
	}

	public BaseWizardPage getCurrentPage() {
		return pagesList.get(currentPageIndex);
	}

	public int getCurrentPageIndex() {
		return currentPageIndex;
	}

	/**
	 * Matches the exact runtime class, so a subclass of pageType does not match. Returns the index
	 * of the first match, or -1, which moveToPage treats as a no-op through its negative check.
	 */
	public int getPageIndex(Class<? extends BaseWizardPage> pageType) {
		List<BaseWizardPage> allPages = getPagesList();
		for (BaseWizardPage page : allPages) {
			if (page.getClass().equals(pageType)) {
				return page.getPageIndex();
			}
		}
		return -1;
	}

	public FrameLayout getPagesContainer() {
		return pagesContainer;
	}

	public List<BaseWizardPage> getPagesList() {
		return pagesList;
	}

	@Override
	public String getValue(String key) {
		return keyValuePairsMap.get(key);
	}

	@Override
	public void moveToNext() {
		BaseWizardPage currentPage = getCurrentPage();
		// Navigation is refused while the current page is not interactive, which includes the time
		// it spends animating in.
		if (!currentPage.isInteractive()) return;
		moveToPage(currentPageIndex + 1);
	}

	@Override
	public void moveToPage(int index) {
		moveToPage(index, true);
	}

	@Override
	public void moveToPrevious() {
		BaseWizardPage currentPage = getCurrentPage();
		if (!currentPage.isInteractive()) return;
		moveToPage(currentPageIndex - 1);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		BaseWizardPage page = getCurrentPage();
		if (page != null) {
			page.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Returns false only on the first page, leaving back handling to the caller. Otherwise the
	 * page may consume the press; failing that, the wizard goes back if the page allows it, then
	 * dismisses a showing exit dialog, and last shows the exit dialog. Each of these cases returns
	 * true.
	 */
	public boolean onBackPressed() {
		if (currentPageIndex == 0) {
			return false;
		}

		if (getCurrentPage().onBackPressed()) {
			return true;
		}

		if (getCurrentPage().allowGoingBack()) {
			moveToPrevious();
			return true;
		}

		if (closeWizardDialog != null && closeWizardDialog.isShowing()) {
			closeWizardDialog.dismiss();
			return true;
		}

		CustomDialog.Builder builder = new CustomDialog.Builder(activity);
		builder.setTitle(R.string.exit_initial_setup).setMessage(R.string.exit_initial_setup_message);
		builder.addAction(R.string.exit, new CustomDialog.DialogListener() {
			@Override
			public void buttonTapped(CustomDialog dialog, View view) {
				// Exiting disconnects BLE devices before calling finish, and finish does nothing
				// if the current page is not interactive.
				ManagerFactory.bluetoothManager.disconnectBleDevices();
				BaseWizard.this.finish();
			}
		});
		builder.addAction(R.string.cancel);
		closeWizardDialog = builder.show();

		return true;
	}

	/**
	 * Hook called when a page becomes the resumed current page after a move or as the first page.
	 * It is empty here so subclasses can override it.
	 */
	public void onCurrentPageChanged(BaseWizardPage newPage) {

	}

	public void onPause() {
		if (getCurrentPage().isResumed()) {
			getCurrentPage().onPause();
		}
	}

	// resume the current page, waiting for its view to be initialized if needed
	public void onResume() {
		final BaseWizardPage currentPage = getCurrentPage();
		if (!currentPage.isResumed()) {
			// If the page's posted onViewCreated has not run yet, resuming waits for it through
			// the view-initialized listener, which replaces any listener already set.
			if (!currentPage.isViewInitialized()) {
				currentPage.setOnViewInitializedListener(new BaseWizardPage.OnViewInitializedListener() {
					@Override
					public void onViewInitialized() {
						if (!currentPage.isResumed()) {
							currentPage.setInteractive(true);
							currentPage.onResume();
						}
					}
				});
			} else {
				currentPage.setInteractive(true);
				currentPage.onResume();
			}
		}
	}

	@Override
	public void setKeyValue(String key, String value) {
		keyValuePairsMap.put(key, value);
	}

	@Override
	public void moveToPage(Class<? extends BaseWizardPage> pageClass) {
		int pageIndex = findPageIndex(pageClass);
		moveToPage(pageIndex);
	}

	public void moveToPage(int newIndex, boolean animate) {
		if (newIndex < 0) return;
		if (newIndex == currentPageIndex) return;

		// Direction comes from the requested index before clamping, so an index past the end still
		// counts as forward.
		boolean moveForward = newIndex > currentPageIndex;

		// Clamps to the last page: with four pages and the current index at 1, a request for 10
		// becomes 3.
		newIndex = newIndex >= pagesList.size() ? pagesList.size() - 1 : newIndex;

		// Moving forward from the last page finishes the activity instead. With four pages at
		// index 3, moveToNext asks for 4, which is clamped to 3, and the call ends here.
		if (currentPageIndex >= pagesList.size() - 1 && moveForward) {
			PhoneLog.d(null, TAG, "Move to next, no more pages, finishing", null);
			finish();
			return;
		}

		BaseWizardPage fromPage = pagesList.get(currentPageIndex);
		BaseWizardPage toPage = pagesList.get(newIndex);
		// fromPage is made non-interactive only after the skip check, so a skip that ends in an
		// early return leaves it usable. A skipped target recurses one step further in the same
		// direction and returns to the range checks above.
		if (toPage.skipPage()) {
			PhoneLog.d(null, TAG, "Skipping page " + toPage.getClass().getSimpleName(), null);
			// A skipped last page also finishes when moving forward. A skipped first page when
			// moving back recurses to -1 and stops at the negative check, leaving the current page
			// unchanged.
			if (moveForward && newIndex >= pagesList.size() - 1) {
				finish();
				return;
			}
			moveToPage(moveForward ? newIndex + 1 : newIndex - 1, animate);
			return;
		}
		else {
			// The index moves to the target before any animation starts, so getCurrentPage already
			// returns the incoming page during the transition.
			currentPageIndex = newIndex;
		}
		fromPage.setInteractive(false);

		PhoneLog.d(null, TAG, "Move to next, from: " + fromPage.getClass().getSimpleName() + " to: " + toPage.getClass().getSimpleName() + " animated=" + animate, null);

		// Each side receives the other page's animator, which becomes its otherAnimator and lets
		// GenericPageAnimator line up its staggered timing.
		if (animate) {
			animatePageOut(fromPage, toPage.getAnimator(), moveForward);
			animatePageIn(toPage, fromPage.getAnimator(), moveForward);
		} else {
			// Without animation the swap is immediate. Backgrounds and views switch visibility,
			// the old page is paused, and the new page resumes now or once its view is
			// initialized.
			ImageView outgoingBackground = fromPage.getPageBackgroundView();
			if (outgoingBackground != null) {
				outgoingBackground.setVisibility(View.INVISIBLE);
			}

			ImageView showingBackground = toPage.getPageBackgroundView();
			if (showingBackground != null) {
				showingBackground.setAlpha(1.0f);
				showingBackground.setVisibility(View.VISIBLE);
			}

			fromPage.setVisibility(View.INVISIBLE);
			toPage.setVisibility(View.VISIBLE);
			fromPage.setInteractive(false);

			if (fromPage.isResumed()) {
				fromPage.onPause();
			}

			final BaseWizardPage finalToPage = toPage;
			if (!toPage.isResumed()) {
				if (!toPage.isViewInitialized()) {
					toPage.setOnViewInitializedListener(new BaseWizardPage.OnViewInitializedListener() {
						@Override
						public void onViewInitialized() {
							finalToPage.setInteractive(true);
							finalToPage.onResume();
							onCurrentPageChanged(finalToPage);
						}
					});
				} else {
					finalToPage.setInteractive(true);
					finalToPage.onResume();
					onCurrentPageChanged(finalToPage);
				}
			}
		}
	}
}
