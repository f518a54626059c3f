/*
 * Setup-wizard page that asks the user to exempt the app from battery optimization. onViewCreated
 * fills in the button, images and texts and names the permission. skipPage hides the page once the
 * permissions manager reports that permission granted. requestPermission records the request in
 * preferences and opens the system dialog for this app's package.
 */
package com.zalrafen.phone.ride.ui.initialsetup

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.zalrafen.phone.ride.R
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager
import com.zalrafen.phone.ride.managers.IPermissionsManager
import com.zalrafen.phone.ride.managers.ManagerFactory
import com.zalrafen.phone.ride.managers.PhoneLog
import com.zalrafen.phone.ride.ui.BaseWizard

class BatteryOptimizationPermissionPage(context: Context, wizard: BaseWizard) : PermissionPage(context, wizard) {

    override fun onViewCreated() {
        super.setButtonTextResourceId(R.string.allow)
        super.setBackgroundResourceId(R.drawable.bg_is_permission_location)
        super.setImageResourceId(R.drawable.svg_battery_optimization)
        super.setTitleTextResourceId(R.string.battery_optimization)
        super.setDescriptionTextResourceId(R.string.battery_optimization_description)
        super.setRequestedPermissions(IPermissionsManager.Permission.BATTERY_OPTIMIZATION)
        // Called last, after every resource and the permission are set, so the base page sets
        // itself up with them.
        super.onViewCreated()
    }

    override fun skipPage(): Boolean {
        // skip page if permission was granted
        val permissionsManager = ManagerFactory.getPermissionsManager()
        return permissionsManager.isPermissionsGranted(IPermissionsManager.Permission.BATTERY_OPTIMIZATION)
    }

    override fun requestPermission() {
        try {
            // save that we requested permission
            val prefManager = EvsPhonePreferencesManager.getInstance()
            // Stored before the dialog opens, so the flag is set even when no activity can handle
            // the intent.
            prefManager.putBoolean(EvsPhonePreferencesManager.Keys.REQUESTED_BATTERY_OPTIMIZATION, true)

            val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            val uri = Uri.parse("package:" + context.packageName)
            intent.data = uri
            context.startActivity(intent)
        }
        catch (e: ActivityNotFoundException) {
            PhoneLog.e(context, "App", "Unable to request battery optimization, activity not found", e)
        }
    }
}
