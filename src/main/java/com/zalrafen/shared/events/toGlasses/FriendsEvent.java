/*
 * Wraps one string of friends data in friendsDynamic; the no-argument constructor leaves it null.
 */
package com.zalrafen.shared.events.toGlasses;

import com.zalrafen.utilities.Keep;

public class FriendsEvent extends Event {

    public String friendsDynamic;

    @Keep
    public FriendsEvent() {
    }

    @Keep
    public FriendsEvent(String friendsEventStr) {
        friendsDynamic = friendsEventStr;
    }

}
