/*
 * A wizard page that ends setup. Done marks first-time setup as complete in preferences, logs and
 * finishes the wizard. The back button also finishes the wizard.
 */
package com.zalrafen.phone.ride.ui.initialsetup;

import android.content.Context;
import android.view.View;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.ui.BasePageAnimator;
import com.zalrafen.phone.ride.ui.BaseWizardPage;
import com.zalrafen.phone.ride.ui.IWizard;
import com.zalrafen.phone.ride.ui.initialsetup.animators.ThankYouPageAnimator;

public class ThankYouPage extends BaseWizardPage {

    public ThankYouPageAnimator animator;
    public ThankYouPage(Context context, IWizard wizard) {
        super(context, wizard);
        animator = new ThankYouPageAnimator(view);
    }

    @Override
    public BasePageAnimator getAnimator() {
        return animator;
    }

    @Override
    public int getContentLayout() {
        return R.layout.initial_setup_thank_you;
    }

    @Override
    public void onViewCreated() {
        view.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only Done sets FIRST_TIME_SETUP to false; finishing through the back button
                // leaves the flag unchanged.
                EvsPhonePreferencesManager
                        .getInstance()
                        .putBoolean(EvsPhonePreferencesManager.Keys.FIRST_TIME_SETUP, false);
                PhoneLog.i(getContext(), "InitialSetup", "Finish wizard [" + getClass().getSimpleName() + "]");
                wizard.finish();
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Finishes the wizard instead of returning to an earlier page, and returns true to mark
        // the back press as handled.
        wizard.finish();
        return true;
    }
}
