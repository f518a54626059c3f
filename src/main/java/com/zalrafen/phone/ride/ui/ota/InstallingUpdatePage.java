/*
 * Runs the install step of the glasses update wizard and shows its result. On resume it registers
 * for OTA state changes from the glasses manager and for Bluetooth callbacks. If the glasses
 * report READY_TO_INSTALL, it marks the state INSTALLING and sends an Install request. Each state
 * update then either sends the wizard back to the ready-to-install, download or Wi-Fi search page,
 * or passes the outcome to InstallingUpdatePageAnimator, which reveals the success or failure
 * layout. Countdown ticks are shown as minutes and two separate seconds digits. The handlers use
 * views and the animator that onViewCreated assigns, so they depend on it having run first.
 */
package com.zalrafen.phone.ride.ui.ota;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.bt.service.IBluetoothCallback;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.ui.BasePageAnimator;
import com.zalrafen.phone.ride.ui.IWizard;
import com.zalrafen.phone.ride.utils.GlassesManager;
import com.zalrafen.phone.ride.widgets.AnimatedTextView;
import com.zalrafen.phone.ride.widgets.CustomProgressBar;
import com.zalrafen.phone.ride.widgets.CustomTextView;
import com.zalrafen.shared.events.fromGlasses.OtaState;
import com.zalrafen.shared.events.toGlasses.OTARequestEvent;

public class InstallingUpdatePage extends OtaBaseWizardPage implements GlassesManager.OtaStateChangedListener, IBluetoothCallback {

    public AnimatedTextView titleView;
    public AnimatedTextView descriptionView;
    public CustomProgressBar progressBar;
    public AnimatedTextView minutesText;
    public AnimatedTextView secondsFirstText;
    public AnimatedTextView secondsSecondText;
    public CustomTextView failureDescription;
    public InstallingUpdatePageAnimator animator;
    /**
     * Static, so it keeps its value across instances of this page; onResume sets it only while it
     * is still 0.
     */
    public static long startTime = 0;

    public InstallingUpdatePage(Context context, IWizard wizard) {
        super(context, wizard);
    }
    @Override
    public void onPause() {
        super.onPause();


        // Undoes the registrations made in onResume, so a paused page gets no state or connection
        // callbacks and a later resume does not add them twice.
        ManagerFactory.glassesManager.removeListener(this);
        ManagerFactory.getBtService().removeCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        progressBar.setVisibility(View.VISIBLE);
        progressBar.start();
        StatusChanged(ManagerFactory.getBtService().getConnectionStatus(), "" );

        // The state is read before the listener is added; the call to onOtaStateChanged at the end
        // of this method applies it.
        OtaState currentState = ManagerFactory.glassesManager.getOtaState();
        ManagerFactory.glassesManager.addListener(this);
        ManagerFactory.getBtService().addCallback(this);
        if(startTime == 0){
            startTime = System.currentTimeMillis();
        }

        // Only READY_TO_INSTALL sends the Install request. The object returned by getOtaState is
        // switched to INSTALLING in place first. The onOtaStateChanged call below then finds
        // INSTALLING, which has no case, so the page stays instead of moving back to
        // ReadyToInstallUpdatePage.
        if(currentState != null && currentState.serviceState == OtaState.ServiceState.READY_TO_INSTALL){
            currentState.serviceState = OtaState.ServiceState.INSTALLING;
            OTARequestEvent installEvent = new OTARequestEvent(OTARequestEvent.OTAOperation.Install);
            ManagerFactory.getBtService().sendEventToGlasses(installEvent);
        }
        StatusChanged(ManagerFactory.getBtService().getConnectionStatus(), "");
        // Applies the state read above right away, so a page resumed after the install has already
        // finished or failed shows that result.
        onOtaStateChanged(currentState);
    }

    @Override
    public BasePageAnimator getAnimator() {
        return animator;
    }

    @Override
    public void StatusChanged(AndroidBtRfClientChannel.eConnectionStatus aEvent, String aTag) {
        switch (aEvent){
            case Disconnected:
                break;
            case Connected:
                break;
        }
    }
    @Override
    public void deviceConnectionKeepFailing(int numOfFailures) {
    }

    @Override
    public int getContentLayout() {
        return R.layout.ota_install_update_page;
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();
        titleView = (AnimatedTextView) findViewById(R.id.txtTitle);
        descriptionView = (AnimatedTextView) findViewById(R.id.txtDescription);
        failureDescription = (CustomTextView) findViewById(R.id.txtFailureDescription);
        // The failure text, the result layouts and the error link all start hidden; the animator
        // reveals them when a result arrives.
        failureDescription.setVisibility(View.INVISIBLE);
        progressBar = (CustomProgressBar) findViewById(R.id.progressBar);
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wizard.finish();
            }
        });

        final View successLayout = findViewById(R.id.layoutSuccess);
        final View failureLayout = findViewById(R.id.layoutFailure);
        successLayout.setVisibility(View.INVISIBLE);
        failureLayout.setVisibility(View.INVISIBLE);

        // Only these ids are passed to the animator; the result layouts, error text and progress
        // bar are looked up separately in its initViews.
        animator = new InstallingUpdatePageAnimator(getView(), new int[]{R.id.txtTitle, R.id.txtDescription, R.id.layoutTimeout, R.id.btnClose});
        final TextView errorText = (TextView) findViewById(R.id.txtInstallError);
        errorText.setVisibility(View.INVISIBLE);
        // OR-ing in the underline flag keeps the paint flags the view already had.
        errorText.setPaintFlags(errorText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        errorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent launchFeedback = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.vendor.example"));
                getContext().startActivity(launchFeedback);
            }
        });

        // Tapping either failure view tells the glasses the OTA is done and restarts the wizard at
        // page 0.
        View.OnClickListener onFailureTapped = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ManagerFactory.glassesManager.sendOtaDoneToGlasses();
                wizard.moveToPage(0);
            }
        };
        findViewById(R.id.txtFailure).setOnClickListener(onFailureTapped);
        findViewById(R.id.layoutFailure).setOnClickListener(onFailureTapped);

        minutesText = (AnimatedTextView) findViewById(R.id.txtMinutes);
        secondsFirstText = (AnimatedTextView) findViewById(R.id.txtSecondsFirst);
        secondsSecondText = (AnimatedTextView) findViewById(R.id.txtSecondsSecond);
    }

    private void showFailedState(OtaState state) {
        // A null failure message shows as empty text rather than failing.
        failureDescription.setText(state.otaMessage != null ? state.otaMessage : "");
        failureDescription.setVisibility(View.VISIBLE);
        titleView.setText(R.string.update_failed);
        descriptionView.setText(R.string.update_failed_description);
        animator.animateFailure();
    }

    @Override
    public void onOtaStateChanged(OtaState state) {
        PhoneLog.d(getContext(),"OTA", "InstallingUpdatePage#onOtaStateChanged received otaState=" + state, null);
        // The state is logged before this check, so null states still appear in the log.
        if (state == null)
            return;

        // States without a case here, such as INSTALLING, leave the page as it is and keep the
        // progress bar running.
        switch (state.serviceState) {
            case READY_TO_INSTALL:
                wizard.moveToPage(wizard.getPageIndex(ReadyToInstallUpdatePage.class));
                break;
            case DOWNLOADING:
                wizard.moveToPage(wizard.getPageIndex(DownloadUpdatePage.class));
                break;
            case READY_TO_DOWNLOAD:
                wizard.moveToPage(wizard.getPageIndex(WifiSearchPage.class));
                break;
            case FAILED:
                showFailedState(state);
                break;
            case FINISHED:
            // IDLE is treated like FINISHED: both show success and send OTA done to the glasses.
            case IDLE:
                animator.animateSuccess();
                ManagerFactory.glassesManager.sendOtaDoneToGlasses();
                break;
        }
    }

    @Override
    public void onOtaInstallationCountdownChanged(int aSecondsLeft) {
        // A negative count means the install has overrun. It is shown as 0:00, and the timeout
        // text is revealed; the animator makes repeat calls a no-op.
        if(aSecondsLeft < 0){
            aSecondsLeft = 0;
            animator.animateTimeoutText();
        }

        // Example: 125 seconds gives 125/60 = 2 minutes, (125 % 60)/10 = 0 and 125 % 10 = 5, so
        // the display is 2, 0, 5. Minutes are not capped, so they can have more than one digit.
        long minutesLeft = aSecondsLeft/60;
        long secondsLeftFirst = (aSecondsLeft % 60)/10;
        long secondsLeftSecond = aSecondsLeft % 10;

        minutesText.setText(minutesLeft + "");
        secondsFirstText.setText(secondsLeftFirst + "");
        secondsSecondText.setText(secondsLeftSecond + "");
    }
}
