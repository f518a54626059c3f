/*
 * Runs the sign-in screen: a home panel with Facebook, Google and email buttons, and two copies of
 * one form layout, one for registration and one for email sign-in, all stacked in one content
 * view. Each panel is wrapped in an IAnimator. setActiveAnimator slides the current panel out and
 * the next one in, cross-fades two background images and swaps the title. Every login path first
 * requires the terms checkbox, then shows a blurred progress overlay and sends credentials or a
 * token to ZalrafenApi with the shared callback field. Success updates the glasses with the web
 * user data, may open initial setup and finishes the activity; failure shows the error text and
 * hides the progress overlay.
 */
package com.zalrafen.phone.ride.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrafen.phone.ride.BaseFragment;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.InitialSetupActivity;
import com.zalrafen.phone.ride.activities.SingleFragmentActivity;
import com.zalrafen.phone.ride.data.server.LegalItem;
import com.zalrafen.phone.ride.data.server.LegalType;
import com.zalrafen.phone.ride.managers.EvsLoginManager;
import com.zalrafen.phone.ride.managers.IEvsLoginManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.managers.VibrateManager;
import com.zalrafen.phone.ride.utils.BlurBuilder;
import com.zalrafen.phone.ride.utils.Callback;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.PhoneToast;
import com.zalrafen.phone.ride.utils.TapCounter;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAAction;
import com.zalrafen.phone.ride.utils.analytics.PhoneGACategory;
import com.zalrafen.phone.ride.utils.analytics.PhoneGALabel;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAManager;
import com.zalrafen.phone.ride.widgets.AnimatedTextView;
import com.zalrafen.phone.ride.widgets.CustomProgressBar;
import com.facebook.FacebookException;

/**
 * Generic login fragment
 * connects the various login managers (Facebook, Google, etc) to the server,
 * displays progress and failure indicators in all relevant details
 */
public class LoginNativeFragment extends BaseFragment implements EvsLoginManager.LoginListener {
    /**
     * Log tag used when receivedUserData opens initial setup.
     */
    public static final String TAG = "LoginNativeFragment";

    /**
     * Drives one copy of the form layout. The createAccount flag makes it the registration form
     * (name fields shown, create button) or the email sign-in form (name fields and the
     * already-have-account row hidden). The fragment builds two of these over separate inflations
     * of the same layout.
     */
    private class LoginNativeRegisterAnimator implements IAnimator {

        public final ViewGroup layout;
        /**
         * Chooses the button text, title, background and which ZalrafenApi call createOrSignIn
         * makes; only the constructor sets it in the shown code.
         */
        public boolean createAccount;

        public float initialTransX;
        public float initialTransY;

        // UI Elements
        public final Context context;
        /**
         * Hidden, together with both name rows, when the form is in sign-in mode.
         */
        public final View alreadyHaveAccountLayout;
        public final View emailContainer;
        public final View passwordContainer;
        public final View firstNameContainer;
        public final View lastNameContainer;

        public EditText emailEdit;
        public TextView firstNameText;
        public TextView lastNameText;
        public TextView passwordText;
        public FrameLayout actionButtonContainer;
        public TextView actionButton;

        public LoginNativeRegisterAnimator(Context context, ViewGroup layout, boolean createAccount) {

            this.context = context;
            this.createAccount = createAccount;
            this.layout = layout;

            // Views are looked up inside this form's own layout, so the two instances never share
            // widgets even though their ids are the same.
            emailEdit = (EditText) UIUtils.findViewById(layout, R.id.txtEmail);
            firstNameText = (TextView) UIUtils.findViewById(layout, R.id.txtFirstName);
            lastNameText = (TextView) UIUtils.findViewById(layout, R.id.txtLastName);
            passwordText = (TextView) UIUtils.findViewById(layout, R.id.txtPassword);
            actionButtonContainer = (FrameLayout) UIUtils.findViewById(layout, R.id.btnCreateOrLogin);
            actionButton = (TextView) UIUtils.findViewById(layout, R.id.txtButton);

            alreadyHaveAccountLayout = UIUtils.findViewById(layout, R.id.layoutAlreadyHaveAccount);

            firstNameContainer = UIUtils.findViewById(layout, R.id.containerFirstName);
            lastNameContainer = UIUtils.findViewById(layout, R.id.containerLastName);
            emailContainer = UIUtils.findViewById(layout, R.id.containerEmail);
            passwordContainer = UIUtils.findViewById(layout, R.id.containerPassword);

            actionButton.setText(createAccount ? R.string.create_account : R.string.sign_in);

            if (!createAccount) {
                // if we're not doing registration on this form, hide unnecessary elements
                firstNameContainer.setVisibility(View.GONE);
                lastNameContainer.setVisibility(View.GONE);
                alreadyHaveAccountLayout.setVisibility(View.GONE);
            }

            // The form layout may not contain this button, so the lookup is null-checked; when it
            // is present, it switches the fragment to the sign-in form.
            Button emailLogin = (Button) UIUtils.findViewById(layout, R.id.emailLoginButton);

            if (emailLogin != null) {
                emailLogin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setActiveAnimator(signinAnimator);
                    }
                });
            }

            // The action button reads the fields and calls the server through createOrSignIn.
            actionButtonContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createOrSignIn();
                }
            });
        }

        /**
         * Slides each non-null view back to translation 0 with a growing start delay. Nulls are
         * skipped and use up no delay slot, so the five form rows in animateIn start at 50, 150,
         * 250, 350 and 450 ms.
         */
        private void animateViewsIn(View... views) {
            int offset = 50;
            for (int i = 0; i < views.length; i++) {
                if (views[i] != null) {
                    UIUtils.animate(views[i])
                           .translationX(0)
                           .setStartDelay(offset)
                           .setDuration(UIUtils.ANIMATION_DURATION)
                           .setInterpolator(new DecelerateInterpolator());
                    offset += 100;
                }
            }
        }

        /**
         * Slides each non-null view off the right edge, each one ANIMATION_ITEM_DELAY later than
         * the one before: the first leaves at once, the second after one item delay, and so on.
         */
        private void animateViewsOut(View... views) {
            int offset = 0;
            for (int i = 0; i < views.length; i++) {
                if (views[i] != null) {
                    moveOutOfScreen(views[i], true, offset);
                    offset += UIUtils.ANIMATION_ITEM_DELAY;
                }
            }
        }

        /**
         * The terms check comes first, so without the checkbox the row only shakes and nothing is
         * sent.
         */
        private void createOrSignIn() {
            if (!isAgreedToTerms()) {
                showAgreeToTermsIndication();
                return;
            }

            // The overlay goes up before the request. The callback's success and failure paths
            // take it down again, and so does the offline branch, through showErrorField.
            showProgress();

            if (createAccount) {
                String email = emailEdit.getText().toString();
                String password = passwordText.getText().toString();
                String firstName = firstNameText.getText().toString();
                String lastName = lastNameText.getText().toString();
                // The fragment-level flag tells the shared callback which failure message to use.
                // Registration sends without a connectivity check; only sign-in checks first.
                LoginNativeFragment.this.createAccount = true;
                ZalrafenApi.registerWithEmail(context, email, password, firstName, lastName, callback);
            } else {
                String email = emailEdit.getText().toString();
                String password = passwordText.getText().toString();
                if (ManagerFactory.networkManager.hasInternetConnection()) {
                    LoginNativeFragment.this.createAccount = false;
                    ZalrafenApi.loginWithEmail(context, email, password, callback);
                } else {
                    // Offline: any old error fades out, then the field slides back in; if the
                    // field is not visible the callback runs at once. The no-connection text is
                    // set straight after this call on the same thread, so it is in place either
                    // way.
                    hideErrorField(true, new Callback<Void>() {
                        @Override
                        public void onSuccess(Void value) {
                            showErrorField();
                        }
                    });
                    errorTextView.setText(R.string.no_internet_connection);
                }
            }
        }

        /**
         * Parks the view one screen width to the right, either animated from where it is or
         * instantly. It uses the fragment's context rather than the form's stored one and reads
         * widthPixels on every call.
         */
        private void moveOutOfScreen(View view, boolean animate, int startDelay) {
            if (view == null)
                return;

            Context context = getContext();

            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            if (animate) {
                UIUtils.animate(view)
                       .setDuration(UIUtils.ANIMATION_DURATION)
                       .setStartDelay(startDelay)
                       .translationX(displayMetrics.widthPixels);
            } else {
                view.setTranslationX(displayMetrics.widthPixels);
            }
        }

        @Override
        public void animateIn(IAnimator from) {

            // Snapping everything off screen first makes each entry slide in from the right,
            // wherever the views were left.
            moveOutOfScreen(firstNameContainer, false, 0);
            moveOutOfScreen(lastNameContainer, false, 0);
            moveOutOfScreen(emailContainer, false, 0);
            moveOutOfScreen(passwordContainer, false, 0);
            moveOutOfScreen(actionButtonContainer, false, 0);

            animateViewsIn(
                    firstNameContainer,
                    lastNameContainer,
                    emailContainer,
                    passwordContainer,
                    actionButtonContainer
            );

            // The layout is made visible before its fade so the fade can be seen.
            // setListener(null) replaces the end listener that animateOut sets on this layout, so
            // a finished fade-in does not hide it.
            layout.setVisibility(View.VISIBLE);
            UIUtils.animate(layout)
                   .setDuration(UIUtils.ANIMATION_DURATION)
                   .alpha(1)
                   .setListener(null);
        }

        @Override
        public void animateOut() {
            animateViewsOut(
                    firstNameContainer,
                    lastNameContainer,
                    emailContainer,
                    passwordContainer,
                    actionButtonContainer
            );

            // Once faded, the layout becomes INVISIBLE rather than GONE, so the form still takes
            // part in layout; the home panel uses GONE.
            UIUtils.animate(layout)
                   .setDuration(UIUtils.ANIMATION_DURATION)
                   .alpha(0)
                   .setListener(new AnimatorListenerAdapter() {
                       @Override
                       public void onAnimationEnd(Animator animation) {
                           layout.setVisibility(View.INVISIBLE);
                       }
                   });
        }

        @Override
        public int getBackgroundDrawable() {
            // The register and sign-in forms use different backgrounds, and setActiveAnimator
            // cross-fades to the chosen one.
            return createAccount ? R.drawable.bg_image_menu : R.drawable.bg_image_menu_2;
        }

        @Override
        public int getTitle() {
            return createAccount ? R.string.create_account : R.string.sign_in;
        }

        /**
         * Instant, with no animation; onCreateView uses it to set the starting state.
         */
        @Override
        public void setVisible(boolean visible) {
            layout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Wraps the home panel. Its three buttons slide off to the left when it leaves and back when
     * it returns, while the email forms come and go on the right.
     */
    private class LoginNativeHomeAnimator implements IAnimator {
        public final ViewGroup layout;

        public final View createAccountButton;
        public final View googleButton;
        public final View facebookButton;


        /**
         * Plain lookups in the home layout with no null checks, so the layout must contain all
         * three ids or animateIn passes a null to UIUtils.animate.
         */
        public LoginNativeHomeAnimator(ViewGroup layout) {
            this.layout = layout;
            facebookButton = layout.findViewById(R.id.btnFacebookLogin);
            googleButton = layout.findViewById(R.id.googleLoginButton);
            createAccountButton = layout.findViewById(R.id.emailRegisterButton);
        }

        @Override
        public void animateIn(IAnimator from) {
            // Buttons come back from off-left in order: Facebook at once, Google after one item
            // delay, create-account after two.
            layout.setVisibility(View.VISIBLE);
            UIUtils.animate(layout)
                   .setDuration(UIUtils.ANIMATION_DURATION)
                   .alpha(1)
                   .setListener(null);

            UIUtils.animate(facebookButton)
                   .setDuration(UIUtils.ANIMATION_DURATION)
                   .translationX(0);

            UIUtils.animate(googleButton)
                   .setStartDelay(UIUtils.ANIMATION_ITEM_DELAY)
                   .setDuration(UIUtils.ANIMATION_DURATION)
                   .translationX(0);

            UIUtils.animate(createAccountButton)
                   .setStartDelay(UIUtils.ANIMATION_ITEM_DELAY * 2)
                   .setDuration(UIUtils.ANIMATION_DURATION)
                   .translationX(0);
        }

        @Override
        public void animateOut() {
            // With no context, as when the fragment is detached, nothing animates and the panel
            // stays as it is.
            Context context = getContext();
            if (context == null)
                return;

            // Each button moves by a negative full screen width, just past the left edge,
            // staggered the same way as in animateIn.
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

            UIUtils.animate(facebookButton)
                   .setDuration(UIUtils.ANIMATION_DURATION)
                   .translationX(-1 * displayMetrics.widthPixels);

            UIUtils.animate(googleButton)
                   .setStartDelay(UIUtils.ANIMATION_ITEM_DELAY)
                   .setDuration(UIUtils.ANIMATION_DURATION)
                   .translationX(-1 * displayMetrics.widthPixels);

            UIUtils.animate(createAccountButton)
                   .setStartDelay(UIUtils.ANIMATION_ITEM_DELAY * 2)
                   .setDuration(UIUtils.ANIMATION_DURATION)
                   .translationX(-1 * displayMetrics.widthPixels);

            UIUtils.animate(layout)
                   .setDuration(UIUtils.ANIMATION_DURATION)
                   .alpha(0)
                   .setListener(new AnimatorListenerAdapter() {
                       @Override
                       public void onAnimationEnd(Animator animation) {
                           // GONE here, unlike the forms' INVISIBLE.
                           layout.setVisibility(View.GONE);
                       }
                   });
        }

        @Override
        public void setVisible(boolean visible) {
            layout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getBackgroundDrawable() {
            return R.drawable.bg_image_menu_1;
        }

        @Override
        public int getTitle() {
            return R.string.gs_welcome_title;
        }
    }

    /**
     * The contract setActiveAnimator works through: a title and a background per panel, animations
     * to enter and leave, and an instant visibility switch.
     */
    private interface IAnimator {
        int getBackgroundDrawable();

        int getTitle();

        void animateIn(IAnimator from);

        void animateOut();

        void setVisible(boolean visible);
    }

    /**
     * The panel now shown. It stays null until the first switch, and both onBackPressed and
     * setActiveAnimator treat null as the home panel.
     */
    public IAnimator activeAnimator;

    public CustomProgressBar progressBar;
    public TextView errorTextView;
    public ImageView blurView;
    public CheckBox agreeCheckbox;
    public ImageButton backButton;

    public ImageView firstBackgroundImage;
    public ImageView secondBackgroundImage;
    /**
     * Whichever of the two background views is showing; setActiveAnimator fades the other one in
     * and then moves this reference to it.
     */
    public ImageView activeImageView;
    public AnimatedTextView titleView;
    public View loginLayout;
    public View progressLayout;

    public LoginNativeHomeAnimator homeAnimator;
    public LoginNativeRegisterAnimator registerAnimator;
    public LoginNativeRegisterAnimator signinAnimator;

    /**
     * Read from ManagerFactory when the fragment is created. The button handlers log in through
     * it, while listener registration and the Facebook id refresh call ManagerFactory.loginManager
     * directly.
     */
    public IEvsLoginManager loginManager = ManagerFactory.loginManager;

    /**
     * Flipped by ten logo taps; starts false each time the fragment is created, whatever base URL
     * is in use.
     */
    public boolean overrideStaging;
    public TapCounter tapCounter;
    /**
     * Set by createOrSignIn before each email request and read by the callback's failure path to
     * pick the message. Social logins leave it at its last value, which is false by default.
     */
    public boolean createAccount;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The panels are inflated with the root view as parent so their layout parameters resolve,
        // but they are not attached; they are added to contentView further down.
        View view = inflater.inflate(R.layout.fragment_login_native, container, false);

        LayoutInflater inflater1 = LayoutInflater.from(getActivity());

        @LayoutRes int layoutId = R.layout.fragment_login_native_home;
        ViewGroup homeLayout = (ViewGroup) inflater1.inflate(layoutId, (ViewGroup) view, false);

        ViewGroup registerLayout = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_login_native_register, (ViewGroup) view, false);
        // The same layout is inflated twice, giving the register and sign-in forms separate view
        // trees.
        ViewGroup signinLayout = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_login_native_register, (ViewGroup) view, false);

        final ImageView logoView = (ImageView) view.findViewById(R.id.imgLogo);

        // The logo colour marks the server: black for production, red otherwise.
        boolean isProduction = ZalrafenApi.getIsProductionUrl(getActivity());
        if (isProduction) {
            logoView.setImageResource(R.drawable.ic_logo_black);
        } else {
            logoView.setImageResource(R.drawable.ic_logo_red);
        }

        // ten taps on the logo toggle the debug base URL
        tapCounter = new TapCounter(logoView, 10, new TapCounter.TapCounterListener() {
            @Override
            public void onTapCountCompleted() {
                VibrateManager.vibrate(getActivity(), VibrateManager.VIBRATE_SHORT);

                // The toggle state lives in this fragment: the first completed sequence turns the
                // override on and shows the red logo, the next turns it off. The Facebook
                // application id is refreshed after the base URL changes, and the counter is reset
                // so another ten taps are needed.
                overrideStaging = !overrideStaging;
                ZalrafenApi.setDebugBaseUrl(getActivity(), overrideStaging);
                ManagerFactory.loginManager.updateFacebookApplicationId();

                if (overrideStaging) {
                    logoView.setImageResource(R.drawable.ic_logo_red);
                } else {
                    logoView.setImageResource(R.drawable.ic_logo_black);
                }

                tapCounter.reset();
            }

            @Override
            public void onTapCount(int tapCount) {

            }
        });
        // The counter works as the logo's touch listener.
        logoView.setOnTouchListener(tapCounter);

        agreeCheckbox = UIUtils.findViewById(view, R.id.checkboxAgree);

        Button btnPrivacy = UIUtils.findViewById(view, R.id.btnPrivacy);
        // OR-ing the underline flag keeps the button's existing paint flags.
        btnPrivacy.setPaintFlags(btnPrivacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing legal item leaves url null, which displayURLFragment turns into a
                // revalidation and an error toast.
                LegalItem item = ManagerFactory.accountManager.getLegalItem(LegalType.PRIVACY);
                String url = null;
                if (item != null) {
                    url = item.getUrl();
                }
                displayURLFragment(url);
            }
        });

        Button btnTerms = UIUtils.findViewById(view, R.id.btnTermsAndConditions);
        btnTerms.setPaintFlags(btnTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LegalItem item = ManagerFactory.accountManager.getLegalItem(LegalType.TERMS);
                String url = null;
                if (item != null) {
                    url = item.getUrl();
                }
                displayURLFragment(url);
            }
        });

        firstBackgroundImage = UIUtils.findViewById(view, R.id.imgBackground1);
        secondBackgroundImage = UIUtils.findViewById(view, R.id.imgBackground2);

        backButton = UIUtils.findViewById(view, R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The first background view starts as the shown one; the second stays hidden until the
        // first panel switch fades it in.
        activeImageView = firstBackgroundImage;
        secondBackgroundImage.setVisibility(View.INVISIBLE);

        ViewGroup contentView = UIUtils.findViewById(view, R.id.contentView);
        contentView.addView(homeLayout);
        contentView.addView(registerLayout);
        contentView.addView(signinLayout);

        // These buttons live in the home layout. The lookups through the root view only find them
        // because homeLayout was added to contentView just above.
        View facebookBtn = view.findViewById(R.id.btnFacebookLogin);
        facebookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A press on any of these buttons restarts the logo tap sequence, so toggling the
                // server needs ten logo taps with no button press in between.
                tapCounter.reset();
                if (!isAgreedToTerms()) {
                    showAgreeToTermsIndication();
                    return;
                }

                hideErrorField();
                // The result comes back through the LoginListener methods below, which reach this
                // fragment only while it is resumed.
                loginManager.login(getActivity(), EvsLoginManager.LoginType.FACEBOOK);
            }
        });

        View googleBtn = view.findViewById(R.id.googleLoginButton);
        googleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapCounter.reset();
                if (!isAgreedToTerms()) {
                    showAgreeToTermsIndication();
                    return;
                }

                hideErrorField();
                loginManager.login(getActivity(), EvsLoginManager.LoginType.GOOGLE);
            }
        });

        View emailLoginBtn = view.findViewById(R.id.emailLoginButton);
        emailLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapCounter.reset();
                if (!isAgreedToTerms()) {
                    showAgreeToTermsIndication();
                    return;
                }

                setActiveAnimator(signinAnimator);
            }
        });

        View emailRegBtn = view.findViewById(R.id.emailRegisterButton);
        emailRegBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapCounter.reset();
                if (!isAgreedToTerms()) {
                    showAgreeToTermsIndication();
                    return;
                }

                hideErrorField();
                setActiveAnimator(registerAnimator);
            }
        });

        view.findViewById(R.id.btnDemoTour).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                demoTourClicked();
            }
        });

        loginLayout = view.findViewById(R.id.layoutLogin);
        blurView = (ImageView) view.findViewById(R.id.blurView);
        progressLayout = view.findViewById(R.id.layoutProgress);
        progressBar = UIUtils.findViewById(view, R.id.progressBar);
        titleView = UIUtils.findViewById(view, R.id.txtTitle);

        // A clickable overlay takes the touches, so the login views behind it can't be pressed
        // while progress shows.
        progressLayout.setClickable(true);

        errorTextView = UIUtils.findViewById(view, R.id.txtError);

        // Each animator holds its own layout; the register and sign-in animators differ only in
        // the mode flag.
        homeAnimator = new LoginNativeHomeAnimator(homeLayout);
        registerAnimator = new LoginNativeRegisterAnimator(getActivity(), registerLayout, true);
        signinAnimator = new LoginNativeRegisterAnimator(getActivity(), signinLayout, false);

        // Starting state, with no animation: home shown, both forms hidden. activeAnimator stays
        // null until the first switch.
        homeAnimator.setVisible(true);
        signinAnimator.setVisible(false);
        registerAnimator.setVisible(false);

        // Matches the background to the home panel so the first cross-fade starts from the right
        // image.
        firstBackgroundImage.setImageResource(homeAnimator.getBackgroundDrawable());
        // Instant hide, so no error shows on first display.
        hideErrorField();

        return view;
    }

    /**
     * Opens the demo tour in the single-fragment activity, with extras naming the fragment and its
     * enter and exit animations. overridePendingTransition must follow startActivity to apply to
     * that launch.
     */
    private void demoTourClicked() {
        Intent intent = new Intent(getActivity(), SingleFragmentActivity.class);
        intent.putExtra("com.zalrafen.single.extra.fragmentTag", "AppDemoTourFragment");
        intent.putExtra("com.zalrafen.single.extra.animateIn", R.anim.scale_up);
        intent.putExtra("com.zalrafen.single.extra.animateOut", R.anim.exit_to_bottom);
        startActivity(intent);
        getActivity().overridePendingTransition(
                R.anim.enter_from_bottom,
                R.anim.scale_down
        );
    }

    /**
     * Hands a legal URL to any app that can view it. With no URL it asks ZalrafenApi to validate
     * the legal URLs again and shows a long error toast.
     */
    private void displayURLFragment(String url) {
        if (url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } else {
            // no valid URL to display - revalidate the legal URLs and show an error toast
            ZalrafenApi.validateLegalURLs(getActivity());

            PhoneToast.from(getActivity())
                      .setMessage(R.string.error_communicating_server)
                      .setType(PhoneToast.ERROR)
                      .setLength(PhoneToast.Length.LONG)
                      .show();
        }
    }

    @Override
    public void facebookLoginSucceeded(String tokenString) {
        // Progress goes up before the server exchange of the Facebook token; the shared callback
        // takes it down.
        showProgress();
        PhoneLog.i(getActivity(), "login", "Facebook login succeeded");
        ZalrafenApi.loginWithFacebookToken(getActivity(), tokenString, callback);
    }

    @Override
    public void facebookLoginFailed(FacebookException error) {
        // Uses the shared error display; showErrorField also hides any progress overlay.
        errorTextView.setText(R.string.failed_facebook_login);
        showErrorField();
    }

    @Override
    public void googleLoginSucceeded(String authToken, String tokenString) {
        showProgress();
        PhoneLog.i(getActivity(), "login", "Google login succeeded");
        ZalrafenApi.loginWithGoogleToken(getActivity(), authToken, tokenString, callback);
    }

    @Override
    public void googleLoginFailed() {
        errorTextView.setText(R.string.failed_google_login);
        showErrorField();
    }

    /**
     * The gate for every login and form action.
     */
    private boolean isAgreedToTerms() {
        return agreeCheckbox.isChecked();
    }

    /**
     * Completes login once the server and glasses data are in. Posting to the main looper keeps
     * the view and activity work on the UI thread, whichever thread calls this. The finishing
     * check is repeated inside the runnable because the activity may start finishing between the
     * post and the run.
     */
    private void receivedUserData(final Activity activity) {
        if (activity.isFinishing()) {
            return;
        }

        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        hideErrorField();
                        if (activity.isFinishing()) {
                            return;
                        }
                        hideProgress();

                        // Initial setup opens only when getBtService() is non-null and no glasses
                        // are configured; otherwise the activity just finishes.
                        if (getBtService() == null || ManagerFactory.glassesManager.hasConfiguredGlasses()) {
                        } else {
                            PhoneLog.i(getActivity(), TAG, "Open Initial Setup: LoginNativeFragment:receivedUserData");
                            Intent intent = new Intent(getActivity(), InitialSetupActivity.class);
                            startActivity(intent);
                        }
                        // The login-end analytics event fires on each completed login, with or
                        // without setup.
                        PhoneGAManager.triggerAction(PhoneGACategory.login, PhoneGALabel.login_end, PhoneGAAction.event_occurred);
                        activity.finish();
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resuming starts the logo tap sequence over.
        tapCounter.reset();
        // Login-manager events reach the fragment only while it is resumed; onPause removes it.
        ManagerFactory.loginManager.addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        ManagerFactory.loginManager.removeListener(this);
    }

    @Override
    public void loginFailed(EvsLoginManager.LoginType type, String reason) {
        // Only logs. The visible errors come from the type-specific failure methods and the server
        // callback.
        PhoneLog.i(getActivity(), "login", "Login failed for type " + type.name() + " Reason: " + reason);
    }


    /**
     * Makes the overlay visible at alpha 0, then fades it in, and draws a blurred copy of the
     * login layout into blurView.
     */
    private void showProgress() {
        progressLayout.setVisibility(View.VISIBLE);
        progressBar.startAnimating();
        progressLayout.setAlpha(0);
        UIUtils.animate(progressLayout)
               .setDuration(UIUtils.ANIMATION_DURATION)
               .alpha(1)
               .setListener(null);

        BlurBuilder.with(getActivity())
                   .blur(loginLayout)
                   .into(blurView);
    }

    /**
     * Visibility and the progress animation switch off only after the fade ends, so the overlay
     * keeps taking touches while it fades.
     */
    private void hideProgress() {
        UIUtils.animate(progressLayout)
               .setDuration(UIUtils.ANIMATION_DURATION)
               .alpha(0)
               .setListener(new AnimatorListenerAdapter() {
                   @Override
                   public void onAnimationEnd(Animator animation) {
                       progressLayout.setVisibility(View.INVISIBLE);
                       progressBar.stop();
                   }
               });
    }


    private void showAgreeToTermsIndication() {

        // Shakes the checkbox's parent row through 0, 20, 0, -20, 0 px each cycle. A repeat count
        // of 5 gives six cycles, each half of ANIMATION_DURATION_FAST, so the shake lasts three
        // times that duration.
        ObjectAnimator animator = ObjectAnimator.ofFloat(((View) agreeCheckbox.getParent()), "translationX", 0, 20, 0, -20, 0);
        animator.setRepeatCount(5);
        animator.setDuration(UIUtils.ANIMATION_DURATION_FAST / 2);
        animator.start();
    }

    private void showErrorField() {
        showErrorField(0);
    }

    private void showErrorField(int delay) {

        // Starts one own height below its resting place and transparent, so it slides up as it
        // fades in. Before the first layout the measured height is 0 and it only fades.
        errorTextView.setTranslationY(errorTextView.getMeasuredHeight());
        errorTextView.setAlpha(0);

        // Any error ends the progress overlay.
        hideProgress();

        if (delay == 0) {
            errorTextView.setVisibility(View.VISIBLE);
            UIUtils.animate(errorTextView)
                   .alpha(1)
                   .translationY(0)
                   .setDuration(UIUtils.ANIMATION_DURATION)
                   .setListener(null);
        } else {
            // With a delay the view is made visible while still transparent. After the delay the
            // no-delay path runs, repeating the reset and the progress hide.
            errorTextView.setVisibility(View.VISIBLE);
            errorTextView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showErrorField();
                }
            }, delay);
        }
    }

    /**
     * Instant hide, with no callback.
     */
    private void hideErrorField() {
        hideErrorField(false, null);
    }

    private void hideErrorField(final Callback<Void> callback) {
        hideErrorField(true, callback);
    }

    /**
     * With animate false the field just goes invisible and any callback is not run. When animated
     * and the field is not visible, the callback runs at once. Otherwise the field fades and
     * slides down by its height; at the end it either runs the callback, leaving the field visible
     * but transparent for the callback to reuse, or, with no callback, sets it invisible.
     */
    private void hideErrorField(boolean animate, final Callback<Void> callback) {

        if (!animate) {
            errorTextView.setVisibility(View.INVISIBLE);
            return;
        }

        if (errorTextView.getVisibility() != View.VISIBLE) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }

        UIUtils.animate(errorTextView)
               .setDuration(UIUtils.ANIMATION_DURATION)
               .alpha(0)
               .translationY(errorTextView.getMeasuredHeight())
               .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (callback != null) {
                                    callback.onSuccess(null);
                                } else {
                                    errorTextView.setVisibility(View.INVISIBLE);
                                }
                            }
               });
    }

    /**
     * Returns false on home, or before any panel is chosen, so the caller handles the press. From
     * either form it returns to home and consumes the press; any error is hidden in both cases.
     */
    @Override
    public boolean onBackPressed() {
        if (activeAnimator == null || activeAnimator.equals(homeAnimator)) {
            hideErrorField();
            return false;
        }

        setActiveAnimator(homeAnimator);
        hideErrorField();
        return true;
    }

    /**
     * Switches panels: the title changes, the current panel animates out, the target animates in
     * and becomes active, and the back button shows only away from home.
     */
    private void setActiveAnimator(IAnimator toAnimator) {

        if (activeAnimator == null) {
            activeAnimator = homeAnimator;
        }

        titleView.setText(getResources().getString(toAnimator.getTitle()));
        activeAnimator.animateOut();
        toAnimator.animateIn(activeAnimator);
        activeAnimator = toAnimator;

        backButton.setVisibility(activeAnimator.equals(homeAnimator) ? View.INVISIBLE : View.VISIBLE);

        // The two background views alternate: the hidden one gets the new drawable and fades in
        // while the shown one fades out and is hidden at the end. With the first active, the
        // second comes in, the first goes out, and the second becomes active.
        ImageView backgroundIn = activeImageView.equals(firstBackgroundImage) ? secondBackgroundImage : firstBackgroundImage;
        final ImageView backgroundOut = activeImageView.equals(firstBackgroundImage) ? firstBackgroundImage : secondBackgroundImage;

        backgroundIn.setAlpha(0);
        backgroundIn.setVisibility(View.VISIBLE);
        backgroundIn.setImageResource(toAnimator.getBackgroundDrawable());
        activeImageView = backgroundIn;

        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                backgroundOut.setVisibility(View.INVISIBLE);
            }
        };

        UIUtils.animate(backgroundIn)
               .setDuration(UIUtils.ANIMATION_DURATION)
               .alpha(1)
               .setListener(null);

        UIUtils.animate(backgroundOut)
               .setDuration(UIUtils.ANIMATION_DURATION)
               .alpha(0)
               .setListener(listener);
    }

    /**
     * Shared by every server login: success updates the glasses before finishing; failure shows an
     * error.
     */
    public ZalrafenApi.RequestCompleted<String> callback = new ZalrafenApi.RequestCompleted<String>() {

        @Override
        public void RequestCompleted(String response) {

            final Activity activity = getActivity();
            // With no activity the fragment is detached, and nothing more happens.
            if (activity == null) {
                return;
            }

            // update the glasses with the user's web data before finishing the login
            ZalrafenApi.updateGlassesWithAWebUserData(activity, new ZalrafenApi.RequestCompleted<String>() {
                @Override
                public void RequestCompleted(String result) {
                    receivedUserData(activity);
                }

                @Override
                public void RequestFailed(final String errorMessage) {
                    // A failed glasses update goes through the same failure display as a failed
                    // login, so the user stays on this screen.
                    callback.RequestFailed(errorMessage);
                }
            });
        }

        @Override
        public void RequestFailed(final String errorMessage) {
            // Posted to the error view so the UI changes run on its thread.
            errorTextView.post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    // With createAccount false and a server message X, the text becomes the
                    // email-login failure string, a newline, then X; a null message leaves the
                    // base string alone.
                    String message = activity.getResources().getString(createAccount ? R.string.failed_create_account : R.string.failed_email_login);
                    if (errorMessage != null) {
                        message = message + "\n" + errorMessage;
                    }
                    errorTextView.setText(message);
                    showErrorField();
                }
            });
        }
    };
}
