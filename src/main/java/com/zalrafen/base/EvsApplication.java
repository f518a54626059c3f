package com.zalrafen.base;

import android.app.Application;

/**
 * Application that holds the one EvsContext its services and activities share.
 */
public class EvsApplication extends Application {

    private EvsContext mEvsContext;

    /**
     * Made on the first call; synchronized so concurrent first calls still share one instance.
     */
    public synchronized EvsContext getEvsContext() {
        if (mEvsContext == null) {
            mEvsContext = new EvsContext(this);
        }
        return mEvsContext;
    }
}
