package com.zalrafen.phone.ride.fragments;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import com.zalrafen.phone.ride.AppStart;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.LoginActivity;
import com.zalrafen.phone.ride.activities.SingleFragmentActivity;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.widgets.PagerHorizontalScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The demo tour that the login screen opens, its pages and ways back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DemoTourTest {

    @Before
    public void framesWithTheClock() {
        // the tour's arrow repeats for hours: its frames run only as the clock moves on
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void framesAsBefore() {
        ShadowChoreographer.setPaused(false);
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static AppDemoTourFragment openTour(Application app) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle();
        login.findViewById(R.id.btnDemoTour).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        SingleFragmentActivity tour = Robolectric.buildActivity(SingleFragmentActivity.class, started).setup().get();
        settle();
        return (AppDemoTourFragment) tour.getSupportFragmentManager().findFragmentById(R.id.contentView);
    }

    /** A finger down where the pager stands, a drag to the other scroll position, and up. */
    static void swipe(PagerHorizontalScrollView pager, int from, int to) {
        pager.scrollTo(from, 0);
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pager.scrollTo(to, 0);
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    public void tourPagesSeeMoreAndBothWaysBackToLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.installContentProviders(app);
        AppDemoTourFragment tour = openTour(app);

        assertEquals(6, tour.paginationLayout.getChildCount());
        tour.viewPager.setCurrentPage(2);
        settle();
        assertEquals(app.getString(R.string.demo_tour_rides), tour.animatedTitle.text);

        // two quick swipes back from the home page, the second before the first has settled on
        // the first page, then one forward: the home page again
        tour.viewPager.setCurrentPage(1);
        settle();
        int width = tour.viewPager.getWidth();
        swipe(tour.viewPager, width, width / 2);
        swipe(tour.viewPager, width / 2, 0);
        swipe(tour.viewPager, 0, width / 2);
        settle();
        assertEquals(app.getString(R.string.demo_tour_homescreen), tour.animatedTitle.text);
        tour.getView().findViewById(R.id.btnSeeMoreLink).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.nevabroil.example", browser.getDataString());

        // "Login" opens the login screen in its place
        tour.getView().findViewById(R.id.btnLogin).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tour.getActivity().isFinishing());

        // Back closes the tour over the login screen, and the app's log and managers go on
        AppDemoTourFragment again = openTour(app);
        again.getActivity().onBackPressed();
        settle();
        assertTrue(again.getActivity().isFinishing());
        assertTrue(PhoneLog.getInstance().running);
        assertFalse(((com.zalrafen.phone.ride.managers.BaseManager) ManagerFactory.glassesManager).isDestroyed());
    }
}
