/*
 * Shows the "ready to install" step of the update wizard, with a button that moves on to the next
 * page. While the page is resumed, it listens to the glasses manager's OTA state and moves the
 * wizard when that state changes. Ordinal 1 goes to WifiConnectedPage, ordinal 2 to
 * DownloadUpdatePage, and ordinals 0, 4, 5 and 6 move to the next page. skipPage passes over this
 * page when the current state's ordinal is 4, 5 or 6.
 */
package com.zalrafen.phone.ride.ui.ota;

import android.content.Context;
import android.view.View;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.ui.BasePageAnimator;
import com.zalrafen.phone.ride.ui.GenericPageAnimator;
import com.zalrafen.phone.ride.ui.IWizard;
import com.zalrafen.phone.ride.utils.GlassesManager;
import com.zalrafen.shared.events.fromGlasses.OtaState;

public class ReadyToInstallUpdatePage extends OtaBaseWizardPage implements GlassesManager.OtaStateChangedListener {
    //==================================================================================================
    // Members
    //==================================================================================================
    public GenericPageAnimator animator;

    public ReadyToInstallUpdatePage(Context context, IWizard wizard) {
        super(context, wizard);
    }

    @Override
    public int getContentLayout() {
        return R.layout.ota_ready_to_install_page;
    }

    @Override
    public BasePageAnimator getAnimator()
    {
        return animator;
    }

    @Override
    public void onViewCreated()
    {
        super.onViewCreated();

        // Only these four views are animated; the release-notes views below are hidden and left
        // out of the animation.
        animator = new GenericPageAnimator(getView(), new int[] {R.id.txtTitle,
                                                                 R.id.txtDescription,
                                                                 R.id.btnStartInstall,
                                                                 R.id.btnOpenDashboard});

        findViewById(R.id.txtReleaseNotesTitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtReleaseNotesDescription).setVisibility(View.INVISIBLE);
        findViewById(R.id.btnStartInstall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wizard.moveToNext();
            }
        });
    }

    //==================================================================================================
    // OtaStateChangedListener Methods
    //==================================================================================================
    @Override
    public void onOtaStateChanged(OtaState otaState) {
        // A missing state or service state is ignored, leaving the wizard on this page. Ordinal 3
        // and any ordinal not listed also keep the current page.
        if (otaState == null || otaState.serviceState == null) return;
        // Switch on the service state's ordinal
        switch (otaState.serviceState.ordinal())
        {
            case 1:
                wizard.moveToPage(WifiConnectedPage.class);
                break;

            case 2:
                wizard.moveToPage(DownloadUpdatePage.class);
                break;

            case 0:
            case 4:
            case 5:
            case 6:
                wizard.moveToNext();
                break;
        }
    }

    @Override
    public void onOtaInstallationCountdownChanged(int countdownSecLeft) {
        // Do nothing
    }

    //==================================================================================================
    // Overridden Methods
    //==================================================================================================
    @Override
    public boolean skipPage()
    {
        OtaState otaState = ManagerFactory.glassesManager.getOtaState();

        // With no OTA state known, the page treats the service state as IDLE, and the switch below
        // then decides from IDLE's ordinal.
        OtaState.ServiceState serviceState = otaState != null ? otaState.serviceState : OtaState.ServiceState.IDLE;

        switch (serviceState.ordinal())
        {
            case 4:
            case 5:
            case 6:
                return true;
        }
        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Removing the listener here pairs with adding it in onResume, so state changes move the
        // wizard only while this page is resumed.
        ManagerFactory.glassesManager.removeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ManagerFactory.glassesManager.addListener(this);
    }
}
