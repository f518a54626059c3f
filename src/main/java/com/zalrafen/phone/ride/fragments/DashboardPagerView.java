/*
 * Shows a minimized dashboard widget that opens into a full tabbed pager when tapped, or starts a
 * Bluetooth enable-or-connect flow when the glasses service is not Connected. init inflates the
 * layout, wires the adapter, tabs, back button and touch handling. animateDashboardIn measures the
 * glasses layout once and runs a 300 ms animation that interpolates its size, margins and scale,
 * while onBackPressed runs the same animation in reverse. Expanding, collapsing and page changes
 * call viewPagerShown or viewPagerHidden on the tab fragments, and statusChanged forwards
 * connection status to all tabs.
 */
package com.zalrafen.phone.ride.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.zalrafen.phone.ride.BaseFragment;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.BaseActivity;
import com.zalrafen.phone.ride.activities.HomeScreenActivity;
import com.zalrafen.phone.ride.activities.InitialSetupActivity;
import com.zalrafen.phone.ride.adapters.TabbedFragmentAdapter;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.bt.service.IGlassesService;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.CustomDialog;
import com.zalrafen.phone.ride.widgets.CustomViewPager;
import com.zalrafen.phone.ride.widgets.MinimizedDashboardWidget;

public class DashboardPagerView extends FrameLayout implements ViewPager.OnPageChangeListener {
    /**
     * Uses the same tag string as the fragment, so log lines from both read alike.
     */
    public static final String TAG = "DashboardPagerFragment";
    /**
     * Scale of the widget while pressed. During either animation it grows as 0.92 + 0.1 ×
     * progress, ending at 1.02.
     */
    public static final float DASHBOARD_SCALE_DOWN = 0.92f;

    public MinimizedDashboardWidget minimizedDashboardWidget;
    public View titleLabel;
    public View glassesDashboardLayout;
    public View fullDashboardContainer;
    /**
     * Guards the one-time pivot setup in animateDashboardFromTo.
     */
    public boolean initialized;
    public TabLayout tabLayout;
    public CustomViewPager viewPager;
    public DashboardLocation dashboardLocation;
    /**
     * Read by the touch listener so a delayed tap does not reopen a dashboard that is already
     * expanded.
     */
    public boolean expanded;

    /**
     * Page that was last told it is shown, so onPageSelected can hide it before showing the new
     * one. It starts at 0, the pager's default page.
     */
    public int currentPosition;

    public DashboardPagerView(Context context) {
        super(context);
        init(context);
    }

    public DashboardPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DashboardPagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The animated value runs 0 to 1 in both directions, and each helper reads the expand flag to
     * choose the direction. When expanding, the current tab is told it is shown before the motion
     * starts. When collapsing, it is told it is hidden only after the motion ends, so its content
     * stays visible while it shrinks. Example: collapsing at 0.5 gives the container scaleY 0.5
     * and scaleX 0.85.
     */
    private void animateDashboardFromTo(final DashboardLocation dashboardLocation, final boolean expand) {
        this.expanded = expand;
        final TabbedFragmentAdapter adapter = (TabbedFragmentAdapter) viewPager.getAdapter();
        if (expand) {
            ViewPagerLifecycleFragment fragmentItem = (ViewPagerLifecycleFragment) adapter.getFragmentItem(viewPager.getCurrentItem()).getFragment(getContext());
            fragmentItem.viewPagerShown(this);
        }
        fullDashboardContainer.setScaleY(0f);
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0,1);
        fullDashboardContainer.setVisibility(View.VISIBLE);
        if (!initialized) {
            initialized = true;
            // Puts the pivot at the vertical center of the minimized widget, so the container
            // seems to grow out of it. For example, widget y 100 and height 60 give a pivot of 130
            // (the height is halved with integer division). It is computed only on the first run.
            fullDashboardContainer.setPivotY(minimizedDashboardWidget.getY() + minimizedDashboardWidget.getHeight() / 2);
        }

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float update = (float) animation.getAnimatedValue();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) glassesDashboardLayout.getLayoutParams();
                // Every frame rewrites the layout params, moving width and height between the
                // measured widget size and the screen size while the margins move toward or away
                // from zero.
                params.width = dashboardLocation.getWidthOverTime(expand,update);
                params.height = dashboardLocation.getHeightOverTime(expand,update);
                params.topMargin = dashboardLocation.getTopMarginOverTime(expand,update);
                params.setMarginStart(dashboardLocation.getStartMarginOverTime(expand,update));
                params.setMarginEnd(dashboardLocation.getEndMarginOverTime(expand,update));
                glassesDashboardLayout.setLayoutParams(params);
                glassesDashboardLayout.setScaleX(dashboardLocation.getScaleOverTime(expand, update));
                glassesDashboardLayout.setScaleY(dashboardLocation.getScaleOverTime(expand,update));

                // Example: progress 0.5 gives 0.92 + 0.05 = 0.97.
                float dashboardScale = DASHBOARD_SCALE_DOWN + 0.1f * update;
                minimizedDashboardWidget.setScaleX(dashboardScale);
                minimizedDashboardWidget.setScaleY(dashboardScale);

                fullDashboardContainer.setScaleY(getScaleOverTime(expand,update));
                // Horizontal scale runs 0.7 to 1.0 when expanding and 1.0 to 0.7 when collapsing.
                fullDashboardContainer.setScaleX((expand ? 0.7f + update * 0.3f : 1.0f - update * 0.3f));
                fullDashboardContainer.setAlpha(getScaleOverTime(expand,update));
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only a collapse hides the container and notifies the current tab.
                if (!expand) {
                    fullDashboardContainer.setVisibility(View.GONE);
                    ViewPagerLifecycleFragment fragment = (ViewPagerLifecycleFragment) adapter.getFragmentItem(viewPager.getCurrentItem()).getFragment(getContext());
                    if (fragment != null)
                        fragment.viewPagerHidden(DashboardPagerView.this);
                }

            }
        });
        valueAnimator.setDuration(300);
        // The overshoot interpolator lets the value pass 1 briefly before settling. Near the end,
        // sizes go slightly past their targets and margins slightly below zero.
        valueAnimator.setInterpolator(new OvershootInterpolator(1.03f));
        valueAnimator.start();
    }

    private BaseActivity getActivity() {
        // Assumes the context is a BaseActivity; any other context makes this cast throw.
        return (BaseActivity) getContext();
    }

    private float getScaleOverTime(boolean forward, float update) {
        // A linear ramp: forward returns the progress and backward returns its complement, so 0.25
        // gives 0.75 when collapsing.
        return forward ? update : 1-update;
    }

    /**
     * A tap expands the dashboard only when connected; otherwise it starts the connection flow.
     */
    private void dashboardClicked() {
        if (isConnected())
            animateDashboardIn();
        else requestBluetoothAndConnect();
    }

    /**
     * Returns false when there is no context or no service; only the Connected status counts.
     */
    public boolean isConnected() {
        BaseActivity context = (BaseActivity) getContext();
        if (context == null)
            return false;
        IGlassesService btService = context.getBTService();
        if (btService == null)
            return false;
        return (btService.getConnectionStatus() == AndroidBtRfClientChannel.eConnectionStatus.Connected);
    }

    public void animateDashboardIn() {

        // Measured lazily, once, on the first expand while the layout is still minimized. Later
        // expansions reuse those numbers.
        if (dashboardLocation == null) {
            dashboardLocation = new DashboardLocation(getContext(),glassesDashboardLayout);
        }

        ViewGroup vg = (ViewGroup) glassesDashboardLayout.getParent();
        ViewGroup.LayoutParams params = vg.getLayoutParams();
        // Lets the parent size itself to the glasses layout while the animation changes that
        // layout's width.
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        vg.setLayoutParams(params);
        animateDashboardFromTo(dashboardLocation,true);
    }

    public void onBackPressed() {
        animateDashboardFromTo(dashboardLocation,false);
    }


    private void requestBluetoothAndConnect() {
        // Returns the pressed widget to full size, because the dashboard will not expand on this
        // path.
        UIUtils.animate(minimizedDashboardWidget).scaleX(1f).scaleY(1f).setDuration(150).setListener(null);
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A missing or disabled adapter leads to the system prompt to enable Bluetooth, using
        // request code 1, which the activity receives.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            getActivity().startActivityForResult(enableBtIntent, 1);
        } else {
            EvsPhonePreferencesManager pref = EvsPhonePreferencesManager.getInstance();
            String bluetoothAddress = pref.getString(EvsPhonePreferencesManager.Keys.CONNECT_BLUETOOTH, null);
            // A saved value of "None" is treated the same as no saved device.
            if (bluetoothAddress != null && bluetoothAddress.equals("None")) {
                bluetoothAddress = null;
            }

            if (bluetoothAddress == null) {
                PhoneLog.i(getActivity(), TAG, "Open Initial Setup: bluetoothAddress == null");
                Intent intent = new Intent(getActivity(), InitialSetupActivity.class);
                getContext().startActivity(intent);
            } else {
                final IGlassesService btService = getActivity().getBTService();
                BluetoothDevice device = null;
                if (btService != null)
                    device = btService.getConnectedDevice();
                // The dialog names the connected device if the service has one, and otherwise
                // shows the saved address.
                String name = device != null ? device.getName() : bluetoothAddress;

                // Connect
                final BaseActivity activity = getActivity();
                final CustomDialog.Builder builder = new CustomDialog.Builder(activity)
                        .setTitle(R.string.connect_glasses)
                        .setMessage(String.format(getResources().getString(R.string.connect_glasses_description), name));

                // The label reads Cancel when a device is connected and Connect otherwise. Either
                // way the listener only resets the service's retry count.
                builder.addAction(btService != null && btService.hasConnectedDevice() ? R.string.cancel : R.string.connect, new CustomDialog.DialogListener() {
                    @Override
                    public void buttonTapped(CustomDialog dialog, View selectedButton) {
                        if (btService != null)
                            btService.resetRetriesAttempt();
                    }
                });
                // Reconfigure sends the user back through initial setup to pair again.
                builder.addAction(R.string.reconfigure, new CustomDialog.DialogListener() {
                    @Override
                    public void buttonTapped(CustomDialog dialog, View selectedButton) {
                        PhoneLog.i(getActivity(),TAG,"Open Initial Setup: Pair new Raptor");
                        Intent intent = new Intent(getActivity(), InitialSetupActivity.class);
                        getActivity().startActivity(intent);
                    }
                });
                builder.show();
            }
        }
    }

    public void init(Context context) {

        // Inflated without attaching, then added to this view by the addView call below.
        View v = LayoutInflater.from(context).inflate(R.layout.view_dashboard_pager, DashboardPagerView.this, false);
        // Makes the inflated root transparent.
        v.setBackgroundColor(0);
        glassesDashboardLayout = v.findViewById(R.id.layoutGlasses);
        fullDashboardContainer = v.findViewById(R.id.layoutDashboard);
        minimizedDashboardWidget = v.findViewById(R.id.minimizedDashboard);
        titleLabel = v.findViewById(R.id.txtTitle);
        // In the layout editor only the views and touch handling are set up; the pager, tabs and
        // widget resume are skipped.
        if (!isInEditMode()) {
            minimizedDashboardWidget.onResume();
            // Uses the activity's support fragment manager, so outside edit mode the context must
            // be a HomeScreenActivity.
            TabbedFragmentAdapter adapter = new TabbedFragmentAdapter(((HomeScreenActivity) context).getSupportFragmentManager(), context);
            adapter.addFragment(new DashboardFragment(), R.string.menu_dashboard, 0);
            adapter.addFragment(new ControllerFragment(), R.string.menu_controller, 0);
            adapter.addFragment(new DisplayConfigurationFragment(), R.string.menu_display_configuration, 0);
            viewPager = v.findViewById(R.id.viewPager);
            viewPager.setAdapter(adapter);

            tabLayout = v.findViewById(R.id.sliding_tabs);
            tabLayout.setTabTextColors(getResources().getColor(R.color.phoneDarkGray), Color.BLACK);
            tabLayout.setupWithViewPager(viewPager);
            // This view listens to page changes so it can drive the tabs' shown and hidden
            // callbacks.
            viewPager.addOnPageChangeListener(this);
            ImageButton btnBack = v.findViewById(R.id.btnBack);
            btnBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        addView(v);

        // A press starts a 120 ms shrink, and the tap action fires on whichever comes last, the
        // release or the end of the shrink. Example: release at 50 ms finds the animation running
        // and does nothing, then the animation end at 120 ms sees the release and opens the
        // dashboard if it is not expanded. Release at 200 ms calls dashboardClicked directly. Both
        // flags live in this one listener instance.
        OnTouchListener onTouchListener = new OnTouchListener() {
            boolean actionUpReceived = false;
            boolean animationInProgress = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        actionUpReceived = true;
                        if (!animationInProgress)
                            dashboardClicked();
                        break;

                    case MotionEvent.ACTION_DOWN:
                        animationInProgress = true;
                        actionUpReceived = false;
                        UIUtils.animate(minimizedDashboardWidget).scaleX(DASHBOARD_SCALE_DOWN).scaleY(DASHBOARD_SCALE_DOWN).setDuration(120).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (actionUpReceived && !expanded)
                                    dashboardClicked();
                                animationInProgress = false;
                            }
                        });
                        break;
                }

                // Consumes every event so the widget keeps receiving the rest of the gesture.
                return true;
            }
        };

        minimizedDashboardWidget.setOnTouchListener(onTouchListener);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        TabbedFragmentAdapter adapter = (TabbedFragmentAdapter) viewPager.getAdapter();
        // The previous page is hidden before the new one is shown, and currentPosition is updated
        // last.
        ViewPagerLifecycleFragment fragmentItem = (ViewPagerLifecycleFragment) adapter.getFragmentItem(currentPosition).getFragment(getContext());
        if (fragmentItem != null)
            fragmentItem.viewPagerHidden(this);
        ViewPagerLifecycleFragment fragment = (ViewPagerLifecycleFragment) adapter.getFragmentItem(position).getFragment(getContext());
        if (fragment != null)
            fragment.viewPagerShown(this);
        currentPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void onPause() {
        minimizedDashboardWidget.onPause();
    }

    public void onResume() {
        minimizedDashboardWidget.onResume();
    }

    public void statusChanged(AndroidBtRfClientChannel.eConnectionStatus status) {
        TabbedFragmentAdapter adapter = (TabbedFragmentAdapter) viewPager.getAdapter();
        // Every tab gets the new status, with null details.
        for (int i = 0; i < adapter.getCount(); ++i) {
            BaseFragment fragmentItem = adapter.getFragmentItem(i).getFragment(getContext());
            if (fragmentItem != null)
                fragmentItem.statusChanged(status,null);
        }
    }

    /**
     * Holds the glasses layout's minimized size, margins and scale, together with the display size
     * it expands to.
     */
    private static class DashboardLocation {

        public int viewHeight,viewWidth,dashboardHeight,dashboardWidth,topMargin,startMargin,endMargin;
        public float scale;

        public DashboardLocation(Context context, View glassesDashboardLayout) {
            dashboardHeight = glassesDashboardLayout.getMeasuredHeight();
            dashboardWidth = glassesDashboardLayout.getMeasuredWidth();
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) glassesDashboardLayout.getLayoutParams();
            this.topMargin = layoutParams.topMargin;
            this.startMargin = layoutParams.getMarginStart();
            this.endMargin = layoutParams.getMarginEnd();
            this.scale = 1f;
            int[] locationOnScreen = new int[2];
            glassesDashboardLayout.getLocationInWindow(locationOnScreen);
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // The expanded target is the full display size in pixels.
            this.viewHeight = displayMetrics.heightPixels;
            this.viewWidth = displayMetrics.widthPixels;
        }

        public int getWidthOverTime(boolean forward, float update) {
            // Example: dashboardWidth 300, viewWidth 1080 and progress 0.5 give 690 in both
            // directions.
            if (forward)
                return (int) (dashboardWidth + (viewWidth - dashboardWidth) * update);
            else return (int) (viewWidth - (viewWidth - dashboardWidth) * update);
        }

        public int getHeightOverTime(boolean forward,float update) {
            if (forward)
                return (int) (dashboardHeight + (viewHeight - dashboardHeight) * update);
            else return (int) (viewHeight - (viewHeight - dashboardHeight) * update);
        }

        public int getTopMarginOverTime(boolean forward,float update) {
            // Expanding shrinks the margin to zero and collapsing restores it. With topMargin 40
            // and progress 0.25, that is 30 when expanding and 10 when collapsing.
            if (forward)
                return (int) (topMargin  - topMargin * update);
            else return (int) (topMargin  * update);
        }

        public int getStartMarginOverTime(boolean forward,float update) {
            if (forward)
                return (int) (startMargin  - startMargin * update);
            else return (int) (startMargin  * update);
        }

        public int getEndMarginOverTime(boolean forward,float update) {
            if (forward)
                return (int) (endMargin  - endMargin * update);
            else return (int) (endMargin  * update);
        }

        public float getScaleOverTime(boolean forward, float update) {
            // The scale is fixed at 1, so both branches return 1 for any progress: (1 − 1) ×
            // progress is 0.
            if (forward) {
                return scale  + (1f - scale) * update;
            } else return 1f - (1f - scale) * update;
        }
    }
}
