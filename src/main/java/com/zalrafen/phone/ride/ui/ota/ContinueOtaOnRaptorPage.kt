/*
 * Wizard page shown while the OTA continues on the glasses; it advances the wizard once the
 * Bluetooth link reports Connected and the OTA flow capability is supported. Between onResume and
 * onPause it is registered both as a Bluetooth callback and as a glasses-version listener, and
 * both paths end in the same check in StatusChanged. Every button closes the wizard, and the
 * dashboard button also opens the dashboard activity and finishes the hosting activity.
 */
package com.zalrafen.phone.ride.ui.ota

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View

import com.zalrafen.phone.ride.R
import com.zalrafen.phone.ride.activities.SingleFragmentActivity
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel
import com.zalrafen.phone.ride.bt.service.IBluetoothCallback
import com.zalrafen.phone.ride.data.GlassesVersion
import com.zalrafen.phone.ride.managers.ManagerFactory
import com.zalrafen.phone.ride.managers.capabilities.OtaFlowCapability
import com.zalrafen.phone.ride.ui.BasePageAnimator
import com.zalrafen.phone.ride.ui.BaseWizardPage
import com.zalrafen.phone.ride.ui.GenericPageAnimator
import com.zalrafen.phone.ride.ui.IWizard
import com.zalrafen.phone.ride.utils.GlassesManager

class ContinueOtaOnRaptorPage(context: Context, wizard : IWizard)
    : BaseWizardPage(context, wizard), IBluetoothCallback, GlassesManager.GlassesVersionAvailableListener {
    /**
     * Null until onViewCreated builds it; getAnimator returns whatever is set at that moment.
     */
    private var animator : BasePageAnimator? = null

    override fun getContentLayout(): Int {
        return R.layout.ota_continue_on_raptor_page
    }

    override fun getAnimator(): BasePageAnimator? {
        return animator
    }

    override fun onResume() {
        super.onResume()
        // Registered only while the page is resumed; onPause removes both, so no connection or
        // version event reaches a paused page.
        ManagerFactory.getBtService().addCallback(this)
        ManagerFactory.getGlassesManager().addListener(this)
    }

    override fun onPause() {
        super.onPause()
        ManagerFactory.getBtService().removeCallback(this)
        ManagerFactory.getGlassesManager().removeListener(this)
    }

    override fun updateAvailable(version: GlassesVersion?) {
        // comes once the glasses' system information (their version) has been read, after the
        // link reported Connected: the check is made again with their new version
        StatusChanged(ManagerFactory.getBtService().connectionStatus, null)
    }

    override fun StatusChanged(status: AndroidBtRfClientChannel.eConnectionStatus?, message: String?) {
        // Without the capability, connection changes are ignored and the page never advances by
        // itself; the user must leave through a button.
        if (!ManagerFactory.getCapabilitiesManager().isCapabilitySupported(OtaFlowCapability()))
            return

        if (status == AndroidBtRfClientChannel.eConnectionStatus.Connected)
            wizard.moveToNext()
    }

    override fun onViewCreated() {
        // Animates the title, description, dashboard and close buttons; the minimize button is not
        // in the list and stays where the layout puts it.
        animator = GenericPageAnimator(view, intArrayOf(
                R.id.txtTitle,
                R.id.txtDescription,
                R.id.btnOpenDashboard,
                R.id.btnClose
        ))
        view.findViewById<View>(R.id.btnClose)!!.setOnClickListener {
            wizard.finish()
        }
        view.findViewById<View>(R.id.btnMinimize)!!.setOnClickListener {
            wizard.finish()
        }
        view.findViewById<View>(R.id.btnOpenDashboard)!!.setOnClickListener {
            wizard.finish()

            // open dashboard with a scale_up animation
            val intent = Intent(context, SingleFragmentActivity::class.java)
            // Requires the page's context to be an Activity; any other context makes this cast
            // throw.
            val act = context as Activity
            // The extras pick the fragment by tag, its enter and exit animations, and a visible
            // back button.
            intent.putExtra("com.zalrafen.single.extra.fragmentTag", "DashboardPagerFragment")
            intent.putExtra("com.zalrafen.single.extra.animateIn", R.anim.scale_up)
            intent.putExtra("com.zalrafen.single.extra.animateOut", R.anim.exit_to_top)
            intent.putExtra("com.zalrafen.single.extra.backButtonVisible", true)

            act.startActivity(intent)
            // Called right after startActivity so these animations replace the default transition
            // for this switch, before the current activity finishes.
            act.overridePendingTransition(R.anim.enter_from_top, R.anim.scale_down)
            act.finish()
        }
    }

    override fun deviceConnectionKeepFailing(maxConnectionRetries: Int) {
        // the glasses are updating themselves; the page waits for them
    }
}
