/*
 * Announces that a new glasses version is available, with its description and release notes, and
 * advances the wizard when the install button is tapped. skipPage bypasses the page whenever the
 * glasses already report OTA progress or a result. A null state is treated as IDLE, and IDLE or
 * any state not listed still shows the page.
 */
package com.zalrafen.phone.ride.ui.ota;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.data.GlassesVersion;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.ui.BasePageAnimator;
import com.zalrafen.phone.ride.ui.GenericPageAnimator;
import com.zalrafen.phone.ride.ui.IWizard;
import com.zalrafen.shared.events.fromGlasses.OtaState;

public class NewVersionAvailablePage extends OtaBaseWizardPage {
    public GenericPageAnimator animator;

    public NewVersionAvailablePage(Context context, IWizard wizard) {
        super(context, wizard);
    }

    @Override
    public int getContentLayout() {
        return R.layout.ota_ready_to_install_page;
    }

    @Override
    public BasePageAnimator getAnimator() {
        return animator;
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onViewCreated() {
        super.onViewCreated();
        // May be null; the else branch below handles that by blanking the release notes.
        GlassesVersion currentVersion = ManagerFactory.glassesManager.getOtaGlassesVersionAvailable();
        animator = new GenericPageAnimator(getView(), new int[]{R.id.txtTitle, R.id.txtDescription, R.id.txtReleaseNotesTitle, R.id.txtReleaseNotesDescription, R.id.btnStartInstall, R.id.btnOpenDashboard});
        TextView title = (TextView) findViewById(R.id.txtTitle);
        TextView description = (TextView) findViewById(R.id.txtDescription);
        Button btnInstall = (Button) findViewById(R.id.btnStartInstall);
        TextView releaseNotes = (TextView) findViewById(R.id.txtReleaseNotesDescription);
        title.setText(R.string.update_available);
        // With no version, the description and button keep their layout text and only the release
        // notes are cleared.
        if (currentVersion != null) {
            String releaseNoteData = currentVersion.getReleaseNotes();
            // Missing release notes fall back to the not_available string, so the field is never
            // blank when a version exists.
            releaseNotes.setText(releaseNoteData != null ? releaseNoteData : getContext().getResources().getString(R.string.not_available));
            // The version's toString output fills the format placeholder in the
            // update_available_description string.
            description.setText(String.format(getContext().getResources().getString(R.string.update_available_description), currentVersion.toString()));
            btnInstall.setText(R.string.start_download);
        } else {
            releaseNotes.setText("");
        }

        findViewById(R.id.btnStartInstall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wizard.moveToNext();
            }
        });
    }

    @Override
    public boolean skipPage() {
        OtaState otaState = ManagerFactory.glassesManager.getOtaState();
        // A null state maps to IDLE, which is not in the list below, so the page is shown.
        OtaState.ServiceState state = otaState != null ? otaState.serviceState : OtaState.ServiceState.IDLE;
        switch (state) {
            case READY_TO_DOWNLOAD:
            case DOWNLOADING:
            case READY_TO_INSTALL:
            case INSTALLING:
            case FAILED:
            case FINISHED:
                return true;
        }
        return false;
    }
}
