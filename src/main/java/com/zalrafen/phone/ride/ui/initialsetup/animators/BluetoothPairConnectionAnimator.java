/*
 * Drives the pairing page that shows the glasses while a connection is made. initViews looks up
 * the views, and prepareAnimateIn parks them hidden, transparent or offset. performAnimateIn then
 * grows the glasses image and moves the name label out of the screen rectangles the caller
 * supplied, fades the pulsator in and starts pulsing it. Both rectangles must be set through
 * setGlassesInitialLocation and setGlassesNameInitialLocation before animating in, because
 * performAnimateIn reads them. While the page is shown, animateNotificationBarDialogNote and
 * animateFailureStateIn reveal extra notes. performAnimateOut stops the pulse, removes every
 * element and returns the time this needs.
 */
package com.zalrafen.phone.ride.ui.initialsetup.animators;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.ui.BasePageAnimator;
import com.zalrafen.phone.ride.utils.UIUtils;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

/**
 * Encapsulates the logic for a single page view animation in the Glasses Pairing View.
 */
public class BluetoothPairConnectionAnimator extends BasePageAnimator {
	public ImageView glassesImage;
	public PulsatorLayout pulsator;

	public TextView glassesText;
	/**
	 * Holds the same text as glassesText; the two labels are cross-faded while animating in.
	 */
	public TextView glassesTextFader;
	public View glassesTextLayout;

	public TextView connectingText;
	public TextView connectingDescText;

	public View somethingWentWrongLayout;
	public ImageButton somethingWentWrongBackgroundButton;

	public TextView pairingInNotificationText;

	/**
	 * Screen rectangle of the name label on the previous page; the name layout starts at this spot
	 * and glides to its own.
	 */
	public Rect titleViewRectOnScreen;
	/**
	 * Screen rectangle of the glasses image on the previous page; the image starts scaled and
	 * shifted to cover it exactly.
	 */
	public Rect glassesInitialLocation;

	public BluetoothPairConnectionAnimator(ViewGroup container) {
		super(container);
	}

	//region UI Elements Initialization
	@Override
	public void initViews() {
		glassesImage = (ImageView) UIUtils.findViewById(this.container, R.id.imgGlassesPulse);
		pulsator = (PulsatorLayout) UIUtils.findViewById(this.container, R.id.pulsator);

		glassesText = (TextView) UIUtils.findViewById(this.container, R.id.txtGlassesName);
		glassesTextFader = (TextView)UIUtils.findViewById(this.container, R.id.txtGlassesNameFader);
		glassesTextLayout = UIUtils.findViewById(this.container, R.id.layoutTxtName);

		connectingText = (TextView) UIUtils.findViewById(this.container , R.id.txtConnecting);
		connectingDescText = (TextView)UIUtils.findViewById(this.container , R.id.txtConnectingDescription);

		somethingWentWrongBackgroundButton = (ImageButton) findViewById(R.id.imgButtonSomethingWentWrong);
		somethingWentWrongLayout = findViewById(R.id.layoutSomethingWentWrong);
		pairingInNotificationText = (TextView) findViewById(R.id.txtPairingNotificationBar);
	}
	//endregion

	//region Prepare Animation In
	@Override
	public void prepareAnimateIn(BasePageAnimator originAnimator, boolean animateForward) {
		// The connecting texts start at this X offset and slide back to 0 during performAnimateIn.
		int outOfScreen = getOutOfScreenPositionX(true, true);

		pulsator.setAlpha(0);
		connectingText.setAlpha(0);
		connectingDescText.setAlpha(0);

		connectingText.setTranslationX(outOfScreen);
		connectingDescText.setTranslationX(outOfScreen);

		glassesTextLayout.setVisibility(View.VISIBLE);
		connectingText.setVisibility(View.VISIBLE);
		connectingDescText.setVisibility(View.VISIBLE);

		glassesImage.setScaleX(1);
		glassesImage.setScaleY(1);
		glassesImage.setAlpha(1);
		glassesText.setAlpha(0);
		glassesTextFader.setAlpha(1);

		somethingWentWrongBackgroundButton.setAlpha(0);
		somethingWentWrongBackgroundButton.setVisibility(View.INVISIBLE);
		somethingWentWrongLayout.setAlpha(0);
		somethingWentWrongLayout.setVisibility(View.INVISIBLE);

		pairingInNotificationText.setAlpha(0);
		// Shifted down by its own height so animateNotificationBarDialogNote can slide it up to 0.
		pairingInNotificationText.setTranslationY(pairingInNotificationText.getMeasuredHeight());
		pairingInNotificationText.setVisibility(View.INVISIBLE);
	}

	@Override
	public int performAnimateIn(boolean animateForward) {
		// fade in the pulsator and start pulsing once it is visible
		UIUtils.animate(pulsator)
				.alpha(1)
				.setDuration((long)(UIUtils.ANIMATION_DURATION * 1.5f))
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// Pulsing starts only once the fade-in has ended, so it never runs on an
						// invisible view.
						pulsator.start();
					}
				});

		// Glasses image animation
		int[] location = new int[2];
		// take the difference between the two sizes for the translates to stay in place for the transformation
		int extraWidth = glassesImage.getMeasuredWidth() - glassesInitialLocation.width();
		// Scaling pivots about the centre, so a view shrunk from 200 to 100 px wide has a visible
		// left edge 50 px inside its laid-out left; half the extra size is taken off to cancel
		// that.
		int extraHeight = glassesImage.getMeasuredHeight() - glassesInitialLocation.height();
		glassesImage.getLocationOnScreen(location);
		// Example: image laid out at screen x 300, rectangle left 100, widths 200 and 100 give
		// -200 - 50 = -250, and the half-size image's left edge lands at 300 - 250 + 50 = 100.
		glassesImage.setTranslationX(((location[0] - glassesInitialLocation.left) * -1) - (extraWidth / 2));
		glassesImage.setTranslationY(((location[1] - glassesInitialLocation.top) * -1) - (extraHeight / 2));
		glassesImage.setVisibility(View.VISIBLE);

		// scale factor: take size from glasses img to small one
		float scaleFactor = (float)glassesInitialLocation.width() / (float)glassesImage.getMeasuredWidth();
		glassesImage.setScaleX(scaleFactor);
		glassesImage.setScaleY(scaleFactor);

		// Title TextView animation
		int[] titlePoint = new int[2];
		glassesTextLayout.getLocationOnScreen(titlePoint);
		// Offsets the name layout so it first sits at the saved title rectangle, then it animates
		// back to 0.
		glassesTextLayout.setTranslationX((titlePoint[0] - titleViewRectOnScreen.left) * -1);
		glassesTextLayout.setTranslationY((titlePoint[1] - titleViewRectOnScreen.top) * -1);
		// Same text on both labels, so the fade swaps their look while the name stays put.
		UIUtils.animate(glassesText)
				.alpha(1)
				.setDuration(UIUtils.ANIMATION_DURATION);
		UIUtils.animate(glassesTextFader)
				.alpha(0)
				.setDuration(UIUtils.ANIMATION_DURATION);

		// animated in glasses TextView text
		UIUtils.animate(glassesTextLayout)
			.translationX(0)
			.translationY(0)
			.setDuration((long)(UIUtils.ANIMATION_DURATION * 1.2f))
			.setInterpolator(new DecelerateInterpolator());

		// animated in glasses image
		UIUtils.animate(glassesImage)
			.setStartDelay(0)
			.scaleX(1)
			.scaleY(1)
			.translationX(0)
			.translationY(0)
			.setDuration((long)(UIUtils.ANIMATION_DURATION * 1.2f))
			.setInterpolator(new DecelerateInterpolator());

		// animated in connecting texts
		UIUtils.animate(connectingText)
				.alpha(1)
				.translationX(0)
			    .setDuration(UIUtils.ANIMATION_DURATION)
				.setStartDelay(UIUtils.ANIMATION_DURATION / 2);
		// connectingText starts at half the duration and the description 100 ms after it.
		UIUtils.animate(connectingDescText)
				.alpha(1)
				.translationX(0)
				.setDuration(UIUtils.ANIMATION_DURATION)
				.setStartDelay((UIUtils.ANIMATION_DURATION / 2) + 100); // small offset so that the two animations don't run in sync

		// force to show the pulsator view as it was prior to animations
		pulsator.setVisibility(View.VISIBLE);
		// Reports the 1.2 × duration of the image and name moves as the page's animate-in time.
		return (int)(UIUtils.ANIMATION_DURATION * 1.2f);
	}
	//endregion

	//region Performing Animations
	@Override
	public int performAnimateOut(boolean animateForward) {
		int outOfScreenTranslation = getOutOfScreenPositionX(true, false);

		// Pulsing is stopped before the fade so the rings do not keep spreading while they fade.
		pulsator.stop();

		UIUtils.animate(somethingWentWrongBackgroundButton)
				.alpha(0)
				.setDuration(UIUtils.ANIMATION_DURATION);
		UIUtils.animate(somethingWentWrongLayout)
				.alpha(0)
				.translationY(somethingWentWrongLayout.getMeasuredHeight())
				.setDuration(UIUtils.ANIMATION_DURATION)
				.setInterpolator(new DecelerateInterpolator());

		// Fade out glasses name
		UIUtils.animate(glassesText)
				.alpha(0);

		// Fade out the pulsator
		UIUtils.animate(pulsator)
				.alpha(0)
				.setDuration(UIUtils.ANIMATION_DURATION)
				.setListener(null);

		// Fade out the connecting text
		UIUtils.animate(connectingText)
				.alpha(0)
				.translationY(connectingText.getMeasuredHeight() * -1)
				.setDuration(UIUtils.ANIMATION_DURATION);
		UIUtils.animate(connectingDescText)
				.alpha(0)
				.setStartDelay(0)
				.translationX(outOfScreenTranslation)
				.setDuration(UIUtils.ANIMATION_DURATION);

		// Fade out the glasses image
		UIUtils.animate(glassesImage)
				.alpha(0)
				.scaleX(0)
				.scaleY(0)
				.setDuration(UIUtils.ANIMATION_DURATION)
				.setStartDelay(UIUtils.ANIMATION_DURATION)
				.setListener(null);

		// Notification bar text animation
		UIUtils.animate(pairingInNotificationText)
				.alpha(0)
				.translationY(pairingInNotificationText.getMeasuredHeight())
				.setDuration(UIUtils.ANIMATION_DURATION);

		// return the least amount of time passed for the animation to end
		return 2 * UIUtils.ANIMATION_DURATION;
	}
	//endregion

	//region Public Operations (from Animator Group)
	public void setGlassesInitialLocation(Rect initialLocation) {
		// Read by performAnimateIn to place and scale the image, so it must be set before that
		// runs.
		glassesInitialLocation = initialLocation;
	}

	public void setGlassesNameInitialLocation(Rect titleRect) {
		// Read by performAnimateIn to offset the name layout.
		titleViewRectOnScreen = titleRect;
	}

	public void setGlassesName(String name) {
		this.glassesText.setText(name);
		this.glassesTextFader.setText(name);
	}

	public void animateNotificationBarDialogNote() {
		// Made visible first; its alpha and downward offset come from prepareAnimateIn.
		pairingInNotificationText.setVisibility(View.VISIBLE);

		UIUtils.animate(pairingInNotificationText)
				.alpha(1)
				.translationY(0)
				.setDuration(UIUtils.ANIMATION_DURATION);
	}


	/**
	 * Swaps the pulse for the error panel: the panel rises one own height from below while the
	 * background button fades in.
	 */
	public void animateFailureStateIn() {
		// stop pulsator
		pulsator.stop();

		// something went wrong layout should be made visible
		somethingWentWrongLayout.setAlpha(0);
		somethingWentWrongLayout.setVisibility(View.VISIBLE);
		// The layout's measured height; translating by it puts the panel's top at its own bottom
		// edge before it rises to 0.
		int bottom = somethingWentWrongLayout.getMeasuredHeight();
		somethingWentWrongLayout.setTranslationY(bottom);

		somethingWentWrongBackgroundButton.setAlpha(0);
		somethingWentWrongBackgroundButton.setVisibility(View.VISIBLE);

		UIUtils.animate(somethingWentWrongBackgroundButton)
				.alpha(1)
				.setDuration(UIUtils.ANIMATION_DURATION);
		UIUtils.animate(somethingWentWrongLayout)
				.alpha(1)
				.translationY(0)
				.setDuration(UIUtils.ANIMATION_DURATION)
				.setInterpolator(new DecelerateInterpolator());
	}
	//endregion
}
