/*
 * Sets up a permission page for location access. When the page stops, it stores whether location
 * is now granted as the SHARE_GPS preference. The shared base class builds the views, handles the
 * buttons and advances the wizard.
 */
package com.zalrafen.phone.ride.ui.initialsetup;

import android.content.Context;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.IPermissionsManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.ui.IWizard;

public class LocationPermissionPage extends PermissionPage {

    public LocationPermissionPage(Context context, IWizard wizard) {
        super(context, wizard);
    }

    @Override
    public void onViewCreated() {
        // The resource ids and the permission are set before super.onViewCreated because that
        // method reads them to fill the views.
        setButtonTextResourceId(R.string.give_location_access);
        setBackgroundResourceId(R.drawable.bg_is_permission_location);
        setImageResourceId(R.drawable.svg_location_access);
        setTitleTextResourceId(R.string.location_access);
        setDescriptionTextResourceId(R.string.location_access_description);
        setRequestedPermissions(IPermissionsManager.Permission.LOCATION);
        super.onViewCreated();
    }

    @Override
    public void onStop() {
        // This runs on every stop, so the stored preference follows the grant state whether the
        // user granted, refused or tapped Not now.
        boolean isGranted = ManagerFactory.permissionsManager.isPermissionsGranted(getRequestedPermissions());
        EvsPhonePreferencesManager preferences = EvsPhonePreferencesManager.getInstance();
        preferences.putBoolean(EvsPhonePreferencesManager.Keys.SHARE_GPS, isGranted);
        preferences.commit();

        super.onStop();
    }
}
