/*
 * Builds the set-up wizard once in onCreate, then forwards the activity's lifecycle, back presses
 * and activity results to it. INITIAL_SETUP_IN_PROGRESS is written on every creation and removed
 * only when the activity is destroyed for good. The wizard is created only in onCreate, so every
 * later callback relies on it already existing.
 */
package com.zalrafen.phone.ride.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.bt.service.IGlassesService;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.ui.BaseWizard;
import com.zalrafen.phone.ride.ui.initialsetup.BatteryOptimizationPermissionPage;
import com.zalrafen.phone.ride.ui.initialsetup.BluetoothPairPage;
import com.zalrafen.phone.ride.ui.initialsetup.LocationPermissionPage;
import com.zalrafen.phone.ride.ui.initialsetup.NotificationsPermissionPage;
import com.zalrafen.phone.ride.ui.initialsetup.PersonalFitPage;
import com.zalrafen.phone.ride.ui.initialsetup.StartTutorialPage;
import com.zalrafen.phone.ride.ui.initialsetup.StoragePermissionPage;
import com.zalrafen.phone.ride.ui.initialsetup.ThankYouPage;
import com.zalrafen.phone.ride.ui.initialsetup.TryThemOnPage;
import com.zalrafen.phone.ride.ui.initialsetup.WelcomePage;

/**
 * Runs the initial set-up wizard: welcome, pairing the glasses, the permissions (notifications only
 * with glasses), then trying the glasses on, the fit, the tutorial and thank you. Pages skip
 * themselves when they do not apply. While it runs, INITIAL_SETUP_IN_PROGRESS keeps the home screen
 * from starting it again.
 */
public class InitialSetupActivity extends BaseActivity {
    public static final String TAG = "InitialSetupActivity";

    public BaseWizard wizard;

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_setup);
        // Written on each creation, including a re-creation after a configuration change, so the
        // flag holds for as long as any instance of this screen is alive.
        EvsPhonePreferencesManager.getInstance().putBoolean(EvsPhonePreferencesManager.Keys.INITIAL_SETUP_IN_PROGRESS, true);

        // Read once here, so the pairing page and the tutorial page are given the same service
        // reference.
        IGlassesService btService = getBTService();
        wizard = new BaseWizard(this, (ViewGroup) findViewById(R.id.contentView)) {
        };
        // Pages come in the order they are added here, so moving an addPage call moves that page
        // in the flow.
        wizard.addPage(new WelcomePage(this, wizard));
        wizard.addPage(new BluetoothPairPage(this, wizard, btService));
        wizard.addPage(new LocationPermissionPage(this, wizard));
        wizard.addPage(new StoragePermissionPage(this, wizard));
        wizard.addPage(new NotificationsPermissionPage(this, wizard));
        wizard.addPage(new BatteryOptimizationPermissionPage(this, wizard));
        wizard.addPage(new TryThemOnPage(this, wizard));
        wizard.addPage(new PersonalFitPage(this, wizard));
        wizard.addPage(new StartTutorialPage(this, wizard, btService));
        wizard.addPage(new ThankYouPage(this, wizard));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The wizard is resumed after super.onResume and paused before super.onPause, following
        // the activity's own order in both.
        wizard.onResume();
    }

    @Override
    protected void onPause() {
        wizard.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // isFinishing is false when the activity is destroyed only to be re-created, for example
        // on rotation; the flag then stays set for the new instance.
        if (isFinishing()) {
            EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.INITIAL_SETUP_IN_PROGRESS);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The activity's own back handling, which closes the screen, runs only when the wizard
        // reports that it did not use the press.
        if (!wizard.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of activities started while the wizard runs come back to this activity, so they
        // are passed on to the wizard.
        wizard.onActivityResult(requestCode, resultCode, data);
    }
}
