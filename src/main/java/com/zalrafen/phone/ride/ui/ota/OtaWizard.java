/*
 * Builds the over-the-air update wizard for the glasses and overlays a "disconnected" dialog on
 * it. The constructor adds the pages, picks a starting page from the OTA state that the glasses
 * manager holds at that moment, and then inflates the hidden dialog. The full download, ready and
 * install sequence is added only when OtaFlowCapability is supported; otherwise
 * ContinueOtaOnRaptorPage follows the Wi-Fi search page. Bluetooth status changes, received only
 * between onResume and onPause, show or hide the dialog. The dialog is suppressed while the
 * current page is WifiConnectedPage, DownloadUpdatePage or InstallingUpdatePage.
 */
package com.zalrafen.phone.ride.ui.ota;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.bt.service.IBluetoothCallback;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.managers.capabilities.OtaFlowCapability;
import com.zalrafen.phone.ride.ui.BaseWizard;
import com.zalrafen.phone.ride.ui.BaseWizardPage;
import com.zalrafen.phone.ride.utils.BlurBuilder;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.CustomProgressBar;
import com.zalrafen.shared.events.fromGlasses.OtaState;

public class OtaWizard extends BaseWizard implements IBluetoothCallback
{
    public final String TAG = OtaWizard.class.getSimpleName();

    public final View                raptorDisconnectedLayout;
    public final CustomProgressBar   progressBar;
    public final ImageView           blurImageView;

    public OtaWizard(Activity activity, ViewGroup container)
    {
        super(activity, container);

        // The OTA state is read once here, only to choose the first page; the pages themselves
        // follow later state changes.
        OtaState otaState = ManagerFactory.glassesManager.getOtaState();

        //------------------------------------- Add all possible pages -------------------------------------
        addPage(new NewVersionAvailablePage(activity, this));
        addPage(new WifiSearchPage(activity, this));

        // The page order matters because pages such as ReadyToInstallUpdatePage advance with
        // moveToNext.
        if(ManagerFactory.capabilitiesManager.isCapabilitySupported(new OtaFlowCapability()))
        {
            addPage(new WifiConnectedPage(activity, this));
            addPage(new DownloadUpdatePage(activity, this));
            addPage(new ReadyToInstallUpdatePage(activity, this));
            addPage(new InstallingUpdatePage(activity, this));
        }
        else
        {
            addPage(new ContinueOtaOnRaptorPage(activity, this));
        }
        //--------------------------------------------------------------------------------------------------

        // Start with the correct page based on the state (switch on the service state's ordinal)
        if(otaState != null)
        {
            // Ordinal 1 starts on WifiConnectedPage, ordinals 2 and 5 on DownloadUpdatePage, 3 on
            // ReadyToInstallUpdatePage, and 4 and 6 on InstallingUpdatePage. Any other ordinal
            // leaves the wizard on the page it already starts on.
            switch (otaState.serviceState.ordinal())
            {
                case 1:
                    moveToPage(findPageIndex(WifiConnectedPage.class), false);
                    break;

                case 2:
                case 5:
                    moveToPage(findPageIndex(DownloadUpdatePage.class), false);
                    break;

                case 3:
                    moveToPage(findPageIndex(ReadyToInstallUpdatePage.class),  false);
                    break;

                case 4:
                case 6:
                    moveToPage(findPageIndex(InstallingUpdatePage.class), false);
                    break;

                default:
                    break;
            }
        }

        //----------------------------------- Add the disconnected dialog -----------------------------------
        raptorDisconnectedLayout = LayoutInflater.from(activity).inflate(R.layout.view_disconnected, getContainerView(), false);
        progressBar = raptorDisconnectedLayout.findViewById(R.id.progressBar);
        raptorDisconnectedLayout.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closing the dialog ends the whole wizard, not just the dialog.
                finish();
            }
        });
        blurImageView = raptorDisconnectedLayout.findViewById(R.id.imgBlur);
        // The dialog is added to the container and kept invisible until showDisconnectedDialog
        // makes it visible and fades it in.
        container.addView(raptorDisconnectedLayout);
        raptorDisconnectedLayout.setVisibility(View.INVISIBLE);
    }

    //==================================================================================================
    // Private Methods
    //==================================================================================================
    private void hideDisconnectedDialog()
    {
        PhoneLog.d(null, TAG, "Hide disconnected dialog Current Page=" + getCurrentPage().getClass().getSimpleName(), null);
        // View.post queues the work on the view's UI thread, so this method does not depend on
        // which thread reports the status change. The fade ends by setting GONE, which lets a
        // later status change show the dialog again.
        getContainerView().post(new Runnable() {
            @Override
            public void run() {
                progressBar.stop();
                UIUtils.animate(raptorDisconnectedLayout)
                        .alpha(0)
                        .setDuration(UIUtils.ANIMATION_DURATION)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                raptorDisconnectedLayout.setVisibility(View.GONE);
                            }
                        });
            }
        });
    }

    /**
     * These three page indices are where the dialog must not appear; both StatusChanged and
     * onCurrentPageChanged rely on this check.
     */
    private boolean isPageDownloadingOrInstalling()
    {
        int currentIndex = getCurrentPageIndex();
        return (currentIndex == getPageIndex(InstallingUpdatePage.class)) ||
               (currentIndex == getPageIndex(WifiConnectedPage.class)) ||
               (currentIndex == getPageIndex(DownloadUpdatePage.class));
    }

    private void showDisconnectedDialog()
    {
        PhoneLog.d(null, TAG, "Show disconnected dialog Current Page=" + getCurrentPage().getClass().getSimpleName(), null);

        // A blurred snapshot of the wizard container becomes the dialog's backdrop. The dialog is
        // revealed only in the callback, after the blur succeeds or fails.
        BlurBuilder.with(getContainerView().getContext())
                .blur(getContainerView()).into(blurImageView, new BlurBuilder.Callback() {
            @Override
            public void success(Bitmap result)
            {
                raptorDisconnectedLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                UIUtils.animate(raptorDisconnectedLayout)
                        .alpha(1)
                        .setDuration(UIUtils.ANIMATION_DURATION)
                        .setListener(null);
                progressBar.start();
            }

            @Override
            public void error(String error) {
                // If blurring fails, a plain shading colour replaces the blurred image so the
                // dialog still covers the page behind it.
                raptorDisconnectedLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                blurImageView.setBackgroundColor(raptorDisconnectedLayout.getContext().getResources().getColor(R.color.fullScreenShading));
                blurImageView.setImageDrawable(null);
                blurImageView.setVisibility(View.VISIBLE);
                UIUtils.animate(raptorDisconnectedLayout)
                        .alpha(1)
                        .setDuration(UIUtils.ANIMATION_DURATION)
                        .setListener(null);
                progressBar.start();
            }
        });
    }

    //==================================================================================================
    // IBluetoothCallback Methods
    //==================================================================================================
    @Override
    public void StatusChanged(AndroidBtRfClientChannel.eConnectionStatus status, String raptorName)
    {
        int currentIndex                = getCurrentPageIndex();
        boolean isPageDowloadOrInstall  = isPageDownloadingOrInstalling();

        PhoneLog.d(null, TAG, "StatusChanged to " + status + " Page index=" + currentIndex + " Current Page=" + getCurrentPage().getClass().getSimpleName() + " DownloadOrInstall=" + isPageDowloadOrInstall, null);

        // Switch on the connection status ordinal
        switch (status.ordinal())
        {
            case 2:
                // On the download or install pages, a status of ordinal 2 hides any open dialog
                // instead of showing one.
                if(isPageDowloadOrInstall)
                {
                    hideDisconnectedDialog();
                    return;
                }

                // The dialog is not shown a second time, so the blur and the progress animation
                // are not restarted on repeated reports.
                if(raptorDisconnectedLayout.getVisibility() == View.VISIBLE) // Already shown
                {
                    return;
                }

                showDisconnectedDialog();
                break;

            case 1:
                hideDisconnectedDialog();
                break;
        }
    }

    @Override
    public void onCurrentPageChanged(BaseWizardPage newPage)
    {
        int currentIndex = getCurrentPageIndex();

        PhoneLog.d(null, TAG, "Hide disconnected dialog Current Page=" + newPage.getClass().getSimpleName() + " currentPageIndex=" + currentIndex, null);

        // Reaching one of the download or install pages closes a dialog that is already open;
        // other page changes leave it as it is.
        if(isPageDownloadingOrInstalling())
        {
            hideDisconnectedDialog();
        }
    }

    @Override
    public void deviceConnectionKeepFailing(int timeSec)
    {
        // Do nothing
    }

    //==================================================================================================
    // Overridden Methods
    //==================================================================================================
    @Override
    public void onPause()
    {
        super.onPause();
        // Removing the callback here pairs with adding it in onResume, so the wizard ignores
        // status changes while paused and is not registered twice.
        ManagerFactory.getBtService().removeCallback(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ManagerFactory.getBtService().addCallback(this);
    }
}
