/*
 * A wizard page with one Next button that logs and advances. It is skipped when no glasses are
 * configured, going back from it is refused, and its animator is built from the page view in the
 * constructor.
 */
package com.zalrafen.phone.ride.ui.initialsetup;

import android.content.Context;
import android.view.View;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.ui.BasePageAnimator;
import com.zalrafen.phone.ride.ui.BaseWizardPage;
import com.zalrafen.phone.ride.ui.IWizard;
import com.zalrafen.phone.ride.ui.initialsetup.animators.TryThemOnAnimator;

public class TryThemOnPage extends BaseWizardPage {

	public final TryThemOnAnimator animator;

	public TryThemOnPage(Context context, IWizard wizard) {
		super(context, wizard);

		animator = new TryThemOnAnimator(view);
	}

	@Override
	public int getContentLayout() {
		return R.layout.initial_setup_try_them_on;
	}

	@Override
	public void onViewCreated() {
		findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PhoneLog.i(getContext(), "InitialSetup", getClass().getSimpleName() + " moving next");
				wizard.moveToNext();
			}
		});
	}

	@Override
	public boolean skipPage() {
		return !ManagerFactory.glassesManager.hasConfiguredGlasses();
	}

	@Override
	public boolean allowGoingBack() {
		// Always false, so the user cannot return from this page to the one before it.
		return false;
	}

	@Override
	public BasePageAnimator getAnimator() {
		return animator;
	}
}
