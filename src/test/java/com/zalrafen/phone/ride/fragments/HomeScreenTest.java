package com.zalrafen.phone.ride.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.content.Intent;
import com.zalrafen.phone.ride.activities.SingleFragmentActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrafen.phone.ride.AppStart;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.HomeScreenActivity;
import com.zalrafen.phone.ride.bt.service.GlassesTestSupport;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.ZalrafenApiAccountTest;
import com.zalrafen.standin.glasses.GlassesStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = ZalrafenApiAccountTest.App.class)
public class HomeScreenTest {
    GlassesStandIn glasses;

    @After
    public void tearDown() {
        GlassesTestSupport.stopApp(glasses);
        ZalrafenApiAccountTest.App.server.stop();
    }

    @Test
    public void home() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.installContentProviders(app);
        glasses = GlassesTestSupport.switchOnGlasses(app);
        ZalrafenApi.registerWithEmail(app, "ann@example.org", "secret", "Ann", "Lee", null);
        GlassesTestSupport.settleUntil(() -> ZalrafenApi.isLoggedIn(app), 10000);
        EvsPhonePreferencesManager p = EvsPhonePreferencesManager.getInstance();
        p.putString(EvsPhonePreferencesManager.Keys.CONNECT_BLUETOOTH, glasses.device.getAddress());
        p.putString(EvsPhonePreferencesManager.Keys.CONNECT_BLUETOOTH_NAME, glasses.device.getName());
        p.putBoolean(EvsPhonePreferencesManager.Keys.FIRST_TIME_SETUP, false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        GlassesTestSupport.settleUntil(() -> glasses.isLinked(), 15000);
        GlassesTestSupport.settleUntil(() -> false, 3000);
        shot(home.get().getWindow().getDecorView(), "home");
        print(home.get().getWindow().getDecorView(), "");
        View w = home.get().findViewById(R.id.minimizedDashboard);
        w.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        w.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        GlassesTestSupport.settleUntil(() -> false, 500);
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("STARTED " + next + " " + next.getExtras());
        ActivityController<SingleFragmentActivity> dash = Robolectric.buildActivity(SingleFragmentActivity.class, next).setup();
        GlassesTestSupport.settleUntil(() -> false, 3000);
        shot(dash.get().getWindow().getDecorView(), "dashboard");
        print(dash.get().getWindow().getDecorView(), "");
        home.get().findViewById(R.id.btnMenu).performClick();
        GlassesTestSupport.settleUntil(() -> false, 500);
        android.widget.ListView menu = home.get().findViewById(R.id.menuList);
        menu.performItemClick(menu.getChildAt(2), 2, 2);
        GlassesTestSupport.settleUntil(() -> false, 500);
        next = shadowOf(app).getNextStartedActivity();
        System.out.println("STARTED " + next + " " + next.getExtras());
        ActivityController<SingleFragmentActivity> settings = Robolectric.buildActivity(SingleFragmentActivity.class, next).setup();
        GlassesTestSupport.settleUntil(() -> false, 2000);
        shot(settings.get().getWindow().getDecorView(), "settings");
        print(settings.get().getWindow().getDecorView(), "");
    }

    static void shot(View screen, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void print(View view, String indent) {
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + " vis=" + view.isShown() + " a=" + view.getAlpha()
                + " [" + loc[0] + "," + loc[1] + " " + view.getWidth() + "x" + view.getHeight() + "]"
                + (view instanceof TextView ? " '" + ((TextView) view).getText() + "'" : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
