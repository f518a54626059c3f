/*
 * Holds the app's managers as static fields, created once when the class loads and handed out
 * through static getters. The glasses service binder is the exception: it is built lazily from the
 * context stored by init. The same singleton also runs a developer simulator menu. Mock managers
 * register in a shared list, and a floating button opens an action sheet listing the registered
 * mocks whose kind is in the visible list. Choosing one opens a second sheet built from that
 * mock's custom view and actions, and the button is detached whenever an activity pauses.
 */
package com.zalrafen.phone.ride.managers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.bt.service.IGlassesService;
import com.zalrafen.phone.ride.managers.mocks.IMockManager;
import com.zalrafen.phone.ride.managers.mocks.MockAction;
import com.zalrafen.phone.ride.managers.mocks.MockBluetoothManager;
import com.zalrafen.phone.ride.managers.mocks.MockCapabilitiesManager;
import com.zalrafen.phone.ride.managers.mocks.MockGlassesManager;
import com.zalrafen.phone.ride.managers.mocks.MockGlassesService;
import com.zalrafen.phone.ride.managers.mocks.MockLocationManager;
import com.zalrafen.phone.ride.managers.mocks.MockLoginManager;
import com.zalrafen.phone.ride.managers.mocks.MockMediaManager;
import com.zalrafen.phone.ride.managers.mocks.MockNetworkManager;
import com.zalrafen.phone.ride.managers.mocks.MockOtaManager;
import com.zalrafen.phone.ride.managers.mocks.MockPermissionsManager;
import com.zalrafen.phone.ride.utils.GlassesManager;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.CustomDialog;
import com.zalrafen.shared.http.IServerAPIManager;
import com.zalrafen.shared.http.ServerAPIManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Only one instance exists, held in instance. It serves both as the activity lifecycle callback
 * and as the click listener of the floating simulator button.
 */
public class ManagerFactory implements Application.ActivityLifecycleCallbacks, View.OnClickListener {

    /**
     * Stores the context on the singleton. getBtService reads it the first time it builds the
     * binder, so this should run before that.
     */
    public static void init(Context context) {
        instance.initFactory(context);
    }

    public static final String TAG = "BaseManager";
    public CustomDialog mockDialog;

    /**
     * Maps each mock kind to its implementing class. getByClass does the reverse lookup that the
     * simulator menu uses to decide which mocks to list.
     */
    public enum MockEnum {
        CAPABILITIES(MockCapabilitiesManager.class),
        PERMISSIONS(MockPermissionsManager.class),
        GLASSES_MANAGER(MockGlassesManager.class),
        MEDIA(MockMediaManager.class),
        BLUETOOTH(MockBluetoothManager.class),
        NETWORK(MockNetworkManager.class),
        LOGIN(MockLoginManager.class),
        LOCATION(MockLocationManager.class),
        BT_SERVICE(MockGlassesService.class),
        OTA(MockOtaManager.class);

        public Class<? extends IMockManager> clz;

        MockEnum(Class<? extends IMockManager> clz) {
            this.clz = clz;
        }

        /**
         * Linear scan comparing classes exactly. It returns null for a class with no entry, and
         * because visibleMockManagersList never holds null, such a mock is left out of the menu.
         */
        public static MockEnum getByClass(Class<? extends IMockManager> aClass) {
            for (MockEnum value : MockEnum.values()) {
                if (value.clz.equals(aClass)) {
                    return value;
                }
            }
            return null;
        }
    }

    public static final boolean SIMULATOR_ENABLED = false;
    /**
     * Registry of live mock instances, filled by addActiveMockManager; the menu lists them in
     * insertion order.
     */
    public static final List<IMockManager> mockManagersList = new ArrayList<>();

    /**
     * Only mocks whose kind is listed here appear in the simulator menu. CAPABILITIES, BLUETOOTH,
     * NETWORK and LOGIN are not added, so mocks of those kinds never show.
     */
    public static List<MockEnum> visibleMockManagersList = new ArrayList<>();

    static {
        visibleMockManagersList.add(MockEnum.GLASSES_MANAGER);
        visibleMockManagersList.add(MockEnum.MEDIA);
        visibleMockManagersList.add(MockEnum.BT_SERVICE);
        visibleMockManagersList.add(MockEnum.PERMISSIONS);
        visibleMockManagersList.add(MockEnum.OTA);
        visibleMockManagersList.add(MockEnum.LOCATION);
    }

    /**
     * The duplicate check goes through contains, so it compares with equals. Adding the same
     * instance again does nothing, but a second distinct instance of the same class is still
     * added, and getMockService then finds the earlier one.
     */
    public static <T extends IMockManager> void addActiveMockManager(T manager) {
        if (!mockManagersList.contains(manager)) {
            mockManagersList.add(manager);
        }

    }

    public static boolean isMockEnabled(MockEnum what) {
        return false;
    }

    /**
     * Returns the first registered mock whose runtime class is exactly managerClass, cast
     * unchecked to T, or null when none is registered. An instance of a subclass does not match.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public static <T extends IMockManager> T getMockService(Class<T> managerClass) {
        for (IMockManager iMockManager : mockManagersList) {
            if (iMockManager.getClass().equals(managerClass)) {
                return (T) iMockManager;
            }
        }
        return null;
    }


    /**
     * Eager singleton. The static getters reach instance state such as mService and context
     * through it, and it is created before the static manager block below runs.
     */
    public static final ManagerFactory instance = new ManagerFactory();
    /**
     * Toggled from the simulator menu. While true, the shared UIUtils animation timings hold their
     * slow values.
     */
    public boolean slowAnimation = false;

    public static ManagerFactory getInstance() {
        return instance;
    }


    public Context context;

    private void initFactory(Context context) {
        PhoneLog.d(context, "AppLifecycle", "FactoryManager initFactory called", null);

        this.context = context;
    }

    /**
     * Created lazily by getBtService and released by onDestroy.
     */
    public BtServiceManagerBinder mService;
    /**
     * The activity the simulator dialogs are built on.
     */
    public Activity activity;

    public boolean isSlowAnimation() {
        return slowAnimation;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    /**
     * Detaches the floating button from whichever view holds it, so the paused activity's layout
     * no longer keeps it. Removal goes through the parent because a view can have only one parent.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        if (button != null && button.getParent() != null) {
            ((ViewGroup) button.getParent()).removeView(button);
        }
    }

    /**
     * Lets the binder release its resources. mService itself is not cleared, so a later
     * getBtService returns this same binder.
     */
    public void onDestroy() {
        if (mService != null) {
            mService.onDestroy();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }


    public Button button;

    /**
     * Builds the top-level simulator action sheet: a slow-animation toggle first, then one entry
     * per visible registered mock. The button is hidden while the sheet is up and shown again when
     * the sheet is dismissed.
     */
    @Override
    public void onClick(View v) {
        final CustomDialog.Builder builder = new CustomDialog.Builder(activity)
                .setTitle("Choose manager")
                .asActionSheet()
                ;
        builder.setDismissListener(new CustomDialog.DismissListener() {
            @Override
            public void dialogDismissed() {
                button.setVisibility(View.VISIBLE);
            }
        });
        // The label shows the state at build time, for example "Slow animation (OFF)". A tap flips
        // the flag and rewrites all four UIUtils timings: 2000/5000/4000/500 when slow, otherwise
        // 200/400/250/80.
        builder.addAction("Slow animation (" + ((slowAnimation) ? "ON" : "OFF") + ")", new CustomDialog.DialogListener() {
            @Override
            public void buttonTapped(CustomDialog dialog, View which) {
                slowAnimation = !slowAnimation;
                if (slowAnimation) {
                    UIUtils.ANIMATION_DURATION_FAST = 2000;
                    UIUtils.ANIMATION_DURATION_SLOW = 5000;
                    UIUtils.ANIMATION_DURATION = 4000;
                    UIUtils.ANIMATION_ITEM_DELAY = 500;
                } else {
                    UIUtils.ANIMATION_DURATION_FAST = 200;
                    UIUtils.ANIMATION_DURATION_SLOW = 400;
                    UIUtils.ANIMATION_DURATION = 250;
                    UIUtils.ANIMATION_ITEM_DELAY = 80;
                }
                button.setVisibility(View.VISIBLE);
            }
        });
        for (final IMockManager iMockManager : mockManagersList) {
            // getByClass may return null for an unmapped class, and contains(null) is false here,
            // so such mocks are skipped.
            if (visibleMockManagersList.contains(MockEnum.getByClass(iMockManager.getClass()))) {
                // Falls back to the class's simple name when the mock supplies no title; the same
                // rule titles the mock's own sheet.
                builder.addAction((iMockManager.getTitle() != null) ?
                                iMockManager.getTitle() : iMockManager.getClass().getSimpleName(),
                        new CustomDialog.DialogListener() {
                            @Override
                            public void buttonTapped(CustomDialog dialog, View which) {
                                // The top sheet is closed before the mock's own sheet opens, so
                                // the two never stack.
                                dialog.dismiss();
                                showMockManager(iMockManager);
                            }
                        });
            }
        }


        builder.show();
        // Hidden only after show. The dismiss listener or a tapped toggle makes the button visible
        // again.
        button.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens a sheet for one mock, with its optional custom view on top and one entry per
     * MockAction. Any earlier mock sheet still showing is dismissed first, and the new sheet is
     * kept in mockDialog for the next call to check.
     */
    private void showMockManager(final IMockManager iMockManager) {
        if (mockDialog != null && mockDialog.isShowing()) {
            mockDialog.dismiss();
        }
        final CustomDialog.Builder builder = new CustomDialog.Builder(activity)
                .setTitle((iMockManager.getTitle() != null) ? iMockManager.getTitle() : iMockManager.getClass().getSimpleName())
                .asActionSheet()
                ;
        builder.setDismissListener(new CustomDialog.DismissListener() {
            @Override
            public void dialogDismissed() {
                button.setVisibility(View.VISIBLE);
            }
        });
        View view = iMockManager.getCustomView(activity);
        if (view != null) {
            builder.setCustomView(view);
        }
        List<MockAction> arr = iMockManager.getActions();
        // A mock that returns no action list gets a sheet with only its title and custom view.
        if (arr == null) arr = new ArrayList<>();

        for (final MockAction mockAction : arr) {
            // Each tap dismisses the sheet and restores the button before running the action's own
            // callback; a null callback is simply skipped.
            builder.addAction(mockAction.getTitle(), mockAction.getActionType(), new CustomDialog.DialogListener() {
                @Override
                public void buttonTapped(CustomDialog dialog, View which) {
                    dialog.dismiss();
                    button.setVisibility(View.VISIBLE);
                    CustomDialog.DialogListener callback = mockAction.getActionCallback();
                    if (callback != null) {
                        callback.buttonTapped(dialog, which);
                    }
                }
            });
        }
        mockDialog = builder.show();

    }

    private void bindDevelopmentButton(Activity act) {
        activity = act;
        if (button == null) {
            button = new Button(act);
            button.setOnClickListener(this);
            button.setTextColor(Color.WHITE);
            button.setBackgroundResource(R.drawable.bg_rounded_button_red);
            button.setText("Simulator");
            UIUtils.attachDragableListenerForView(button);
        }
        if (button.getParent() != null) {
            ((ViewGroup) button.getParent()).removeView(button);
        }
        FrameLayout.LayoutParams layoutParams = null;
        ViewGroup vg = ((ViewGroup) act.findViewById(android.R.id.content));

        if (vg instanceof FrameLayout) {
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.bottomMargin = UIUtils.dpToPixels(act, 56.0F);
            layoutParams.rightMargin = UIUtils.dpToPixels(act, 4.0F);
            layoutParams.gravity = Gravity.END | Gravity.BOTTOM;
        }
        if (layoutParams != null) {
            button.setLayoutParams(layoutParams);
        }
        vg.addView(button);

    }


    /**
     * Shared production managers, assigned once by the static block below. Mock managers are kept
     * separately in mockManagersList.
     */
    public static ICapabilitiesManager capabilitiesManager;
    public static IAppConfiguration appConfiguration;
    public static IAccountManager accountManager;
    public static IPermissionsManager permissionsManager;
    public static IGlassesManager glassesManager;
    public static IMediaManager mediaManager;
    public static IEvsBluetoothManager bluetoothManager;
    public static INetworkManager networkManager;
    public static IEvsLoginManager loginManager;
    public static ILocationManager locationManager;
    public static IProfileManager profileManager;
    public static IHotspotManager hotspotManager;

    static {
        // Static initializers run in textual order, so these objects are built after instance
        // exists but before init has supplied any context. Their construction order follows this
        // list.
        capabilitiesManager = new CapabilitiesManager();
        appConfiguration = new AppConfiguration();
        accountManager = new AccountManager();
        permissionsManager = new PermissionsManager();
        glassesManager = new GlassesManager();
        mediaManager = new MediaManager();
        bluetoothManager = new EvsBluetoothManager();
        networkManager = new NetworkManager();
        loginManager = new EvsLoginManager();
        locationManager = new EvsLocationManager();
        profileManager = new ProfileManager();
        hotspotManager = new HotspotManager();
    }

    public static IAccountManager getAccountManager() {
        return accountManager;
    }

    public static IAppConfiguration getAppConfiguration() {
        return appConfiguration;
    }

    public static IEvsBluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    /**
     * Built on first call from the context stored by init, then returned as-is on every later
     * call.
     */
    public static IGlassesService getBtService() {
        if (instance.mService == null) {
            instance.mService = new BtServiceManagerBinder(instance.context);
        }
        return instance.mService;
    }

    public static ICapabilitiesManager getCapabilitiesManager() {
        return capabilitiesManager;
    }

    public static IGlassesManager getGlassesManager() {
        return glassesManager;
    }


    public static IHotspotManager getHotspotManager() {
        return hotspotManager;
    }

    public static ILocationManager getLocationManager() {
        return locationManager;
    }

    public static IEvsLoginManager getLoginManager() {
        return loginManager;
    }

    public static IMediaManager getMediaManager() {
        return mediaManager;
    }

    public static INetworkManager getNetworkManager() {
        return networkManager;
    }

    public static IPermissionsManager getPermissionsManager() {
        return permissionsManager;
    }


    public static IProfileManager getProfileManager() {
        return profileManager;
    }

    public static IServerAPIManager apiCall() {
        return ServerAPIManager.getInstance();
    }

}
