/*
 * Sets up a permission page for notification access that opens the system notification listener
 * settings screen instead of making a runtime request. When the page resumes, the wizard advances
 * if notifications are enabled or the settings screen was already opened. The page is skipped when
 * no glasses are configured or notifications are already enabled.
 */
package com.zalrafen.phone.ride.ui.initialsetup;

import android.content.Context;
import android.content.Intent;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.ui.IWizard;

public class NotificationsPermissionPage extends PermissionPage {

    /**
     * Set to true once the settings screen is launched, so onResume advances even if the user left
     * access off.
     */
    public boolean permissionRequested;

    public NotificationsPermissionPage(Context context, IWizard wizard) {
        super(context, wizard);
        setButtonTextResourceId(R.string.give_notifications_access);
        setBackgroundResourceId(R.drawable.bg_is_permission_notifications);
        setImageResourceId(R.drawable.svg_notification_access);
        setTitleTextResourceId(R.string.notifications_access);
        setDescriptionTextResourceId(R.string.notifications_access_description);
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();
    }

    @Override
    public boolean skipPage() {
        return !ManagerFactory.glassesManager.hasConfiguredGlasses()
                 || ManagerFactory.permissionsManager.isNotificationsEnabled();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ManagerFactory.permissionsManager.isNotificationsEnabled()
                || permissionRequested) {
            wizard.moveToNext();
        }
    }

    @Override
    public void requestPermission() {
        permissionRequested = true;
        // The button goes to the settings screen and the user comes back through onResume rather
        // than through a permission callback.
        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        getContext().startActivity(intent);
    }
}
