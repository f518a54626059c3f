/*
 * Drives the download step of an over-the-air update for the glasses as one page of a wizard.
 * While the page is resumed it listens to the glasses manager for OTA state changes, and it also
 * replays the current state on resume. Each state either asks the glasses to start downloading,
 * starts the progress display, moves the wizard on, or shows the failure views through the
 * animator. The animator is created in onViewCreated, so that has to run before onResume or any
 * state callback. skipPage passes over the page once the glasses are already past the download
 * stage.
 */
package com.zalrafen.phone.ride.ui.ota;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.ui.BasePageAnimator;
import com.zalrafen.phone.ride.ui.IWizard;
import com.zalrafen.phone.ride.utils.GlassesManager;
import com.zalrafen.phone.ride.widgets.AnimatedTextView;
import com.zalrafen.phone.ride.widgets.CustomTextView;
import com.zalrafen.shared.events.fromGlasses.OtaState;
import com.zalrafen.shared.events.toGlasses.OTARequestEvent;

public class DownloadUpdatePage extends OtaBaseWizardPage implements GlassesManager.OtaStateChangedListener {
    public static final String TAG = "DownloadUpdatePage";
    public CustomTextView failureDescription;
    public DownloadUpdatePageAnimator animator;
    public View failureText;
    public View failureImage;

    public AnimatedTextView titleView;
    public AnimatedTextView descriptionView;

    public DownloadUpdatePage(Context c, IWizard parent) {
        super(c, parent);
    }

    @Override
    public int getContentLayout() {
        return R.layout.ota_install_update_page;
    }

    @Override
    public BasePageAnimator getAnimator() {
        return animator;
    }

    @Override
    public boolean skipPage() {
        // A null state or any service state other than the three below keeps the page in the
        // wizard.
        OtaState state = ManagerFactory.glassesManager.getOtaState();
        if (state != null) {
            OtaState.ServiceState serviceState = state.serviceState;
            if (serviceState == OtaState.ServiceState.READY_TO_INSTALL
                    || serviceState == OtaState.ServiceState.INSTALLING
                    || serviceState == OtaState.ServiceState.FINISHED) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();
        // Must exist before onResume replays the state, because the DOWNLOADING and failure
        // branches call into it.
        animator = new DownloadUpdatePageAnimator(getView());

        titleView = (AnimatedTextView) findViewById(R.id.txtTitle);
        descriptionView = (AnimatedTextView) findViewById(R.id.txtDescription);

        failureImage = findViewById(R.id.imgFailure);
        failureText = findViewById(R.id.txtFailure);
        failureDescription = (CustomTextView) findViewById(R.id.txtFailureDescription);

        // Failure views start hidden; animateFailed makes them visible when a failure is shown.
        failureImage.setVisibility(View.INVISIBLE);
        failureText.setVisibility(View.INVISIBLE);
        failureDescription.setVisibility(View.INVISIBLE);

        TextView btn = (TextView) findViewById(R.id.txtInstallError);
        // Stays hidden until the animator's animateTimeoutText reveals it after the installation
        // countdown goes negative.
        btn.setVisibility(View.INVISIBLE);
        // Underline the link text
        btn.setPaintFlags(btn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.example"));
                getContext().startActivity(intent);
            }
        });

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wizard.finish();
            }
        });

        // Retry tells the glasses the OTA is done and returns to the first wizard page; it is
        // attached to both the failure text and its layout so a tap on either works.
        View.OnClickListener retryListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManagerFactory.glassesManager.sendOtaDoneToGlasses();
                wizard.moveToPage(0); // ota start page
            }
        };
        findViewById(R.id.txtFailure).setOnClickListener(retryListener);
        findViewById(R.id.layoutFailure).setOnClickListener(retryListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with removeListener in onPause, so state callbacks only arrive while the page is
        // visible.
        ManagerFactory.glassesManager.addListener(this);

        OtaState state = ManagerFactory.glassesManager.getOtaState();

        if (titleView != null) {
            // Texts are reset on every resume so a failure title from an earlier visit does not
            // persist; the state replay below may then replace them again.
            titleView.setText(R.string.downloading_update);
        }
        descriptionView.setText(R.string.downloading_update_description);

        // Replaying the current state lets the page catch up without waiting for the next change
        // event.
        onOtaStateChanged(state);
    }

    @Override
    public void onPause() {
        super.onPause();
        ManagerFactory.glassesManager.removeListener(this);
    }

    @Override
    public void onOtaStateChanged(OtaState state) {
        if (state == null)
            return;

        switch (state.serviceState) {
            case READY_TO_DOWNLOAD:
                // Only sends the request; the progress display starts when the glasses report
                // DOWNLOADING.
                OTARequestEvent event = new OTARequestEvent(OTARequestEvent.OTAOperation.Download);
                ManagerFactory.getBtService().sendEventToGlasses(event);
                break;

            case DOWNLOADING:
                animator.startDownloading();
                break;

            case FINISHED:
                wizard.moveToNext(); // finished page
                break;

            case READY_TO_INSTALL:
                // The download is done: on to the ready-to-install page (skipPage skips this page
                // in this state).
                wizard.moveToNext();
                break;

            // IDLE and any state without its own case show the failure views on this page.
            case IDLE:
            default:
                showFailedState(state);
                break;

            case FAILED:
                // A failure report leaves this page for InstallingUpdatePage instead of showing
                // the failure views here.
                wizard.moveToPage(InstallingUpdatePage.class);
                break;
        }
    }

    private void showFailedState(OtaState state) {
        // A null message clears the text; animateFailed also hides the description view for a null
        // or empty message.
        failureDescription.setText(state.otaMessage != null ? state.otaMessage : "");

        titleView.setText(R.string.update_failed);
        descriptionView.setText(R.string.update_failed_description);

        animator.animateFailed(state.otaMessage);
    }

    @Override
    public void onOtaInstallationCountdownChanged(int secondsLeft) {
        // Only negative values act; repeated calls are absorbed by the animator's errorTextVisible
        // flag.
        if (secondsLeft < 0) {
            animator.animateTimeoutText();
        }
    }
}
