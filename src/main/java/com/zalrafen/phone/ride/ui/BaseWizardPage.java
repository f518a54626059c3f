/*
 * Base class for one wizard page. It inflates its layout and detaches an optional tagged
 * background view so the wizard can place it in its own layer. It posts onViewCreated to the main
 * looper so that call runs after construction finishes. The wizard then drives onStart, onResume,
 * onPause, onStop and the interactive flag. It checks the resumed and interactive fields before
 * repeating those calls or accepting navigation. Subclasses can allow going back, consume back
 * presses, or ask to be skipped.
 */
package com.zalrafen.phone.ride.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrafen.phone.ride.PhoneApplication;
import com.zalrafen.phone.ride.activities.BaseActivity;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.ui.initialsetup.PageBackgroundView;
import com.google.android.gms.analytics.Tracker;

public abstract class BaseWizardPage {
    public static final String TAG = "WizardPage";
    public ViewGroup view;
    public final IWizard wizard;
    /**
     * False until the posted onViewCreated has run. While it is false, the wizard waits on the
     * listener below.
     */
    public boolean viewInitialized;
    public PageBackgroundView pageBackgroundView;
    public boolean resumed;
    public boolean interactive;
    public OnViewInitializedListener onViewInitializedListener;
    public Tracker tracker;
    public int pageIndex;

    public BaseWizardPage(Context context, IWizard wizard) {
        this.wizard = wizard;
        init(context);
    }

    public boolean allowGoingBack() {
        return false;
    }

    public abstract BasePageAnimator getAnimator();

    @LayoutRes
    public abstract int getContentLayout();

    private void init(Context context) {
        initializeViewFromLayout(context, getContentLayout());
        view.setBackgroundColor(Color.TRANSPARENT);
        // Only a view tagged with this exact string is treated as the page background.
        pageBackgroundView = view.findViewWithTag("PageBackgroundViewTag");
        if (pageBackgroundView != null) {
            //Strip it from its parent since this view will be managed by the wizard and will lay out in a different container.
            ViewGroup parent = (ViewGroup) pageBackgroundView.getParent();
            parent.removeView(pageBackgroundView);
        }

        // The context must be a BaseActivity whose application is a PhoneApplication, or these
        // casts throw.
        tracker = ((PhoneApplication) ((BaseActivity) context).getApplication()).getDefaultTracker();

        // Posting delays onViewCreated until after this constructor and any subclass constructor
        // return, so subclass fields are set when it runs. The flag is set before the listener is
        // notified.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                onViewCreated();
                viewInitialized = true;
                if (onViewInitializedListener != null) {
                    onViewInitializedListener.onViewInitialized();
                }
            }
        });
    }

    /**
     * Helper method used to inflate the root view of the page from the given layout<br>
     *
     * @param layoutResourceId the layout to inflate
     */
    private void initializeViewFromLayout(Context context, @LayoutRes int layoutResourceId) {
        view = (ViewGroup) LayoutInflater.from(context).inflate(layoutResourceId, null, false);
        view.setVisibility(View.VISIBLE);
    }

    public abstract void onViewCreated();

    public <T extends View> T findViewById(int resId) {
        return view.findViewById(resId);
    }

    public Context getContext() {
        return view.getContext();
    }

    public PageBackgroundView getPageBackgroundView() {
        return pageBackgroundView;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public ViewGroup getView() {
        return view;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public boolean isResumed() {
        return resumed;
    }

    public boolean isViewInitialized() {
        return viewInitialized;
    }

    public boolean onBackPressed() {
        return false;
    }

    /**
     * The wizard reads resumed to avoid repeated pause and resume calls, so overrides must call
     * super to keep the flag correct.
     */
    @CallSuper
    public void onPause() {
        resumed = false;
        PhoneLog.d(getContext(), TAG, "onPause [" + this + "]", null);
    }

    @CallSuper
    public void onResume() {
        resumed = true;
        PhoneLog.d(getContext(), TAG, "onResume [" + this + "]", null);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // do nothing here
    }

    public void onStart() {
        PhoneLog.d(getContext(), TAG, "onStart [" + this + "]", null);
    }

    /**
     * Stopping always clears interactive, so the wizard refuses navigation from this page until it
     * is made interactive again.
     */
    public void onStop() {
        PhoneLog.d(getContext(), TAG, "onStop [" + this + "]", null);
        setInteractive(false);
    }

    @CallSuper
    public void setInteractive(boolean interactive) {
        PhoneLog.i(getContext(), TAG, this.getClass().getSimpleName() + " Set interactive to " + interactive);
        this.interactive = interactive;
    }

    /**
     * Holds a single listener, and a new call replaces the previous one.
     */
    public void setOnViewInitializedListener(OnViewInitializedListener onViewInitializedListener) {
        this.onViewInitializedListener = onViewInitializedListener;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setVisibility(int visibility) {
        this.view.setVisibility(visibility);
    }

    /**
     * Returning true makes the wizard pass over this page in the current direction of travel.
     */
    public boolean skipPage() {
        return false;
    }

    interface OnViewInitializedListener {
        void onViewInitialized();
    }
}
