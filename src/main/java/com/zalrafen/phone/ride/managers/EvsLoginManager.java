/*
 * Starts Google or Facebook sign-in from an activity and turns each provider's result into calls
 * on registered LoginListener objects, delivered through forEachOnMainThread. onContextChanged
 * must run first: it creates the Facebook CallbackManager, sets the Facebook app id, registers the
 * result callback with the shared Facebook LoginManager and builds the GoogleSignInClient that
 * login uses. login records the chosen LoginType, clears that provider's previous session and
 * launches its sign-in screen. The hosting activity must pass its onActivityResult through, where
 * request code RC_SIGN_IN is treated as a Google result and any other code is handed to the
 * Facebook CallbackManager.
 */
package com.zalrafen.phone.ride.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;

public class EvsLoginManager extends BaseManager<EvsLoginManager.LoginListener>
        implements IEvsLoginManager,GoogleApiClient.OnConnectionFailedListener {

    public static final String TAG = "EvsLoginManager";
    public CallbackManager callbackManager;
    public GoogleSignInClient googleSignInClient;
    /**
     * Set by login and passed back in loginFailed so listeners know which provider failed; it
     * stays null until login is first called.
     */
    public LoginType loginType;
    // GOOGLE
    public static int RC_SIGN_IN = 1000;
    public enum LoginType {FACEBOOK, GOOGLE, EMAIL};

    /**
     * A Google intent that reports failure yields googleLoginFailed, while a successful one
     * lacking an account yields loginFailed. Facebook errors yield facebookLoginFailed, and a
     * Facebook success without an access token yields loginFailed. A Facebook cancel notifies no
     * listener.
     */
    public interface LoginListener {
        void loginFailed(LoginType loginType, String reason);
        void googleLoginSucceeded(String code,String token);
        void googleLoginFailed();
        void facebookLoginSucceeded(String token);
        void facebookLoginFailed(FacebookException error);
    }

    @Override
    public void onContextChanged() {
        // A new CallbackManager is made on each context change, and onActivityResult forwards
        // Facebook results to whichever instance is current.
        callbackManager = CallbackManager.Factory.create();
        // The app id is set before the callback is registered so later Facebook logins use the
        // production or staging id.
        updateFacebookApplicationId();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d(TAG, "facebookLoginManager - onSuccess logging in with facebook " + loginResult);
                        // The token check and listener notification happen in handlerSignInResult;
                        // cancel, below, only logs.
                        handlerSignInResult(loginResult);
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "facebookLoginManager - onCancel");
                    }

                    @Override
                    public void onError(final FacebookException e) {
                        forEachOnMainThread(new Callback<LoginListener>() {
                            @Override
                            public void on(LoginListener listener) {
                                listener.facebookLoginFailed(e);
                            }
                        });


                        Log.d(TAG, "facebookLoginManager - Error logging in with facebook " + e);
                    }
                });



        // The same client id from resources is used for both the server auth code and the ID
        // token, which googleLoginSucceeded passes on as its two arguments.
        String clientId = getContext().getString(R.string.googleClientId);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestServerAuthCode(clientId)
                .requestIdToken(clientId)
                .build();

        googleSignInClient = GoogleSignIn.getClient(getContext(), gso);

    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void updateFacebookApplicationId() {
        Context context = getContext();
        // Picks the production id when ZalrafenApi reports the production URL for this context,
        // otherwise the staging id.
        FacebookSdk.setApplicationId(context.getString(ZalrafenApi.getIsProductionUrl(context) ?
                R.string.facebook_app_id_production : R.string.facebook_app_id_staging));
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // GOOGLE RESULT
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if(result.isSuccess() == false){
                forEachOnMainThread(new Callback<LoginListener>() {
                    @Override
                    public void on(LoginListener loginListener) {
                        loginListener.googleLoginFailed();
                    }
                });
            }else{
                // handleSignInResult checks success again and also requires a non-null account
                // before reporting success.
                handleSignInResult(result);
            }
        }else{
            // FACEBOOK RESULT
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void login(final Activity activity, LoginType loginType) {
        // Stored before branching so a later loginFailed names this provider; LoginType.EMAIL
        // matches neither branch and only records the type.
        this.loginType = loginType;
        if(loginType == LoginType.GOOGLE){

            // Clears any earlier Google session before the sign-in screen is shown; the task
            // returned by signOut is not awaited.
            signOutFromGoogle();
            // Needs googleSignInClient from onContextChanged; the result returns through
            // onActivityResult with RC_SIGN_IN.
            activity.startActivityForResult(googleSignInClient.getSignInIntent(), RC_SIGN_IN);

        }else if(loginType == LoginType.FACEBOOK){

            // Logs out of Facebook first so a fresh login runs, then asks for three read
            // permissions; the outcome arrives through the callback registered in onContextChanged
            // once onActivityResult forwards it.
            LoginManager.getInstance().logOut();
            LoginManager.getInstance().logInWithReadPermissions(
                    activity, Arrays.asList("public_profile", "user_friends", "email"));

        }
    }

    private void signOutFromGoogle(){
        googleSignInClient.signOut() ;
    }

    private void handleSignInResult(final GoogleSignInResult result) {
        final GoogleSignInAccount acct = result.getSignInAccount();
        // Logs only whether an account exists, never the token itself.
        PhoneLog.d(getContext(),"App", "Google Token: " + (acct != null ? "<hidden>" : "N/A"), null);

        forEachOnMainThread(new Callback<LoginListener>() {
            @Override
            public void on(LoginListener listener) {
                if (result.isSuccess() && acct != null) {
                    // Server auth code goes first and ID token second, matching the
                    // googleLoginSucceeded parameters.
                    listener.googleLoginSucceeded(acct.getServerAuthCode(), acct.getIdToken());
                } else {
                    // Reports the Google status text together with the type recorded by login.
                    listener.loginFailed(loginType,result.getStatus().toString());
                }
            }
        });

    }

    private void handlerSignInResult(final LoginResult result) {
        PhoneLog.d(getContext(),"App", "Facebook Token: " + (result.getAccessToken() != null ? "<hidden>" : "N/A"), null);

        forEachOnMainThread(new Callback<LoginListener>() {
            @Override
            public void on(LoginListener listener) {

                if (result.getAccessToken() != null) {
                    listener.facebookLoginSucceeded(result.getAccessToken().getToken());
                } else {
                    // A Facebook success without an access token is reported through the generic
                    // loginFailed, not facebookLoginFailed.
                    listener.loginFailed(loginType,"Error retrieving token.");
                }
            }
        });

    }
}
