package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's Kit (the Fabric SDK is not served): a part that Fabric.with installs into
 * the app.
 */
public abstract class Kit {

    protected abstract void onInstall(Context context);
}
