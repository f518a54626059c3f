/*
 * Base for the OTA wizard pages. It forbids going back and, in onViewCreated, wires the minimize
 * and open-dashboard buttons when the page's layout has them. Subclasses must call
 * super.onViewCreated, as @CallSuper marks, or those buttons stay unwired.
 */
package com.zalrafen.phone.ride.ui.ota;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.CallSuper;
import android.view.View;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.BaseActivity;
import com.zalrafen.phone.ride.activities.SingleFragmentActivity;
import com.zalrafen.phone.ride.ui.BaseWizardPage;
import com.zalrafen.phone.ride.ui.IWizard;

public abstract class OtaBaseWizardPage extends BaseWizardPage {

    public OtaBaseWizardPage(Context context, IWizard wizard) {
        super(context, wizard);
    }

    @Override
    public boolean allowGoingBack() {
        return false;
    }

    @Override
    @CallSuper
    public void onViewCreated() {
        // Minimize only closes the wizard.
        setCallbackIfExists(R.id.btnMinimize, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wizard.finish();
            }
        });
        // Closes the wizard and opens the dashboard fragment in SingleFragmentActivity, with
        // animation and back-button extras. The context must be a BaseActivity for the cast to
        // work.
        setCallbackIfExists(R.id.btnOpenDashboard, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wizard.finish();
                BaseActivity currentActivity = (BaseActivity) getContext();
                Intent openDashboardIntent = new Intent(currentActivity, SingleFragmentActivity.class);
                openDashboardIntent.putExtra("com.zalrafen.single.extra.fragmentTag", "DashboardPagerFragment");
                openDashboardIntent.putExtra("com.zalrafen.single.extra.animateIn", R.anim.scale_up);
                openDashboardIntent.putExtra("com.zalrafen.single.extra.animateOut", R.anim.exit_to_top);
                openDashboardIntent.putExtra("com.zalrafen.single.extra.backButtonVisible", true);
                getContext().startActivity(openDashboardIntent);
                // Set right after startActivity so it applies to this switch; the current activity
                // is then finished.
                currentActivity.overridePendingTransition(R.anim.enter_from_top, R.anim.scale_down);
                currentActivity.finish();
            }
        });
    }

    /**
     * Lets layouts omit either button: a missing view is skipped instead of causing a
     * NullPointerException.
     */
    private void setCallbackIfExists(int childId, View.OnClickListener listener) {
        View childView = findViewById(childId);
        if (childView == null) {
            return;
        }
        childView.setOnClickListener(listener);
    }
}
