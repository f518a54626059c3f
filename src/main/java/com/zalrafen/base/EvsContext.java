package com.zalrafen.base;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * The context the glasses-side components share: an EvsApplication holds one for the whole
 * process, and a service or activity outside one makes its own and terminates it when destroyed.
 * System services are looked up through the wrapped context.
 */
public class EvsContext extends ContextWrapper {

    public EvsContext(Context base) {
        // Every call not overridden here is forwarded to base, so base has to be non-null before
        // any such call.
        super(base);
    }

    /**
     * Releases the managers this context owns. It hands out only the wrapped context's system
     * services, which need no release, so there is nothing to do here.
     */
    public void terminateManagers() {
    }
}
