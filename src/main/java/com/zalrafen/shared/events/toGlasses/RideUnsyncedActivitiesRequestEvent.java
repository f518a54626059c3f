/*
 * Carries no data; the class alone makes up the request.
 */
package com.zalrafen.shared.events.toGlasses;

import com.zalrafen.utilities.Keep;

public class RideUnsyncedActivitiesRequestEvent extends Event {

    @Keep
    @SuppressWarnings("unused")
    public RideUnsyncedActivitiesRequestEvent(){ }

}
