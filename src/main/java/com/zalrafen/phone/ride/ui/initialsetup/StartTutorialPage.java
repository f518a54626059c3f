/*
 * A wizard page that lets the user start the tutorial on the glasses, skip it, or be done. Start
 * and Skip send a configuration state event, "tutorial" or "finished", through the glasses
 * manager. Once a send succeeds, the REQUIRE_INIT_FINISH preference is set to false and the
 * button's callback runs on the view to animate or advance. Done advances without sending
 * anything. The page is skipped when glasses are not connected.
 */
package com.zalrafen.phone.ride.ui.initialsetup;

import android.content.Context;
import android.view.View;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.bt.service.IGlassesService;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.capabilities.PackagesChangeCapability;
import com.zalrafen.phone.ride.ui.BasePageAnimator;
import com.zalrafen.phone.ride.ui.BaseWizardPage;
import com.zalrafen.phone.ride.ui.IWizard;
import com.zalrafen.phone.ride.ui.initialsetup.animators.StartTutorialPageAnimator;
import com.zalrafen.phone.ride.utils.Callback;
import com.zalrafen.phone.ride.widgets.CustomTextView;
import com.zalrafen.shared.events.common.KeyValueEvent;

public class StartTutorialPage extends BaseWizardPage {

	public CustomTextView titleView;
	/**
	 * The glasses service given by the creator and passed to every event send.
	 */
	public IGlassesService btService;

	public final StartTutorialPageAnimator animator;

	public StartTutorialPage(Context context, IWizard wizard, IGlassesService btService) {
		super(context, wizard);
		this.btService = btService;
		animator = new StartTutorialPageAnimator(view);
	}

	@Override
	public int getContentLayout() {
		return R.layout.initial_setup_start_tutorial;
	}

	@Override
	public void onViewCreated() {
		titleView = (CustomTextView) findViewById(R.id.txtTitle);
		findViewById(R.id.btnStartTutorial).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendStateToGlasses("tutorial", new Callback<Void>() {
					@Override
					public void onSuccess(Void unused) {
						// Posting to the view runs the animation on the UI thread, whichever
						// thread delivers the send result.
						StartTutorialPage.this.view.post(new Runnable() {
							@Override
							public void run() {
								animator.animateFollowTutorialOnGlasses();
							}
						});
					}
				});
			}
		});

		findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Unlike Skip, Done moves on without sending any state to the glasses.
				wizard.moveToNext();
			}
		});

		findViewById(R.id.btnSkip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendStateToGlasses("finished", new Callback<Void>() {
					@Override
					public void onSuccess(Void unused) {
						StartTutorialPage.this.view.post(new Runnable() {
							@Override
							public void run() {
								wizard.moveToNext();
							}
						});
					}
				});
			}
		});
	}

	@Override
	public boolean skipPage() {
		return !ManagerFactory.glassesManager.isGlassesConnected();
	}

	private void sendStateToGlasses(final String state, final Callback<Void> callback) {
		KeyValueEvent startTutorialEvent;
		// The event's last argument depends on the capability: glasses that support
		// PackagesChangeCapability get the phone package, and others get the system screens
		// package. The key and value are the same in both cases.
		if (ManagerFactory.capabilitiesManager.isCapabilitySupported(new PackagesChangeCapability())) {
			startTutorialEvent = new KeyValueEvent(
					"com.zalrafen.display.configuration",
					"state",
					state,
					"com.zalrafen.phone");
		} else {
			startTutorialEvent = new KeyValueEvent(
					"com.zalrafen.display.configuration",
					"state",
					state,
					"com.zalrafen.systemscreens");
		}
		ManagerFactory.glassesManager.sendEventToGlasses(btService, startTutorialEvent, new Callback<Void>() {
			@Override
			public void onSuccess(Void unused) {
				// This runs only after a successful send; without a success callback, the
				// preference and the caller's callback are left as they are.
				EvsPhonePreferencesManager.getInstance().putBoolean(EvsPhonePreferencesManager.Keys.REQUIRE_INIT_FINISH, false);
				// Let the caller know that the state has been set on the glasses.
				if (callback != null) {
					callback.onSuccess(null);
				}
			}
		});
	}

	@Override
	public BasePageAnimator getAnimator() {
		return animator;
	}
}
