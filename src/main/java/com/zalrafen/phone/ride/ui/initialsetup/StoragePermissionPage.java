/*
 * Sets up a permission page for storage access by giving the constructor the button text,
 * background, image, title, description and the STORAGE permission. PermissionPage handles
 * requesting, skipping and advancing.
 */
package com.zalrafen.phone.ride.ui.initialsetup;

import android.content.Context;
import android.view.View;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.managers.IPermissionsManager;
import com.zalrafen.phone.ride.ui.IWizard;

public class StoragePermissionPage extends PermissionPage implements View.OnClickListener {

	public StoragePermissionPage(Context context, IWizard wizard) {
		super(context, wizard);
		setButtonTextResourceId(R.string.give_storage_access);
		setBackgroundResourceId(R.drawable.bg_is_permission_storage);
		setImageResourceId(R.drawable.svg_storage_access);
		setTitleTextResourceId(R.string.storage_access);
		setDescriptionTextResourceId(R.string.storage_access_description);
		setRequestedPermissions(IPermissionsManager.Permission.STORAGE);
	}
}
