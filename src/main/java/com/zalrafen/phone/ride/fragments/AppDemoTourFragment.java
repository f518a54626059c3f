/*
 * Runs a paged introduction tour. onCreateView builds six full-width pages in paginationLayout (a
 * text page first, then five screenshot images) and six progress dots, starts the entrance and
 * looping arrow animations, and wires the buttons. The scroll view reports page changes through
 * onScrollToPage, which swaps the animated title and subtitle, fades the first page's texts in or
 * out and fills only the matching dot. currentPage is the shared state that ignores repeat reports
 * for the same page. continueImageAnimator runs from creation until back, login or onDestroyView
 * cancels it.
 */
package com.zalrafen.phone.ride.fragments;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrafen.phone.ride.BaseFragment;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.LoginActivity;
import com.zalrafen.phone.ride.activities.SingleFragmentActivity;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.AnimatedTextView;
import com.zalrafen.phone.ride.widgets.PagerHorizontalScrollView;
import com.zalrafen.phone.ride.widgets.ProgressDotView;

public class AppDemoTourFragment extends BaseFragment implements PagerHorizontalScrollView.OnPagerScrolledListener {

    public static final String TAG = "AppDemoTourFragment";
    public static final String EXTRA_PREVENT_START_ANIMATION = "com.zalrafen.AppDemoTour.preventAnimation";

    public PagerHorizontalScrollView viewPager;
    public LinearLayout progressLayout;
    public LinearLayout paginationLayout;

    public View lastPageTitle;
    public View lastPageSubtitle;
    public View lastPageBackground;

    public AnimatedTextView animatedTitle;
    public AnimatedTextView animatedSubtitle;
    public View continueImage;
    public ValueAnimator continueImageAnimator;

    /**
     * Index of the page last handled by onScrollToPage. It starts at 0, the page shown first,
     * whose dot onCreateView fills directly, so a report of page 0 before any scroll is ignored.
     */
    public int currentPage;

    @Override
    public boolean onBackPressed() {
        // Cancelled before finishing so the repeating arrow animation stops. The press is reported
        // as handled even when no activity is attached.
        continueImageAnimator.cancel();
        Activity activity = getActivity();
        if (activity == null) {
            return true;
        }
        // Only the tour closes: the login screen below it stays open, so the app-wide close
        // broadcast (which stops the log and the managers) is not sent.
        activity.finish();
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_app_demo_tour, container, false);

        viewPager = (PagerHorizontalScrollView) root.findViewById(R.id.viewPager);
        progressLayout = (LinearLayout) root.findViewById(R.id.progressLayout);
        paginationLayout = (LinearLayout) root.findViewById(R.id.layoutPagination);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Gives the pager a measured size bounded by the screen before its pages are added.
        viewPager.measure(View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels,View.MeasureSpec.AT_MOST),View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels,View.MeasureSpec.AT_MOST));

        // The text page is added first, so it is page 0 and the images are pages 1 to 5 in the
        // order added here. The switch in onScrollToPage relies on this order.
        View lastPage = inflater.inflate(R.layout.demo_tour_last_page, container, false);
        // Makes this page exactly one screen wide, the same width createImage gives each image.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(displayMetrics.widthPixels, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        lastPage.setLayoutParams(params);
        paginationLayout.addView(lastPage);
        paginationLayout.addView(createImage(R.drawable.ic_demo_home));
        paginationLayout.addView(createImage(R.drawable.ic_demo_rides));
        paginationLayout.addView(createImage(R.drawable.ic_demo_routes));
        paginationLayout.addView(createImage(R.drawable.ic_demo_workout));
        paginationLayout.addView(createImage(R.drawable.ic_demo_media));

        Intent intent = null;
        if (getActivity() != null) {
            intent = getActivity().getIntent();
        }
        // Stays false both when no activity is attached and when the starting intent lacks the
        // extra, so the entrance animation plays unless a caller asks otherwise.
        boolean preventAnimation = false;
        if (intent != null) {
            preventAnimation = intent.getBooleanExtra(EXTRA_PREVENT_START_ANIMATION, false);
        }

        lastPageTitle = root.findViewById(R.id.layoutLastPageTitle);
        lastPageSubtitle = root.findViewById(R.id.txtLastPageSubtitle);
        lastPageBackground = root.findViewById(R.id.imgLastPageBackground);

        root.findViewById(R.id.btnSeeMoreLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.nevabroil.example"));
                startActivity(intent);
            }
        });

        // Adds the sixth dot. The other five come from the createImage calls above, one per image.
        addDot();

        animatedTitle = (AnimatedTextView) root.findViewById(R.id.animatedTitle);
        animatedSubtitle = (AnimatedTextView) root.findViewById(R.id.animatedSubtitle);
        animatedTitle.setText("");
        animatedSubtitle.setText("");
        animatedTitle.setAnimationType(AnimatedTextView.AnimationType.SCROLL_VERTICAL);
        animatedSubtitle.setAnimationType(AnimatedTextView.AnimationType.SCROLL_VERTICAL);

        // The pager calls onScrollToPage on this fragment from here on.
        viewPager.setOnPagerScrolledListener(this);

        continueImage = root.findViewById(R.id.imgContinue);
        continueImageAnimator = ValueAnimator.ofFloat(0,1);
        // This is the peak distance of the triangle below, converted to pixels once.
        final float toTranslate = UIUtils.dpToPixels(getActivity(), 18);
        // Moves the continue arrow out and back again within each cycle
        continueImageAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Folds the 0-to-1 value into a triangle that peaks at 0.5. Both 0.25 and 0.75
                // give 0.25, so with toTranslate at 18 dp the arrow sits 4.5 dp to the right, and
                // it reaches at most 9 dp halfway through each cycle.
                float delta = (float) valueAnimator.getAnimatedValue();
                delta = delta < 0.5 ? delta : (1-delta);
                float fromTranslate = 0;
                float translateX = fromTranslate + delta * (toTranslate - fromTranslate);
                continueImage.setTranslationX(translateX);
            }
        });
        continueImageAnimator.setDuration(1000);
        // A large repeat count keeps the arrow moving for about 9999 seconds at one second per
        // cycle; it is stopped explicitly on back, on login or when the view is destroyed.
        continueImageAnimator.setRepeatCount(9999);
        continueImageAnimator.start();

        root.findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginClicked();
            }
        });

        FragmentActivity activity = getActivity();
        // Hides the header only when hosted in SingleFragmentActivity. Other hosts are left as
        // they are.
        if (activity instanceof SingleFragmentActivity) {
            SingleFragmentActivity sfa = (SingleFragmentActivity) activity;
            sfa.setHeaderVisible(false);
        }

        root.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes Done through the activity's back handling instead of finishing directly.
                getActivity().onBackPressed();
            }
        });

        // Only the first dot is filled here. onScrollToPage updates the dots after that.
        ProgressDotView view = (ProgressDotView) progressLayout.getChildAt(0);
        view.setFilled(true, true);

        final ImageView animatedImg = (ImageView) root.findViewById(R.id.animatedImg);
        final View screensImage = root.findViewById(R.id.imgScreens);

        float alpha = 0f;
        float scale = 0.7f;

        // With the extra set, a static drawable replaces the layout's animated one and both images
        // start at full opacity and size, so no entrance runs.
        if (preventAnimation) {
            animatedImg.setImageResource(R.drawable.ic_animator_raptor_36);
            alpha = 1f;
            scale = 1f;
        }

        else {
            // Starts 20 dp up and left of its resting place. The delayed animation below moves it
            // back to zero offset.
            animatedImg.setTranslationY(-1 * UIUtils.dpToPixels(getActivity(), 20));
            animatedImg.setTranslationX(-1 * UIUtils.dpToPixels(getActivity(), 20));
        }

        animatedImg.setAlpha(alpha);
        animatedImg.setScaleX(scale);
        animatedImg.setScaleY(scale);

        screensImage.setAlpha(alpha);
        screensImage.setScaleY(scale);
        screensImage.setScaleX(scale);

        if (!preventAnimation) {
            // After 500 ms both images fade in and grow from 70% to full size over 1184 ms with an
            // overshoot. The runnable is posted only on this branch, where animatedImg still holds
            // the layout's drawable that is cast to AnimationDrawable.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewPropertyAnimator animator = UIUtils.animate(screensImage).alpha(1f).scaleX(1f).scaleY(1f);
                    animator.setInterpolator(new OvershootInterpolator(1.2f));
                    animator.setDuration(1184);

                    animator = UIUtils.animate(animatedImg).alpha(1f).scaleX(1f).scaleY(1f).translationX(0).translationY(0);
                    animator.setInterpolator(UIUtils.overshootInterpolator);
                    animator.setDuration(1184);

                    final AnimationDrawable animationDrawable = (AnimationDrawable) animatedImg.getDrawable();
                    // One-shot play stops on the last frame instead of looping. The isRunning
                    // check avoids restarting a sequence already playing.
                    animationDrawable.setOneShot(true);
                    if (!animationDrawable.isRunning()) {
                        animationDrawable.start();
                    }
                }
            }, 500);
        }

        return root;
    }


    @Override
    public void onScrollToPageFinished(int page) {
    }

    @Override
    public void onDestroyView() {
        // Null check covers a view torn down before onCreateView assigned the animator.
        if (continueImageAnimator != null) {
            continueImageAnimator.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onScrollToPage(int page) {
        boolean showTextAlpha;
        // Repeated reports for the page already shown return before any text change or fade
        // restarts.
        if (currentPage == page)
            return;
        currentPage = page;
        switch (page) {
            // On page 0, the text page, the animated texts are cleared so only that page's own
            // title texts show.
            case 0:
                showTextAlpha = true;
                animatedTitle.setText("");
                animatedSubtitle.setText("");
                break;

            case 1:
                showTextAlpha = false;
                animatedTitle.setText(R.string.demo_tour_homescreen);
                animatedSubtitle.setText(R.string.demo_tour_homescreen_desc);
                break;

            case 2:
                showTextAlpha = false;
                animatedTitle.setText(R.string.demo_tour_rides);
                animatedSubtitle.setText(R.string.demo_tour_rides_desc);
                break;

            case 3:
                showTextAlpha = false;
                animatedTitle.setText(R.string.demo_tour_routes);
                animatedSubtitle.setText(R.string.demo_tour_routes_desc);
                break;

            case 4:
                showTextAlpha = false;
                animatedTitle.setText(R.string.demo_tour_workouts);
                animatedSubtitle.setText(R.string.demo_tour_workouts_desc);
                break;

            case 5:
                showTextAlpha = false;
                animatedTitle.setText(R.string.demo_tour_media);
                animatedSubtitle.setText(R.string.demo_tour_media_desc);
                break;

            // Index 6, and any index past the six pages, behaves like page 0.
            case 6:
                showTextAlpha = true;
                animatedTitle.setText("");
                animatedSubtitle.setText("");
                break;

            default:
                showTextAlpha = true;
                animatedTitle.setText("");
                animatedSubtitle.setText("");
                break;
        }

        // Fades the first page's title, subtitle and background together. They are fully visible
        // on page 0 or an out-of-range page and hidden on pages 1 to 5.
        ViewPropertyAnimator animator = UIUtils.animate(lastPageTitle).alpha(showTextAlpha ? 1 :0);
        animator.setDuration(UIUtils.ANIMATION_DURATION);
        animator = UIUtils.animate(lastPageSubtitle).alpha(showTextAlpha ? 1 : 0);
        animator.setDuration(UIUtils.ANIMATION_DURATION);
        animator = UIUtils.animate(lastPageBackground).alpha(showTextAlpha ? 1 : 0);
        animator.setDuration(UIUtils.ANIMATION_DURATION);


        View childAt;
        // Dot i lights only when page equals i, so exactly one dot is filled for pages 0 to 5 and
        // none for larger indexes. The instanceof check skips any child that is not a dot.
        for (int i = 0; i < progressLayout.getChildCount(); i++) {
            childAt = progressLayout.getChildAt(i);
            if (childAt instanceof ProgressDotView) {
                ProgressDotView dot = (ProgressDotView) childAt;
                dot.setFilled(page == i, true);
            }
        }
    }

    /**
     * Cancels the arrow animation, opens the login screen with a slide-from-right transition and
     * finishes the tour so it is not left on the back stack. overridePendingTransition follows
     * startActivity so it applies to this switch.
     */
    private void loginClicked() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        continueImageAnimator.cancel();
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        activity.finish();
    }

    /**
     * Appends one 8 dp circle with 4 dp margins on each side, using the same disabled colour for
     * stroke and fill, then re-measures progressLayout within screen bounds. Without an attached
     * activity it adds nothing, so fewer dots than pages are created.
     */
    private void addDot() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        ProgressDotView dotView = new ProgressDotView(activity);
        int size = UIUtils.dpToPixels(activity, 8);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(size, size);
        dotParams.rightMargin = dotParams.leftMargin = size / 2;
        int strokeColor = activity.getResources().getColor(R.color.phoneDisabledColor);
        int fillColor = strokeColor;
        dotView.setStrokeColor(strokeColor);
        dotView.setFillColor(fillColor);
        dotView.setStrokeWidth(UIUtils.dpToPixels(activity, 1));
        dotView.setLayoutParams(dotParams);
        progressLayout.addView(dotView);

        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        progressLayout.measure(
                View.MeasureSpec.makeMeasureSpec(
                        displayMetrics.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(
                        displayMetrics.heightPixels, View.MeasureSpec.AT_MOST)
        );
    }

    /**
     * Builds a screen-wide image page whose height is 1.57 times the width less two 8 dp margins.
     * If 8 dp converts to 24 px on a 1080 px screen, the height is (1080 - 48) * 1.57 = 1620.24,
     * truncated to 1620. It also adds the matching progress dot.
     */
    private View createImage(int resId) {
        ImageView image = new ImageView(getContext());
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = (int) ((width - 2 * UIUtils.dpToPixels(getActivity(), 8)) * 1.57f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.gravity = Gravity.TOP;
        image.setLayoutParams(params);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageResource(resId);
        addDot();
        return image;
    }
}
