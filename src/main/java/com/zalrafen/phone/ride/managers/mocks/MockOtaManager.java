/*
 * Simulates the glasses' over-the-air update for the mock debug panel by feeding OtaState changes
 * into ManagerFactory.glassesManager. sendOtaCommand receives the Download, Install, Cancel,
 * OtaState and Done operations. Download and Install reset downloadProgress and start
 * otaFlowRunnable on a private HandlerThread; it advances the percentage every 150 ms and
 * publishes each step through setOtaState. The runnable also toggles the mock glasses connection
 * to act out a restart, and otaProcessSuccess decides whether a run completes or fails at 40
 * percent. getCustomView builds one button per ServiceState; a tap either sets the state directly
 * or sends an OTARequestEvent over Bluetooth, and onOtaStateChanged recolors the buttons.
 */
package com.zalrafen.phone.ride.managers.mocks;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.data.GlassesVersion;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.utils.GlassesManager;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.CustomDialog;
import com.zalrafen.shared.events.fromGlasses.OtaState;
import com.zalrafen.shared.events.toGlasses.OTARequestEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for OTA state changes only after getCustomView has registered it; the installation
 * countdown callback is ignored.
 */
public class MockOtaManager implements IMockManager, GlassesManager.OtaStateChangedListener {
    // ================================================
    // fields
    // ================================================

    public OtaState otaState;
    /**
     * Within this class only the Cancel branch of sendOtaCommand reads or writes it: null is
     * treated as IDLE, and DOWNLOADING is replaced by IDLE before use.
     */
    public OtaState.ServiceState previousState;
    /**
     * Built by the constructor's delayed task and by the first action from the connected glasses'
     * version with the build raised by one, so build 57 is offered as 58; Cancel and OtaState
     * re-announce it.
     */
    public GlassesVersion availableVersion;
    /**
     * Bound to the looper of the thread started in the constructor, so the OTA ticks, the delayed
     * availability task and the simulated disconnect all run one after another on that thread.
     */
    public Handler backgroundHandler;
    /**
     * One tick of the simulated transfer; it reposts itself every 150 ms while the state is
     * DOWNLOADING or INSTALLING, so a successful run needs about 100 ticks, roughly 15 seconds, to
     * go from 0 to 100 percent.
     */
    public Runnable otaFlowRunnable = new Runnable() {
        @Override
        public void run() {
            OtaState.ServiceState currentState = otaState.serviceState;

            // Because && binds tighter than ||, this branch is taken either when no transfer is
            // running or when a failing run has reached 40 percent; with otaProcessSuccess false,
            // ticks 1 to 40 raise the progress to 40 and tick 41 lands here.
            if ((currentState != OtaState.ServiceState.DOWNLOADING && currentState != OtaState.ServiceState.INSTALLING) ||
                    downloadProgress >= 40 && !otaProcessSuccess) {

                // Only an active transfer is turned into FAILED; in any other state the tick
                // returns without reposting, which ends the loop.
                if (currentState == OtaState.ServiceState.DOWNLOADING || currentState == OtaState.ServiceState.INSTALLING) {
                    switch (otaState.serviceState) {
                        case DOWNLOADING:
                            otaState.otaMessage = "Failed to download OTA";
                            break;
                        case READY_TO_DOWNLOAD:
                            otaState.otaMessage = "Failed to start downloading";
                            break;
                        case INSTALLING:
                            otaState.otaMessage = "Failed to install OTA";
                            break;
                    }

                    // Restores the mock connection that Download dropped after one second or
                    // Install dropped at once, but only if it is still down.
                    if (!ManagerFactory.glassesManager.isGlassesConnected()) {
                        ManagerFactory.getMockService(MockGlassesService.class).setConnectionState(AndroidBtRfClientChannel.eConnectionStatus.Connected);
                    }
                    otaState.serviceState = OtaState.ServiceState.FAILED;
                    ManagerFactory.glassesManager.setOtaState(otaState);
                }
                return;
            } else if (downloadProgress < 100 ){
                downloadProgress++;
            } else {
                // Completion reconnects unconditionally; a finished download then waits in
                // READY_TO_INSTALL and a finished install returns to IDLE, and either state stops
                // the reposting below.
                ManagerFactory.getMockService(MockGlassesService.class).setConnectionState(AndroidBtRfClientChannel.eConnectionStatus.Connected);
                otaState.serviceState = otaState.serviceState == OtaState.ServiceState.DOWNLOADING ? OtaState.ServiceState.READY_TO_INSTALL : OtaState.ServiceState.IDLE;
            }
            // The same otaState object is published on every tick, carrying the current progress
            // in its percentage field.
            otaState.precentage = downloadProgress;
            ManagerFactory.glassesManager.setOtaState(otaState);

            if (otaState.serviceState == OtaState.ServiceState.DOWNLOADING || otaState.serviceState == OtaState.ServiceState.INSTALLING) {
                backgroundHandler.postDelayed(otaFlowRunnable, 150);
            }
        }
    };

    /**
     * Percentage from 0 to 100, reset to 0 by both Download and Install and shared by the two
     * phases.
     */
    public int downloadProgress;
    /**
     * When false, an active download or install fails once progress reaches 40; the runnable
     * checks it on every tick.
     */
    public boolean otaProcessSuccess = true;
    /**
     * Buttons of the most recent view built by getCustomView, each tagged with its ServiceState so
     * onOtaStateChanged can recolor them.
     */
    public List<Button> buttonsList;
    public LinearLayout customView;

    // ================================================
    // implements IMockManager
    // ================================================

    @Override
    public List<MockAction> getActions() {
        // Labels are fixed when the list is built, so the second action names the outcome opposite
        // to the current setting, for example "Set OTA to Fail" while runs succeed.
        ArrayList<MockAction> mockActions = new ArrayList<>();
        mockActions.add(new MockAction(
                "Set Version Available",
                CustomDialog.Action.ActionType.NORMAL,
                new CustomDialog.DialogListener() {
                    @Override
                    public void buttonTapped(CustomDialog dialog, View button) {
                        // Offers the next build of the connected glasses' version as an update, in
                        // the same way the constructor does after one second.
                        GlassesVersion currentVersion = ManagerFactory.glassesManager.getGlassesVersion();
                        availableVersion = new GlassesVersion(currentVersion.getMajorBit(), currentVersion.getProductBit(), currentVersion.getKeysetBit(), currentVersion.getBuild() + 1);
                        ManagerFactory.glassesManager.updateAvailable(availableVersion);
                    }
                }));
        mockActions.add(new MockAction(
                "Set OTA to " + (otaProcessSuccess ? "Fail" : "Success"),
                CustomDialog.Action.ActionType.NORMAL,
                new CustomDialog.DialogListener() {
                    @Override
                    public void buttonTapped(CustomDialog dialog, View button) {
                        otaProcessSuccess = !otaProcessSuccess;
                    }
                }));

        return mockActions;
    }

    @Override
    public View getCustomView(Context c) {
        if (buttonsList == null) {
            buttonsList = new ArrayList<>();
        }

        // Clearing drops the buttons of any earlier view, so only the newest set is recolored.
        buttonsList.clear();
        // Removing before adding keeps a single registration when the view is rebuilt several
        // times.
        ManagerFactory.glassesManager.removeListener(this);
        ManagerFactory.glassesManager.addListener(this);

        customView = new LinearLayout(c);
        customView.setOrientation(LinearLayout.VERTICAL);

        int buttonWidthPixels = UIUtils.dpToPixels(c, 75);
        int buttonHeightPixels = UIUtils.dpToPixels(c, 30);
        int marginSizePixels = UIUtils.dpToPixels(c, 2);

        // A new row is started whenever the current one already holds four buttons.
        int maxButtonRow = 4;

        // The initial highlight comes from glassesManager's state, not from this class's otaState.
        OtaState.ServiceState currentState = ManagerFactory.glassesManager.getOtaState().serviceState;

        LinearLayout horizontalLayout = null;
        for (final OtaState.ServiceState state : OtaState.ServiceState.values()) {

            if (horizontalLayout == null || horizontalLayout.getChildCount() == maxButtonRow) {
                horizontalLayout = new LinearLayout(c);
                horizontalLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                customView.addView(horizontalLayout);
            }

            Button button = new Button(c);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(buttonWidthPixels, buttonHeightPixels);
            layoutParams.topMargin = marginSizePixels;
            layoutParams.rightMargin = marginSizePixels;
            button.setLayoutParams(layoutParams);
            button.setPadding(0,0,0,0);

            switch (state) {
                case IDLE:
                    button.setText("Idle");
                    break;
                case READY_TO_DOWNLOAD:
                    button.setText("R-Download");
                    break;
                case DOWNLOADING:
                    button.setText("Downloading");
                    break;
                case READY_TO_INSTALL:
                    button.setText("R-Install");
                    break;
                case INSTALLING:
                    button.setText("Installing");
                    break;
                case FAILED:
                    button.setText("Failed");
                    break;
                case FINISHED:
                    button.setText("Finish");
                    break;
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOtaServiceState(state);
                }
            });
            buttonsList.add(button);

            button.setTextSize(10);
            // The tag lets onOtaStateChanged match each button to its state without rebuilding the
            // view.
            button.setTag(state);
            // The button for the current state is drawn red with white text; all others are light
            // gray with black text.
            button.setBackgroundColor(c.getResources().getColor(currentState == state ? R.color.phoneRed : R.color.phoneLightGray));
            button.setTextColor(c.getResources().getColor(currentState == state ? R.color.phoneWhite : R.color.phoneBlack));

            horizontalLayout.addView(button);
        }

        return customView;
    }

    @Override
    public String getTitle() {
        return "OTA Flow";
    }

    // ================================================
    // Constructor
    // ================================================
    public MockOtaManager() {
        otaState = new OtaState();

        // Gives the simulation its own looper, separate from the main thread.
        HandlerThread mockServiceThread = new HandlerThread("MockGlassesServiceThread");
        mockServiceThread.start();

        backgroundHandler = new Handler(mockServiceThread.getLooper());
        // One second after construction, reads the glasses' version and announces build plus one
        // as available.
        backgroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                GlassesVersion currentVersion = ManagerFactory.glassesManager.getGlassesVersion();
                availableVersion = new GlassesVersion(currentVersion.getMajorBit(), currentVersion.getProductBit(), currentVersion.getKeysetBit(), currentVersion.getBuild() + 1);
                ManagerFactory.glassesManager.updateAvailable(availableVersion);
            }
        }, 1000);
    }

    public boolean isOtaSuccess() {
        return otaProcessSuccess;
    }

    @Override
    public void onOtaStateChanged(OtaState state) {
        // Null until getCustomView has run once; the recoloring uses the same scheme as the view
        // builder.
        if (buttonsList != null) {
            for (Button button : buttonsList) {
                Context c = button.getContext();
                OtaState.ServiceState otaState = (OtaState.ServiceState)button.getTag();
                button.setBackgroundColor(c.getResources().getColor(state.serviceState == otaState ? R.color.phoneRed : R.color.phoneLightGray));
                button.setTextColor(c.getResources().getColor(state.serviceState == otaState ? R.color.phoneWhite : R.color.phoneBlack));
            }
        }
    }

    @Override
    public void onOtaInstallationCountdownChanged(int countDown) {
    }

    /**
     * IDLE and READY_TO_DOWNLOAD change glassesManager's current OtaState in place and clear its
     * message. DOWNLOADING and INSTALLING send an OTARequestEvent through the Bluetooth service
     * instead of setting the state, and every other state is ignored.
     */
    private void setOtaServiceState(OtaState.ServiceState serviceState) {
        switch (serviceState) {
            case IDLE:
            case READY_TO_DOWNLOAD:
                OtaState currentState = ManagerFactory.glassesManager.getOtaState();
                currentState.otaMessage = null;
                currentState.serviceState = serviceState;
                ManagerFactory.glassesManager.setOtaState(currentState);
                break;
            case DOWNLOADING:
                // send the download also to glasses to simulate correct flow
                OTARequestEvent downloadEvent = new OTARequestEvent(OTARequestEvent.OTAOperation.Download);
                ManagerFactory.getBtService().sendEventToGlasses(downloadEvent);
                break;
            case INSTALLING:
                OTARequestEvent installEvent = new OTARequestEvent(OTARequestEvent.OTAOperation.Install);
                ManagerFactory.getBtService().sendEventToGlasses(installEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Answers an OTA request as the glasses would, updating this class's otaState and driving
     * otaFlowRunnable.
     */
    public void sendOtaCommand(OTARequestEvent.OTAOperation command) {
        switch (command) {
            case Download:
                otaState.serviceState = OtaState.ServiceState.DOWNLOADING;
                downloadProgress = 0;
                // Removing pending ticks first keeps a single loop running when Download or
                // Install arrives mid-transfer.
                backgroundHandler.removeCallbacks(otaFlowRunnable);
                backgroundHandler.post(otaFlowRunnable);
                // simulate that the glasses restarts
                backgroundHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ManagerFactory.getMockService(MockGlassesService.class).setConnectionState(AndroidBtRfClientChannel.eConnectionStatus.Disconnected);
                    }
                }, 1000);

                break;
            case Install:
                otaState.serviceState = OtaState.ServiceState.INSTALLING;
                downloadProgress = 0;
                backgroundHandler.removeCallbacks(otaFlowRunnable);
                backgroundHandler.post(otaFlowRunnable);
                // Install drops the connection at once, while Download drops it after a one-second
                // delay.
                ManagerFactory.getMockService(MockGlassesService.class).setConnectionState(AndroidBtRfClientChannel.eConnectionStatus.Disconnected);
                break;
            case Cancel:
                // A cancelled download falls back to IDLE, and a null previousState also yields
                // IDLE.
                if (previousState == OtaState.ServiceState.DOWNLOADING) {
                    previousState = OtaState.ServiceState.IDLE;
                }
                otaState.serviceState = previousState == null ? OtaState.ServiceState.IDLE : previousState;
                // Re-announces the available version, then stops the loop and publishes the
                // restored state.
                ManagerFactory.glassesManager.updateAvailable(availableVersion);
                backgroundHandler.removeCallbacks(otaFlowRunnable);
                ManagerFactory.glassesManager.setOtaState(otaState);
                break;
            case OtaState:
                // Republishes both the available version and the unchanged otaState.
                ManagerFactory.glassesManager.updateAvailable(availableVersion);
                ManagerFactory.glassesManager.setOtaState(otaState);
                break;
            case Done:
                // Done stops the loop and publishes FAILED, whatever the progress.
                otaState.serviceState = OtaState.ServiceState.FAILED;
                backgroundHandler.removeCallbacks(otaFlowRunnable);
                ManagerFactory.glassesManager.setOtaState(otaState);
                break;
        }
    }
}
