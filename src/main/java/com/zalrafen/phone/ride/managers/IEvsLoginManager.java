/*
 * Starts a login of a given LoginType from an Activity and takes that activity's result triple, so
 * onActivityResult is passed through here.
 */
package com.zalrafen.phone.ride.managers;

import android.app.Activity;
import android.content.Intent;

public interface IEvsLoginManager extends IBaseManager<EvsLoginManager.LoginListener>  {

    void login(Activity activity, EvsLoginManager.LoginType loginType);
    void updateFacebookApplicationId();
    void onActivityResult(final int requestCode, final int resultCode, final Intent data);

}
