/*
 * A wizard page with a single Next button that logs and advances the wizard. It is skipped when no
 * glasses are configured. Its animator is built from the page view in the constructor and returned
 * by getAnimator.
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
import com.zalrafen.phone.ride.ui.initialsetup.animators.PersonalFitAnimator;

public class PersonalFitPage extends BaseWizardPage {

	public final PersonalFitAnimator animator;

	public PersonalFitPage(Context context, IWizard wizard) {
		super(context, wizard);

		animator = new PersonalFitAnimator(view);
	}

	@Override
	public int getContentLayout() {
		return R.layout.initial_setup_personal_fit;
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
		// Returns true, which skips the page, when no glasses are configured.
		return !ManagerFactory.glassesManager.hasConfiguredGlasses();
	}

	@Override
	public BasePageAnimator getAnimator() {
		return animator;
	}
}
