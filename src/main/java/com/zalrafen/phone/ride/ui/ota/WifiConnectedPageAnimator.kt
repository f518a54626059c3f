/*
 * Animates the OTA page: the title, description and a custom progress bar slide and fade in, and
 * on failure the bar shrinks away while a failure layout grows in. initViews must run before any
 * other method, since all four views are lateinit. prepareAnimateIn sets the starting values that
 * performAnimateIn then animates to rest. Each perform method returns the end time in milliseconds
 * of its last animation.
 */
package com.zalrafen.phone.ride.ui.ota

import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator

import com.zalrafen.phone.ride.R
import com.zalrafen.phone.ride.ui.BasePageAnimator
import com.zalrafen.phone.ride.utils.UIUtils
import com.zalrafen.phone.ride.widgets.CustomProgressBar

class WifiConnectedPageAnimator(container: ViewGroup) : BasePageAnimator(container) {

    lateinit var titleView: View
    lateinit var descriptionView: View
    lateinit var progressBar: CustomProgressBar
    lateinit var failureLayout: View

    public override fun initViews() {
        titleView = findViewById(R.id.txtTitle)
        descriptionView = findViewById(R.id.txtDescription)
        progressBar = findViewById(R.id.progressBar) as CustomProgressBar
        failureLayout = findViewById(R.id.layoutFailure)
    }

    /**
     * Animates a view to a position, alpha, etc.
     */
    private fun animateView(view: View, moveForward: Boolean, animateIn: Boolean, startDelay: Long): Long {
        // Both branches give ANIMATION_DURATION, so direction does not change the length.
        val duration: Long = if (animateIn) UIUtils.ANIMATION_DURATION.toLong() else UIUtils.ANIMATION_DURATION.toLong()

        // determine new alpha and translationX values
        val translationX = if (animateIn) 0f else getOutOfScreenPositionX(moveForward, animateIn).toFloat()
        val alpha = if (animateIn) 1f else 0f

        UIUtils.animate(view)
                .alpha(alpha)
                .translationY(0f)
                .translationX(translationX)
                .setDuration(duration)
                .setStartDelay(startDelay)

        // End time of this view's animation; for example, a start delay of d returns
        // ANIMATION_DURATION plus d.
        return duration + startDelay
    }

    override fun prepareAnimateIn(outAnimator: BasePageAnimator?, moveForward: Boolean) {
        // title and description start moved down, failure layout starts hidden
        failureLayout.visibility = View.INVISIBLE
        // Starts at alpha 0 and full scale, so a later animateFailure only has to fade it in.
        UIUtils.setViewProperties(failureLayout).setAlpha(0f).setScaleX(1f).setScaleY(1f)
        // Offsetting by the measured height makes the text rise into place; before the first
        // measure pass the height is 0 and the text only fades.
        UIUtils.setViewProperties(titleView).setAlpha(0f).setTranslationY(titleView.measuredHeight.toFloat()).setTranslationX(0f)
        UIUtils.setViewProperties(descriptionView).setAlpha(0f).setTranslationY(descriptionView.measuredHeight.toFloat()).setTranslationX(0f)
        UIUtils.setViewProperties(progressBar).setAlpha(0f).setTranslationX(0f)
    }

    public override fun performAnimateIn(moveForward: Boolean): Int {
        progressBar.start()

        animateView(titleView, moveForward, true, 0)
        animateView(descriptionView, moveForward, true, 0)
        // All three start together with no delay, so the progress bar's end time is the total for
        // the page.
        return animateView(progressBar, moveForward, true, 0).toInt()
    }

    public override fun performAnimateOut(moveForward: Boolean): Int {
        animateView(titleView, moveForward, false, 0)
        // Items leave one after another, ANIMATION_ITEM_DELAY apart; the failure layout leaves
        // together with the progress bar, so its end time is the total returned.
        animateView(descriptionView, moveForward, false, UIUtils.ANIMATION_ITEM_DELAY.toLong())
        animateView(progressBar, moveForward, false, (UIUtils.ANIMATION_ITEM_DELAY * 2).toLong())
        return animateView(failureLayout, moveForward, false, (UIUtils.ANIMATION_ITEM_DELAY * 2).toLong()).toInt()
    }

    fun animateFailure() {
        // Stops the bar's own animation before the bar is faded out and shrunk to zero scale.
        progressBar.stop()

        UIUtils.animate(progressBar)
                .alpha(0f)
                .scaleX(0f)
                .scaleY(0f)
        // Made visible first, since prepareAnimateIn left it invisible and an alpha animation
        // alone would not show it.
        failureLayout.visibility = View.VISIBLE
        UIUtils.animate(failureLayout)
                .alpha(1f)
                .scaleY(1f)
                .scaleX(1f)
                .setDuration(UIUtils.ANIMATION_DURATION_SLOW.toLong())
                .setInterpolator(DecelerateInterpolator())
    }
}
