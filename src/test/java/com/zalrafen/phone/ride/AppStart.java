package com.zalrafen.phone.ride;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.standin.glasses.GlassesStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the app in Robolectric as the phone's launcher would (the
 * manifest's launcher activity, with PhoneApplication), follows the activities it starts, lets the
 * screen settle, saves it as target/screenshots/start.png and prints the texts on it.
 * Run: mvn -q -B test -Dtest=AppStart (-Dserver.url=http://127.0.0.1:8080 for the backend stand-in)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = AppStart.App.class)
public class AppStart {

    /** PhoneApplication, pointed by the ZalrafenBaseUrl setting at the server given by -Dserver.url. */
    public static class App extends PhoneApplication {
        @Override
        public void onCreate() {
            // Written before super.onCreate so start-up code reading the setting sees it; without
            // -Dserver.url the stored setting is left as it is.
            if (System.getProperty("server.url") != null) {
                ZalrafenApi.updateSharedPreferences(this, ZalrafenApi.PREFERENCES_BASE_URL, System.getProperty("server.url"));
            }
            super.onCreate();
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // The first activity the manifest marks as launcher is used.
        launcher.setClassName(app, found.get(0).activityInfo.name);
        System.out.println("Launcher activity: " + launcher.getComponent().getClassName());

        installContentProviders(app);
        installMapsStandIn();
        if (Boolean.getBoolean("glasses.standin")) {
            // the glasses stand-in switched on next to the phone (-Dglasses.standin=true)
            GlassesStandIn.attach(app);
        }
        Activity top = startActivity(launcher);
        // The activities that start-up opens on top, as the system would start them.
        Intent next;
        // Robolectric records startActivity calls without running them; each is built here so the
        // last one started becomes the screen captured.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("Started: " + next.getComponent().getClassName());
            top = startActivity(next);
        }
        // Runs main-looper tasks posted up to 3 s ahead, such as delayed UI updates, before the
        // capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        View screen = top.getWindow().getDecorView();
        // The size comes from the decor view as laid out by setup for the configured qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/start.png");
        // Creates target/screenshots when it doesn't exist yet, so the first run can write the
        // file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + top.getClass().getSimpleName() + " saved to " + file.getAbsolutePath());
        System.out.println("Texts on the screen:");
        printTexts(screen);
    }

    /**
     * A phone creates the content providers of the manifest when it starts the app's process
     * (the Facebook SDK initialises itself in one); Robolectric does not, so this does.
     */
    @SuppressWarnings("unchecked")
    public static void installContentProviders(Application app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        for (ProviderInfo provider : info.providers) {
            // Created with the manifest's ProviderInfo, so each provider gets its authority and
            // metadata as on a phone.
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    /**
     * Google Play services, which sets up the maps' marker factory on a phone, is not on this host:
     * the factory gets a plain stand-in, so the screens that make markers (the route/ride map) run.
     */
    public static void installMapsStandIn() throws Exception {
        for (Method set : BitmapDescriptorFactory.class.getMethods()) {
            Class<?>[] types = set.getParameterTypes();
            // Methods with a single interface parameter take the factory's delegate; invoke with
            // null needs them static, and every call on the proxy returns a non-null wrapper.
            if (types.length == 1 && types[0].isInterface()) {
                set.invoke(null, Proxy.newProxyInstance(types[0].getClassLoader(), types, (proxy, method, args) -> ObjectWrapper.wrap(method)));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity startActivity(Intent intent) throws ClassNotFoundException {
        // Built with the intent itself, so the activity sees its extras.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        // Hidden views and everything under them are left out.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
