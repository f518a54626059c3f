/*
 * Drives the view animations of a Bluetooth search page. initViews looks up the views,
 * prepareAnimateIn puts them at their start positions, and performAnimateIn and performAnimateOut
 * play the staggered entry and exit and return how long each takes. While the page is showing,
 * animateScanStart and animateScanComplete switch between two states: scanning, where the
 * pulsator, text and icon pulse or blink and the scan button background is shrunk away, and
 * finished, where a check icon appears. animateEmptyState slides an empty-results panel over a
 * blurred backdrop.
 */
package com.zalrafen.phone.ride.ui.initialsetup.animators;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.ui.BasePageAnimator;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.BlinkingImageView;
import com.zalrafen.phone.ride.widgets.BlinkingTextView;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public class BluetoothPairSearchAnimator extends BasePageAnimator {


    public RecyclerView recyclerView;
    public TextView titleText;
    public TextView descriptionText;
    public PulsatorLayout discoverBluetoothPulsator;
    public View discoverBluetoothPulsatorContainer;
    public BlinkingImageView scanningImage;
    public BlinkingTextView scanningText;
    public Button cantFindGlassesButton;

    public View scanButtonBackground;
    public View shadeView;
    public ImageButton blurLayout;
    public View emptyLayout;


    public BluetoothPairSearchAnimator(ViewGroup rootView) {
        super(rootView);
    }

    /**
     * Shows or hides the empty panel together with blurLayout. prepareAnimateIn leaves both
     * INVISIBLE, so the in branch must make them VISIBLE, and the out branch hides them again only
     * once its animation ends.
     */
    public void animateEmptyState(boolean animateIn) {

        if(animateIn) {

            // Alpha is zeroed before the view becomes visible, so the first drawn frame is
            // transparent instead of flashing at full opacity.
            blurLayout.setAlpha(0f);
            UIUtils.animate(blurLayout).alpha(1f).setDuration(UIUtils.ANIMATION_DURATION);

            emptyLayout.setAlpha(0f);
            // Starts one measured height below its resting place; for example, a 300 px panel
            // begins at translationY 300 and rises to 0. A panel that has not been measured has
            // height 0 and only fades.
            emptyLayout.setTranslationY(emptyLayout.getMeasuredHeight());

            blurLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.VISIBLE);

            // setListener(null) clears any listener left on this animator, such as the one the out
            // branch installs to hide both views when it ends.
            UIUtils.animate(emptyLayout).alpha(1f).translationY(0).setDuration(UIUtils.ANIMATION_DURATION).setInterpolator(new DecelerateInterpolator()).setListener(null);

        } else {
            UIUtils.animate(blurLayout).alpha(0).setDuration(UIUtils.ANIMATION_DURATION);

            // Reverses the in branch with no interpolator. Visibility is dropped only in
            // onAnimationEnd so that the fade and slide stay visible while they run.
            UIUtils.animate(emptyLayout)
                .alpha(0f)
                .translationY(emptyLayout.getMeasuredHeight())
                .setDuration(UIUtils.ANIMATION_DURATION)
                .setInterpolator(null)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        emptyLayout.setVisibility(View.INVISIBLE);
                        blurLayout.setVisibility(View.INVISIBLE);
                    }
                });
        }

    }

    /**
     * Bounces the scan button background back from the zero scale set by animateScanStart, over
     * 500 ms. It then stops the pulse and blink and morphs the icon into a check.
     */
    public void animateScanComplete() {
        UIUtils.animate(scanButtonBackground).scaleX(1).scaleY(1).setDuration(500).setInterpolator(new BounceInterpolator());
        stopScanningAnimation();
        animateIcon(scanningImage, R.drawable.bluetooth_to_check_animator, R.drawable.svg_check);
    }

    public void animateScanStart(boolean clearList, int previousCount, int keepCount) {
        UIUtils.animate(recyclerView).alpha(1f).setDuration(UIUtils.ANIMATION_DURATION);

        discoverBluetoothPulsator.start();
        scanningText.start();
        scanningImage.start();

        if(clearList) {
            int listLength = recyclerView.getAdapter().getItemCount();
            // Skipped when the adapter already reports no items, so an empty list gets no removal
            // notice.
            if(listLength > 0) {
                // notify removal of the items past keepCount
                int length = Math.max(0, previousCount - keepCount);
                recyclerView.getAdapter().notifyItemRangeRemoved(keepCount,length);
            }
            Log.d("ANIMATION", "clearing list notified removed range of 0 to " + listLength);

            // animateScanComplete leaves a check icon, and this morph turns it back into
            // Bluetooth; the other branch just sets the static Bluetooth drawable.
            animateIcon(scanningImage, R.drawable.check_to_bluetooth_animator, R.drawable.svg_bluetooth);
        } else {
            scanningImage.setImageResource(R.drawable.svg_bluetooth);
        }

        // Hides the scan button background during the scan; animateScanComplete scales it back to
        // 1.
        UIUtils.animate(scanButtonBackground).scaleY(0).scaleX(0).setDuration(UIUtils.ANIMATION_DURATION).setInterpolator(null);
    }

    private void stopScanningAnimation() {
        discoverBluetoothPulsator.stop();
        scanningText.stop();
        scanningImage.stop();
    }

    @Override
    public void initViews() {
        titleText = (TextView) UIUtils.findViewById(container, R.id.txtTitle);
        descriptionText = (TextView) UIUtils.findViewById(container, R.id.txtDescription);
        recyclerView = (RecyclerView) UIUtils.findViewById(container, R.id.recyclerView);
        cantFindGlassesButton = (Button) UIUtils.findViewById(container, R.id.btnCantFindGlasses);
        scanButtonBackground = container.findViewById(R.id.viewScanBackground);
        shadeView = container.findViewById(R.id.viewShade);
        discoverBluetoothPulsator = (PulsatorLayout) UIUtils.findViewById(container, R.id.pulsatorBluetoothDiscover);
        discoverBluetoothPulsatorContainer = UIUtils.findViewById(container, R.id.pulsatorBluetoothDiscoverContainer);
        scanningImage = (BlinkingImageView) UIUtils.findViewById(container, R.id.imgScanning);
        scanningText = (BlinkingTextView)UIUtils.findViewById(container, R.id.txtScanning);
        blurLayout = (ImageButton) UIUtils.findViewById(container, R.id.blurLayout);
        emptyLayout = container.findViewById(R.id.layoutEmpty);
    }

    @Override
    public void prepareAnimateIn(BasePageAnimator previous, boolean slide) {
        titleText.setAlpha(0f);
        descriptionText.setAlpha(0f);

        int inScreenPosition = getOutOfScreenPositionX(true, true);

        if(slide) {
            titleText.setTranslationX(inScreenPosition);
            descriptionText.setTranslationX(inScreenPosition);
        }

        discoverBluetoothPulsatorContainer.setAlpha(0f);
        discoverBluetoothPulsatorContainer.setScaleX(0f);
        discoverBluetoothPulsatorContainer.setScaleY(0f);
        shadeView.setTranslationY(displayMetrics.heightPixels);
        blurLayout.setVisibility(View.INVISIBLE);
        emptyLayout.setVisibility(View.INVISIBLE);

        cantFindGlassesButton.setAlpha(0f);
        cantFindGlassesButton.setTranslationX(inScreenPosition);

        scanButtonBackground.setScaleY(0f);
        scanButtonBackground.setScaleX(0f);
    }

    @Override
    public int performAnimateIn(boolean slide) {
        int timeAccumulator = 0;

        UIUtils.animate(titleText).translationX(0).scaleY(1).translationY(0).alpha(1).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(timeAccumulator);
        timeAccumulator += UIUtils.ANIMATION_ITEM_DELAY;
        UIUtils.animate(descriptionText).translationX(0).scaleY(1).translationY(0).alpha(1).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(timeAccumulator);
        timeAccumulator += UIUtils.ANIMATION_ITEM_DELAY;
        UIUtils.animate(cantFindGlassesButton).translationX(0).alpha(1).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(timeAccumulator);
        timeAccumulator += UIUtils.ANIMATION_ITEM_DELAY;
        UIUtils.animate(discoverBluetoothPulsatorContainer).scaleX(1).scaleY(1).alpha(1).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(timeAccumulator).setListener(null);

        UIUtils.animate(shadeView).translationY(0).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(UIUtils.ANIMATION_DURATION);

        timeAccumulator += UIUtils.ANIMATION_DURATION;

        return timeAccumulator;
    }

    @Override
    public int performAnimateOut(boolean fromRight) {
        int timeAccumulator = 0;

        // Stops the pulse and blink only after the pulsator container has shrunk out of sight.
        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                stopScanningAnimation();
            }
        };


        int length = recyclerView.getAdapter().getItemCount();

        // Reports every row as removed, so the list empties with item animations while it fades
        // out.
        recyclerView.getAdapter().notifyItemRangeRemoved(0,length);
        UIUtils.animate(recyclerView).alpha(0f).setDuration(UIUtils.ANIMATION_DURATION);

        int resX = getOutOfScreenPositionX(true, true);
        UIUtils.animate(discoverBluetoothPulsatorContainer).scaleX(0f).scaleY(0f).alpha(0f).setDuration(UIUtils.ANIMATION_DURATION).setListener(listener);

        timeAccumulator += UIUtils.ANIMATION_ITEM_DELAY;
        UIUtils.animate(titleText).alpha(0f).scaleY(0f).translationY(-1 * titleText.getMeasuredHeight()).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(timeAccumulator);

        timeAccumulator += UIUtils.ANIMATION_ITEM_DELAY;
        UIUtils.animate(descriptionText).alpha(0f).scaleY(0f).translationY(-1 * titleText.getMeasuredHeight()).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(timeAccumulator);
        timeAccumulator += UIUtils.ANIMATION_ITEM_DELAY;

        // The button moves by minus half the off-screen X, for example -500 when resX is 1000.
        UIUtils.animate(cantFindGlassesButton).alpha(0f).translationX(-1 * resX / 2).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(timeAccumulator);

        UIUtils.animate(shadeView).translationY(displayMetrics.heightPixels).setStartDelay(0);

        // The button starts at 3D, so the page finishes at 3D plus ANIMATION_DURATION.
        timeAccumulator += UIUtils.ANIMATION_DURATION;

        return timeAccumulator;
    }

    /**
     * On API 21 and above, animatorResId is set and started, so that resource must inflate to an
     * AnimatedVectorDrawable or the cast fails. Older versions get the static pngResId drawable
     * with no animation.
     */
    private void animateIcon(ImageView imageContainer, int animatorResId, int pngResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageContainer.setImageResource(animatorResId);
            ((AnimatedVectorDrawable) imageContainer.getDrawable()).start();
        } else {
            imageContainer.setImageResource(pngResId);
        }
    }
}
