package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric SDK entry point (not served): with() installs each kit once, against the
 * application context.
 */
public class Fabric {

    private static Fabric singleton;

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                kit.onInstall(context.getApplicationContext());
            }
        }
        return singleton;
    }
}
