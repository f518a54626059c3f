/*
 * Wizard page that follows the glasses' OTA service state and starts the download. On resume it
 * listens to the glasses manager and asks for the current state. Each reported state then either
 * sends a download request (READY_TO_DOWNLOAD), plays the failure animation (FAILED) or advances
 * the wizard (DOWNLOADING or any later state). skipPage uses the same grouping, so the page is
 * bypassed once the glasses are downloading or beyond.
 */
package com.zalrafen.phone.ride.ui.ota

import android.content.Context

import com.zalrafen.phone.ride.R
import com.zalrafen.phone.ride.managers.IGlassesManager
import com.zalrafen.phone.ride.managers.ManagerFactory
import com.zalrafen.phone.ride.managers.capabilities.OtaFlowCapability
import com.zalrafen.phone.ride.ui.BasePageAnimator
import com.zalrafen.phone.ride.ui.IWizard
import com.zalrafen.phone.ride.utils.GlassesManager
import com.zalrafen.shared.events.fromGlasses.OtaState
import com.zalrafen.shared.events.toGlasses.OTARequestEvent

class WifiConnectedPage(context: Context, wizard: IWizard) : OtaBaseWizardPage(context, wizard), GlassesManager.OtaStateChangedListener {

    /**
     * Created in onViewCreated; getAnimator and the FAILED branch of onOtaStateChanged need
     * onViewCreated to have run first, or lateinit throws.
     */
    private lateinit var animator: WifiConnectedPageAnimator
    var glassesManager: IGlassesManager = ManagerFactory.getGlassesManager()

    override fun getContentLayout(): Int {
        return R.layout.ota_wifi_connected_page
    }

    override fun getAnimator(): BasePageAnimator {
        return animator
    }

    override fun onViewCreated() {
        super.onViewCreated()
        animator = WifiConnectedPageAnimator(view)
    }

    override fun onResume() {
        super.onResume()
        glassesManager.addListener(this)
        // Requested after the listener is added, so the reply reaches this page through
        // onOtaStateChanged.
        glassesManager.requestOtaState()
    }

    override fun onPause() {
        super.onPause()
        glassesManager.removeListener(this)
    }

    override fun skipPage(): Boolean {
        // skip page once the glasses are past the download request
        val glassesManager: IGlassesManager = ManagerFactory.getGlassesManager()
        // No known state yet (null) keeps the page, as IDLE, READY_TO_DOWNLOAD and FAILED do; for
        // example, returning to the wizard while the glasses report INSTALLING skips the page.
        return when(glassesManager.otaState?.serviceState) {
            com.zalrafen.shared.events.fromGlasses.OtaState.ServiceState.IDLE,
            com.zalrafen.shared.events.fromGlasses.OtaState.ServiceState.READY_TO_DOWNLOAD,
            com.zalrafen.shared.events.fromGlasses.OtaState.ServiceState.FAILED-> false
            com.zalrafen.shared.events.fromGlasses.OtaState.ServiceState.DOWNLOADING,
            com.zalrafen.shared.events.fromGlasses.OtaState.ServiceState.READY_TO_INSTALL,
            com.zalrafen.shared.events.fromGlasses.OtaState.ServiceState.INSTALLING,
            com.zalrafen.shared.events.fromGlasses.OtaState.ServiceState.FINISHED-> true
            null -> false
        }
    }

    override fun onOtaStateChanged(newState: OtaState?) {
        newState?.serviceState?.let {
            // States that arrive while isInteractive is false are dropped; the next onResume asks
            // for the state again.
            if (!isInteractive)
                return@onOtaStateChanged

            // IDLE takes the empty else branch, so the page keeps waiting.
            when(it) {
                com.zalrafen.shared.events.fromGlasses.OtaState.ServiceState.READY_TO_DOWNLOAD -> {
                    sendDownloadToGlasses()
                }
                com.zalrafen.shared.events.fromGlasses.OtaState.ServiceState.FAILED -> {
                    animator.animateFailure()
                }
                com.zalrafen.shared.events.fromGlasses.OtaState.ServiceState.DOWNLOADING,
                com.zalrafen.shared.events.fromGlasses.OtaState.ServiceState.READY_TO_INSTALL,
                com.zalrafen.shared.events.fromGlasses.OtaState.ServiceState.INSTALLING,
                com.zalrafen.shared.events.fromGlasses.OtaState.ServiceState.FINISHED -> {
                    // automatically move to next page
                    wizard.moveToNext()
                }
                else -> {}
            }
        }
    }

    override fun onOtaInstallationCountdownChanged(countDownSeconds: Int) {
        // do nothing
    }

    private fun sendDownloadToGlasses() {
        // Without the capability no download command is sent and the wizard just moves on.
        if (!ManagerFactory.getCapabilitiesManager().isCapabilitySupported(OtaFlowCapability())) {
            wizard.moveToNext()
            return
        }

        // send download command to glasses
        val downloadEvt = OTARequestEvent(OTARequestEvent.OTAOperation.Download)
        // The page does not advance here; it waits for the glasses to report DOWNLOADING through
        // onOtaStateChanged.
        ManagerFactory.getBtService().sendEventToGlasses(downloadEvt)
    }
}
