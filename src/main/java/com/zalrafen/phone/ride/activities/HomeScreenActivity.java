package com.zalrafen.phone.ride.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrafen.phone.ride.AboutFragment;
import com.zalrafen.phone.ride.BaseFragment;
import com.zalrafen.phone.ride.BugReportActivity;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.ZalrafenFragment;
import com.zalrafen.phone.ride.adapters.MainDrawerAdapter;
import com.zalrafen.phone.ride.fragments.HomeScreenFragment;
import com.zalrafen.phone.ride.fragments.RideScreensFragment;
import com.zalrafen.phone.ride.fragments.SettingsTabbedFragment;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAAction;
import com.zalrafen.phone.ride.utils.analytics.PhoneGACategory;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAManager;
import com.zalrafen.phone.ride.utils.analytics.PhoneGALabel;
import com.zalrafen.phone.ride.widgets.MenuSliderView;

/**
 * The launcher. On a fresh start it sends a user who is not signed in to the login screen and a
 * user whose set-up is not done to the initial set-up, and stays below them. It hosts the home
 * screen with the side menu, and the screens that displayFragment shows in place (media).
 */
public class HomeScreenActivity extends BaseActivity implements MenuSliderView.ViewDraggedListener, AdapterView.OnItemClickListener {
    public static final String TAG = "HomeScreenActivity";

    /**
     * The menu entries; the position in this array is the position in the list.
     */
    public static final MainDrawerAdapter.MenuItem[] MENU_ITEMS = {
            new MainDrawerAdapter.MenuItem(R.string.menu_profile, R.drawable.ic_menu_profile),
            new MainDrawerAdapter.MenuItem(R.string.ride_screens, R.drawable.ic_menu_ride_screens),
            new MainDrawerAdapter.MenuItem(R.string.menu_settings, R.drawable.ic_menu_settings),
            new MainDrawerAdapter.MenuItem(R.string.menu_about, R.drawable.ic_menu_about),
            new MainDrawerAdapter.MenuItem(R.string.menu_bug_report, R.drawable.ic_menu_bug_report),
    };

    /**
     * Bound to the main looper; displayFragment posts its activity start here so it runs after the
     * caller returns.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public View contentView;
    public View menuLayout;
    public MenuSliderView menuSlider;
    public boolean menuOpen;

    /**
     * Where a fresh start has to go first, or null for the home screen itself.
     */
    public static Class<? extends BaseActivity> startUpActivity(Context context) {
        // Sign-in is checked first; set-up is looked at only for a signed-in user.
        if (!ZalrafenApi.isLoggedIn(context)) {
            return LoginActivity.class;
        }
        EvsPhonePreferencesManager preferences = EvsPhonePreferencesManager.getInstance();
        // FIRST_TIME_SETUP defaults to true, so a device with no stored flag counts as not set up,
        // as does one with no configured glasses.
        boolean setUpNotFinished = preferences.getBoolean(EvsPhonePreferencesManager.Keys.FIRST_TIME_SETUP, true)
                || preferences.getBoolean(EvsPhonePreferencesManager.Keys.REQUIRE_INIT_FINISH, false)
                || !ManagerFactory.glassesManager.hasConfiguredGlasses();
        // While set-up is already in progress null comes back, so no second set-up screen is
        // opened over the first.
        if (setUpNotFinished && !preferences.getBoolean(EvsPhonePreferencesManager.Keys.INITIAL_SETUP_IN_PROGRESS, false)) {
            return InitialSetupActivity.class;
        }
        return null;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);

        contentView = findViewById(R.id.contentView);
        menuLayout = findViewById(R.id.menuLayout);
        menuSlider = findViewById(R.id.menuSlider);
        menuSlider.setViewDraggedListener(this);
        ListView menuList = findViewById(R.id.menuList);
        menuList.setAdapter(new MainDrawerAdapter(this, MENU_ITEMS));
        menuList.setOnItemClickListener(this);

        // On recreation the fragment manager restores the home fragment and pushed screens itself,
        // and the start-up screens are not opened again.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contentView, new HomeScreenFragment(), HomeScreenFragment.TAG)
                    .commit();

            // This activity is not finished, so leaving login or set-up comes back to the home
            // fragment added above.
            Class<? extends BaseActivity> next = startUpActivity(this);
            if (next != null) {
                PhoneLog.i(this, TAG, "Start-up: " + next.getSimpleName());
                startActivity(new Intent(this, next));
            } else {
                // Only reached when no start-up screen opens; a fragmentTag on that launch intent
                // is then not shown.
                showFragmentFromIntent(getIntent());
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls, such as displayFragment with showHere, return this newest intent.
        setIntent(intent);
        showFragmentFromIntent(intent);
    }

    /**
     * A fragmentTag extra (as from the storage screen's download link) shows that screen here.
     */
    private void showFragmentFromIntent(Intent intent) {
        String tag = intent.getStringExtra(SingleFragmentActivity.EXTRA_FRAGMENT_TAG);
        if (tag != null) {
            closeMenu();
            // The in and out extras become the pop animations; the screen itself enters and the
            // home leaves with none (0).
            showFragment(tag, 0, 0,
                    intent.getIntExtra(SingleFragmentActivity.EXTRA_ANIMATE_IN, 0),
                    intent.getIntExtra(SingleFragmentActivity.EXTRA_ANIMATE_OUT, 0));
        }
    }

    private void showFragment(String tag, int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim) {
        BaseFragment fragment = SingleFragmentActivity.createFragment(tag);
        // An unknown tag is logged and the current screen stays.
        if (fragment == null) {
            PhoneLog.e(this, TAG, "No fragment for tag " + tag);
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim)
                .replace(R.id.contentView, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * Opens the screen of the tag in a SingleFragmentActivity. The start is posted, so extras that
     * the caller puts on the returned intent still go with it.
     */
    public Intent displayFragment(String tag, int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim) {
        final Intent intent = new Intent(this, SingleFragmentActivity.class);
        intent.putExtra(SingleFragmentActivity.EXTRA_FRAGMENT_TAG, tag);
        // Only the pop animations travel with the intent, for the new screen to use when it
        // closes; enter and exit are applied below.
        intent.putExtra(SingleFragmentActivity.EXTRA_ANIMATE_IN, popEnterAnim);
        intent.putExtra(SingleFragmentActivity.EXTRA_ANIMATE_OUT, popExitAnim);
        final int enter = enterAnim;
        final int exit = exitAnim;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The activity may have started finishing between the call and the post; then
                // nothing opens.
                if (isFinishing()) {
                    return;
                }
                startActivity(intent);
                overridePendingTransition(enter, exit);
            }
        });
        return intent;
    }

    /**
     * With showHere the screen replaces the home screen inside this activity (Back brings home
     * back) instead of opening in a SingleFragmentActivity.
     */
    public Intent displayFragment(String tag, int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim, boolean showHere) {
        if (!showHere) {
            return displayFragment(tag, enterAnim, exitAnim, popEnterAnim, popExitAnim);
        }
        showFragment(tag, enterAnim, exitAnim, popEnterAnim, popExitAnim);
        // The activity's own intent comes back so callers get an Intent either way.
        return getIntent();
    }

    public boolean isRightToLeftApplication() {
        return UIUtils.isRightToLeftApplication(this);
    }

    // ------------------------------------------------------------------------------------------
    // Side menu: the content slides aside to show the menu below it; while it is open the slider
    // lies over the content and drags or taps it back.
    // ------------------------------------------------------------------------------------------

    private int openTranslation() {
        // Zero before the menu is laid out, in which case opening moves nothing.
        int width = menuLayout.getWidth();
        // In a right-to-left layout the content slides left instead of right.
        return isRightToLeftApplication() ? -width : width;
    }

    public void toggleMenu() {
        if (menuOpen) {
            closeMenu();
        } else {
            openMenu();
        }
    }

    public void openMenu() {
        menuOpen = true;
        menuLayout.setVisibility(View.VISIBLE);
        menuSlider.setVisibility(View.VISIBLE);
        moveContentTo(openTranslation());
    }

    public void closeMenu() {
        // Repeated closes return here and do not restart the animation.
        if (!menuOpen) {
            return;
        }
        menuOpen = false;
        // The slider goes at once while the content slides back, so touches reach the content
        // again.
        menuSlider.setVisibility(View.GONE);
        moveContentTo(0);
    }

    private void moveContentTo(float translationX) {
        // setListener(null) clears a listener an earlier animation on the same view may have left.
        UIUtils.animate(contentView).translationX(translationX).setDuration(UIUtils.ANIMATION_DURATION).setListener(null);
        // The slider moves with the content so it keeps covering it.
        UIUtils.animate(menuSlider).translationX(translationX).setDuration(UIUtils.ANIMATION_DURATION).setListener(null);
    }

    @Override
    public void dragStarted() {
    }

    @Override
    public void dragged(int translationX) {
        // The content follows the finger between closed and open.
        int open = openTranslation();
        // Clamped between closed (0) and open. Example with a 300 px menu: 350 gives 300 and -20
        // gives 0; right-to-left, open is -300, so -350 gives -300 and 20 gives 0.
        float clamped = open > 0 ? Math.max(0, Math.min(open, translationX)) : Math.min(0, Math.max(open, translationX));
        contentView.setTranslationX(clamped);
    }

    /**
     * Example with a 300 px menu: let go at 120 px it closes, at 150 or more it opens.
     */
    @Override
    public void dragEnded() {
        // Released past half way it closes, else it opens again.
        if (Math.abs(contentView.getTranslationX()) < Math.abs(openTranslation()) / 2f) {
            closeMenu();
        } else {
            openMenu();
        }
    }

    @Override
    public void onClick() {
        closeMenu();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        closeMenu();
        // Dispatch is by string resource, so reordering MENU_ITEMS needs no change here.
        switch (MENU_ITEMS[position].stringResource) {
            case R.string.menu_profile:
                displayFragment(ZalrafenFragment.TAG, R.anim.enter_from_bottom, R.anim.scale_down, R.anim.scale_up, R.anim.exit_to_bottom);
                PhoneGAManager.triggerAction(PhoneGACategory.home, PhoneGALabel.profile, PhoneGAAction.button_tapped);
                break;
            case R.string.ride_screens:
                displayFragment(RideScreensFragment.TAG, R.anim.enter_from_bottom, R.anim.scale_down, R.anim.scale_up, R.anim.exit_to_bottom);
                break;
            case R.string.menu_settings:
                displayFragment(SettingsTabbedFragment.TAG, R.anim.enter_from_bottom, R.anim.scale_down, R.anim.scale_up, R.anim.exit_to_bottom);
                PhoneGAManager.triggerAction(PhoneGACategory.home, PhoneGALabel.settings, PhoneGAAction.button_tapped);
                break;
            case R.string.menu_about:
                displayFragment(AboutFragment.TAG, R.anim.enter_from_bottom, R.anim.scale_down, R.anim.scale_up, R.anim.exit_to_bottom);
                PhoneGAManager.triggerAction(PhoneGACategory.home, PhoneGALabel.about, PhoneGAAction.button_tapped);
                break;
            case R.string.menu_bug_report:
                // The bug report opens as its own activity, not through displayFragment.
                startActivity(new Intent(this, BugReportActivity.class));
                PhoneGAManager.triggerAction(PhoneGACategory.home, PhoneGALabel.bug_report, PhoneGAAction.button_tapped);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open menu before anything else handles it.
        if (menuOpen) {
            closeMenu();
            return;
        }
        super.onBackPressed();
    }

    /**
     * The home screen asks to turn Bluetooth on through this activity, so its result is handed on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment home = getSupportFragmentManager().findFragmentByTag(HomeScreenFragment.TAG);
        // Codes of requests that fragments made themselves carry the fragment index above 16 bits
        // and were handed to that fragment by super already.
        if (home != null && (requestCode & 0xffff0000) == 0) {
            // Example: a fragment asking with code 5 arrives as 0x00010005 and does not get here;
            // a plain 5 from this activity does.
            home.onActivityResult(requestCode, resultCode, data);
        }
    }
}
